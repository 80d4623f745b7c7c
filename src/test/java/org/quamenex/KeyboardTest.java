/*
 * Drives the client's keyboard handling against one host screen and checks the buffer, the cursor
 * and what reaches the host. Each test gets a fresh plain TN3270 connection whose Erase/Write lays
 * out the fields, then types, edits and presses AID keys through the client and its
 * InputProcessor.
 */
package org.quamenex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quamenex.HostSide.bytes;
import static org.quamenex.HostSide.concat;
import static org.quamenex.HostSide.ebcdic;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quamenex.input.InputProcessor;
import org.quamenex.screen.ScreenBuffer;

/**
 * Keyboard rules through the client on a host screen: protected "PROT" at 0, unprotected 11-15,
 * protected from 16, unprotected 31-39, protected from 40.
 */
class KeyboardTest {

	private HostSide host;
	private ScreenBuffer screen;
	private InputProcessor input;

	@BeforeEach
	void screen() throws Exception {
		host = HostSide.plain();
		// SBA orders put field attributes at 10, 16, 30 and 40, and IC after the attribute at 10
		// leaves the cursor at 11, where typing starts in the tests.
		host.write(concat(bytes(0xF5, 0x42, 0x1D, 0x60), ebcdic("PROT"),
				bytes(0x11, 0x40, 0x4A, 0x1D, 0x40, 0x13, 0x11, 0x40, 0x50, 0x1D, 0x60,
						0x11, 0x40, 0x5E, 0x1D, 0x40, 0x11, 0x40, 0xE8, 0x1D, 0x60)));
		screen = host.client.getScreenBuffer();
		input = host.client.getInputProcessor();
	}

	@AfterEach
	void close() throws Exception {
		host.close();
	}

	private String field() {
		// Gives the text of the field at 11-15. Because row strips trailing blanks, the padding
		// keeps substring in range: " PROT      abc" (14 chars) pads to 30, and 11-16 gives "abc".
		return (host.row(0) + " ".repeat(16)).substring(11, 16).stripTrailing();
	}

	@Test
	void protectedFieldRefusesTyping() {
		screen.setCursorAddress(2);
		host.client.typeCharacter('a');
		assertEquals(" PROT", host.row(0));
		assertEquals(2, screen.getCursorAddress());
	}

	@Test
	void insertDeleteBackspaceAndEraseToEndOfField() {
		host.client.emulateInput("abc");
		assertEquals("abc", field());
		assertTrue((screen.getCell(10).fa & 0x01) != 0);

		screen.setCursorAddress(12);
		input.setInsertMode(true);
		host.client.emulateInput("XY");
		assertEquals("aXYbc", field());
		host.client.typeCharacter('Z'); // the field is full
		assertEquals("aXYbc", field());
		input.setInsertMode(false);

		screen.setCursorAddress(12);
		input.deleteChar();
		assertEquals("aYbc", field());
		// Backspace from 12 moves to 11 and removes the 'a' there, shifting the rest left.
		input.backspace();
		assertEquals("Ybc", field());
		assertEquals(11, screen.getCursorAddress());
		host.client.cursorRight();
		input.eraseEof();
		assertEquals("Y", field());
	}

	@Test
	void anEmptiedModifiedFieldGoesToTheHostWithoutData() throws Exception {
		host.client.emulateInput("ab");
		screen.setCursorAddress(11);
		input.eraseEof();
		host.client.sendEnter();
		// Enter still sends the emptied field's SBA because its modified bit stays set, but no
		// data follows it.
		assertArrayEquals(bytes(0x7D, 0x40, 0x4B, 0x11, 0x40, 0x4B), host.read3270());
	}

	@Test
	void deleteAndEraseEofOnAnUnformattedScreenEndAtTheBuffersEnd() throws Exception {
		host.write(concat(bytes(0xF5, 0x42), ebcdic("HELLO WORLD")));
		screen.setCursorAddress(6);
		// With no fields there is no field end to find; the preemptive timeout fails the test
		// instead of letting it hang.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> input.deleteChar());
		assertEquals("HELLO ORLD", host.row(0));
		screen.setCursorAddress(8);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> input.eraseEof());
		assertEquals("HELLO OR", host.row(0));
	}

	@Test
	void tabBackTabAndHome() {
		// Tab from 11 goes to 31, and the second tab wraps back to 11.
		host.client.tab();
		assertEquals(31, screen.getCursorAddress());
		host.client.tab();
		assertEquals(11, screen.getCursorAddress());
		screen.setCursorAddress(35);
		host.client.backTab();
		assertEquals(31, screen.getCursorAddress());
		host.client.backTab();
		assertEquals(11, screen.getCursorAddress());
		screen.setCursorAddress(50);
		host.client.cursorHome();
		assertEquals(11, screen.getCursorAddress());
	}

	@Test
	void paAndClearShortFormsAndTheKeyboardLockedUntilReset() throws Exception {
		host.client.sendPA(1);
		// A PA key sends only the AID and cursor address, then leaves the keyboard locked.
		assertArrayEquals(bytes(0x6C, 0x40, 0x4B), host.read3270());

		host.client.typeCharacter('a');
		host.client.sendEnter();
		assertEquals("", field());
		host.client.sendClear();
		// The locked Enter sent nothing, since the next record read is Clear's lone AID.
		assertArrayEquals(bytes(0x6D), host.read3270());
		assertEquals("", host.row(0));

		host.client.reset();
		host.client.typeCharacter('a');
		assertEquals("a", host.row(0));
	}
}
