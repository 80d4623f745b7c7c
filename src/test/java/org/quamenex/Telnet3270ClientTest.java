package org.quamenex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.quamenex.HostSide.bytes;
import static org.quamenex.HostSide.concat;
import static org.quamenex.HostSide.ebcdic;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The terminal's main job through Telnet3270Client as J3270App uses it: TN3270E negotiation, a
 * host screen, typing and Enter.
 */
class Telnet3270ClientTest {

	@Test
	void tn3270eScreenTypingAndEnter() throws Exception {
		try (HostSide host = new HostSide(TerminalModel.IBM_3279_2, null)) {
			host.negotiateTn3270e("LU01");
			// Erase/Write: protected "NAME:" at 0, unprotected field at 10 (cursor there), protected at 20
			host.write(concat(bytes(0xF5, 0x42, 0x11, 0x40, 0x40, 0x1D, 0x60), ebcdic("NAME:"),
					bytes(0x11, 0x40, 0x4A, 0x1D, 0x40, 0x13, 0x11, 0x40, 0xD4, 0x1D, 0x60)));
			// Negotiation leaves the client unbound; the first 3270-DATA record moves it to
			// CONNECTED_TN3270E.
			assertEquals(ConnectionState.CONNECTED_TN3270E, host.client.getConnectionState());
			// The SF at 10 occupies that position, so IC puts the cursor on 11.
			assertEquals(11, host.client.getScreenBuffer().getCursorAddress());

			host.client.emulateInput("Joe");
			host.client.sendEnter();

			byte[] record = host.readRecord();
			// The 5-byte header is all zero: 3270-DATA, no request or response flag, sequence 0.
			assertArrayEquals(bytes(0, 0, 0, 0, 0), Arrays.copyOf(record, 5));
			// AID Enter, cursor 14, SBA 11 and the field's text without its trailing nulls
			assertArrayEquals(concat(bytes(0x7D, 0x40, 0x4E, 0x11, 0x40, 0x4B), ebcdic("Joe")),
					Arrays.copyOfRange(record, 5, record.length));
			assertEquals(" NAME:     Joe", host.row(0));
		}
	}
}
