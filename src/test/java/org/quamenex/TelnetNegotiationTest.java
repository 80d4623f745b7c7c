package org.quamenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.quamenex.HostSide.IAC;
import static org.quamenex.HostSide.SB;
import static org.quamenex.HostSide.SE;
import static org.quamenex.HostSide.TN3270E;
import static org.quamenex.HostSide.bytes;
import static org.quamenex.HostSide.concat;
import static org.quamenex.HostSide.ebcdic;
import static org.quamenex.HostSide.latin;

import org.junit.jupiter.api.Test;

/**
 * Telnet negotiation as the client answers it: plain TN3270, TN3270E with an LU name, the
 * host's own functions request, and plain TN3270 after the host rejects the device type.
 */
class TelnetNegotiationTest {

	/** Erase/Write of "HI" at 0. */
	private static final byte[] HI = concat(bytes(0xF5, 0x42), ebcdic("HI"));

	@Test
	void plainTn3270SendsTheModelsTypeAndNeedsEorAndBinaryBothWays() throws Exception {
		try (HostSide host = new HostSide(TerminalModel.IBM_3278_3, null)) {
			// TTYPE IS IBM-3278-3-E, WILL/DO EOR and BINARY: checked in negotiatePlain
			host.negotiatePlain();
			assertEquals(ConnectionState.CONNECTED_3270, host.client.getConnectionState());
			host.write(HI);
			assertEquals("HI", host.row(0));
		}
	}

	@Test
	void tn3270eAsksForTheLuAndReportsTheOneConnected() throws Exception {
		try (HostSide host = new HostSide(TerminalModel.IBM_3279_2, "LUA")) {
			assertEquals("IBM-3279-2-E\u0001LUA", host.negotiateTn3270e("LUB"));
			assertEquals("LUB", host.client.getConnectedLu());
		}
	}

	@Test
	void hostsOwnFunctionsRequestIsAgreedToWithFunctionsIs() throws Exception {
		try (HostSide host = new HostSide(TerminalModel.IBM_3279_2, null)) {
			host.requestDeviceType();
			host.send(concat(bytes(IAC, SB, TN3270E, 2, 4), latin("IBM-3279-2-E\u0001LU1"), bytes(IAC, SE)));
			assertEquals("\u0028\u0003\u0007\u0000\u0002\u0004", latin(host.readSb()));
			// The host wants RESPONSES only
			host.send(IAC, SB, TN3270E, 3, 7, 2, IAC, SE);
			assertEquals("\u0028\u0003\u0004\u0002", latin(host.readSb()));
			HostSide.waitFor(() -> host.client.getConnectionState() == ConnectionState.CONNECTED_UNBOUND);
		}
	}

	@Test
	void deviceTypeRejectTurnsTn3270eOffForPlainNegotiation() throws Exception {
		try (HostSide host = new HostSide(TerminalModel.IBM_3279_2, null)) {
			host.requestDeviceType();
			// DEVICE-TYPE REJECT REASON INV-DEVICE-TYPE
			host.send(IAC, SB, TN3270E, 2, 6, 5, 4, IAC, SE);
			host.negotiatePlain();
			host.write(HI);
			assertEquals("HI", host.row(0));
		}
	}
}
