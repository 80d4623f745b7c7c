package org.quamenex.ft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.quamenex.charset.EbcdicTranslator;

/**
 * IND$FILE transfer states, CUT 6-bit numbers and the EBCDIC (CP037) to ISO-8859-1 tables.
 */
public final class FTConstants {

	/** State of a file transfer. */
	public enum FTState {
		/** No transfer. */
		NONE,
		/** IND$FILE command sent, waiting for the host to start. */
		AWAIT_ACK,
		/** Transfer running. */
		RUNNING,
		/** Cancelled by the user, waiting to tell the host. */
		ABORT_WAIT
	}

	/** EBCDIC to ISO-8859-1. */
	public static final int[] FT2ASC = new int[256];

	/** ISO-8859-1 to EBCDIC. */
	public static final int[] ASC2FT = new int[256];

	/** The 64 characters that carry CUT's 6-bit numbers; the index is the value. */
	private static final String CUT_DIGITS = "abcdefghijklmnopqrstuvwxyz&-.,:+ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";

	static {
		// CP037 holds exactly the 256 characters of ISO-8859-1
		EbcdicTranslator cp037 = new EbcdicTranslator();
		// CP037 maps the 256 byte values one to one onto ISO-8859-1, so every FT2ASC value lies in
		// 0 to 255 and each index of ASC2FT is set exactly once.
		for (int i = 0; i < 256; i++) {
			FT2ASC[i] = cp037.ebcdicToUnicode(i);
			// The table is only a true inverse because no FT2ASC value repeats; a repeat would
			// leave another ASC2FT slot at its default of 0.
			ASC2FT[FT2ASC[i]] = i;
		}
	}

	private FTConstants() {
	}

	/**
	 * Decodes a CUT 6-bit number.
	 *
	 * @param ebcdic the EBCDIC character on the screen
	 * @return its value, 0 to 63, or -1 if it is no CUT digit
	 */
	public static int from6(int ebcdic) {
		// & 0xFF lets a sign-extended byte index the table; a character outside CUT_DIGITS gives
		// -1.
		return CUT_DIGITS.indexOf(FT2ASC[ebcdic & 0xFF]);
	}

	/**
	 * Reads the rest of a UTF-8 character from a text file sent without remapping (such files
	 * are received as UTF-8).
	 *
	 * @param first the byte read
	 * @param in the file, at the byte after it
	 * @return the character, or first itself if it starts no multi-byte sequence
	 * @throws IOException if the file cannot be read
	 */
	public static int readUtf8(int first, InputStream in) throws IOException {
		// Bytes below 0xC0 are single-byte characters (or stray continuation bytes) and are not
		// decoded.
		if (first < 0xC0) {
			return first;
		}
		// The lead byte gives the length: 0xC0-0xDF two bytes, 0xE0-0xEF three, 0xF0 and up four;
		// for example 0xC3 reads one more byte.
		byte[] seq = new byte[first >= 0xF0 ? 4 : first >= 0xE0 ? 3 : 2];
		seq[0] = (byte) first;
		in.readNBytes(seq, 1, seq.length - 1);
		return new String(seq, StandardCharsets.UTF_8).charAt(0);
	}

	/**
	 * Encodes a CUT 6-bit number.
	 *
	 * @param value the value (its low 6 bits are used)
	 * @return the EBCDIC character that carries it
	 */
	public static int to6(int value) {
		// & 0x3F wraps the value, so to6(64) equals to6(0) and to6(5) is the EBCDIC form of 'f'.
		return ASC2FT[CUT_DIGITS.charAt(value & 0x3F)];
	}
}
