package org.quamenex.listener;

import org.quamenex.ConnectionState;

/**
 * Listener interface for terminal connection events.
 *
 * <p>Receives notifications when the connection state changes, when
 * a connection error occurs, or when TN3270E negotiation completes.</p>
 */
public interface ConnectionListener
{

	/**
	 * Called when the connection state changes.
	 *
	 * @param oldState the previous state
	 * @param newState the new state
	 */
	void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState);

	/**
	 * Called when a connection error occurs.
	 *
	 * @param message the error message
	 */
	void onConnectionError(String message);

	/**
	 * Called after TN3270E negotiation completes.
	 *
	 * @param deviceType the device type of the connection
	 * @param deviceName the device (LU) name of the connection
	 */
	default void onTN3270ENegotiated(String deviceType, String deviceName) {}
}
