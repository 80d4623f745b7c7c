/*
 * Turns TN3270E function, reason and data-type codes into names for log text. Each public method
 * hands its own array to one lookup helper, where an entry's position is its code, so reordering
 * or dropping an entry renames every later code.
 */
package org.quamenex.protocol;

/**
 * Names of the TN3270E functions, reasons and data types (RFC 2355).
 */
public final class TN3270EConstants {

	private static final String[] FUNCTION_NAMES = {
		"BIND-IMAGE", "DATA-STREAM-CTL", "RESPONSES", "SCS-CTL-CODES", "SYSREQ", "CONTENTION-RESOLUTION", "SNA-SENSE"
	};

	private static final String[] REASON_NAMES = {
		"CONN-PARTNER", "DEVICE-IN-USE", "INV-ASSOCIATE", "INV-NAME", "INV-DEVICE-TYPE", "TYPE-NAME-ERROR",
		"UNKNOWN-ERROR", "UNSUPPORTED-REQ"
	};

	private static final String[] DATA_TYPE_NAMES = {
		"3270-DATA", "SCS-DATA", "RESPONSE", "BIND-IMAGE", "UNBIND", "NVT-DATA", "REQUEST", "SSCP-LU-DATA", "PRINT-EOJ"
	};

	private TN3270EConstants() {
	}

	public static String functionName(int func) {
		return name(FUNCTION_NAMES, func);
	}

	public static String reasonName(int reason) {
		return name(REASON_NAMES, reason);
	}

	public static String dataTypeName(int type) {
		return name(DATA_TYPE_NAMES, type);
	}

	/**
	 * Codes that are negative or too large give their decimal text, so reasonName(8) returns "8"
	 * instead of throwing.
	 */
	private static String name(String[] names, int value) {
		return value >= 0 && value < names.length ? names[value] : String.valueOf(value);
	}
}
