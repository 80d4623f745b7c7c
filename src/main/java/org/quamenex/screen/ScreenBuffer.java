package org.quamenex.screen;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.protocol.DS3270Constants;

/**
 * The 3270 presentation space: cells, cursor and buffer addresses, and the default
 * (24x80) and alternate screen sizes.
 */
public class ScreenBuffer {

	private static final int DEFAULT_ROWS = 24;
	private static final int DEFAULT_COLS = 80;

	private final int maxRows;
	private final int maxCols;
	private final EbcdicTranslator translator;
	private final ExtendedAttribute[] cells;

	private int rows = DEFAULT_ROWS;
	private int cols = DEFAULT_COLS;
	private int altRows;
	private int altCols;
	private int cursorAddress;
	private int bufferAddress;
	private boolean formatted;
	private byte replyMode;

	/**
	 * Creates a buffer for a terminal model.
	 *
	 * @param maxRows the model's rows (the alternate size until a BIND says otherwise)
	 * @param maxCols the model's columns
	 * @param translator translates the cells' EBCDIC for display
	 */
	public ScreenBuffer(int maxRows, int maxCols, EbcdicTranslator translator) {
		this.maxRows = maxRows;
		this.maxCols = maxCols;
		this.altRows = maxRows;
		this.altCols = maxCols;
		this.translator = translator;
		cells = new ExtendedAttribute[Math.max(maxRows * maxCols, DEFAULT_ROWS * DEFAULT_COLS)];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new ExtendedAttribute();
		}
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public int getMaxCols() {
		return maxCols;
	}

	/**
	 * Sets the alternate size, used by Erase/Write Alternate.
	 *
	 * @param rows alternate rows
	 * @param cols alternate columns
	 */
	public void setAlternateDimensions(int rows, int cols) {
		altRows = rows;
		altCols = cols;
	}

	/**
	 * Switches to the default or alternate size and clears the buffer.
	 *
	 * @param alternate true for the alternate size
	 */
	public void erase(boolean alternate) {
		rows = alternate ? altRows : DEFAULT_ROWS;
		cols = alternate ? altCols : DEFAULT_COLS;
		clear();
	}

	/**
	 * Clears every cell and homes the cursor and buffer addresses.
	 */
	public void clear() {
		for (ExtendedAttribute cell : cells) {
			cell.clear();
		}
		cursorAddress = 0;
		bufferAddress = 0;
		formatted = false;
	}

	public ExtendedAttribute getCell(int addr) {
		return cells[addr];
	}

	public int getCursorAddress() {
		return cursorAddress;
	}

	public void setCursorAddress(int addr) {
		cursorAddress = addr;
	}

	public int getCursorRow() {
		return cursorAddress / cols;
	}

	public int getCursorCol() {
		return cursorAddress % cols;
	}

	public int getBufferAddress() {
		return bufferAddress;
	}

	public void setBufferAddress(int addr) {
		bufferAddress = addr;
	}

	public int incrementAddress(int addr) {
		return (addr + 1) % (rows * cols);
	}

	public int decrementAddress(int addr) {
		return (addr + rows * cols - 1) % (rows * cols);
	}

	public boolean isFormatted() {
		return formatted;
	}

	public void setFormatted(boolean formatted) {
		this.formatted = formatted;
	}

	/**
	 * Sets the formatted state from the field attributes on the screen.
	 */
	public void updateFormatted() {
		formatted = findFieldAttribute(rows * cols - 1) >= 0;
	}

	public void setReplyMode(byte mode) {
		replyMode = mode;
	}

	/**
	 * Finds the field attribute of the field that holds an address.
	 *
	 * @param addr the address
	 * @return the address of the field attribute (addr itself if it is one), or -1 on an
	 *   unformatted screen
	 */
	public int findFieldAttribute(int addr) {
		int a = addr;
		do {
			if (cells[a].isFieldAttribute()) {
				return a;
			}
			a = decrementAddress(a);
		} while (a != addr);
		return -1;
	}

	/**
	 * Gets the field attribute that governs an address.
	 *
	 * @param addr the address
	 * @return the attribute byte, 0 on an unformatted screen
	 */
	public int getFieldAttributeAt(int addr) {
		int fa = findFieldAttribute(addr);
		return fa < 0 ? 0 : cells[fa].fa & 0xFF;
	}

	/**
	 * Finds the first character position of the next unprotected field after an address.
	 *
	 * @param addr the address to start from (it may be the field attribute itself)
	 * @return the position, or 0 if there is no unprotected field
	 */
	public int findNextUnprotected(int addr) {
		int a = addr;
		do {
			int next = incrementAddress(a);
			if (cells[a].isFieldAttribute() && !DS3270Constants.faIsProtected(cells[a].fa & 0xFF)
					&& !cells[next].isFieldAttribute()) {
				return next;
			}
			a = next;
		} while (a != addr);
		return 0;
	}

	/**
	 * Erase All Unprotected: nulls every unprotected field, resets their modified tags and
	 * puts the cursor in the first one. An unformatted screen is cleared.
	 */
	public void eraseAllUnprotected() {
		if (!formatted) {
			clear();
			return;
		}
		int size = rows * cols;
		int fa = cells[findFieldAttribute(size - 1)].fa;
		for (int i = 0; i < size; i++) {
			ExtendedAttribute cell = cells[i];
			if (cell.isFieldAttribute()) {
				fa = cell.fa;
				if (!DS3270Constants.faIsProtected(fa & 0xFF)) {
					cell.fa &= ~DS3270Constants.FA_MODIFY;
				}
			} else if (!DS3270Constants.faIsProtected(fa & 0xFF)) {
				cell.ec = 0;
				cell.ucs4 = 0;
			}
		}
		cursorAddress = findNextUnprotected(size - 1);
	}

	/**
	 * Sets the Unicode form of every character cell from its EBCDIC code.
	 */
	public void translateToUnicode() {
		for (ExtendedAttribute cell : cells) {
			if (!cell.isFieldAttribute()) {
				cell.ucs4 = cell.ec == 0 ? 0 : translator.ebcdicToUnicode(cell.ec);
			}
		}
	}

	/**
	 * Marks the whole screen for redrawing. The terminal panel redraws every cell on each
	 * repaint, so there is nothing to record.
	 */
	public void markAllChanged() {
	}

	// CUT file transfer: the frame is read and written in place on the screen

	public int getCellEC(int addr) {
		return cells[addr].ec & 0xFF;
	}

	public void setCell(int addr, int ec) {
		cells[addr].ec = (byte) ec;
	}

	public int getCellFAByte(int addr) {
		return cells[addr].fa & 0xFF;
	}

	public void setCellFA(int addr, byte fa) {
		cells[addr].fa = fa;
	}
}
