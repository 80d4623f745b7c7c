package org.quamenex.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * The TCP connection to the host. A reader thread feeds what arrives to the
 * {@link TelnetFSM}; the FSM sends through {@link #sendRaw(byte[])}.
 */
public class TelnetConnection {

	private static final Logger log = Logger.getLogger(TelnetConnection.class.getName());
	private static final int CONNECT_TIMEOUT_MS = 15000;

	private final String host;
	private final int port;
	private final TelnetFSM fsm;
	private final AtomicBoolean closed = new AtomicBoolean();
	private Socket socket;
	private OutputStream out;

	/**
	 * Creates a connection; nothing is opened until {@link #connect()}.
	 *
	 * @param host the host name or address
	 * @param port the port
	 * @param fsm the Telnet state machine fed with the host's bytes
	 */
	public TelnetConnection(String host, int port, TelnetFSM fsm) {
		this.host = host;
		this.port = port;
		this.fsm = fsm;
	}

	/**
	 * Opens the socket, tells the FSM and starts the reader thread.
	 *
	 * @throws IOException if the host cannot be reached
	 */
	public void connect() throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
		socket.setTcpNoDelay(true);
		out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		log.info("Connected to " + host + ":" + port);
		fsm.onConnected();
		Thread reader = new Thread(() -> read(in), "Telnet-Reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void read(InputStream in) {
		byte[] buf = new byte[8192];
		try {
			int n;
			while ((n = in.read(buf)) > 0) {
				for (int i = 0; i < n; i++) {
					fsm.feedByte(buf[i] & 0xFF);
				}
				fsm.endOfNetworkData();
			}
			log.info("Host closed the connection");
		} catch (IOException e) {
			if (!closed.get()) {
				fsm.onError("Read error: " + e.getMessage());
			}
		}
		close();
	}

	/**
	 * Sends bytes as they are (the FSM has done any IAC doubling).
	 *
	 * @param data the bytes
	 * @throws IOException if the socket fails
	 */
	public synchronized void sendRaw(byte[] data) throws IOException {
		if (out == null || closed.get()) {
			throw new IOException("Not connected");
		}
		out.write(data);
		out.flush();
	}

	/**
	 * Closes the socket, once, and tells the FSM.
	 */
	public void close() {
		if (closed.getAndSet(true)) {
			return;
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			log.fine("Close: " + e.getMessage());
		}
		fsm.onDisconnect();
	}
}
