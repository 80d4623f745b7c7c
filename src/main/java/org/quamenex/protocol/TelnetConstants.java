package org.quamenex.protocol;

/**
 * Telnet commands and options (RFC 854, 855, 885, 1091, 1073, 1572; RFC 2355 for TN3270E).
 */
public final class TelnetConstants {

	public static final int IAC = 255;
	public static final int DONT = 254;
	public static final int DO = 253;
	public static final int WONT = 252;
	public static final int WILL = 251;
	public static final int SB = 250;
	public static final int GA = 249;
	public static final int NOP = 241;
	public static final int SE = 240;
	public static final int EOR = 239;

	public static final int OPT_BINARY = 0;
	public static final int OPT_SGA = 3;
	public static final int OPT_TTYPE = 24;
	public static final int OPT_EOR = 25;
	public static final int OPT_NAWS = 31;
	public static final int OPT_NEW_ENVIRON = 39;
	public static final int OPT_TN3270E = 40;

	public static final int TTYPE_IS = 0;
	public static final int TTYPE_SEND = 1;

	private static final String[] COMMAND_NAMES = {
		"EOR", "SE", "NOP", "DM", "BREAK", "IP", "AO", "AYT", "EC", "EL", "GA", "SB", "WILL", "WONT", "DO", "DONT", "IAC"
	};

	private TelnetConstants() {
	}

	/**
	 * Names a Telnet command byte.
	 *
	 * @param cmd the command, 239 (EOR) to 255 (IAC)
	 * @return its name, or its number
	 */
	public static String commandName(int cmd) {
		return cmd >= EOR && cmd <= IAC ? COMMAND_NAMES[cmd - EOR] : String.valueOf(cmd);
	}

	/**
	 * Names a Telnet option.
	 *
	 * @param opt the option number
	 * @return its name, or its number
	 */
	public static String optionName(int opt) {
		return switch (opt) {
			case OPT_BINARY -> "BINARY";
			case 1 -> "ECHO";
			case OPT_SGA -> "SGA";
			case OPT_TTYPE -> "TTYPE";
			case OPT_EOR -> "EOR";
			case OPT_NAWS -> "NAWS";
			case OPT_NEW_ENVIRON -> "NEW-ENVIRON";
			case OPT_TN3270E -> "TN3270E";
			default -> String.valueOf(opt);
		};
	}
}
