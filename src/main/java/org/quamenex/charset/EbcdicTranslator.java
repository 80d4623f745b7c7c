package org.quamenex.charset;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Translates between EBCDIC code page 037 and Unicode.
 */
public class EbcdicTranslator {

	private final char[] toUnicode = new char[256];
	private final int[] toEbcdic = new int[Character.MAX_VALUE + 1];

	public EbcdicTranslator() {
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) {
			all[i] = (byte) i;
		}
		new String(all, Charset.forName("IBM037")).getChars(0, 256, toUnicode, 0);
		// The JDK reads NL (0x15) as LF, like 0x25; in CP037 it is NEL, so that each code has its own character
		toUnicode[0x15] = '\u0085';
		Arrays.fill(toEbcdic, -1);
		for (int i = 0; i < 256; i++) {
			toEbcdic[toUnicode[i]] = i;
		}
	}

	/**
	 * Translates an EBCDIC byte to Unicode.
	 *
	 * @param ebcdic the EBCDIC byte, 0 to 255
	 * @return the Unicode character
	 */
	public char ebcdicToUnicode(int ebcdic) {
		return toUnicode[ebcdic & 0xFF];
	}

	/**
	 * Translates a Unicode character to EBCDIC.
	 *
	 * @param ucs4 the character
	 * @return the EBCDIC byte, or -1 if CP037 cannot represent it
	 */
	public int unicodeToEbcdic(char ucs4) {
		return toEbcdic[ucs4];
	}
}
