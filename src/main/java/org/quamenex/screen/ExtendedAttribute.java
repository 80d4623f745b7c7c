package org.quamenex.screen;

/**
 * One position of the 3270 buffer: a field attribute or a character, with its extended
 * attributes.
 */
public class ExtendedAttribute {

	/** Field attribute, 0 when the position holds a character. */
	public byte fa;
	/** EBCDIC character. */
	public byte ec;
	/** The character in Unicode, for display. */
	public char ucs4;
	/** Foreground colour (0xF0-0xFF), 0 for the default. */
	public byte fg;
	/** Background colour (0xF0-0xFF), 0 for the default. */
	public byte bg;
	/** Highlighting: 1 blink, 2 reverse, 4 underscore, 8 intensify, 0 none. */
	public byte gr;
	/** Character set. */
	public byte cs;

	/**
	 * Whether this position holds a field attribute. Hosts send attributes as code-table
	 * bytes, so a stored attribute is never 0.
	 *
	 * @return true for a field attribute
	 */
	public boolean isFieldAttribute() {
		return fa != 0;
	}

	/**
	 * Empties the position.
	 */
	public void clear() {
		fa = 0;
		ec = 0;
		ucs4 = 0;
		fg = 0;
		bg = 0;
		gr = 0;
		cs = 0;
	}
}
