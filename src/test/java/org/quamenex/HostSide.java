package org.quamenex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;

/**
 * The host's side of a loopback connection, held by a test, with the client connected to it
 * as J3270App connects it.
 */
public class HostSide implements AutoCloseable {

	public static final Charset CP037 = Charset.forName("IBM037");
	public static final int IAC = 255, DO = 253, WILL = 251, SB = 250, SE = 240, EOR = 239;
	public static final int BINARY = 0, TTYPE = 24, OPT_EOR = 25, TN3270E = 40;

	public final Telnet3270Client client;
	public final AtomicInteger updates = new AtomicInteger();
	public final AtomicInteger alarms = new AtomicInteger();
	public volatile String sizeChange;
	private final ServerSocket server;
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private boolean tn3270e;
	private int seq;

	public HostSide(TerminalModel model, String lu) throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ConnectionConfig config = new ConnectionConfig("127.0.0.1", server.getLocalPort(), model);
		config.setLuName(lu);
		client = new Telnet3270Client(config);
		client.addScreenUpdateListener(new ScreenUpdateListener() {
			@Override
			public void onScreenUpdated() {
				updates.incrementAndGet();
			}

			@Override
			public void onSoundAlarm() {
				alarms.incrementAndGet();
			}

			@Override
			public void onScreenSizeChanged(int rows, int cols) {
				sizeChange = rows + "x" + cols;
			}
		});
		client.connect();
		socket = server.accept();
		socket.setSoTimeout(5000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/** A client in plain TN3270 on a 24x80 3279. */
	public static HostSide plain() throws IOException {
		HostSide host = new HostSide(TerminalModel.IBM_3279_2, null);
		host.negotiatePlain();
		return host;
	}

	public void send(int... bytes) throws IOException {
		out.write(bytes(bytes));
		out.flush();
	}

	public static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	/** CP037, with LF as 0x25 (the JDK writes it as NL, 0x15). */
	public static byte[] ebcdic(String s) {
		byte[] b = s.getBytes(CP037);
		for (int i = 0; i < b.length; i++) {
			b[i] = b[i] == 0x15 ? 0x25 : b[i];
		}
		return b;
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.writeBytes(p);
		}
		return b.toByteArray();
	}

	/** Reads bytes from the client and checks them. */
	public void expect(int... bytes) throws IOException {
		assertArrayEquals(bytes(bytes), in.readNBytes(bytes.length));
	}

	/** Reads IAC SB ... IAC SE and gives what is between. */
	public byte[] readSb() throws IOException {
		expect(IAC, SB);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (true) {
			int c = in.read();
			if (c == IAC) {
				assertEquals(SE, in.read());
				return b.toByteArray();
			}
			b.write(c);
		}
	}

	/** Reads a record up to IAC EOR (TN3270E header included). */
	public byte[] readRecord() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (true) {
			int c = in.read();
			if (c < 0) {
				fail("connection closed");
			}
			if (c == IAC) {
				c = in.read();
				if (c == EOR) {
					return b.toByteArray();
				}
				assertEquals(IAC, c);
			}
			b.write(c);
		}
	}

	/** Reads a 3270 record, without its TN3270E header. */
	public byte[] read3270() throws IOException {
		byte[] r = readRecord();
		return tn3270e ? Arrays.copyOfRange(r, 5, r.length) : r;
	}

	/** Sends a record with a TN3270E header of this type and response flag, and waits until it is processed. */
	public void sendRecord(int dataType, int responseFlag, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(dataType);
		b.write(0);
		b.write(responseFlag);
		b.write(seq >> 8);
		b.write(seq++ & 0xFF);
		b.writeBytes(data);
		int before = updates.get();
		sendRaw3270(b.toByteArray());
		waitFor(() -> updates.get() > before);
	}

	private void sendRaw3270(byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte x : data) {
			b.write(x);
			if ((x & 0xFF) == IAC) {
				b.write(IAC);
			}
		}
		b.write(IAC);
		b.write(EOR);
		out.write(b.toByteArray());
		out.flush();
	}

	/** Sends 3270 data (with a 3270-DATA header in TN3270E) and waits until the client has processed it. */
	public void write(byte[] data) throws IOException {
		if (tn3270e) {
			sendRecord(0, 0, data);
		} else {
			int before = updates.get();
			sendRaw3270(data);
			waitFor(() -> updates.get() > before);
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	/** Plain TN3270: TTYPE, then EOR and BINARY both ways. */
	public void negotiatePlain() throws IOException {
		send(IAC, DO, TTYPE);
		expect(IAC, WILL, TTYPE);
		send(IAC, SB, TTYPE, 1, IAC, SE);
		assertEquals("\u0018\u0000" + client.getConfig().getModel().getTerminalType(), latin(readSb()));
		send(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);
		expect(IAC, WILL, OPT_EOR, IAC, DO, OPT_EOR, IAC, WILL, BINARY, IAC, DO, BINARY);
		waitFor(() -> client.getConnectionState() == ConnectionState.CONNECTED_3270);
	}

	/**
	 * TN3270E: DO TN3270E, SEND DEVICE-TYPE, the one DEVICE-TYPE REQUEST answered IS ... CONNECT
	 * lu, FUNCTIONS REQUEST answered IS.
	 *
	 * @return the DEVICE-TYPE REQUEST's text after the option and op bytes
	 */
	public String negotiateTn3270e(String lu) throws IOException {
		String request = requestDeviceType();
		String type = client.getConfig().getModel().getTerminalType();
		send(concat(bytes(IAC, SB, TN3270E, 2, 4), latin(type + "\u0001" + lu), bytes(IAC, SE)));
		assertEquals("\u0028\u0003\u0007\u0000\u0002\u0004", latin(readSb()));
		send(IAC, SB, TN3270E, 3, 4, 0, 2, 4, IAC, SE);
		waitFor(() -> client.getConnectionState() == ConnectionState.CONNECTED_UNBOUND);
		tn3270e = true;
		return request.substring(3);
	}

	/** DO TN3270E, then SEND DEVICE-TYPE; gives the client's DEVICE-TYPE REQUEST. */
	public String requestDeviceType() throws IOException {
		send(IAC, DO, TN3270E);
		expect(IAC, WILL, TN3270E);
		send(IAC, SB, TN3270E, 8, 2, IAC, SE);
		return latin(readSb());
	}

	public void send(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	public static String latin(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	public static byte[] latin(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The text of a screen row, attributes and nulls as blanks. */
	public String row(int row) {
		ScreenBuffer b = client.getScreenBuffer();
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < b.getCols(); c++) {
			ExtendedAttribute ea = b.getCell(row * b.getCols() + c);
			sb.append(ea.isFieldAttribute() || ea.ucs4 == 0 ? ' ' : ea.ucs4);
		}
		return sb.toString().stripTrailing();
	}

	@Override
	public void close() throws IOException {
		client.disconnect();
		socket.close();
		server.close();
	}
}
