package org.quamenex.telnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quamenex.ConnectionConfig;
import org.quamenex.ConnectionState;
import org.quamenex.datastream.DataStreamProcessor;
import org.quamenex.listener.ConnectionListener;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.protocol.TN3270EConstants;
import org.quamenex.protocol.TelnetConstants;
import org.quamenex.screen.ScreenBuffer;

/**
 * Byte-at-a-time Telnet parser for TN3270 and TN3270E sessions. The parser state, option flags and
 * partial record persist between feedByte calls, so a command or record split across network reads
 * is still assembled correctly.
 */
public class TelnetFSM {

	private static final Logger log = Logger.getLogger(TelnetFSM.class.getName());
	// FSM states for Telnet
	private static final int TNS_DATA = 0;
	private static final int TNS_IAC = 1;
	private static final int TNS_WILL = 2;
	private static final int TNS_WONT = 3;
	private static final int TNS_DO = 4;
	private static final int TNS_DONT = 5;
	private static final int TNS_SB = 6;
	private static final int TNS_SB_IAC = 7;
	private int state = TNS_DATA;
	// Option state tracking
	private final boolean[] myOpts = new boolean[256];  // WILL sent
	/**
	 * Both option tables are indexed by the raw option code, 0 to 255. A flag is set only after we
	 * have sent the matching DO or WILL, so a repeated WILL or DO from the host does not trigger a
	 * second reply.
	 */
	private final boolean[] hisOpts = new boolean[256]; // WILL received, DO sent
	// Data accumulation buffer (raw 3270/TN3270E data)
	private final ByteArrayOutputStream ibuf = new ByteArrayOutputStream(32768);
	private final ByteArrayOutputStream sbbuf = new ByteArrayOutputStream(4096);
	private boolean tn3270eNegotiated;
	private TN3270ESubmode tn3270eSubmode = TN3270ESubmode.UNBOUND;
	private boolean tn3270eBound;
	/**
	 * Indexed by TN3270E function code. onConnected seeds the codes we offer, and a FUNCTIONS
	 * reply from the host overwrites the whole table.
	 */
	private final boolean[] eFuncs = new boolean[8];
	/**
	 * Outbound TN3270E sequence number, kept to 16 bits. 3270 data and SSCP-LU data share this one
	 * counter.
	 */
	private int eXmitSeq;
	private int responseRequired = 0;
	private boolean deferredWillTtype;
	private TelnetConnection connection;
	private final ConnectionConfig config;
	private final ScreenBuffer screenBuffer;
	private final DataStreamProcessor dsProcessor;
	private volatile ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
	private final List<ScreenUpdateListener> screenListeners = new CopyOnWriteArrayList<>();
	private String connectedLu;
	private String connectedType;

	/**
	 * <p>
	 * Constructor for TelnetFSM.
	 * </p>
	 *
	 * @param config a {@link org.quamenex.ConnectionConfig} object.
	 * @param screenBuffer a {@link org.quamenex.screen.ScreenBuffer} object.
	 * @param dsProcessor a {@link org.quamenex.datastream.DataStreamProcessor}
	 * object.
	 */
	public TelnetFSM(ConnectionConfig config, ScreenBuffer screenBuffer, DataStreamProcessor dsProcessor) {
		this.config = config;
		this.screenBuffer = screenBuffer;
		this.dsProcessor = dsProcessor;
	}

	/**
	 * <p>
	 * setConnection.
	 * </p>
	 *
	 * @param connection a {@link org.quamenex.telnet.TelnetConnection} object.
	 */
	public void setConnection(TelnetConnection connection) {
		this.connection = connection;
	}

	/**
	 * <p>
	 * addConnectionListener.
	 * </p>
	 *
	 * @param listener a {@link org.quamenex.listener.ConnectionListener}
	 * object.
	 */
	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	/**
	 * <p>
	 * addScreenUpdateListener.
	 * </p>
	 *
	 * @param listener a
	 * {@link org.quamenex.listener.ScreenUpdateListener} object.
	 */
	public void addScreenUpdateListener(ScreenUpdateListener listener) {
		screenListeners.add(listener);
	}

	/**
	 * <p>
	 * Getter for the field <code>connectionState</code>.
	 * </p>
	 *
	 * @return a {@link org.quamenex.ConnectionState} object.
	 */
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * <p>
	 * Getter for the field <code>myOpts</code>.
	 * </p>
	 *
	 * @return an array of {@link boolean} objects.
	 */
	public boolean[] getMyOpts() {
		// Returns the live array, not a copy, so any change a caller makes alters later
		// negotiation.
		return myOpts;
	}

	/**
	 * <p>
	 * Getter for the field <code>hisOpts</code>.
	 * </p>
	 *
	 * @return an array of {@link boolean} objects.
	 */
	public boolean[] getHisOpts() {
		return hisOpts;
	}

	// --- Lifecycle ---
	/**
	 * <p>
	 * onConnected.
	 * </p>
	 */
	public void onConnected() {
		// Clears every piece of negotiation and buffer state so a reconnect starts clean. This
		// must run before the first byte of a new connection is fed in.
		state = TNS_DATA;
		Arrays.fill(myOpts, false);
		Arrays.fill(hisOpts, false);
		Arrays.fill(eFuncs, false);
		tn3270eNegotiated = false;
		tn3270eSubmode = TN3270ESubmode.UNBOUND;
		tn3270eBound = false;
		eXmitSeq = 0;
		deferredWillTtype = false;
		ibuf.reset();
		sbbuf.reset();

		// Functions offered in the FUNCTIONS REQUEST
		eFuncs[0] = true; // BIND-IMAGE
		eFuncs[2] = true; // RESPONSES
		eFuncs[4] = true; // SYSREQ

		// The state change comes last, so listeners only observe the fully cleared state.
		changeState(ConnectionState.TELNET_PENDING);
	}

	// --- Byte input dispatch ---
	/**
	 * <p>
	 * feedByte.
	 * </p>
	 *
	 * @param b a int.
	 */
	public void feedByte(int b) {
		// Expects unsigned byte values from 0 to 255, because option bytes index the 256-entry
		// tables. Each WILL, WONT, DO or DONT consumes exactly one option byte and then returns to
		// data mode.
		switch (state) {
			case TNS_DATA:
				processData(b);
				break;
			case TNS_IAC:
				processIAC(b);
				break;
			case TNS_WILL:
				processWill(b);
				state = TNS_DATA;
				break;
			case TNS_WONT:
				processWont(b);
				state = TNS_DATA;
				break;
			case TNS_DO:
				processDo(b);
				state = TNS_DATA;
				break;
			case TNS_DONT:
				processDont(b);
				state = TNS_DATA;
				break;
			case TNS_SB:
				processSB(b);
				break;
			case TNS_SB_IAC:
				processSBIAC(b);
				break;
		}
	}

	/**
	 * <p>
	 * endOfNetworkData.
	 * </p>
	 */
	public void endOfNetworkData() {
		// Called when a batch of network data has been read
		// The record-based processing happens at EOR
	}

	// =====================================================================
	// Telnet parser states
	// =====================================================================
	private void processData(int b) {
		if (b == TelnetConstants.IAC) {
			state = TNS_IAC;
			return;
		}
		// A data byte arriving before BINARY and EOR are both agreed means the host is talking
		// line mode, so negotiation stops being pending.
		if (connectionState == ConnectionState.TELNET_PENDING) {
			// First non-IAC data byte while still negotiating — treat as NVT
			changeState(ConnectionState.CONNECTED_NVT);
		}
		// Accumulate data until EOR
		if (connectionState.is3270() || connectionState.isTn3270e()) {
			// Bytes received in NVT states are not buffered; only 3270 and TN3270E states
			// accumulate a record.
			ibuf.write(b);
		}
	}

	private void processIAC(int command) {
		switch (command) {
			case TelnetConstants.IAC:
				// Escaped 0xFF
				ibuf.write(command);
				state = TNS_DATA;
				break;

			case TelnetConstants.EOR:
				// End of Record — process accumulated data
				log.fine("RCVD EOR");
				if (connectionState.is3270() || connectionState.isTn3270e()) {
					processEndOfRecord();
				}
				// The buffer is cleared on every EOR, even outside 3270 states, so a record never
				// spans two EORs.
				ibuf.reset();
				state = TNS_DATA;
				break;

			case TelnetConstants.NOP:
				log.fine("RCVD NOP");
				state = TNS_DATA;
				break;
			case TelnetConstants.GA:
				// Go Ahead — ignored
				log.fine("RCVD GA");
				state = TNS_DATA;
				break;
			case TelnetConstants.WILL:
				state = TNS_WILL;
				break;
			case TelnetConstants.WONT:
				state = TNS_WONT;
				break;
			case TelnetConstants.DO:
				state = TNS_DO;
				break;
			case TelnetConstants.DONT:
				state = TNS_DONT;
				break;
			case TelnetConstants.SB:
				sbbuf.reset();
				state = TNS_SB;
				break;
			default:
				// Unknown command after IAC — ignore
				log.fine("RCVD IAC " + TelnetConstants.commandName(command));
				state = TNS_DATA;
				break;
		}
	}

	// =====================================================================
	// WILL negotiation
	// =====================================================================
	private void processWill(int option) {
		log.info("RCVD WILL " + TelnetConstants.optionName(option));

		switch (option) {
			case TelnetConstants.OPT_BINARY -> {
				// Sending DO only on the false-to-true change keeps a peer that repeats WILL from
				// setting up an endless DO/WILL exchange.
				if (!hisOpts[option]) {
					hisOpts[option] = true;
					sendCommand(TelnetConstants.DO, option);
				}
			}
			case 1 -> { // ECHO
				if (!hisOpts[option]) {
					hisOpts[option] = true;
					sendCommand(TelnetConstants.DO, option);
				}
			}
			case TelnetConstants.OPT_SGA -> {
				if (!hisOpts[option]) {
					hisOpts[option] = true;
					sendCommand(TelnetConstants.DO, option);
				}
			}
			case TelnetConstants.OPT_EOR -> {
				if (!hisOpts[option]) {
					hisOpts[option] = true;
					sendCommand(TelnetConstants.DO, option);
				}
			}
			case TelnetConstants.OPT_TN3270E -> {
				if (!hisOpts[option]) {
					hisOpts[option] = true;
					sendCommand(TelnetConstants.DO, option);
				}
			}
			// Unknown options are refused without being recorded, so a repeated WILL is refused
			// again each time.
			default ->
				sendCommand(TelnetConstants.DONT, option);
		}
		// Every negotiation step rechecks whether plain TN3270 mode has become possible.
		checkIn3270();
	}

	// =====================================================================
	// WONT negotiation
	// =====================================================================
	private void processWont(int option) {
		log.info("RCVD WONT " + TelnetConstants.optionName(option));
		// WONT is only acknowledged for an option that is currently enabled, which keeps a
		// WONT/DONT pair from echoing back and forth.
		if (hisOpts[option]) {
			hisOpts[option] = false;
			sendCommand(TelnetConstants.DONT, option);
		}
		checkIn3270();
	}

	// =====================================================================
	// DO negotiation
	// =====================================================================
	private void processDo(int option) {
		log.info("RCVD DO " + TelnetConstants.optionName(option));

		switch (option) {
			case TelnetConstants.OPT_BINARY -> {
				if (!myOpts[option]) {
					myOpts[option] = true;
					sendCommand(TelnetConstants.WILL, option);
				}
			}
			case TelnetConstants.OPT_EOR -> {
				if (!myOpts[option]) {
					myOpts[option] = true;
					sendCommand(TelnetConstants.WILL, option);
				}
			}
			case TelnetConstants.OPT_TTYPE -> {
				if (!myOpts[option]) {
					myOpts[option] = true;
					// If the host has already offered TN3270E, WILL TTYPE is held back and sent
					// only when the device-type request is rejected.
					if (hisOpts[TelnetConstants.OPT_TN3270E]) {
						// WILL TTYPE is sent only if TN3270E gets rejected
						deferredWillTtype = true;
					} else {
						sendCommand(TelnetConstants.WILL, option);
					}
				}
			}
			case TelnetConstants.OPT_NAWS -> {
				if (!myOpts[option]) {
					myOpts[option] = true;
					sendCommand(TelnetConstants.WILL, option);
				}
				// Send window size immediately
				sendNaws();
			}
			case TelnetConstants.OPT_SGA -> {
				if (!myOpts[option]) {
					myOpts[option] = true;
					sendCommand(TelnetConstants.WILL, option);
				}
			}
			case TelnetConstants.OPT_NEW_ENVIRON -> {
				if (!myOpts[option]) {
					myOpts[option] = true;
					sendCommand(TelnetConstants.WILL, option);
				}
			}
			case TelnetConstants.OPT_TN3270E -> {
				if (!myOpts[option]) {
					myOpts[option] = true;
					sendCommand(TelnetConstants.WILL, option);
					// The device-type request follows the host's SEND DEVICE-TYPE
				}
			}
			default ->
				sendCommand(TelnetConstants.WONT, option);
		}
		checkIn3270();
	}

	// =====================================================================
	// DONT negotiation
	// =====================================================================
	private void processDont(int option) {
		log.info("RCVD DONT " + TelnetConstants.optionName(option));
		if (myOpts[option]) {
			myOpts[option] = false;
			sendCommand(TelnetConstants.WONT, option);
		}
		checkIn3270();
	}

	// =====================================================================
	// Sub-negotiation
	// =====================================================================
	private void processSB(int b) {
		// The subnegotiation body is stored without the leading IAC SB, so sbbuf[0] is always the
		// option code.
		if (b == TelnetConstants.IAC) {
			state = TNS_SB_IAC;
		} else {
			sbbuf.write(b);
		}
	}

	private void processSBIAC(int b) {
		if (b == TelnetConstants.SE) {
			// End of sub-negotiation
			processSubNegotiation(sbbuf.toByteArray());
			state = TNS_DATA;
		} else if (b == TelnetConstants.IAC) {
			// Escaped 0xFF in SB
			sbbuf.write(TelnetConstants.IAC);
			state = TNS_SB;
		} else {
			// The collected subnegotiation is dropped. The stale sbbuf content is discarded by the
			// reset on the next IAC SB.
			log.warning("Unexpected byte " + b + " after IAC in SB");
			state = TNS_DATA;
		}
	}

	private void processSubNegotiation(byte[] data) {
		// An empty IAC SB IAC SE sequence carries no option code and is ignored.
		if (data.length < 1) {
			return;
		}
		int option = data[0] & 0xFF;
		log.info("RCVD SB " + TelnetConstants.optionName(option) + " (" + data.length + " bytes)");
		switch (option) {
			case TelnetConstants.OPT_TTYPE ->
				handleTTypeSB(data);
			case TelnetConstants.OPT_NEW_ENVIRON ->
				handleNewEnvironSB(data);
			case TelnetConstants.OPT_TN3270E ->
				handleTN3270ESB(data);
			default ->
				log.info("Ignoring SB for option " + option);
		}
	}

	// =====================================================================
	// Terminal type
	// =====================================================================
	private void handleTTypeSB(byte[] data) {
		// data[0] = TTYPE option, data[1] = SEND
		if (data.length < 2) {
			return;
		}
		if (data[1] == TelnetConstants.TTYPE_SEND) {
			String ttype = config.getEffectiveTerminalType();
			log.info("RCVD SB TTYPE SEND - Responding with: " + ttype);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(TelnetConstants.IAC);
			out.write(TelnetConstants.SB);
			out.write(TelnetConstants.OPT_TTYPE);
			out.write(TelnetConstants.TTYPE_IS);
			// Only the low 8 bits of each char are sent.
			for (char c : ttype.toCharArray()) {
				out.write((byte) c);
			}
			out.write(TelnetConstants.IAC);
			out.write(TelnetConstants.SE);
			sendBytes(out.toByteArray());
			log.info("SENT SB TTYPE IS " + ttype + " SE");
		}
	}

	// =====================================================================
	// New Environ — respond with an empty IS
	// =====================================================================
	private void handleNewEnvironSB(byte[] data) {
		if (data.length < 2) {
			return;
		}
		if (data[1] == 1) { // NEW_ENV_SEND
			log.info("RCVD SB NEW-ENVIRON SEND - Responding with empty IS");
			// Send: IAC SB NEW_ENVIRON IS IAC SE
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(TelnetConstants.IAC);
			out.write(TelnetConstants.SB);
			out.write(TelnetConstants.OPT_NEW_ENVIRON);
			// An IS with no variables follows, meaning no environment variables are offered.
			out.write(0); // IS
			out.write(TelnetConstants.IAC);
			out.write(TelnetConstants.SE);
			sendBytes(out.toByteArray());
			log.info("SENT SB NEW-ENVIRON IS SE");
		}
	}

	// =====================================================================
	// TN3270E sub-negotiation
	// =====================================================================
	private void handleTN3270ESB(byte[] data) {
		if (data.length < 2) {
			return;
		}

		int op = data[1] & 0xFF;
		log.info("TN3270E SB op=" + op + " (" + tn3270eOpName(op) + ")");

		switch (op) {
			case 2 -> {
				// DEVICE-TYPE
				handleTN3270EDeviceType(data);
			}
			case 3 -> {
				// FUNCTIONS
				handleTN3270EFunctions(data);
			}
			case 4 -> {
				// IS followed by DEVICE-TYPE or FUNCTIONS
				if (data.length >= 3 && data[2] == 2) {
					handleTN3270EDeviceType(data);
				} else if (data.length >= 3 && data[2] == 3) {
					handleTN3270EFunctions(data);
				}
			}
			case 8 -> {
				// SEND — host is asking for our device type
				sendTN3270EDeviceTypeRequest();
			}
			default ->
				log.info("Unhandled TN3270E op: " + op);
		}
	}

	private void sendTN3270EDeviceTypeRequest() {
		String ttype = config.getEffectiveTerminalType();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(TelnetConstants.IAC);
		out.write(TelnetConstants.SB);
		out.write(TelnetConstants.OPT_TN3270E);
		out.write(2); // DEVICE-TYPE
		out.write(7); // REQUEST
		for (char c : ttype.toCharArray()) {
			out.write((byte) c);
		}
		// If a specific LU name is configured, append CONNECT <lu>
		if (config.getLuName() != null && !config.getLuName().isEmpty()) {
			out.write(1); // CONNECT
			for (char c : config.getLuName().toCharArray()) {
				out.write((byte) c);
			}
		}
		out.write(TelnetConstants.IAC);
		out.write(TelnetConstants.SE);
		sendBytes(out.toByteArray());
		log.info("SENT SB TN3270E DEVICE-TYPE REQUEST " + ttype
				+ (config.getLuName() != null ? " CONNECT " + config.getLuName() : "") + " SE");
	}

	private void handleTN3270EDeviceType(byte[] data) {
		// Layout is option, op, an optional IS, then either REJECT [REASON code] or the type name
		// followed by an optional CONNECT and LU name. For example, option, 2, 4, 'T', 'Y', 'P',
		// 1, 'L', 'U' yields type "TYP" and LU "LU".
		int pos = 2; // skip option and op bytes

		// Optional IS (0x04)
		if (pos < data.length && (data[pos] & 0xFF) == 4) {
			pos++;
		}

		// Check for REJECT (0x06)
		if (pos < data.length && (data[pos] & 0xFF) == 6) {
			pos++;
			int reason = -1;
			// Optional REASON (0x05) subfield
			if (pos < data.length && (data[pos] & 0xFF) == 5) {
				pos++;
				if (pos < data.length) {
					reason = data[pos] & 0xFF;
				}
			}
			log.warning("TN3270E device-type rejected: " + TN3270EConstants.reasonName(reason));
			// Clearing both TN3270E flags means the next checkIn3270 no longer holds off, so the
			// session can fall back to plain TN3270 once BINARY and EOR are agreed.
			myOpts[TelnetConstants.OPT_TN3270E] = false;
			hisOpts[TelnetConstants.OPT_TN3270E] = false;
			if (deferredWillTtype) {
				sendCommand(TelnetConstants.WILL, TelnetConstants.OPT_TTYPE);
				deferredWillTtype = false;
			}
			return;
		}

		// Parse device type (until 0x01 CONNECT or end of data)
		StringBuilder typeBuilder = new StringBuilder();
		while (pos < data.length && (data[pos] & 0xFF) != 1) {
			typeBuilder.append((char) (data[pos] & 0xFF));
			pos++;
		}

		// The LU stays null when the reply carries no CONNECT, and getConnectedLu then returns
		// null.
		String lu = null;
		if (pos < data.length && (data[pos] & 0xFF) == 1) {
			pos++;
			// The remaining bytes are the LU name
			StringBuilder luBuilder = new StringBuilder();
			while (pos < data.length) {
				luBuilder.append((char) (data[pos] & 0xFF));
				pos++;
			}
			lu = luBuilder.toString();
		}

		connectedType = typeBuilder.toString();
		connectedLu = lu;
		log.info("TN3270E device-type IS " + connectedType
				+ (connectedLu != null ? " CONNECT " + connectedLu : ""));

		// Now send FUNCTIONS REQUEST with the enabled functions
		sendTN3270EFunctions(7); // REQUEST
	}

	private void sendTN3270EFunctions(int op) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(TelnetConstants.IAC);
		out.write(TelnetConstants.SB);
		out.write(TelnetConstants.OPT_TN3270E);
		out.write(3); // FUNCTIONS
		out.write(op); // REQUEST, or IS to agree to the host's list

		// Send all enabled functions
		StringBuilder funcLog = new StringBuilder();
		// Function codes are written in ascending order, one byte each. With the defaults from
		// onConnected this writes 0, 2, 4.
		for (int f = 0; f < eFuncs.length; f++) {
			if (eFuncs[f]) {
				out.write(f);
				if (funcLog.length() > 0) {
					funcLog.append(" ");
				}
				funcLog.append(TN3270EConstants.functionName(f));
			}
		}
		out.write(TelnetConstants.IAC);
		out.write(TelnetConstants.SE);
		sendBytes(out.toByteArray());
		log.info("SENT SB TN3270E FUNCTIONS " + tn3270eOpName(op) + " " + funcLog + " SE");
	}

	private void handleTN3270EFunctions(byte[] data) {
		int pos = 2; // skip option and op bytes
		// Optional IS = 0x04
		if (pos < data.length && (data[pos] & 0xFF) == 4) {
			pos++;
		}
		// Or REQUEST = 0x07: the host asks for its own list, agreed to with IS
		boolean request = pos < data.length && (data[pos] & 0xFF) == 7;
		if (request) {
			pos++;
		}
		// Parse function list
		Arrays.fill(eFuncs, false);
		StringBuilder funcLog = new StringBuilder();
		while (pos < data.length) {
			int func = data[pos] & 0xFF;
			if (func <= 6) {
				eFuncs[func] = true;
				if (funcLog.length() > 0) {
					funcLog.append(" ");
				}
				funcLog.append(TN3270EConstants.functionName(func));
			}
			pos++;
		}
		if (request) {
			sendTN3270EFunctions(4); // IS
		}
		// Negotiation counts as finished on any FUNCTIONS reply, whether IS or REQUEST. From this
		// point every inbound record is expected to begin with the 5-byte header.
		tn3270eNegotiated = true;
		log.info("TN3270E functions IS: " + funcLog);
		log.info("TN3270E negotiation complete");
		changeState(ConnectionState.CONNECTED_UNBOUND);
		// Notify listeners about the successful negotiation
		for (ConnectionListener listener : connectionListeners) {
			listener.onTN3270ENegotiated(connectedType, connectedLu);
		}
	}

	// =====================================================================
	// End of Record processing
	// =====================================================================
	private void processEndOfRecord() {
		byte[] data = ibuf.toByteArray();
		// A bare EOR with nothing buffered is ignored.
		if (data.length == 0) {
			return;
		}

		if (tn3270eNegotiated) {
			// Record starts with the TN3270E data header (5 bytes: DATA-TYPE, RQF, RESPONSE-FLAG, SEQ-HI, SEQ-LO)
			processTN3270ERecord(data);
		} else {
			// Plain 3270 — process entire record
			dsProcessor.processRecord(data, 0, data.length, true);
			notifyScreenUpdate();
		}
	}

	private void processTN3270ERecord(byte[] data) {
		// Records shorter than the 5-byte header are dropped whole, and no response is sent for
		// them.
		if (data.length < 5) {
			log.warning("TN3270E record too short: " + data.length);
			return;
		}

		int dataType = data[0] & 0xFF;
		int requestFlag = data[1] & 0xFF;
		int responseFlag = data[2] & 0xFF;
		// Big-endian sequence number: header bytes 0x01 and 0x02 give 258.
		int seq = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);

		log.fine("TN3270E header: type=" + TN3270EConstants.dataTypeName(dataType)
				+ " rqf=" + requestFlag + " rsf=" + responseFlag + " seq=" + seq);

		responseRequired = responseFlag;

		switch (dataType) {
			case 0 -> {
				// 3270-DATA — process after header
				if (data.length > 5) {
					// Transition states like plain 3270 mode
					if (connectionState == ConnectionState.CONNECTED_UNBOUND
							|| connectionState == ConnectionState.CONNECTED_SSCP) {
						screenBuffer.erase(false);
						changeState(ConnectionState.CONNECTED_TN3270E);
						tn3270eSubmode = TN3270ESubmode.E_3270;
					}
					dsProcessor.processRecord(data, 5, data.length - 5, true);
					notifyScreenUpdate();
				}
				// Send positive response if required
				if (eFuncs[2] && responseFlag == 2) {
					sendTN3270EPositiveResponse(seq);
				}
			}
			case 2 ->
				// RESPONSE from server
				log.fine("Received response, seq=" + seq);

			case 3 -> {
				// BIND-IMAGE — extract the screen dimensions for this session
				tn3270eBound = true;
				int imageLen = data.length - 5;

				// Log the start of the image for debugging
				StringBuilder hexDump = new StringBuilder();
				for (int i = 5; i < data.length && i < 5 + 40; i++) {
					hexDump.append(String.format("%02x ", data[i] & 0xFF));
				}
				log.info("Received BIND image (" + imageLen + " bytes) responseFlag=" + responseFlag + " raw: " + hexDump.toString().trim());

				// Screen size bytes in the BIND image: default rows/cols at 20/21,
				// alternate rows/cols at 22/23, screen size flag at 24
				if (imageLen > 24) {
					int sizeFlag = data[5 + 24] & 0xFF;
					int defRows = data[5 + 20] & 0xFF;  // default rows
					int defCols = data[5 + 21] & 0xFF;  // default cols
					int altRows;
					int altCols;

					// Interpret screen size flag
					switch (sizeFlag) {
						// These flags force 24x80 and override the default rows and columns read
						// from the image.
						case 0x00, 0x02 -> {
							// 24×80 for input/output
							defRows = 24; defCols = 80;
							altRows = 24; altCols = 80;
						}
						case 0x03 -> {
							// 24×80 default, model maximum as alternate
							defRows = 24; defCols = 80;
							altRows = screenBuffer.getMaxRows();
							altCols = screenBuffer.getMaxCols();
						}
						case 0x7E ->
							// alternate same as default
							{ altRows = defRows; altCols = defCols; }
						case 0x7F ->
							// alternate size given in the BIND image
							{ altRows = data[5 + 22] & 0xFF; altCols = data[5 + 23] & 0xFF; }
						default -> {
							// use the model maximum
							altRows = screenBuffer.getMaxRows();
							altCols = screenBuffer.getMaxCols();
						}
					}

					log.info("BIND SSIZE=0x" + String.format("%02x", sizeFlag)
						+ " default=" + defRows + "x" + defCols
						+ " alt=" + altRows + "x" + altCols);

					// Only apply sizes within the model maximum
					int cap = screenBuffer.getMaxRows();
					int capCols = screenBuffer.getMaxCols();
					// Zero sizes, or sizes beyond the model maximum, leave the alternate
					// dimensions unchanged.
					if (altRows > 0 && altCols > 0 && altRows <= cap && altCols <= capCols) {
						screenBuffer.setAlternateDimensions(altRows, altCols);
					}
				}

				// The screen is erased and the state changes even when the image was too short to
				// carry size information.
				screenBuffer.erase(false);
				changeState(ConnectionState.CONNECTED_TN3270E);
				tn3270eSubmode = TN3270ESubmode.E_3270;
				notifyScreenUpdate();
				if (eFuncs[2] && responseFlag == 2) {
					sendTN3270EPositiveResponse(seq);
				}
			}
			case 4 -> {
				// UNBIND
				log.info("Received UNBIND responseFlag=" + responseFlag);
				tn3270eBound = false;
				// Reset to default dimensions on unbind
				screenBuffer.setAlternateDimensions(screenBuffer.getMaxRows(), screenBuffer.getMaxCols());
				screenBuffer.clear();
				// Any response to the UNBIND goes out before listeners see the state change.
				if (eFuncs[2] && responseFlag == 2) {
					sendTN3270EPositiveResponse(seq);
				}
				changeState(ConnectionState.CONNECTED_UNBOUND);
				tn3270eSubmode = TN3270ESubmode.UNBOUND;
				notifyScreenUpdate();
			}

			case 5 -> {
				// NVT-DATA — only the state transition is done
				changeState(ConnectionState.CONNECTED_E_NVT);
				tn3270eSubmode = TN3270ESubmode.E_NVT;
			}
			case 7 -> {
				// SSCP-LU data — for 3270 display
				if (connectionState == ConnectionState.CONNECTED_UNBOUND) {
					screenBuffer.clear();
					changeState(ConnectionState.CONNECTED_SSCP);
					tn3270eSubmode = TN3270ESubmode.E_SSCP;
				}
				// SSCP-LU data is processed in any state, but the switch into SSCP mode happens
				// only from the unbound state.
				if (data.length > 5) {
					dsProcessor.processSscpLuData(data, 5, data.length - 5);
					notifyScreenUpdate();
				}
			}
			default ->
				log.info("Unhandled TN3270E data type: " + dataType);
		}
	}

	private void sendTN3270EPositiveResponse(int seq) {
		// Send a minimal TN3270E header as a positive response
		byte[] header = new byte[6];
		header[0] = 2; // RESPONSE
		header[1] = 0;
		header[2] = 0;
		header[3] = (byte) ((seq >> 8) & 0xFF);
		header[4] = (byte) (seq & 0xFF);
		header[5] = 0; // positive response
		sendRecord(header);
	}

	// =====================================================================
	// State transitions
	// =====================================================================
	private void checkIn3270() {
		// Only acts while negotiation is pending. Once any connected state is reached, this method
		// changes nothing.
		if (connectionState != ConnectionState.TELNET_PENDING) {
			return;
		}
		// Don't do in-3270 processing while TN3270E is being negotiated
		if (myOpts[TelnetConstants.OPT_TN3270E] && hisOpts[TelnetConstants.OPT_TN3270E]) {
			return;
		}
		if (myOpts[TelnetConstants.OPT_BINARY] && hisOpts[TelnetConstants.OPT_BINARY]
				&& myOpts[TelnetConstants.OPT_EOR] && hisOpts[TelnetConstants.OPT_EOR]) {
			log.info("Transitioning to plain TN3270 mode");
			changeState(ConnectionState.CONNECTED_3270);
		}
	}

	// =====================================================================
	// Outbound helpers
	// =====================================================================
	private void sendCommand(int cmd, int opt) {
		sendBytes(new byte[]{(byte) TelnetConstants.IAC, (byte) cmd, (byte) opt});
		log.info("SENT " + TelnetConstants.commandName(cmd) + " " + TelnetConstants.optionName(opt));
	}

	private void sendNaws() {
		int cols = screenBuffer.getMaxCols();
		int rows = screenBuffer.getMaxRows();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(TelnetConstants.IAC);
		out.write(TelnetConstants.SB);
		out.write(TelnetConstants.OPT_NAWS);
		// Write 2 bytes each for cols and rows, doubling 0xFF
		writeNawsValue(out, cols);
		writeNawsValue(out, rows);
		out.write(TelnetConstants.IAC);
		out.write(TelnetConstants.SE);
		sendBytes(out.toByteArray());
		log.info("SENT SB NAWS " + cols + " " + rows + " SE");
	}

	private void writeNawsValue(ByteArrayOutputStream out, int value) {
		// Writes a 16-bit big-endian value; bits above 16 are dropped. For example, 0x01FF is
		// written as 01 FF FF, with the second FF doubled.
		int hi = (value >> 8) & 0xFF;
		int lo = value & 0xFF;
		out.write(hi);
		if (hi == 0xFF) {
			out.write(0xFF); // double the IAC byte
		}
		out.write(lo);
		if (lo == 0xFF) {
			out.write(0xFF); // double the IAC byte
		}
	}

	/**
	 * Send an EOR-terminated record, doubling any data 0xFF bytes.
	 */
	public void sendRecord(byte[] data) {
		// The extra capacity is only a starting size, and the buffer grows if many bytes need
		// doubling.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length + 10);
		for (byte b : data) {
			buf.write(b & 0xFF);
			// A 0xFF data byte would otherwise be read as IAC, so it is doubled: 0x41 0xFF becomes
			// 0x41 0xFF 0xFF.
			if ((b & 0xFF) == TelnetConstants.IAC) {
				buf.write(0xFF); // double
			}
		}
		buf.write(TelnetConstants.IAC);
		buf.write(TelnetConstants.EOR);
		sendBytes(buf.toByteArray());
	}

	/**
	 * Send 3270 data, wrapping with TN3270E data header if negotiated.
	 */
	public void send3270Data(byte[] data) {
		if (tn3270eNegotiated) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 5);
			// TN3270E data header
			out.write(0);                                                   // DATA-TYPE (3270-DATA)
			out.write(0);                                                   // REQUEST-FLAG
			out.write(0);                                                   // RESPONSE-FLAG
			out.write((eXmitSeq >> 8) & 0xFF);                             // SEQ-HI
			out.write(eXmitSeq & 0xFF);                                     // SEQ-LO
			// The counter wraps from 65535 back to 0.
			eXmitSeq = (eXmitSeq + 1) & 0xFFFF;
			// Payload
			for (byte b : data) {
				out.write(b & 0xFF);
			}
			sendRecord(out.toByteArray());
		} else {
			sendRecord(data);
		}
	}

	/**
	 * Send SSCP-LU data wrapped with TN3270E SSCP_LU_DATA header (0x07). Only
	 * meaningful in TN3270E mode.
	 */
	public void sendSscpLuData(byte[] data) {
		// Outside TN3270E this method sends nothing at all.
		if (tn3270eNegotiated) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 5);
			out.write(7);
			out.write(0);
			out.write(0);
			out.write((eXmitSeq >> 8) & 0xFF);
			out.write(eXmitSeq & 0xFF);
			eXmitSeq = (eXmitSeq + 1) & 0xFFFF;
			for (byte b : data) {
				out.write(b & 0xFF);
			}
			sendRecord(out.toByteArray());
		}
	}

	private void sendBytes(byte[] data) {
		try {
			// setConnection must have been called before any byte is fed in, because every
			// negotiation reply is sent through this method.
			connection.sendRaw(data);
		} catch (IOException e) {
			// Send failures are reported to listeners and not rethrown, so parsing continues after
			// a failed write.
			log.log(Level.WARNING, "Send error", e);
			onError("Send error: " + e.getMessage());
		}
	}

	// =====================================================================
	// State change and event notifications
	// =====================================================================
	private void changeState(ConnectionState newState) {
		// Listeners are notified even when the new state equals the old one.
		ConnectionState old = this.connectionState;
		this.connectionState = newState;
		log.info("State: " + old + " -> " + newState);
		for (ConnectionListener listener : connectionListeners) {
			listener.onConnectionStateChanged(old, newState);
		}
	}

	/**
	 * <p>
	 * onDisconnect.
	 * </p>
	 */
	public void onDisconnect() {
		// Only the state changes here. The option and TN3270E flags are left as they are until
		// onConnected clears them.
		changeState(ConnectionState.NOT_CONNECTED);
	}

	/**
	 * <p>
	 * onError.
	 * </p>
	 *
	 * @param message a {@link java.lang.String} object.
	 */
	public void onError(String message) {
		log.warning("Error: " + message);
		for (ConnectionListener listener : connectionListeners) {
			listener.onConnectionError(message);
		}
	}

	private void notifyScreenUpdate() {
		for (ScreenUpdateListener listener : screenListeners) {
			listener.onScreenUpdated();
		}
	}

	/**
	 * <p>
	 * isTn3270eNegotiated.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isTn3270eNegotiated() {
		return tn3270eNegotiated;
	}

	/**
	 * <p>
	 * Getter for the field <code>connectedLu</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getConnectedLu() {
		return connectedLu;
	}

	/**
	 * <p>
	 * Getter for the field <code>connectedType</code>.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getConnectedType() {
		return connectedType;
	}

	/**
	 * Used only for log text; unknown codes appear as "OP-n".
	 */
	private static String tn3270eOpName(int op) {
		return switch (op) {
			case 0 ->
				"ASSOCIATE";
			case 1 ->
				"CONNECT";
			case 2 ->
				"DEVICE-TYPE";
			case 3 ->
				"FUNCTIONS";
			case 4 ->
				"IS";
			case 5 ->
				"REASON";
			case 6 ->
				"REJECT";
			case 7 ->
				"REQUEST";
			case 8 ->
				"SEND";
			default ->
				"OP-" + op;
		};
	}

	/**
	 * Tracks the current TN3270E session mode.
	 */
	enum TN3270ESubmode {
		/**
		 * Negotiated but session not yet bound (before BIND-IMAGE).
		 */
		UNBOUND,
		/**
		 * 3270 data session (after BIND-IMAGE).
		 */
		E_3270,
		/**
		 * NVT mode within TN3270E.
		 */
		E_NVT,
		/**
		 * SSCP-LU session establishment.
		 */
		E_SSCP
	}
}
