package org.quamenex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.quamenex.HostSide.CP037;
import static org.quamenex.HostSide.bytes;
import static org.quamenex.HostSide.concat;
import static org.quamenex.HostSide.ebcdic;

import org.junit.jupiter.api.Test;

/**
 * A TN3270E session: SSCP-LU data, BIND with its alternate size and the positive response it
 * asks for, then UNBIND.
 */
class Tn3270eSessionTest {

	@Test
	void sscpLogonThenBindAlternateSizeResponseAndUnbind() throws Exception {
		try (HostSide host = new HostSide(TerminalModel.IBM_3279_4, null)) {
			host.negotiateTn3270e("LU1");

			// SSCP-LU data: shown, and Enter goes back as SSCP-LU data
			host.sendRecord(7, 0, concat(ebcdic("HELLO"), bytes(0x15)));
			assertEquals(ConnectionState.CONNECTED_SSCP, host.client.getConnectionState());
			assertEquals("HELLO", host.row(0));
			host.client.emulateInput("logon\n");
			byte[] enter = host.readRecord();
			assertEquals(7, enter[0]);
			assertEquals(0x7D, enter[5] & 0xFF);
			// After the header, the AID and two more bytes, row 1 starts 80 bytes in.
			assertEquals("logon", new String(enter, 5 + 3 + 80, 5, CP037));

			// BIND (seq 1) asking ALWAYS-RESPONSE, alternate 32x80 on a 43x80 model
			byte[] bind = new byte[26];
			// 0x31 is the BIND request code; bytes 20-23 give the default 24x80 and the alternate
			// 32x80.
			bind[0] = 0x31;
			bind[20] = 24;
			bind[21] = 80;
			bind[22] = 32;
			bind[23] = 80;
			bind[24] = 0x7F;
			// Data type 3 is BIND, response flag 2 is ALWAYS-RESPONSE.
			host.sendRecord(3, 2, bind);
			// RESPONSE type 2, positive flag 0, sequence 1 echoing the BIND's (the SSCP record
			// used 0), then a positive status byte.
			assertArrayEquals(bytes(2, 0, 0, 0, 1, 0), host.readRecord());
			assertEquals(ConnectionState.CONNECTED_TN3270E, host.client.getConnectionState());

			// Erase/Write Alternate takes the BIND's size
			host.write(bytes(0x7E, 0x42));
			assertEquals("32x80", host.sizeChange);

			// Data type 4 is UNBIND, whose request code is 0x32.
			host.sendRecord(4, 0, bytes(0x32, 0x01));
			assertEquals(ConnectionState.CONNECTED_UNBOUND, host.client.getConnectionState());
		}
	}
}
