package org.quamenex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quamenex.HostSide.bytes;
import static org.quamenex.HostSide.concat;
import static org.quamenex.HostSide.ebcdic;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;
import org.quamenex.datastream.DataStreamProcessor;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;

/**
 * The host's reads, write orders and commands, through the client as the host sends them.
 */
class DataStreamTest {

	/**
	 * 0x11 is Write Structured Field; its field carries a length of 5 and asks for a query reply.
	 */
	@Test
	void readPartitionQueryRepliesWithTheModelsSize() throws Exception {
		try (HostSide host = new HostSide(TerminalModel.IBM_3279_5, null)) {
			host.negotiatePlain();
			host.write(bytes(0x11, 0x00, 0x05, 0x01, 0xFF, 0x02));
			byte[] reply = host.read3270();
			assertEquals(0x88, reply[0] & 0xFF);
			// First the summary, then the usable area: 132 columns, 27 rows
			int summary = reply[2];
			// reply[2] is the low byte of the first reply's length, so the usable-area reply
			// starts at 1 + summary.
			assertEquals(0x95, reply[1 + summary - 2] & 0xFF);
			// Columns and rows must match IBM_3279_5 in TerminalModel, 27x132, not the default
			// 24x80.
			assertArrayEquals(bytes(0x81, 0x81, 0x01, 0x00, 0, 132, 0, 27),
					Arrays.copyOfRange(reply, 1 + summary + 2, 1 + summary + 10));
		}
	}

	@Test
	void readBufferSendsEveryPosition() throws Exception {
		try (HostSide host = HostSide.plain()) {
			// Erase/Write puts a protected attribute at 0, "AB" at 1-2 and the cursor (IC) at 3.
			host.write(concat(bytes(0xF5, 0x42, 0x1D, 0x60), ebcdic("AB"), bytes(0x13)));
			host.write(bytes(0x02));
			byte[] reply = host.read3270();
			// AID and two cursor bytes, then 1920 positions; the attribute at 0 takes two bytes
			// (SF plus attribute), hence the extra 1.
			assertEquals(3 + 1920 + 1, reply.length);
			// 0x60 is the AID, 0x40 0xC3 the cursor at 3, then the field, C1 C2 for "AB" and a
			// null at 3.
			assertArrayEquals(bytes(0x60, 0x40, 0xC3, 0x1D, 0x60, 0xC1, 0xC2, 0x00), Arrays.copyOf(reply, 8));
		}
	}

	@Test
	void readModifiedSendsModifiedFieldsAndReadModifiedAllEveryField() throws Exception {
		try (HostSide host = HostSide.plain()) {
			// Protected "P" at 0, unprotected field 4-5 (cursor 4), protected field from 6
			host.write(concat(bytes(0xF5, 0x42, 0x1D, 0x60), ebcdic("P"),
					bytes(0x11, 0x40, 0xC3, 0x1D, 0x40, 0x13, 0x11, 0x40, 0xC6, 0x1D, 0x60)));
			// Typing 'x' at the cursor, 4, sets the field's modified tag, so Read Modified sends
			// only this field.
			host.client.typeCharacter('x');
			host.write(bytes(0x06));
			// Cursor 5 after typing, SBA to 4, then 'x' as 0xA7 and the null at 5.
			assertArrayEquals(bytes(0x60, 0x40, 0xC5, 0x11, 0x40, 0xC4, 0xA7, 0x00), host.read3270());
			host.write(bytes(0x0E));
			byte[] all = host.read3270();
			// 3 header bytes, three SBA orders, two bytes each for fields 1-2 and 4-5, and 1913
			// for positions 7 to 1919.
			assertEquals(3 + 3 * 3 + 2 + 2 + 1913, all.length);
			assertArrayEquals(bytes(0x60, 0x40, 0xC5, 0x11, 0x40, 0xC1, 0xD7, 0x00, 0x11, 0x40, 0xC4, 0xA7, 0x00, 0x11, 0x40, 0xC7),
					Arrays.copyOf(all, 16));
		}
	}

	@Test
	void writeOrdersBuildTheScreen() throws Exception {
		try (HostSide host = HostSide.plain()) {
			host.write(concat(
					// SFE protected red title at 0
					bytes(0xF5, 0x42, 0x29, 0x02, 0xC0, 0x60, 0x42, 0xF2), ebcdic("TITLE"),
					// SF unprotected at 80: "ab", then SA green "c"
					bytes(0x11, 0x41, 0x50, 0x1D, 0x40), ebcdic("ab"), bytes(0x28, 0x42, 0xF4), ebcdic("c"),
					// SF protected at 100, RA 'x' up to 110, GE 0xAD at 110
					bytes(0x11, 0x41, 0x64, 0x1D, 0x60, 0x3C, 0x41, 0x6E, 0xA7, 0x08, 0xAD),
					// SF unprotected at 200, SF unprotected at 120 "zzzz" then EUA 121-122
					bytes(0x11, 0x43, 0x48, 0x1D, 0x40, 0x11, 0x41, 0x78, 0x1D, 0x40), ebcdic("zzzz"),
					bytes(0x11, 0x41, 0x79, 0x12, 0x41, 0x7B),
					// PT to the next unprotected field (201), IC there; MF yellow on the field at 80
					bytes(0x05, 0x13, 0x11, 0x41, 0x51, 0x2C, 0x01, 0x42, 0xF6)));
			ScreenBuffer screen = host.client.getScreenBuffer();
			assertEquals(" TITLE", host.row(0));
			assertEquals(0xF2, screen.getCell(0).fg & 0xFF);
			assertEquals(0x60, screen.getCell(0).fa & 0xFF);
			assertEquals(" abc" + " ".repeat(17) + "xxxxxxxxx\u00DD", host.row(1).substring(0, 31));
			assertEquals(0xF4, screen.getCell(83).fg & 0xFF);
			assertEquals(4, screen.getCell(110).cs);
			// EUA from 121 stops before 123, so 121-122 are nulled and 123-124 keep 'z' (0xA9).
			assertArrayEquals(bytes(0, 0, 0xA9, 0xA9), bytes(screen.getCell(121).ec, screen.getCell(122).ec,
					screen.getCell(123).ec, screen.getCell(124).ec));
			assertEquals(201, screen.getCursorAddress());
			assertEquals(0xF6, screen.getCell(80).fg & 0xFF);
		}
	}

	@Test
	void screenLogMasksNonDisplayFields() throws Exception {
		Logger log = Logger.getLogger(DataStreamProcessor.class.getName());
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(logged, new SimpleFormatter());
		Level level = log.getLevel();
		// INFO lets the processor's screen log reach the handler; the finally block puts the
		// logger back so other tests see it unchanged.
		log.setLevel(Level.INFO);
		log.addHandler(handler);
		try (HostSide host = HostSide.plain()) {
			// Unprotected non-display (0x4C, graphic bits set), then protected display
			host.write(concat(bytes(0xF5, 0x42, 0x1D, 0x4C), ebcdic("SECRET"), bytes(0x1D, 0x60), ebcdic("SHOWN")));
		} finally {
			handler.flush();
			log.removeHandler(handler);
			log.setLevel(level);
		}
		// 0x4C has both display bits set, a non-display field, so its six letters are logged as
		// asterisks.
		assertTrue(logged.toString().contains(" ****** SHOWN"), logged.toString());
		assertFalse(logged.toString().contains("SECRET"));
	}

	@Test
	void eraseAllUnprotectedAndWccResetMdtAndAlarm() throws Exception {
		try (HostSide host = HostSide.plain()) {
			host.write(concat(bytes(0xF5, 0x42, 0x1D, 0x60), ebcdic("P"), bytes(0x1D, 0x40, 0x13)));
			host.client.emulateInput("ok");
			ExtendedAttribute field = host.client.getScreenBuffer().getCell(2);
			assertTrue((field.fa & 0x01) != 0);

			// WCC 0x01 resets the modified tag that typing "ok" set on the attribute at 2.
			host.write(bytes(0xF1, 0x01));
			assertFalse((field.fa & 0x01) != 0);
			assertEquals(" P ok", host.row(0));
			assertEquals(0, host.alarms.get());
			// WCC 0x04 sounds the alarm, counted once by the listener.
			host.write(bytes(0xF1, 0x04));
			assertEquals(1, host.alarms.get());

			host.client.getScreenBuffer().setCursorAddress(0);
			host.write(bytes(0x6F));
			assertEquals(" P", host.row(0));
			// The cursor goes to 3, the first position after the unprotected attribute at 2,
			// though it was set to 0 before.
			assertEquals(3, host.client.getScreenBuffer().getCursorAddress());
		}
	}
}
