package org.quamenex.listener;

/**
 * Listener interface for screen buffer and cursor events.
 *
 * <p>Receives notifications about screen changes, cursor movement,
 * screen size changes and bell (alarm) events.</p>
 */
public interface ScreenUpdateListener
{

	/**
	 * Called when the screen buffer has been updated.
	 */
	void onScreenUpdated();

	/**
	 * Called when the cursor moves.
	 *
	 * @param row the new cursor row
	 * @param col the new cursor column
	 */
	default void onCursorMoved(int row, int col) {}


	/**
	 * Called when the host triggers an alarm (bell).
	 */
	default void onSoundAlarm() {}

	/**
	 * Called when the screen size has been changed.
	 *
	 * @param rows The screen size (in rows)
	 * @param cols The screen size (in columns)
	 */
	default void onScreenSizeChanged(int rows, int cols) {}
}
