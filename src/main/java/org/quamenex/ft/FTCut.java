package org.quamenex.ft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.input.InputProcessor;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ScreenBuffer;

public class FTCut {

	private static final Logger		log						= Logger.getLogger(FTCut.class.getName());

	/** Listener for transfer events, and access to the transfer's state, settings and local file */
	public interface FTCutListener {
		void				onTransferRunning();

		void				onTransferComplete(String message);

		void				onTransferAborted(String message);

		void				onBytesTransferred(long bytes);

		FTConstants.FTState	getCurrentState();

		void				setState(FTConstants.FTState state);

		FTConfig			getConfig();

		File				getLocalFile();
	}

	private final ScreenBuffer	screen;
	private final InputProcessor	input;
	private final EbcdicTranslator		translator;
	private final FTCutListener		listener;

	// --- State ---
	private boolean						xferInProgress	= false;
	private long						expandedLength	= 0;

	private int							quadrant		= -1;
	private boolean						cutEof			= false;

	// --- Cross-read translation buffer ---
	private static final int			XLATE_NBUF		= 32;
	private int							xlateBuffered	= 0;
	private int							xlateBufIx		= 0;
	private final int[]					xlateBuf		= new int[XLATE_NBUF];

	// --- File I/O (streams) ---
	private InputStream					inputStream;
	private OutputStream				outputStream;
	private boolean						lastCr			= false;

	public FTCut(ScreenBuffer screen, InputProcessor keyboard, EbcdicTranslator characterTranslator,
			FTCutListener listener) {
		this.screen = screen;
		this.input = keyboard;
		this.translator = characterTranslator;
		this.listener = listener;
	}

	public void processScreenUpdate() {
		// While waiting for the acknowledgement, screens other than a control-code frame are
		// ignored, not aborted.
		if (!xferInProgress && listener.getCurrentState() == FTConstants.FTState.AWAIT_ACK) {
			// A CUT transfer starts only with the host's control-code frame
			if (screen.getCellEC(0) != 0xC3) {
				return;
			}
		}
		else if (!xferInProgress) {
			// No CUT transfer in progress (a DFT one, say): the screen is not a CUT frame
			return;
		}

		int frameType = screen.getCellEC(0);

		switch (frameType) {
		case 0xC2: // data request
			cutDataRequest();
			break;
		case 0xC1: // data
			cutData();
			break;
		case 0xC3: // control code
			cutControlCode();
			break;
		case 0x4C: // retransmit
			cutRetransmit();
			break;
		default:
			log.fine("CUT: unknown frame type 0x" + Integer.toHexString(frameType));
			cutAbort("Unknown CUT frame type: 0x" + Integer.toHexString(frameType), 0x8198);
			break;
		}
	}

	// -------------------------------------------------------------------------
	// Transfer initiation / cleanup
	// -------------------------------------------------------------------------

	public void initTransfer(File localFile) throws IOException {
		FTConfig opts = listener.getConfig();

		// All per-transfer state is reset here, including lastCr, which is shared by both
		// directions and would otherwise carry over into this transfer.
		xferInProgress = false;
		expandedLength = 0;
		quadrant = -1;
		xlateBuffered = 0;
		xlateBufIx = 0;
		cutEof = false;
		lastCr = false;

		// Only the stream for this direction is opened. The other is set to null, so xlateGetc
		// returns -1 and cutData drops data.
		if (opts.isReceive()) {
			boolean append = opts.isAppend();
			outputStream = new FileOutputStream(localFile, append);
			inputStream = null;
		}
		else {
			inputStream = new FileInputStream(localFile);
			outputStream = null;
		}
	}

	/**
	 * Call after transfer completes or aborts to release resources.
	 */
	public void cleanup() {
		xferInProgress = false;
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			// convertDownload holds back a CR until it sees the next byte, so if the data ended on
			// one it is written here before closing.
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
	}

	// -------------------------------------------------------------------------
	// CUT frame handlers
	// -------------------------------------------------------------------------

	private void cutControlCode() {
		// The control code spans cells 2 and 3, high byte first: 0x81 and 0x89 give 0x8189.
		int code = (screen.getCellEC(2) << 8) | screen.getCellEC(3);
		log.fine("CUT: CONTROL_CODE 0x" + Integer.toHexString(code));

		switch (code) {
		case 0x8181:
			// Transfer acknowledged by host
			log.info("CUT: HOST_ACK received — transfer running");
			// Counters restart here as well as in initTransfer; lastCr keeps the value
			// initTransfer gave it.
			xferInProgress = true;
			expandedLength = 0;
			quadrant = -1;
			xlateBuffered = 0;
			xlateBufIx = 0;
			cutEof = false;
			cutAck();
			listener.onTransferRunning();
			break;

		case 0x8194:
		case 0x8198:
			log.warning("CUT: ABORT received");
			xferInProgress = false;
			cutAck();
			// Extract message from the screen starting at position 4
			String msg = extractHostMessage();
			listener.onTransferAborted(msg);
			break;

		case 0x8189:
			log.info("CUT: Transfer complete");
			cutAck();
			xferInProgress = false;
			listener.onTransferComplete(null);
			break;

		default:
			log.warning("CUT: Unknown control code 0x" + Integer.toHexString(code));
			cutAbort("Unknown CUT control code", 0x8198);
			break;
		}
	}

	/**
	 * Reads cells 4 to 83 and skips zero cells, then strips trailing blanks and one trailing '$'.
	 * The result is never empty.
	 */
	private String extractHostMessage() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 80; i++) {
			int c = screen.getCellEC(4 + i);
			if (c != 0) {
				sb.append(translator.ebcdicToUnicode(c));
			}
		}
		String s = sb.toString().stripTrailing();
		// Remove trailing "$"
		if (s.endsWith("$")) {
			s = s.substring(0, s.length() - 1).stripTrailing();
		}
		return s.isEmpty() ? "Host cancelled transfer" : s;
	}

	/**
	 * DATA_REQUEST — host requests next chunk from us. We send a DATA frame.
	 */
	private void cutDataRequest() {
		int mseq6 = screen.getCellEC(3);
		int mseq = FTConstants.from6(mseq6);

		log.fine("CUT: DATA_REQUEST seq=" + mseq);

		if (listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
			cutAbort("Transfer cancelled by user", 0x8194);
			return;
		}

		FTConfig opts = listener.getConfig();

		// Read a chunk from the file straight into the data area of the screen
		int len = 0;
		try {
			// The data area is cells 7 to 1918, so a frame holds at most 1912 bytes. cutEof stays
			// set, so every later request gets the empty marker frame without touching the file.
			while (len < 1912 && !cutEof) {
				int c = xlateGetc(opts);
				if (c == -1) {
					cutEof = true;
					break;
				}
				screen.setCell(7 + len, c);
				len++;
			}
		}
		catch (IOException e) {
			log.warning("CUT: Read error: " + e.getMessage());
			cutAbort("Read error: " + e.getMessage(), 0x8194);
			return;
		}

		// For empty DATA frame at EOF, use 0x5C 0xA9 as "no chunk" marker
		if (len == 0 && cutEof) {
			screen.setCell(7, 0x5C);
			screen.setCell(8, 0xA9);
			len = 2;
		}

		// Build CUT response frame on screen
		screen.setCell(3, mseq6);

		// Compute XOR checksum
		int xor = 0;
		// The checksum covers the data cells as written, the EOF marker included.
		for (int i = 0; i < len; i++) {
			xor ^= screen.getCellEC(7 + i);
		}
		screen.setCell(4, FTConstants.to6(xor));
		// The length is split into two 6-bit halves before to6. For example, 1912 = 29*64 + 56
		// gives 29 and 56, and lengths above 4095 do not fit.
		screen.setCell(5, FTConstants.to6((len >> 6) & 0x3F));
		screen.setCell(6, FTConstants.to6(len & 0x3F));

		// Use FA at position 1 from screen, just ensure bits 0x0C are set
		int fa = screen.getCellFAByte(1);
		fa |= 0x0C;
		screen.setCellFA(1, (byte) fa);

		log.fine("CUT: > DATA seq=" + mseq + " len=" + len);
		// This counts frame bytes after translation, the 2-byte marker included, not bytes read
		// from the file.
		expandedLength += len;

		listener.onBytesTransferred(expandedLength);

		input.sendAidForFT(DS3270Constants.AID_ENTER); // Auto-enter
	}

	/**
	 * DATA frame — host sends us a chunk to write to the file.
	 */
	private void cutData() {
		log.fine("CUT: DATA");

		if (listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
			cutAbort("Transfer cancelled by user", 0x8194);
			return;
		}

		FTConfig opts = listener.getConfig();
		int nhi6 = screen.getCellEC(3);
		int nlo6 = screen.getCellEC(4);

		// The byte count comes from two 6-bit values in cells 3 and 4, with the data from cell 5
		// on. 1909 bytes fill cells 5 to 1913.
		int bytes = (FTConstants.from6(nhi6) << 6) | FTConstants.from6(nlo6);

		if (bytes > 1909) {
			cutAbort("Oversized CUT data frame", 0x8198);
			return;
		}

		byte[] data = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			data[i] = (byte) screen.getCellEC(5 + i);
		}

		// Check for 0x5C 0xA9 = no-chunk marker
		if (bytes == 2 && (data[0] & 0xFF) == 0x5C && (data[1] & 0xFF) == 0xA9) {
			log.fine("CUT: EOF marker received");
			cutAck();
			return;
		}

		// Convert and write to file
		try {
			byte[] converted = convertDownload(data, bytes, opts);
			// With no output stream the data is dropped but still acknowledged.
			if (outputStream != null) {
				outputStream.write(converted);
				expandedLength += converted.length;
				listener.onBytesTransferred(expandedLength);
			}
		}
		catch (IOException e) {
			log.warning("CUT: Write error: " + e.getMessage());
			cutAbort("Write error: " + e.getMessage(), 0x8194);
			return;
		}

		cutAck();
	}

	/**
	 * RETRANSMIT — host requests retransmit of previous frame. Not supported.
	 */
	private void cutRetransmit() {
		log.warning("CUT: RETRANSMIT (not supported, aborting)");
		cutAbort("Retransmit not supported", 0x8198);
	}

	/**
	 * Send ACK — press Enter.
	 */
	private void cutAck() {
		log.fine("CUT: > ACK (Enter)");
		input.sendAidForFT(DS3270Constants.AID_ENTER); // Auto-enter
	}

	/**
	 * Send ABORT control code back to host.
	 */
	private void cutAbort(String reason, int abortCode) {
		log.warning("CUT: ABORT — " + reason);

		// Build abort frame on screen position 1915
		screen.setCell(1915, 0xC3);
		screen.setCell(1916, screen.getCellEC(1));
		screen.setCell(1917, (abortCode >> 8) & 0xFF);
		screen.setCell(1918, abortCode & 0xFF);
		input.sendAidForFT(DS3270Constants.AID_PF[1]); // PF2

		// The listener is told about every abort sent, user cancels included.
		listener.onTransferAborted(reason);
	}

	// -------------------------------------------------------------------------
	// Data conversion (CUT = text format, not record-delimited)
	// -------------------------------------------------------------------------

	private byte[] convertDownload(byte[] inBuf, int len, FTConfig opts) throws IOException {
		if (!opts.isAscii()) {
			// Binary — raw EBCDIC bytes
			return Arrays.copyOf(inBuf, len);
		}

		// Text — translate EBCDIC to ASCII/Unicode
		ByteArrayOutputStream out = new ByteArrayOutputStream(len * 2);

		for (int i = 0; i < len; i++) {
			int c = inBuf[i] & 0xFF;

			if (opts.isRemapFlag()) {
				c = FTConstants.FT2ASC[c];

				if (opts.isCrFlag()) {
					// A CR is held back until the next byte is known: CR LF becomes a bare LF, CR
					// followed by anything else is written as is, and CR CR writes the first and
					// holds the second. lastCr lives across frames, so a pair split between two
					// frames is handled the same. Example: 'A', CR, LF, 'B' writes 'A', LF, 'B'.
					if (c == 0x0D) {
						if (lastCr)
							out.write(0x0D); // the one before
						lastCr = true;
						continue;
					}
					if (lastCr) {
						lastCr = false;
						if (c == 0x0A) {
							out.write(0x0A);
							continue;
						}
						out.write(0x0D);
					}
				}
				out.write(c);
			}
			else {
				// Translate via the EBCDIC translator and write as UTF-8
				char ch = translator.ebcdicToUnicode(c);
				if (opts.isCrFlag()) {
					if (ch == '\r') {
						if (lastCr)
							out.write(0x0D); // the one before
						lastCr = true;
						continue;
					}
					if (lastCr) {
						lastCr = false;
						if (ch == '\n') {
							out.write(0x0A);
							continue;
						}
						out.write(0x0D);
					}
				}
				out.write(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
			}
		}

		return out.toByteArray();
	}

	/**
	 * Read the next translated byte from the local file, handling EBCDIC/ASCII
	 * conversion and CR/LF insertion. Returns -1 at EOF.
	 */
	private int xlateGetc(FTConfig opts) throws IOException {
		// Return buffered byte(s) first
		if (xlateBuffered > 0) {
			// A byte queued by an earlier call is returned before the file is read again.
			int c = xlateBuf[xlateBufIx];
			xlateBufIx++;
			xlateBuffered--;
			return c;
		}

		if (inputStream == null)
			return -1;

		int c;
		while (true) {
			int ch = inputStream.read();
			if (ch == -1)
				return -1;

			// Translate
			if (opts.isAscii()) {
				if (opts.isRemapFlag()) {
					// CRLF remapping before translation
					if (opts.isCrFlag()) {
						// A bare LF becomes CR then LF: the CR is returned now and the LF is
						// queued for the next call. An LF that follows a CR passes through
						// unchanged.
						if (!lastCr && ch == 0x0A) {
							int esCr = FTConstants.ASC2FT[0x0D];
							int esLf = FTConstants.ASC2FT[0x0A];
							xlateBuf[0] = esLf;
							xlateBuffered = 1;
							xlateBufIx = 0;
							lastCr = false;
							return esCr;
						}
					}
					lastCr = (ch == 0x0D);
					c = FTConstants.ASC2FT[ch & 0xFF];
				}
				else {
					if (opts.isCrFlag()) {
						if (!lastCr && ch == 0x0A) {
							int crEbcdic = translator.unicodeToEbcdic('\r');
							int lfEbcdic = translator.unicodeToEbcdic('\n');
							// If LF has no EBCDIC mapping, only the CR is sent. A CR without a
							// mapping is sent as 0x0D.
							if (lfEbcdic >= 0) {
								xlateBuf[0] = lfEbcdic;
								xlateBuffered = 1;
								xlateBufIx = 0;
							}
							lastCr = false;
							return crEbcdic >= 0 ? crEbcdic : 0x0D;
						}
					}
					lastCr = (ch == 0x0D);
					// readUtf8 may read further bytes of a multi-byte sequence. Characters without
					// a mapping become a space.
					c = translator.unicodeToEbcdic((char) FTConstants.readUtf8(ch, inputStream));
					if (c < 0)
						c = 0x40; // space
				}
			}
			else {
				// Binary — no translation
				c = ch & 0xFF;
			}
			break;
		}
		return c;
	}
}
