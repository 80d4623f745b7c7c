package org.torvitra.j3270.ft;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.quamenex.Telnet3270Client;
import org.quamenex.ft.FTConfig;
import org.quamenex.ft.FTConstants.FTState;
import org.quamenex.ft.FTCut;
import org.quamenex.ft.FTDft;

/**
 * Main entry point for 3270 file transfer.
 * 
 * Coordinates between the FTCut and FTDft handlers, the terminal, and the UI callback.
 */
public class FileTransfer implements FTCut.FTCutListener, FTDft.FTDftListener {

	private static final Logger log = Logger.getLogger(FileTransfer.class.getName());

	private final Telnet3270Client client;
	private final FileTransferCallback callback;

	private FTConfig currentConfig;
	private File localFile;
	private FTState state = FTState.NONE;
	private FTCut cutHandler;
	private FTDft dftHandler;
	private Timer timeoutTimer;

	private static final long START_TIMEOUT_MS = 30000; // 30 seconds to start after Enter

	public FileTransfer(Telnet3270Client client, FileTransferCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	public String startTransfer(FTConfig config) {
		if (state != FTState.NONE) {
			return "A transfer is already in progress.";
		}

		// Validate config
		String error = config.validate();
		if (error != null) {
			return error;
		}

		this.currentConfig = config;

		localFile = new File(config.getLocalFilename());

		// For receives, check if file exists and we're allowed to overwrite
		if (config.isReceive() && !config.isAppend() && !config.isOverwrite()) {
			if (localFile.exists()) {
				return "Local file already exists and overwrite is not permitted.";
			}
		}

		// Initialize the FTCut handler
		if (cutHandler == null) {
			cutHandler = new FTCut(client.getScreenBuffer(), client.getInputProcessor(),
					client.getTranslator(), this);
		}

		// Initialize the FTDft handler and register it with the data stream processor
		if (dftHandler == null) {
			dftHandler = new FTDft(client.getInputProcessor(), client.getTranslator(), this);
			client.getDataStreamProcessor().setFTDft(dftHandler);
		}

		// Open the local file via both handlers
		try {
			cutHandler.initTransfer(localFile);
			dftHandler.initTransfer(localFile);
		} catch (IOException e) {
			cleanupHandlers();
			return "Failed to open local file: " + e.getMessage();
		}

		// Build the command and type it at the cursor
		String command = config.buildCommand();
		log.info("Starting IND$FILE transfer with command: " + command);

		int roomLeft = client.getInputProcessor().kybdPrime();
		if (roomLeft < 0) {
			cleanupHandlers();
			switch (roomLeft) {
				case -1: return "Keyboard is locked.";
				case -3: return "No unprotected input field found.";
				default: return "Cannot start transfer from current screen state.";
			}
		}

		if (roomLeft < command.length()) {
			cleanupHandlers();
			return "Current input field is too small for the IND$FILE command ("
					+ roomLeft + " chars max).";
		}

		// Wait for the host to acknowledge the transfer
		state = FTState.AWAIT_ACK;

		// Emulate typing the command + Enter
		client.emulateInput(command + "\n");

		// Start a timeout in case host never responds
		startTimeout();

		callback.onTransferStarted();
		return null; // success
	}

	public void cancel() {
		if (state == FTState.RUNNING || state == FTState.AWAIT_ACK) {
			log.info("User cancelled transfer");
			state = FTState.ABORT_WAIT;
		} else if (state != FTState.NONE) {
			// For other intermediate states, just force completion
			log.info("Forcing cancel from state " + state);
			completeTransfer("Transfer cancelled.");
			callback.onTransferAborted("Cancelled by user.");
		}
	}

	// ========== Screen update handling ==========

	public void onScreenUpdated() {
		if (state == FTState.AWAIT_ACK || state == FTState.RUNNING
				|| state == FTState.ABORT_WAIT) {
			cutHandler.processScreenUpdate();
		}
	}

	// ========== Timeout management ==========

	private void startTimeout() {
		cancelTimeout();
		timeoutTimer = new Timer("FTTimeout", true);
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				SwingUtilities.invokeLater(() -> {
					if (state == FTState.AWAIT_ACK) {
						log.warning("Transfer start timeout");
						completeTransfer("Transfer failed to start within 30 seconds.");
						callback.onTransferAborted("Transfer start timeout.");
					}
				});
			}
		}, START_TIMEOUT_MS);
	}

	private void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	// ========== Cleanup & completion ==========

	private void cleanupHandlers() {
		if (cutHandler != null) {
			cutHandler.cleanup();
		}
		if (dftHandler != null) {
			dftHandler.cleanup();
		}
		// Clean up partial local file on failed transfer
		if (currentConfig != null && currentConfig.isReceive()
				&& !currentConfig.isAppend()
				&& state != FTState.NONE
				&& state != FTState.AWAIT_ACK
				&& localFile != null
				&& localFile.exists()) {
			log.info("Cleaning up incomplete download: " + localFile.getAbsolutePath());
			localFile.delete();
		}
	}

	private void completeTransfer(String error) {
		cancelTimeout();
		if (error == null) {
			state = FTState.NONE; // a complete transfer keeps its file
		}
		cleanupHandlers();
		state = FTState.NONE;
		currentConfig = null;
	}

	// ========== FTCutListener implementation ==========

	@Override
	public void onTransferRunning() {
		cancelTimeout();
		state = FTState.RUNNING;
		SwingUtilities.invokeLater(callback::onTransferRunning);
	}

	@Override
	public void onTransferComplete(String error) {
		completeTransfer(error);
		SwingUtilities.invokeLater(() -> {
			if (error == null) {
				callback.onTransferComplete("Transfer complete.");
			} else {
				callback.onTransferAborted(error);
			}
		});
	}

	@Override
	public void onTransferAborted(String reason) {
		completeTransfer(reason);
		SwingUtilities.invokeLater(() -> callback.onTransferAborted(reason));
	}

	@Override
	public void onBytesTransferred(long totalBytes) {
		SwingUtilities.invokeLater(() -> callback.onBytesTransferred(totalBytes));
	}

	// ========== FTDftListener implementation ==========

	@Override
	public FTState getCurrentState() { return state; }

	@Override
	public void setState(FTState newState) { state = newState; }

	@Override
	public FTConfig getConfig() { return currentConfig; }

	@Override
	public File getLocalFile() { return localFile; }

	// ========== Callback interface ==========

	public interface FileTransferCallback {
		/** Called when transfer has been initiated (may not be running yet). */
		void onTransferStarted();

		/** Called when the host confirms the transfer is running. */
		void onTransferRunning();

		/**
		 * Called periodically with total bytes transferred.
		 *
		 * @param totalBytes
		 *            cumulative bytes so far
		 */
		void onBytesTransferred(long totalBytes);

		/**
		 * Called when the transfer completes successfully.
		 *
		 * @param message
		 *            status message
		 */
		void onTransferComplete(String message);

		/**
		 * Called when the transfer is aborted.
		 *
		 * @param message
		 *            error/abort reason
		 */
		void onTransferAborted(String message);
	}
}
