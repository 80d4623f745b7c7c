/*
 * Swing main window for a TN3270 terminal: it builds the terminal panel, status bar and menus,
 * holds at most one Telnet3270Client at a time, and reacts to that client's connection and screen
 * callbacks. connect first tears down any previous session through disconnect, wires the new
 * client into the panel and status bar, then opens the connection on a background thread. The
 * callbacks that touch components hop onto the Swing event thread with invokeLater. A 100 ms timer
 * keeps the status bar fresh and reclaims keyboard focus. main parses flags and positional host,
 * port and model arguments, resets root logging and optionally loads an INI file, then either
 * connects or follows the configured startup behavior.
 */
package org.torvitra.j3270;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.quamenex.ConnectionConfig;
import org.quamenex.ConnectionState;
import org.quamenex.Telnet3270Client;
import org.quamenex.TerminalModel;
import org.quamenex.listener.ConnectionListener;
import org.quamenex.listener.ScreenUpdateListener;
import org.torvitra.j3270.config.Settings;
import org.torvitra.j3270.ft.FileTransfer;
import org.torvitra.j3270.ft.FileTransferDialog;
import org.torvitra.j3270.ui.ConnectDialog;
import org.torvitra.j3270.ui.SettingsDialog;
import org.torvitra.j3270.ui.StatusBar;
import org.torvitra.j3270.ui.TerminalPanel;

/**
 * Main application window for j3270.
 */
public class J3270App extends JFrame implements ConnectionListener, ScreenUpdateListener {
    private static final Logger log = Logger.getLogger(J3270App.class.getName());

    /**
     * Current session, or null when disconnected; the timer, the menu actions and
     * showFileTransferDialog all check for null before using it, connect replaces it and
     * disconnect clears it.
     */
    private Telnet3270Client client;
    private TerminalPanel terminalPanel;
    private StatusBar statusBar;


    private Timer refreshTimer;
    /**
     * Remembered target that prefills the connect dialog and rebuilds the window title after
     * TN3270E negotiation; 23 is the standard telnet port.
     */
    private String lastHost = "";
    private int lastPort = 23;

    /**
     * Created lazily on the first File Transfer request and bound to the client current at that
     * moment; disconnect cancels it and sets it to null, so the next request binds to the new
     * client.
     */
    private FileTransfer fileTransfer;

    public J3270App() {
        super("j3270 — Java TN3270 Terminal Emulator");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setBackground(new Color(0x0a, 0x0a, 0x0a));

        // The panel and status bar must exist before pack so the frame can size itself from their
        // preferred sizes; the minimum size is applied after pack.
        buildUI();
        buildMenuBar();

        pack();
        setLocationRelativeTo(null);
        setMinimumSize(new Dimension(640, 400));

        // Periodic status bar refresh
        refreshTimer = new Timer(100, e -> {
            // javax.swing.Timer fires on the event thread, so components are touched directly
            // here; nothing happens while disconnected.
            if (client != null) {
                statusBar.updateStatus();
                // Re-assert focus if window is active but terminal doesn't have it
                if (isActive() && !terminalPanel.hasFocus()) {
                    terminalPanel.requestFocusInWindow();
                }
            }
        });
        refreshTimer.start();

        // Handle window closing
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // EXIT_ON_CLOSE still ends the process after this listener runs; disconnecting
                // first shuts down the client and cancels any file transfer before exit.
                disconnect();
                if (refreshTimer != null) refreshTimer.stop();
                terminalPanel.dispose();
            }

            @Override
            public void windowActivated(WindowEvent e) {
                terminalPanel.requestFocusInWindow();
            }
        });
    }

    private void buildUI() {
        terminalPanel = new TerminalPanel();
        statusBar = new StatusBar();

        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(new Color(0x0a, 0x0a, 0x0a));

        getContentPane().add(terminalPanel, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
    }

    private void buildMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        menuBar.setBackground(new Color(0x1e, 0x1e, 0x1e));
        menuBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x32, 0x32, 0x32)));

        // File menu
        JMenu fileMenu = createMenu("File");
        fileMenu.add(createMenuItem("Connect...", KeyEvent.VK_N, this::showConnectDialog));
        fileMenu.add(createMenuItem("Disconnect", KeyEvent.VK_D, this::disconnect));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem("Settings...", -1, this::showSettingsDialog));
        fileMenu.addSeparator();
        // Disconnect runs before System.exit so the host session is closed rather than dropped.
        fileMenu.add(createMenuItem("Quit", KeyEvent.VK_Q, () -> { disconnect(); System.exit(0); }));
        menuBar.add(fileMenu);

        // View menu
        JMenu viewMenu = createMenu("View");
        viewMenu.add(createMenuItem("Font Size +", KeyEvent.VK_EQUALS, () -> adjustFontSize(2)));
        viewMenu.add(createMenuItem("Font Size -", KeyEvent.VK_MINUS, () -> adjustFontSize(-2)));
        viewMenu.add(createMenuItem("Reset Font", KeyEvent.VK_0, () -> {
            terminalPanel.setFontSize(16);
            terminalPanel.guardedPack();
        }));
        menuBar.add(viewMenu);

        // Actions menu
        JMenu actionsMenu = createMenu("Actions");
        // Clear and Reset only reach the host while connected, but the panel is repainted either
        // way.
        actionsMenu.add(createMenuItem("Clear", KeyEvent.VK_L, () -> { if (client != null) client.sendClear(); terminalPanel.repaint(); }));
        actionsMenu.add(createMenuItem("Reset", KeyEvent.VK_R, () -> { if (client != null) client.reset(); terminalPanel.repaint(); }));
        actionsMenu.addSeparator();
        actionsMenu.add(createMenuItem("File Transfer...", KeyEvent.VK_T, this::showFileTransferDialog));
        menuBar.add(actionsMenu);

        // Help menu
        JMenu helpMenu = createMenu("Help");
        helpMenu.add(createMenuItem("Key Mappings", -1, this::showKeyMappings));
        helpMenu.add(createMenuItem("About", -1, this::showAbout));
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    private JMenu createMenu(String label) {
        JMenu menu = new JMenu(label);
        menu.setForeground(new Color(0xc8, 0xc8, 0xc8));
        return menu;
    }

    /**
     * The mnemonic argument is really a key code for an accelerator combined with the platform
     * menu shortcut mask, so VK_N becomes Cmd+N on macOS or Ctrl+N elsewhere; passing -1 (or any
     * value of 0 or below) leaves the item without a shortcut.
     */
    private JMenuItem createMenuItem(String text, int mnemonic, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.setBackground(new Color(0x28, 0x28, 0x28));
        item.setForeground(new Color(0xc8, 0xc8, 0xc8));
        if (mnemonic > 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(mnemonic,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        }
        item.addActionListener(e -> action.run());
        return item;
    }

    /**
     * Refuses to open without a client, then reuses one FileTransfer, with its progress callback,
     * across repeated openings of the dialog until the session ends.
     */
    private void showFileTransferDialog() {
        if (client == null) {
            JOptionPane.showMessageDialog(this,
                "Connect to a host before using File Transfer.",
                "Not Connected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (fileTransfer == null) {
            fileTransfer = new FileTransfer(client, new FileTransfer.FileTransferCallback() {
                // Progress state lives in the anonymous callback, so each FileTransfer instance
                // owns one monitor and one polling timer.
                private ProgressMonitor monitor;
                private Timer cancelCheck;

                @Override
                public void onTransferStarted() {
                    // The 0..100 range is never advanced past 0; only the note text changes as the
                    // transfer proceeds. Both popup delays are set to zero to ask for the dialog
                    // without waiting.
                    monitor = new ProgressMonitor(J3270App.this,
                        "Starting IND$FILE transfer...", "Waiting for host...", 0, 100);
                    monitor.setMillisToDecideToPopup(0);
                    monitor.setMillisToPopup(0);
                    monitor.setProgress(0);

                    // ProgressMonitor offers no cancel listener, so this timer polls isCanceled
                    // every 500 ms; once it has cancelled the transfer it stops itself so cancel
                    // is not repeated.
                    cancelCheck = new Timer(500, e -> {
                        if (monitor != null && monitor.isCanceled() && fileTransfer != null) {
                            fileTransfer.cancel();
                            ((Timer)e.getSource()).stop();
                        }
                    });
                    cancelCheck.start();
                }

                @Override
                public void onTransferRunning() {
                    if (monitor != null) monitor.setNote("Transferring data...");
                }

                @Override
                public void onBytesTransferred(long bytes) {
                    if (monitor != null) monitor.setNote(bytes + " bytes transferred");
                }

                @Override
                public void onTransferComplete(String message) {
                    // Closing and nulling the monitor makes any late progress callbacks no-ops,
                    // and stopping the poller prevents a cancel after completion.
                    if (monitor != null) monitor.close();
                    monitor = null;
                    if (cancelCheck != null) cancelCheck.stop();
                    JOptionPane.showMessageDialog(J3270App.this,
                        message, "Transfer Complete", JOptionPane.INFORMATION_MESSAGE);
                }

                @Override
                public void onTransferAborted(String reason) {
                    // Same teardown as completion, followed by an error dialog carrying the
                    // reason.
                    if (monitor != null) monitor.close();
                    monitor = null;
                    if (cancelCheck != null) cancelCheck.stop();
                    JOptionPane.showMessageDialog(J3270App.this,
                        "Transfer Failed: " + reason, "Transfer Error", JOptionPane.ERROR_MESSAGE);
                }
            });
        }

        new FileTransferDialog(this, fileTransfer).setVisible(true);
    }

    /**
     * The dialog is prefilled with the last target; only a confirmed dialog updates lastHost and
     * lastPort and starts a connection.
     */
    private void showConnectDialog() {
        ConnectDialog dialog = new ConnectDialog(this);
        dialog.setInitialHost(lastHost);
        dialog.setInitialPort(lastPort);
        dialog.setVisible(true);

        if (dialog.isConfirmed()) {
            ConnectionConfig config = dialog.getConnectionConfig();
            lastHost = config.getHost();
            lastPort = config.getPort();
            connect(config);
        }
    }

    private void showSettingsDialog() {
        SettingsDialog dialog = new SettingsDialog(this);
        dialog.setVisible(true);
    }

    public TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    /**
     * Package-private so main can start a session from command-line or auto-connect settings. The
     * host and port are also passed to Settings as the auto-connect target.
     */
    void connect(ConnectionConfig config) {
        lastHost = config.getHost();
        lastPort = config.getPort();
        Settings.setAutoConnectHost(config.getHost());
        Settings.setAutoConnectPort(config.getPort());

        // Tearing down the old session first keeps its listeners, file transfer and status from
        // bleeding into the new client.
        disconnect();

        client = new Telnet3270Client(config);
        client.addConnectionListener(this);
        client.addScreenUpdateListener(this);

        terminalPanel.setClient(client);
        statusBar.setClient(client);

        setTitle("j3270 — " + config.getHost() + ":" + config.getPort());

        // Pack immediately to match expected model dimensions
        terminalPanel.guardedPack();

        // Connect in background
        Telnet3270Client connecting = client;
        // connect() blocks on network I/O, so it runs off the event thread. The local copy,
        // connecting, pins this attempt to the client created here even if a later connect or
        // disconnect replaces the field. On failure the client stays assigned until the next
        // disconnect, and the error dialog is posted back to the event thread.
        new Thread(() -> {
            try {
                connecting.connect();
            } catch (IOException e) {
                log.log(Level.WARNING, "Connection failed", e);
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this,
                        "Connection failed: " + e.getMessage(),
                        "Connection Error", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "Connect-Thread").start();
        terminalPanel.requestFocusInWindow();
    }

    /**
     * Does nothing when already disconnected. The file transfer is cancelled before the client
     * goes down, and the status bar is refreshed while it still holds the client so it can show
     * the final state; only then are the panel and status bar detached.
     */
    private void disconnect() {
        if (client != null) {
            if (fileTransfer != null) {
                fileTransfer.cancel();
                fileTransfer = null;
            }
            client.disconnect();
            statusBar.updateStatus();
            client = null;
            terminalPanel.setClient(null);
            statusBar.setClient(null);
            terminalPanel.repaint();
            setTitle("j3270 — Java TN3270 Terminal Emulator");
        }
    }

    /**
     * The result is clamped to 8..72: at 72, a step of +2 gives 74, which clamps back to 72; at 9,
     * a step of -2 gives 7, which becomes 8.
     */
    private void adjustFontSize(int delta) {
        int current = terminalPanel.getFontSize();
        int newSize = Math.max(8, Math.min(72, current + delta));
        terminalPanel.setFontSize(newSize);
        terminalPanel.guardedPack();
    }

    // ConnectionListener implementation
    @Override
    public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
        log.info("Connection state: " + oldState + " -> " + newState);
        SwingUtilities.invokeLater(() -> {
            statusBar.updateStatus();
            terminalPanel.repaint();
            // When entering a full session, re-pack to match expected model dimensions
            if (newState.isFullSession() && !oldState.isFullSession()) {
                terminalPanel.guardedPack();
                terminalPanel.requestFocusInWindow();
            }
        });
    }

    @Override
    public void onConnectionError(String message) {
        log.warning("Connection error: " + message);
        SwingUtilities.invokeLater(() -> statusBar.updateStatus());
    }

    @Override
    public void onTN3270ENegotiated(String deviceType, String deviceName) {
        // The title is rebuilt from lastHost and lastPort; a null device name leaves the current
        // title unchanged.
        log.info("TN3270E negotiated: type=" + deviceType + " name=" + deviceName);
        SwingUtilities.invokeLater(() -> {
            if (deviceName != null) {
                setTitle("j3270 — " + lastHost + ":" + lastPort + " [" + deviceName + "]");
            }
        });
    }

    // ScreenUpdateListener implementation
    @Override
    public void onScreenUpdated() {
        // Each host update unlocks the keyboard and feeds the file transfer before the repaint, so
        // transfer logic sees every screen the user sees.
        SwingUtilities.invokeLater(() -> {
            // Safety net: ensure keyboard is unlocked after receiving a response.
            if (client != null) {
                client.getInputProcessor().setKeyboardLocked(false);
            }
            // Pass updates to file transfer if active
            if (fileTransfer != null) {
                fileTransfer.onScreenUpdated();
            }
            terminalPanel.repaint();
            statusBar.updateStatus();
        });
    }

    @Override
    public void onSoundAlarm() {
        // Beeping touches no Swing component, so it runs directly on the calling thread.
        Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public void onScreenSizeChanged(int rows, int cols) {
        // The new rows and cols are not used here; guardedPack works out the size from the panel
        // itself.
        SwingUtilities.invokeLater(() -> {
            terminalPanel.guardedPack();
        });
    }

    private void showKeyMappings() {
        String text = """
                Key Mappings:
                
                Enter          — Send Enter (AID)
                F1-F12         — PF1-PF12
                Shift+F1-F12   — PF13-PF24
                Alt+1/2/3      — PA1/PA2/PA3
                Tab            — Tab to next field
                Shift+Tab      — Back-tab
                Arrow keys     — Cursor movement
                Home           — Cursor to home
                End            — Erase to end of field
                Delete         — Delete character
                Backspace      — Backspace
                Insert         — Toggle insert mode
                Escape         — Reset
                PageUp/Down    — PF7/PF8
                Alt+C          — Clear
                Alt+1/2/3      — PA1/PA2/PA3
                Cmd+D          — Disconnect
                Cmd+Q          — Quit
                Cmd+=/-/0      — Font size +/-/reset""";

        JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
        textArea.setBackground(new Color(0x1e, 0x1e, 0x1e));
        textArea.setForeground(new Color(0xc8, 0xc8, 0xc8));
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(360, 400));
        JOptionPane.showMessageDialog(this, scrollPane, "Key Mappings", JOptionPane.INFORMATION_MESSAGE);
    }

    private void showAbout() {
        JOptionPane.showMessageDialog(this,
                "j3270 — Java TN3270 Terminal Emulator\n\n" +
                "A Java reimplementation of x3270.\n" +
                "lib3270j v0.1.0\n\n" +
                "Supports: TN3270, TN3270E (RFC 2355)\n" +
                "Models: IBM 3278/3279 Models 2-5\n" +
                "Colors, Extended Attributes, Query Replies",
                "About j3270", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Main entry point.
     */
    public static void main(String[] args) {
        // Parse command-line arguments
        boolean debug = false;
        String configFile = null;
        List<String> positionalArgs = new ArrayList<>();
        // -c or --config consumes the following argument; a trailing -c with nothing after it
        // falls through and is treated as a positional argument. For example, "-d myhost 992" sets
        // debug and leaves positional host myhost and port 992.
        for (int i = 0; i < args.length; i++) {
            if ("--debug".equals(args[i]) || "-d".equals(args[i])) {
                debug = true;
            } else if (("-c".equals(args[i]) || "--config".equals(args[i])) && i + 1 < args.length) {
                configFile = args[++i];
            } else {
                positionalArgs.add(args[i]);
            }
        }

        // Configure logging level from debug flag
        Logger rootLogger = Logger.getLogger("");
        // Existing root handlers are removed so output is not duplicated. The root level then
        // decides what gets through (ALL in debug mode, otherwise WARNING), while the new console
        // handler accepts everything it receives.
        for (Handler h : rootLogger.getHandlers()) {
            rootLogger.removeHandler(h);
        }
        rootLogger.setLevel(debug ? Level.ALL : Level.WARNING);
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.ALL);
        ch.setFormatter(new SimpleFormatter());
        rootLogger.addHandler(ch);

        // Load config file if specified
        if (configFile != null) {
            try {
                // Any failure while loading the config ends the process with status 1 before a
                // window is created.
                Settings.loadFromIniFile(configFile);
            } catch (Exception e) {
                System.err.println("Failed to load config file: " + configFile);
                System.err.println(e.getMessage());
                System.exit(1);
            }
        }

        // Set system look and feel
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.fine("Could not set system look and feel");
        }

        // Enable macOS native integration
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // These properties are set before the frame is built on the event thread, so AWT can see
        // them when the menu bar is created.
        System.setProperty("apple.awt.application.name", "j3270");

        SwingUtilities.invokeLater(() -> {
            J3270App app = new J3270App();
            app.setVisible(true);

            // Handle command-line host/port from positional args
            if (!positionalArgs.isEmpty()) {
                // The positional arguments are host, optional port and optional model number. An
                // unparsable port keeps 23, and a bad model keeps IBM_3279_4; for example, "myhost
                // 3270 2" asks forModel for model 2 with the boolean argument set to true.
                String host = positionalArgs.get(0);
                int port = 23;
                if (positionalArgs.size() >= 2) {
                    try {
                        port = Integer.parseInt(positionalArgs.get(1));
                    } catch (NumberFormatException ignored) {
                    }
                }
                TerminalModel model = TerminalModel.IBM_3279_4;
                if (positionalArgs.size() >= 3) {
                    try {
                        int modelNum = Integer.parseInt(positionalArgs.get(2));
                        model = TerminalModel.forModel(modelNum, true);
                    } catch (Exception ignored) {
                    }
                }
                app.connect(new ConnectionConfig(host, port, model));
            } else {
                // Check startup behavior from config
                Settings.StartupBehavior behavior =
                        Settings.getStartupBehavior();
                // With no positional host, the configured startup behavior decides what happens.
                // AUTO_CONNECT with an empty saved host falls back to the connect dialog. The
                // dialogs are posted with invokeLater so they open after the window has finished
                // showing.
                switch (behavior) {
                    case AUTO_CONNECT -> {
                        String host = Settings.getAutoConnectHost();
                        int port = Settings.getAutoConnectPort();
                        if (host != null && !host.isEmpty()) {
                            app.connect(new ConnectionConfig(host, port, TerminalModel.IBM_3279_4));
                        } else {
                            SwingUtilities.invokeLater(app::showConnectDialog);
                        }
                    }
                    case SHOW_CONNECT -> SwingUtilities.invokeLater(app::showConnectDialog);
                    default -> { }
                }
            }
        });
    }
}
