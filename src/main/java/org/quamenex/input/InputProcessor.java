package org.quamenex.input;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetFSM;

/**
 * Interprets input from the keyboard or automation.
 *
 * <p>Handles typing characters into the screen buffer, processing
 * attention keys (AID messages), cursor movement, tab navigation,
 * and other keyboard input.</p>
 */
public class InputProcessor
{
	private static final Logger log = Logger.getLogger(InputProcessor.class.getName());

	private final ScreenBuffer screen;
	private final EbcdicTranslator translator;
	private final TelnetFSM fsm;

	private int lastAid = 0x60;
	private boolean keyboardLocked;
	private boolean insertMode;

	/**
	 * Creates a new input processor.
	 *
	 * @param screen the screen buffer
	 * @param translator the charset translator
	 * @param fsm the telnet FSM for sending outbound data
	 */
	public InputProcessor(ScreenBuffer screen, EbcdicTranslator translator, TelnetFSM fsm)
	{
		this.screen = screen;
		this.translator = translator;
		this.fsm = fsm;
	}

	/**
	 * Gets if the keyboard is locked.
	 *
	 * @return true if locked
	 */
	public boolean isKeyboardLocked() {
		return keyboardLocked;
	}

	/**
	 * Sets the keyboard lock state.
	 *
	 * @param locked true to lock
	 */
	public void setKeyboardLocked(boolean locked) {
		this.keyboardLocked = locked;
	}

	/**
	 * Gets the insert mode state.
	 *
	 * @return true if in insert mode
	 */
	public boolean isInsertMode() {
		return insertMode;
	}

	/**
	 * Sets the insert mode state.
	 *
	 * @param insert true to enable insert mode
	 */
	public void setInsertMode(boolean insert) {
		this.insertMode = insert;
	}

	/**
	 * Types a character at the current cursor position.
	 *
	 * <p>If the field at the cursor is unprotected, the character
	 * is entered and the cursor advances. Field boundaries are
	 * respected for insert mode.</p>
	 *
	 * <p>Characters the translator cannot convert to EBCDIC
	 * are silently ignored.</p>
	 *
	 * @param ucs4 the character to type (Unicode code point)
	 */
	public void typeCharacter(char ucs4)
	{
		if (keyboardLocked) {
			return;
		}

		int addr = screen.getCursorAddress();
		int size = screen.getRows() * screen.getCols();

		// Check if we're on a field attribute
		if (screen.getCell(addr).isFieldAttribute()) {
			// A cursor resting on a field attribute types into the next position, wrapping at the
			// end of the buffer.
			addr = (addr + 1) % size;
		}

		// Check field protection
		int fa = screen.getFieldAttributeAt(addr);
		if (DS3270Constants.faIsProtected(fa & 0xff)) {
			return;
		}

		// Convert to EBCDIC
		int ebcdic = translator.unicodeToEbcdic(ucs4);
		if (ebcdic < 0) {
			// Character not representable in current codepage - ignore
			return;
		}

		// Insert mode: shift right within field
		if (insertMode) {
			// Find last position of field
			int end = addr;
			// Finds the last position before the next field attribute. On a buffer with no
			// attributes, the full-circle check stops it one position behind addr.
			while (true) {
				int next = screen.incrementAddress(end);
				if (screen.getCell(next).isFieldAttribute()) {
					break;
				}
				end = screen.incrementAddress(end);
				if (end == addr) break; // full circle
			}

			// Check if field has room
			if (screen.getCell(end).ec != 0) {
				return; // field full
			}

			// Shift chars right
			int i = end;
			// Shifts from the end back toward the cursor, dropping the null at the end. For
			// example, "AB\0" with the cursor on A becomes "AAB" before the new character lands on
			// the first cell.
			while (i != addr) {
				int prev = screen.decrementAddress(i);
				screen.getCell(i).ec = screen.getCell(prev).ec;
				screen.getCell(i).ucs4 = screen.getCell(prev).ucs4;
				i = prev;
			}
		}

		// Set the character (ec is EBCDIC byte, ucs4 is original char)
		ExtendedAttribute cell = screen.getCell(addr);
		cell.ec = (byte) ebcdic;
		cell.ucs4 = ucs4;

		// Set modified flag on field attribute
		int faAddr = screen.findFieldAttribute(addr);
		if (faAddr >= 0) {
			// Setting the modified flag is what makes sendAid include this field.
			screen.getCell(faAddr).fa |= DS3270Constants.FA_MODIFY;
		}

		// Advance cursor
		addr = (addr + 1) % size;
		// Skips attribute positions so the cursor never rests on one after typing.
		while (screen.getCell(addr).isFieldAttribute()) {
			addr = (addr + 1) % size;
		}
		screen.setCursorAddress(addr);
		screen.markAllChanged();
	}

	/**
	 * Sends an AID (Attention ID) key.
	 *
	 * <p>Builds a READ-MODIFIED response with the AID byte,
	 * cursor address, and all modified fields.</p>
	 *
	 * @param aid the AID code
	 */
	public void sendAid(int aid)
	{
		// CLEAR still goes through while the keyboard is locked. Every other AID is dropped.
		if (keyboardLocked && aid != DS3270Constants.AID_CLEAR) {
			return;
		}

		lastAid = aid;
		// The keyboard is locked before anything is sent and stays locked until reset() or
		// setKeyboardLocked(false).
		keyboardLocked = true;

		// Handle CLEAR
		if (aid == DS3270Constants.AID_CLEAR) {
			// CLEAR wipes the local buffer and sends no cursor address and no field data.
			screen.clear();
			screen.markAllChanged();
			// CLEAR sends the AID byte alone
			sendAidResponse(new byte[]{(byte) aid});
			return;
		}

		// PA keys just send AID + cursor address
		if (aid == DS3270Constants.AID_PA[0] || aid == DS3270Constants.AID_PA[1] || aid == DS3270Constants.AID_PA[2]) {
			byte[] addrBytes = DS3270Constants.encodeAddress(
					screen.getCursorAddress(), screen.getRows(), screen.getCols());
			sendAidResponse(new byte[]{(byte) aid, addrBytes[0], addrBytes[1]});
			return;
		}

		// Build READ-MODIFIED response
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(aid);

		// Cursor address (2 bytes)
		byte[] cursorAddr = DS3270Constants.encodeAddress(
				screen.getCursorAddress(), screen.getRows(), screen.getCols());
		baos.write(cursorAddr[0] & 0xFF);
		baos.write(cursorAddr[1] & 0xFF);

		if (screen.isFormatted()) {
			// Scan all field attributes for modified flag and emit SBA+data
			int size = screen.getRows() * screen.getCols();
			int j = 0;
			while (j < size) {
				ExtendedAttribute cell = screen.getCell(j);
				// Only unprotected fields whose modified flag is set are reported. typeCharacter,
				// eraseEof, deleteChar and kybdPrime set that flag.
				if (cell.isFieldAttribute() &&
						DS3270Constants.faIsModified(cell.fa & 0xff) &&
						!DS3270Constants.faIsProtected(cell.fa & 0xff)) {
					// SBA order 0x11, then address (2 bytes), then EBCDIC
					// data up to the last non-null character
					int dataStart = (j + 1) % size;
					ByteArrayOutputStream fieldData = new ByteArrayOutputStream();
					int rawLen = 0;
					int pos = dataStart;
					int k = 0;
					// Caps the scan at one lap of the buffer. The scan normally stops earlier, at
					// the next field attribute, which at worst is cell j again.
					while (k < size) {
						if (screen.getCell(pos).isFieldAttribute())
							break;
						fieldData.write(screen.getCell(pos).ec & 0xFF);
						// rawLen moves only on a non-null byte, so it ends just past the last
						// non-null character.
						if (screen.getCell(pos).ec != 0)
							rawLen = fieldData.size();
						k++;
						pos = (pos + 1) % size;
					}
					// An emptied field goes too, so the host learns it was cleared
					baos.write(0x11); // SBA order
					byte[] faddr = DS3270Constants.encodeAddress(
							dataStart, screen.getRows(), screen.getCols());
					baos.write(faddr[0] & 0xFF);
					baos.write(faddr[1] & 0xFF);
					byte[] data = fieldData.toByteArray();
					// Only the first rawLen bytes go out, so trailing nulls are dropped and
					// embedded nulls are kept. For example, data "AB\0C\0\0" gives rawLen 4 and
					// sends "AB\0C". An all-null field sends just SBA plus address.
					baos.write(data, 0, rawLen);
				}
				j++;
			}
		} else {
			// Unformatted mode: send entire screen from address 0
			int size = screen.getRows() * screen.getCols();
			// Unformatted, every position is sent in order, nulls included, with no SBA orders.
			for (int i = 0; i < size; i++) {
				baos.write(screen.getCell(i).ec & 0xFF);
			}
		}

		sendAidResponse(baos.toByteArray());
	}

	/**
	 * Sends an AID response via the appropriate path (SSCP or 3270).
	 */
	private void sendAidResponse(byte[] data)
	{
		// The same bytes go over the SSCP-LU path when the connection is in SSCP state, and as
		// 3270 data otherwise.
		if (fsm.getConnectionState().isSscp()) {
			fsm.sendSscpLuData(data);
		} else {
			fsm.send3270Data(data);
		}
	}

	// ========================================================================
	// Cursor movement
	// ========================================================================

	/**
	 * Moves the cursor up one row.
	 */
	public void cursorUp()
	{
		int addr = screen.getCursorAddress();
		addr -= screen.getCols();
		// Wraps to the same column on the last row. For example, on 24x80, address 5 becomes 5 -
		// 80 + 1920 = 1845.
		if (addr < 0) {
			addr += screen.getRows() * screen.getCols();
		}
		screen.setCursorAddress(addr);
	}

	/**
	 * Moves the cursor down one row.
	 */
	public void cursorDown()
	{
		int addr = screen.getCursorAddress();
		addr += screen.getCols();
		if (addr >= screen.getRows() * screen.getCols()) {
			addr -= screen.getRows() * screen.getCols();
		}
		screen.setCursorAddress(addr);
	}

	/**
	 * Moves the cursor left one position.
	 */
	public void cursorLeft()
	{
		int addr = screen.getCursorAddress();
		addr = screen.decrementAddress(addr);
		screen.setCursorAddress(addr);
	}

	/**
	 * Moves the cursor right one position.
	 */
	public void cursorRight()
	{
		int addr = screen.getCursorAddress();
		addr = screen.incrementAddress(addr);
		screen.setCursorAddress(addr);
	}

	/**
	 * Moves cursor to the first unprotected field position.
	 */
	public void cursorHome()
	{
		if (screen.isFormatted()) {
			int addr = screen.findNextUnprotected(0);
			screen.setCursorAddress(addr);
		} else {
			screen.setCursorAddress(0);
		}
	}

	/**
	 * Moves cursor to the next unprotected field (tab forward).
	 */
	public void tab()
	{
		int addr = screen.findNextUnprotected(screen.getCursorAddress());
		screen.setCursorAddress(addr);
	}

	/**
	 * Moves cursor to the previous unprotected field (back tab).
	 */
	public void backTab()
	{
		int addr = screen.getCursorAddress();

		// Move back at least one position
		addr = screen.decrementAddress(addr);

		// Scan backwards for a field attribute that is unprotected
		int start = addr;
		do {
			addr = screen.decrementAddress(addr);
			if (screen.getCell(addr).isFieldAttribute()) {
				int fa = screen.getCell(addr).fa & 0xff;
				if (!DS3270Constants.faIsProtected(fa)) {
					// Move cursor to first data position after FA
					screen.setCursorAddress(screen.incrementAddress(addr));
					return;
				}
			}
		} while (addr != start);
	}

	/**
	 * Erases from the cursor to the end of the field.
	 */
	public void eraseEof()
	{
		int addr = screen.getCursorAddress();

		// Check field is unprotected
		int fa = screen.getFieldAttributeAt(addr);
		if (DS3270Constants.faIsProtected(fa & 0xff)) {
			return;
		}

		// Clear from cursor to end of field
		while (true) {
			if (screen.getCell(addr).isFieldAttribute()) {
				break;
			}
			screen.getCell(addr).ec = 0; // null
			screen.getCell(addr).ucs4 = 0;
			addr = screen.incrementAddress(addr);
			// An unformatted buffer has no attributes to stop at, so erasing stops when the
			// address wraps to 0.
			if (addr == 0 && !screen.isFormatted()) break; // unformatted: to the end of the buffer
		}

		// Set modified
		int faAddr = screen.findFieldAttribute(screen.getCursorAddress());
		if (faAddr >= 0) {
			screen.getCell(faAddr).fa |= DS3270Constants.FA_MODIFY;
		}
		screen.markAllChanged();
	}

	/**
	 * Deletes the character at the cursor, shifting left.
	 */
	public void deleteChar()
	{
		int addr = screen.getCursorAddress();
		int fa = screen.getFieldAttributeAt(addr);
		if (DS3270Constants.faIsProtected(fa & 0xff)) {
			return;
		}

		// Shift left from cursor to end of field
		int pos = addr;
		while (true) {
			int next = screen.incrementAddress(pos);
			// Unformatted, the field is the whole buffer: it ends at the last position
			if (screen.getCell(next).isFieldAttribute() || (next == 0 && !screen.isFormatted())) {
				screen.getCell(pos).ec = 0;
				screen.getCell(pos).ucs4 = 0;
				break;
			}
			screen.getCell(pos).ec = screen.getCell(next).ec;
			screen.getCell(pos).ucs4 = screen.getCell(next).ucs4;
			pos = next;
		}

		// Set modified
		int faAddr = screen.findFieldAttribute(addr);
		if (faAddr >= 0) {
			screen.getCell(faAddr).fa |= DS3270Constants.FA_MODIFY;
		}
		screen.markAllChanged();
	}

	/**
	 * Performs backspace (delete character before cursor).
	 */
	public void backspace()
	{
		// Backspace does not wrap from address 0 to the end of the buffer.
		if (screen.getCursorAddress() == 0) {
			return;
		}
		cursorLeft();
		deleteChar();
	}

	/**
	 * Resets keyboard lock (RESET key).
	 */
	public void reset()
	{
		keyboardLocked = false;
		insertMode = false;
	}

	/**
	 * Internal AID send for file transfer - bypasses the keyboard lock
	 * and restores the previous lock state afterwards.
	 *
	 * @param aid the AID code
	 */
	public void sendAidForFT(int aid)
	{
		// sendAid locks the keyboard, so restoring the saved state lets a transfer that started
		// unlocked keep sending AIDs.
		boolean savedLock = keyboardLocked;
		keyboardLocked = false;
		sendAid(aid);
		keyboardLocked = savedLock;
	}

	// ========================================================================
	// String input (for macros/scripting)
	// ========================================================================

	/**
	 * Types a string of characters at the cursor. A newline sends
	 * Enter and stops processing the rest of the text.
	 *
	 * @param text the text to type
	 */
	public void emulateInput(String text)
	{
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Everything after the first newline is discarded.
			if (c == '\n') {
				sendAid(DS3270Constants.AID_ENTER);
				return;
			}
			typeCharacter(c);
		}
	}

	// ========================================================================
	// Kybdprime
	// ========================================================================

	/**
	 * Primes the keyboard for host-initiated data entry.
	 *
	 * <p>On an unformatted screen, clears the whole screen and homes the
	 * cursor. Otherwise ensures the cursor is in an unprotected field,
	 * moves it to the start of that field and clears the field.</p>
	 *
	 * @return the number of cleared positions, -1 if the keyboard is locked,
	 *   or -3 if there is no unprotected field
	 */
	public int kybdPrime()
	{
		// Keyboard must not be locked
		if (keyboardLocked) {
			return -1;
		}

		// In screen mode
		if (!screen.isFormatted()) {
			// In ANSI/unformatted mode, we need Rows*Cols characters
			int need = screen.getRows() * screen.getCols();
			screen.setCursorAddress(0);
			// Clear the whole screen
			for (int i = 0; i < need; i++) {
				screen.getCell(i).ec = 0;
				screen.getCell(i).ucs4 = 0;
			}
			screen.markAllChanged();
			return need;
		}

		int addr = screen.getCursorAddress();
		int fa = screen.getFieldAttributeAt(addr);

		// Cursor must be in an unprotected field
		if (DS3270Constants.faIsProtected(fa & 0xff)) {
			// Try to move to next unprotected field
			addr = screen.findNextUnprotected(addr);
			fa = screen.getFieldAttributeAt(addr);
			if (DS3270Constants.faIsProtected(fa & 0xff)) {
				return -3; // no unprotected field
			}
		}

		// Find field boundaries
		int faAddr = screen.findFieldAttribute(addr);
		int fieldStart = screen.incrementAddress(faAddr);

		// Move cursor to start of field
		screen.setCursorAddress(fieldStart);

		// Clear the field and count its positions
		int count = 0;
		int pos = fieldStart;
		while (true) {
			if (screen.getCell(pos).isFieldAttribute()) {
				break;
			}
			screen.getCell(pos).ec = 0;
			screen.getCell(pos).ucs4 = 0;
			count++;
			pos = screen.incrementAddress(pos);
			// Stops after one lap when no attribute closes the field.
			if (pos == fieldStart) break; // full circle
		}

		// Set modified on the field attribute
		if (faAddr >= 0) {
			screen.getCell(faAddr).fa |= DS3270Constants.FA_MODIFY;
		}
		screen.markAllChanged();
		return count;
	}

	/**
	 * Sends structured field data to the host as 3270 data.
	 *
	 * @param data the structured field data to send
	 */
	public void sendStructuredFieldData(byte[] data)
	{
		fsm.send3270Data(data);
	}

	/**
	 * Gets the telnet FSM for sending outbound data (e.g., AID responses).
	 *
	 * @return the telnet FSM
	 */
	public TelnetFSM getTelnetFSM() {
		return fsm;
	}
}
