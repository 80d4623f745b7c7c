package org.quamenex;

/**
 * States of a terminal connection, from the socket to the 3270 session.
 */
public enum ConnectionState {
	/** No socket. */
	NOT_CONNECTED,
	/** Socket being opened. */
	TCP_PENDING,
	/** Socket open, Telnet options being negotiated. */
	TELNET_PENDING,
	/** Plain NVT (line mode). */
	CONNECTED_NVT,
	/** Plain NVT (character mode). */
	CONNECTED_NVT_CHAR,
	/** Plain TN3270 (RFC 1576). */
	CONNECTED_3270,
	/** TN3270E negotiated, no session bound yet. */
	CONNECTED_UNBOUND,
	/** TN3270E, NVT data. */
	CONNECTED_E_NVT,
	/** TN3270E, SSCP-LU session. */
	CONNECTED_SSCP,
	/** TN3270E, LU-LU session (3270 data). */
	CONNECTED_TN3270E;

	/**
	 * Whether 3270 data flows in this state, plain or TN3270E.
	 *
	 * @return true for plain TN3270 and the TN3270E 3270 and SSCP-LU sessions
	 */
	public boolean is3270() {
		return this == CONNECTED_3270 || this == CONNECTED_TN3270E || this == CONNECTED_SSCP;
	}

	/**
	 * Whether TN3270E has been negotiated, whatever the session.
	 *
	 * @return true for every TN3270E sub-state
	 */
	public boolean isTn3270e() {
		return this == CONNECTED_UNBOUND || this == CONNECTED_E_NVT
				|| this == CONNECTED_SSCP || this == CONNECTED_TN3270E;
	}

	/**
	 * Whether the session is with the SSCP (TN3270E SSCP-LU data).
	 *
	 * @return true in the SSCP-LU state
	 */
	public boolean isSscp() {
		return this == CONNECTED_SSCP;
	}

	/**
	 * Whether the user can work on the screen (3270, TN3270E or SSCP-LU session).
	 *
	 * @return true when the keyboard may be used
	 */
	public boolean isFullSession() {
		return is3270();
	}
}
