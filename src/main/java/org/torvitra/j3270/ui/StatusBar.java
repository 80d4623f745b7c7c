/*
 * Builds a one-row status strip for a 3270 terminal window and refreshes it from a client object.
 * The constructor places five monospaced labels left to right, separated by fixed struts, with a
 * glue that pushes the model and cursor labels to the right edge. setClient must be called before
 * updateStatus has any effect. updateStatus then reads the connection state, LU name, keyboard
 * lock and insert mode, terminal model and cursor position from the client, and rewrites each
 * label's text and colour.
 */
package org.torvitra.j3270.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.quamenex.Telnet3270Client;

/**
 * 3270 Operator Information Area (OIA).
 */
@SuppressWarnings("serial")
public class StatusBar extends JPanel {

    private final JLabel connectionStatus;
    private final JLabel cursorPosition;
    private final JLabel luName;
    private final JLabel lockStatus;
    private final JLabel modelInfo;
    /**
     * Stays null until setClient is called; while it is null, updateStatus returns at once and the
     * labels keep their constructor text.
     */
    private Telnet3270Client client;

    /**
     * Colour roles: OIA_FG marks active indicators, OIA_DIM marks inactive or informational ones,
     * and OIA_ALERT marks a pending connection or a locked keyboard.
     */
    private static final Color OIA_BG = new Color(20, 20, 20);
    private static final Color OIA_FG = new Color(50, 205, 50);
    private static final Color OIA_DIM = new Color(80, 80, 80);
    private static final Color OIA_ALERT = new Color(255, 80, 80);

    public StatusBar() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(OIA_BG);
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(40, 40, 40)));
        setPreferredSize(new Dimension(800, 22));

        Font oiaFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);

        connectionStatus = createLabel("Not Connected", oiaFont, OIA_DIM);
        luName = createLabel("", oiaFont, OIA_FG);
        lockStatus = createLabel("", oiaFont, OIA_ALERT);
        modelInfo = createLabel("", oiaFont, OIA_DIM);
        cursorPosition = createLabel("001/001", oiaFont, OIA_FG);

        add(Box.createHorizontalStrut(6));
        add(connectionStatus);
        add(Box.createHorizontalStrut(12));
        add(luName);
        add(Box.createHorizontalStrut(12));
        add(lockStatus);
        // The glue takes all spare width, so the model and cursor labels after it stay
        // right-aligned as the panel widens.
        add(Box.createHorizontalGlue());
        add(modelInfo);
        add(Box.createHorizontalStrut(12));
        add(cursorPosition);
        add(Box.createHorizontalStrut(6));
    }

    private JLabel createLabel(String text, Font font, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }

    public void setClient(Telnet3270Client client) {
        this.client = client;
    }

    /**
     * Update all OIA indicators from the current client state.
     */
    public void updateStatus() {
        if (client == null) return;

        var state = client.getConnectionState();

        // Connection status
        switch (state) {
            case NOT_CONNECTED -> {
                connectionStatus.setText("Not Connected");
                connectionStatus.setForeground(OIA_DIM);
            }
            // Both pending phases show the same alert-coloured text.
            case TCP_PENDING, TELNET_PENDING -> {
                connectionStatus.setText("Connecting...");
                connectionStatus.setForeground(OIA_ALERT);
            }
            case CONNECTED_3270 -> {
                connectionStatus.setText("TN3270");
                connectionStatus.setForeground(OIA_FG);
            }
            case CONNECTED_TN3270E -> {
                connectionStatus.setText("TN3270E");
                connectionStatus.setForeground(OIA_FG);
            }
            case CONNECTED_SSCP -> {
                connectionStatus.setText("SSCP-LU");
                connectionStatus.setForeground(OIA_FG);
            }
            case CONNECTED_NVT, CONNECTED_NVT_CHAR, CONNECTED_E_NVT -> {
                connectionStatus.setText("NVT");
                connectionStatus.setForeground(OIA_FG);
            }
            case CONNECTED_UNBOUND -> {
                connectionStatus.setText("Unbound");
                connectionStatus.setForeground(new Color(255, 255, 80));
            }
            // Any state not listed above shows its enum constant name in the dim colour, so an
            // unhandled state still appears.
            default -> {
                connectionStatus.setText(state.name());
                connectionStatus.setForeground(OIA_DIM);
            }
        }

        // LU name
        String luNameStr = "";
        // The LU name is shown only in states that report TN3270E; in any other state, or when the
        // client returns null, the label is cleared.
        if (client.getConnectionState().isTn3270e()) {
            String lu = client.getConnectedLu();
            luNameStr = lu != null ? lu : "";
        }
        luName.setText(luNameStr);

        // Lock status
        if (client.getInputProcessor().isKeyboardLocked()) {
            // Keyboard lock takes precedence over insert mode. When neither holds, the text is
            // emptied but the label keeps its last colour.
            lockStatus.setText("X SYSTEM");
            lockStatus.setForeground(OIA_ALERT);
        } else if (client.getInputProcessor().isInsertMode()) {
            lockStatus.setText("INSERT");
            lockStatus.setForeground(OIA_FG);
        } else {
            lockStatus.setText("");
        }

        // Model info
        modelInfo.setText(client.getConfig().getModel().getTerminalType());

        // Cursor position
        var buf = client.getScreenBuffer();
        // Buffer coordinates are zero-based, so 1 is added before formatting with %03d. For
        // example, row 0, col 79 becomes "001/080", the same form as the constructor's initial
        // "001/001".
        int row = buf.getCursorRow() + 1;
        int col = buf.getCursorCol() + 1;
        cursorPosition.setText(String.format("%03d/%03d", row, col));
    }
}
