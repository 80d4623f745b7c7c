package org.quamenex.protocol;

/**
 * 3270 data stream values: addresses, field attributes, WCC bits, AIDs and command names
 * (IBM GA23-0059).
 */
public final class DS3270Constants {

	/** Modified data tag of a field attribute. */
	public static final int FA_MODIFY = 0x01;

	public static final int AID_ENTER = 0x7D;
	public static final int AID_CLEAR = 0x6D;
	/** PF1 to PF24, indexed by key number - 1. */
	public static final int[] AID_PF = {
		0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
		0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C
	};
	/** PA1 to PA3, indexed by key number - 1. */
	public static final int[] AID_PA = { 0x6C, 0x6E, 0x6B };

	/** The code-table bytes that carry 6-bit address halves. */
	private static final int[] CODE_TABLE = {
		0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
		0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
		0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
		0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F
	};

	private DS3270Constants() {
	}

	/**
	 * Decodes a 12- or 14-bit buffer address.
	 *
	 * @param b1 first byte
	 * @param b2 second byte
	 * @return the buffer address
	 */
	public static int decodeAddress(int b1, int b2) {
		if ((b1 & 0xC0) == 0) {
			return ((b1 & 0x3F) << 8) | b2;
		}
		return ((b1 & 0x3F) << 6) | (b2 & 0x3F);
	}

	/**
	 * Encodes a buffer address for the host: 12-bit code-table form for buffers up to
	 * 4096 positions, 14-bit form for larger ones.
	 *
	 * @param addr the buffer address
	 * @param rows rows of the screen
	 * @param cols columns of the screen
	 * @return the two address bytes
	 */
	public static byte[] encodeAddress(int addr, int rows, int cols) {
		if (rows * cols > 4096) {
			return new byte[] { (byte) ((addr >> 8) & 0x3F), (byte) addr };
		}
		return new byte[] { (byte) CODE_TABLE[(addr >> 6) & 0x3F], (byte) CODE_TABLE[addr & 0x3F] };
	}

	public static boolean faIsProtected(int fa) {
		return (fa & 0x20) != 0;
	}

	public static boolean faIsModified(int fa) {
		return (fa & FA_MODIFY) != 0;
	}

	/** Intensified display. */
	public static boolean faIsHigh(int fa) {
		return (fa & 0x0C) == 0x08;
	}

	/** Non-display. */
	public static boolean faIsZero(int fa) {
		return (fa & 0x0C) == 0x0C;
	}

	public static boolean wccReset(int wcc) {
		return (wcc & 0x40) != 0;
	}

	public static boolean wccSoundAlarm(int wcc) {
		return (wcc & 0x04) != 0;
	}

	public static boolean wccKeyboardRestore(int wcc) {
		return (wcc & 0x02) != 0;
	}

	public static boolean wccResetMDT(int wcc) {
		return (wcc & 0x01) != 0;
	}

	/**
	 * Names a 3270 command, local or SNA form.
	 *
	 * @param cmd the command byte
	 * @return its name, or its hex value
	 */
	public static String commandName(int cmd) {
		return switch (cmd) {
			case 0x01, 0xF1 -> "Write";
			case 0x05, 0xF5 -> "Erase/Write";
			case 0x0D, 0x7E -> "Erase/Write Alternate";
			case 0x02, 0xF2 -> "Read Buffer";
			case 0x06, 0xF6 -> "Read Modified";
			case 0x0E, 0x6E -> "Read Modified All";
			case 0x0F, 0x6F -> "Erase All Unprotected";
			case 0x11, 0xF3 -> "Write Structured Field";
			case 0x03 -> "No-op";
			default -> String.format("0x%02x", cmd);
		};
	}
}
