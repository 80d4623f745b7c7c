package org.quamenex;

import java.io.IOException;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.datastream.DataStreamProcessor;
import org.quamenex.input.InputProcessor;
import org.quamenex.listener.ConnectionListener;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetConnection;
import org.quamenex.telnet.TelnetFSM;

/**
 * A TN3270/TN3270E terminal: the entry point of lib3270j. Joins the screen buffer, the data
 * stream processor, the Telnet state machine, the input processor and the connection.
 */
public class Telnet3270Client {

	private final ConnectionConfig config;
	private final EbcdicTranslator translator = new EbcdicTranslator();
	private final ScreenBuffer screenBuffer;
	private final DataStreamProcessor dataStreamProcessor;
	private final TelnetFSM fsm;
	private final InputProcessor inputProcessor;
	private TelnetConnection connection;

	public Telnet3270Client(ConnectionConfig config) {
		this.config = config;
		TerminalModel model = config.getModel();
		screenBuffer = new ScreenBuffer(model.getRows(), model.getColumns(), translator);
		dataStreamProcessor = new DataStreamProcessor(screenBuffer, translator);
		fsm = new TelnetFSM(config, screenBuffer, dataStreamProcessor);
		dataStreamProcessor.setOutputSender(fsm::send3270Data);
		inputProcessor = new InputProcessor(screenBuffer, translator, fsm);
	}

	/**
	 * Connects to the configured host and port; negotiation and host data go on in the
	 * connection's reader thread.
	 *
	 * @throws IOException if the host cannot be reached
	 */
	public void connect() throws IOException {
		connection = new TelnetConnection(config.getHost(), config.getPort(), fsm);
		fsm.setConnection(connection);
		connection.connect();
	}

	/**
	 * Closes the connection; the state goes back to NOT_CONNECTED.
	 */
	public void disconnect() {
		if (connection != null) {
			connection.close();
		}
	}

	public void addConnectionListener(ConnectionListener listener) {
		fsm.addConnectionListener(listener);
	}

	/**
	 * Adds a listener for screen updates (from the Telnet FSM) and for alarms and screen size
	 * changes (from the data stream processor).
	 *
	 * @param listener the listener
	 */
	public void addScreenUpdateListener(ScreenUpdateListener listener) {
		fsm.addScreenUpdateListener(listener);
		dataStreamProcessor.addScreenUpdateListener(listener);
	}

	public ConnectionState getConnectionState() {
		return fsm.getConnectionState();
	}

	/**
	 * Gets the LU name the host connected in TN3270E DEVICE-TYPE IS.
	 *
	 * @return the LU name, or null
	 */
	public String getConnectedLu() {
		return fsm.getConnectedLu();
	}

	public ConnectionConfig getConfig() {
		return config;
	}

	public ScreenBuffer getScreenBuffer() {
		return screenBuffer;
	}

	public InputProcessor getInputProcessor() {
		return inputProcessor;
	}

	public EbcdicTranslator getTranslator() {
		return translator;
	}

	public DataStreamProcessor getDataStreamProcessor() {
		return dataStreamProcessor;
	}

	// --- Keys ---

	public void sendEnter() {
		inputProcessor.sendAid(DS3270Constants.AID_ENTER);
	}

	/**
	 * Sends a PF key.
	 *
	 * @param n the key, 1 to 24
	 */
	public void sendPF(int n) {
		inputProcessor.sendAid(DS3270Constants.AID_PF[n - 1]);
	}

	/**
	 * Sends a PA key.
	 *
	 * @param n the key, 1 to 3
	 */
	public void sendPA(int n) {
		inputProcessor.sendAid(DS3270Constants.AID_PA[n - 1]);
	}

	public void sendClear() {
		inputProcessor.sendAid(DS3270Constants.AID_CLEAR);
	}

	public void reset() {
		inputProcessor.reset();
	}

	public void tab() {
		inputProcessor.tab();
	}

	public void backTab() {
		inputProcessor.backTab();
	}

	public void cursorUp() {
		inputProcessor.cursorUp();
	}

	public void cursorDown() {
		inputProcessor.cursorDown();
	}

	public void cursorLeft() {
		inputProcessor.cursorLeft();
	}

	public void cursorRight() {
		inputProcessor.cursorRight();
	}

	public void cursorHome() {
		inputProcessor.cursorHome();
	}

	public void typeCharacter(char c) {
		inputProcessor.typeCharacter(c);
	}

	/**
	 * Types text at the cursor; a newline sends Enter.
	 *
	 * @param text the text
	 */
	public void emulateInput(String text) {
		inputProcessor.emulateInput(text);
	}
}
