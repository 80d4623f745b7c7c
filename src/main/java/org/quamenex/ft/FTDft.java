package org.quamenex.ft;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.input.InputProcessor;

/**
 * DFT (Distributed Function Terminal) mode file transfer handler.
 *
 * Handles Write Structured Field requests from the host and builds
 * SF-based replies. All replies go through InputProcessor's
 * sendStructuredFieldData().
 */
public class FTDft {

	/** Listener for transfer events, and access to the transfer's state, settings and local file */
	public interface FTDftListener {
		void				onTransferRunning();

		void				onTransferComplete(String message);

		void				onTransferAborted(String message);

		void				onBytesTransferred(long bytes);

		FTConstants.FTState	getCurrentState();

		void				setState(FTConstants.FTState state);

		FTConfig			getConfig();

		File				getLocalFile();
	}

	private static final Logger		log					= Logger.getLogger(FTDft.class.getName());

	private final InputProcessor	input;
	private final EbcdicTranslator			translator;
	private final FTDftListener		listener;

	// --- State ---
	/** Record number — increased per Get reply, reset to 0 in initTransfer */
	private long					recnum				= 0;

	/** EOF has been reached reading local file */
	private boolean					dftEof				= false;

	/**
	 * Set by an Open naming "FT:MSG ". The following data entries are the host's closing message,
	 * not file data, and a pending cancel no longer aborts a Get.
	 */
	private boolean					messageFlag			= false;

	// --- Stats ---
	private long					bytesTransferred	= 0;

	// --- Last sent Get Reply buffer (for ReadModified retransmit) ---
	private byte[]					dftSaveBuf			= null;
	private int						dftSaveBufLen		= 0;

	// --- File I/O (streams) ---
	private InputStream				inputStream;
	private OutputStream			outputStream;
	private boolean					lastCr				= false;

	public FTDft(InputProcessor keyboard, EbcdicTranslator characterTranslator, FTDftListener listener) {
		this.input = keyboard;
		this.translator = characterTranslator;
		this.listener = listener;
	}

	// -------------------------------------------------------------------------
	// Transfer initiation / cleanup
	// -------------------------------------------------------------------------

	public void initTransfer(File localFile) throws IOException {
		FTConfig opts = listener.getConfig();

		// All per-transfer state is reset here; otherwise dftEof would stay set and recnum would
		// not restart at 0.
		recnum = 0;
		dftEof = false;
		messageFlag = false;
		bytesTransferred = 0;
		dftSaveBuf = null;
		dftSaveBufLen = 0;
		lastCr = false;

		if (opts.isReceive()) {
			boolean append = opts.isAppend();
			outputStream = new FileOutputStream(localFile, append);
			inputStream = null;
		}
		else {
			// Buffered so that dftAsciiRead can mark and reset a single byte to re-read an LF.
			inputStream = new BufferedInputStream(new FileInputStream(localFile));
			outputStream = null;
		}
	}

	/**
	 * Call after transfer completes, aborts, or cancels to release resources.
	 */
	public void cleanup() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				if (lastCr)
					outputStream.write(0x0D); // a CR that ended the data
				outputStream.close();
				outputStream = null;
			}
		}
		catch (IOException e) {
			log.warning("Error closing file: " + e.getMessage());
		}
		// Dropping the saved reply makes readModified return false until the next Get.
		dftSaveBuf = null;
		dftSaveBufLen = 0;
	}

	// -------------------------------------------------------------------------
	// Prompted commands
	// -------------------------------------------------------------------------

	/**
	 * Process a Write Structured Field request from the host.
	 *
	 * @param sfData the inbound SF byte array
	 * @param offset start of SF
	 * @param length SF length
	 */
	public void processStructuredField(byte[] sfData, int offset, int length) {
		// Parse: offset+3 = 2-byte request code
		int p = offset + 3;
		// The request code sits 3 bytes into the field. A field too short to hold it is ignored,
		// and no reply is sent.
		if (p + 2 > offset + length) {
			log.warning("DFT: SF too short");
			return;
		}
		int code = ((sfData[p] & 0xFF) << 8) | (sfData[p + 1] & 0xFF);

		log.fine("DFT: request code 0x" + Integer.toHexString(code));

		switch (code) {
		case 0x0012: // Open
			dftOpenRequest(sfData, offset, length);
			break;
		case 0x4711: // Insert
			// Insert and Data Insert are handled alike: both get the request code position and the
			// bytes left, and dftDataInsert skips the code.
			dftInsertRequest(sfData, p, offset + length - p);
			break;
		case 0x4704: // Data Insert
			dftDataInsert(sfData, p, offset + length - p);
			break;
		case 0x4112: // Close
			dftCloseRequest();
			break;
		case 0x4611: // Get
			dftGetRequest();
			break;
		case 0x4511: // SetCursor — ignore
			log.fine("DFT: SetCursor (ignored)");
			break;
		default:
			log.warning("DFT: Unknown request code 0x" + Integer.toHexString(code));
			dftAbort("Unknown DFT request", 0x4704);
			break;
		}
	}

	/**
	 * Open request — host is ready, we begin the transfer and acknowledge.
	 */
	private void dftOpenRequest(byte[] sfData, int offset, int length) {
		// The last 7 bytes name what is opened: "FT:DATA" or "FT:MSG "
		messageFlag = new String(sfData, offset + length - 7, 7, StandardCharsets.US_ASCII).equals("FT:MSG ");
		log.fine("DFT: Open" + (messageFlag ? " message" : ""));
		// This is reported only while still awaiting acknowledgement, so a later Open does not
		// report it again once the state has moved on.
		if (listener.getCurrentState() == FTConstants.FTState.AWAIT_ACK) {
			listener.onTransferRunning();
		}

		// Acknowledge with Data Ack so the host continues
		dftDataAck();
	}

	/**
	 * Insert request — host sends data chunk(s). We write to file and send Data Ack.
	 */
	private void dftInsertRequest(byte[] sfData, int offset, int maxLen) {
		log.fine("DFT: Insert");
		dftDataInsert(sfData, offset, maxLen);
	}

	/**
	 * Data Insert — parse possibly multiple 'a' entries, write data, send Data Ack.
	 */
	private void dftDataInsert(byte[] sfData, int offset, int maxLen) {
		FTConfig opts = listener.getConfig();

		if (listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
			dftAbort("Transfer cancelled by user", 0x4704);
			return;
		}

		int p = offset + 2; // skip 2-byte request code
		int end = offset + maxLen;

		// Entry forms: 0x61 with a 2-byte length that counts the data plus 5; 0x6306 skips 6
		// bytes; any other pair skips 2; a lone last byte skips 1.
		while (p < end) {
			int b = sfData[p] & 0xFF;
			if (b == 0x61) { // data entry
				if (p + 3 > end)
					break;
				int entryLen = ((sfData[p + 1] & 0xFF) << 8) | (sfData[p + 2] & 0xFF);
				entryLen -= 5; // the length counts the data + 5
				p += 3;
				// Entries with no data, or that run past the end, are not written. In the second
				// case p then moves past end and the loop stops.
				if (entryLen > 0 && p + entryLen <= end) {
					if (messageFlag) {
						// The host's closing message, ended by '$'
						String msg = new String(sfData, p, entryLen, StandardCharsets.US_ASCII);
						// Only the text up to the first '$' is kept. A message starting with
						// TRANS03 is reported as completion with no message. The loop then stops,
						// but the Data Ack is still sent.
						msg = msg.substring(0, msg.indexOf('$') < 0 ? msg.length() : msg.indexOf('$')).trim();
						listener.onTransferComplete(msg.startsWith("TRANS03") ? null : msg);
						break;
					}
					try {
						writeDownloadData(sfData, p, entryLen, opts);
						// This counts frame bytes, not the bytes written after conversion.
						bytesTransferred += entryLen;
						listener.onBytesTransferred(bytesTransferred);
					}
					catch (IOException e) {
						dftAbort("Write error: " + e.getMessage(), 0x4704);
						return;
					}
				}
				p += Math.max(0, entryLen);
			}
			else if (p + 1 < end) {
				int prefix = ((sfData[p] & 0xFF) << 8) | (sfData[p + 1] & 0xFF);
				if (prefix == 0x6306) {
					// skip 6-byte field
					p += 6;
				}
				else if (prefix == 0xC080) {
					// skip 2-byte field
					p += 2;
				}
				else {
					p += 2;
				}
			}
			else {
				p++;
			}
		}

		// Send Data Ack so host continues
		dftDataAck();
	}

	/**
	 * Write downloaded data to the output stream with ASCII/Unicode conversion.
	 */
	private void writeDownloadData(byte[] data, int offset, int len, FTConfig opts) throws IOException {
		// With no output stream the data is dropped.
		if (outputStream == null)
			return;

		if (!opts.isAscii()) {
			// Binary — write raw
			outputStream.write(data, offset, len);
			return;
		}

		// CR handling matches CUT: a CR is held until the next byte, CR LF becomes LF, and a CR at
		// the very end is written by cleanup.
		for (int k = 0; k < len; k++) {
			int b = data[offset + k] & 0xFF;

			if (opts.isRemapFlag()) {
				b = FTConstants.FT2ASC[b];

				if (opts.isCrFlag()) {
					if (b == 0x0D) {
						if (lastCr)
							outputStream.write(0x0D); // the one before
						lastCr = true;
						continue;
					}
					if (lastCr) {
						lastCr = false;
						if (b == 0x0A) {
							outputStream.write(0x0A);
							continue;
						}
						outputStream.write(0x0D);
					}
				}
				outputStream.write(b);
			}
			else {
				// Translate via the EBCDIC translator and write as UTF-8
				char ch = translator.ebcdicToUnicode(b);
				if (opts.isCrFlag()) {
					if (ch == '\r') {
						if (lastCr)
							outputStream.write(0x0D); // the one before
						lastCr = true;
						continue;
					}
					if (lastCr) {
						lastCr = false;
						if (ch == '\n') {
							outputStream.write(0x0A);
							continue;
						}
						outputStream.write(0x0D);
					}
				}
				outputStream.write(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	// -------------------------------------------------------------------------
	// Get request — build Get Reply and send directly via sendStructuredFieldData
	// -------------------------------------------------------------------------

	private void dftGetRequest() {
		FTConfig opts = listener.getConfig();
		log.fine("DFT: Get");

		if (!messageFlag
				&& listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
			dftAbort("Transfer cancelled by user", 0x4611);
			return;
		}

		int dftBufferSize = opts.getDftBufferSize();
		// 27 bytes of the buffer are left for framing, so a size of 4096 leaves 4069 for data.
		int dataMax = dftBufferSize - 27;

		// Read up to dataMax bytes from file
		byte[] buf = new byte[dataMax];
		int len = 0;

		try {
			// Binary reads may return fewer bytes than asked, so reading repeats until the buffer
			// is full or EOF. dftEof stays set, so every later Get replies EOF without reading.
			while (!dftEof && len < dataMax) {
				if (opts.isAscii()) {
					int ch = dftAsciiRead(opts);
					if (ch == -1) {
						dftEof = true;
						break;
					}
					buf[len++] = (byte) ch;
				}
				else {
					if (inputStream == null) {
						dftEof = true;
						break;
					}
					int r = inputStream.read(buf, len, dataMax - len);
					if (r <= 0) {
						dftEof = true;
						break;
					}
					len += r;
				}
			}
		}
		catch (IOException e) {
			dftAbort("Read error: " + e.getMessage(), 0x4611);
			return;
		}

		// Build the SF Get Reply directly
		ByteArrayOutputStream sf = new ByteArrayOutputStream(dftBufferSize);

		// SF header: length + 0xD0
		sf.write(0x88); // SF command byte
		int sfLengthPos = sf.size();
		sf.write(0x00); // length hi (patched later)
		sf.write(0x00); // length lo (patched later)
		sf.write(0xD0); // reply code

		// A data reply is 17 bytes of framing plus the data. For example, 100 data bytes give a
		// 117-byte field with length 116 and entry length 105.
		if (len > 0) {
			log.fine("DFT: > GetReply rec=" + recnum + " " + len + " bytes");

			sf.write(0x46);
			sf.write(0x05);
			sf.write(0x63);
			sf.write(0x06); // sub-field length

			// record number, big-endian
			sf.write((int) ((recnum >> 24) & 0xFF));
			sf.write((int) ((recnum >> 16) & 0xFF));
			sf.write((int) ((recnum >> 8) & 0xFF));
			sf.write((int) (recnum & 0xFF));
			recnum++;

			sf.write(0xC0);
			sf.write(0x80);

			// begin data entry: 0x61 + 2-byte length (data + 5) + data
			int totalLen = len + 5;
			sf.write(0x61);
			sf.write((totalLen >> 8) & 0xFF);
			sf.write(totalLen & 0xFF);
			sf.write(buf, 0, len);

			bytesTransferred += len;
		}
		else {
			// EOF
			log.fine("DFT: > GetReply EOF");
			sf.write(0x46);
			sf.write(0x08);
			sf.write(0x69);
			sf.write(0x04); // sub-field length
			sf.write(0x22);
			sf.write(0x00);
			dftEof = true;
		}

		// Patch SF length: total bytes - 1 (not counting the 0x88 command byte)
		byte[] out = sf.toByteArray();
		int sfLen = out.length - 1; // exclude 0x88
		out[sfLengthPos] = (byte) ((sfLen >> 8) & 0xFF);
		out[sfLengthPos + 1] = (byte) (sfLen & 0xFF);

		// Save for retransmit on Read Modified
		dftSaveBuf = out.clone();
		dftSaveBufLen = out.length;

		input.sendStructuredFieldData(out);
		listener.onBytesTransferred(bytesTransferred);
	}

	/**
	 * Read the next translated byte from the local file, handling CRLF remapping.
	 */
	private int dftAsciiRead(FTConfig opts) throws IOException {
		if (inputStream == null)
			return -1;
		// mark(1) lets an LF be pushed back. A bare LF returns a CR first, and with lastCr now
		// true the re-read LF passes through, giving CR LF.
		inputStream.mark(1);
		int c = inputStream.read();
		if (c == -1)
			return -1;

		if (opts.isRemapFlag()) {
			if (opts.isCrFlag()) {
				if (!lastCr && c == 0x0A) {
					// CR now, the LF again on the next read
					inputStream.reset();
					lastCr = true;
					return FTConstants.ASC2FT[0x0D];
				}
			}
			lastCr = (c == 0x0D);
			return FTConstants.ASC2FT[c & 0xFF];
		}
		else {
			if (opts.isCrFlag()) {
				if (!lastCr && c == 0x0A) {
					inputStream.reset();
					lastCr = true;
					int ebc = translator.unicodeToEbcdic('\r');
					return ebc >= 0 ? ebc : 0x0D;
				}
			}
			lastCr = (c == 0x0D);
			// readUtf8 may read continuation bytes. Characters without a mapping become 0x40.
			int ebc = translator.unicodeToEbcdic((char) FTConstants.readUtf8(c, inputStream));
			return ebc >= 0 ? ebc : 0x40;
		}
	}

	// -------------------------------------------------------------------------
	// Close, abort — all built directly
	// -------------------------------------------------------------------------

	private void dftCloseRequest() {
		log.fine("DFT: Close");

		// SF: 88 00 05 D0 41 09 (Close reply)
		ByteArrayOutputStream sf = new ByteArrayOutputStream(6);
		sf.write(0x88);
		sf.write(0x00);
		sf.write(0x05); // length
		sf.write(0xD0); // reply
		sf.write(0x41);
		sf.write(0x09);
		input.sendStructuredFieldData(sf.toByteArray());
	}

	private void dftDataAck() {
		// SF: 88 00 05 D0 47 05 (Data ack)
		ByteArrayOutputStream sf = new ByteArrayOutputStream(6);
		sf.write(0x88);
		sf.write(0x00);
		sf.write(0x05);
		sf.write(0xD0);
		sf.write(0x47);
		sf.write(0x05);
		input.sendStructuredFieldData(sf.toByteArray());
	}

	/**
	 * The abort reply carries the high byte of the request code (0x46 for a Get), then a fixed
	 * error sub-field. The listener is told after the reply is sent.
	 */
	private void dftAbort(String reason, int dftCode) {
		log.warning("DFT: ABORT — " + reason);

		// SF: 88 00 09 D0 <code hi> 08 69 04 01 00
		ByteArrayOutputStream sf = new ByteArrayOutputStream(10);
		sf.write(0x88); // SF command byte
		sf.write(0x00);
		sf.write(0x09); // length
		sf.write(0xD0); // reply code

		// high byte of the request code
		sf.write((dftCode >> 8) & 0xFF);
		sf.write(0x08);
		sf.write(0x69);
		sf.write(0x04); // sub-field length
		sf.write(0x01);
		sf.write(0x00);

		input.sendStructuredFieldData(sf.toByteArray());
		listener.onTransferAborted(reason);
	}

	// -------------------------------------------------------------------------
	// ReadModified — retransmit last Get Reply
	// -------------------------------------------------------------------------

	/**
	 * Called when Read Modified is received during DFT.
	 * If a save buffer exists, retransmit it.
	 *
	 * @return true if the saved buffer was sent
	 */
	public boolean readModified() {
		if (dftSaveBuf != null && dftSaveBufLen > 0) {
			log.fine("DFT: Retransmitting saved buffer");
			input.sendStructuredFieldData(dftSaveBuf);
			return true;
		}
		return false;
	}
}
