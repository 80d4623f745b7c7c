/*
 * Shows a modal dialog that collects host, port, terminal model and optional LU name and turns
 * them into a ConnectionConfig. The caller shows the dialog, which blocks until Connect or Cancel
 * disposes it, then reads isConfirmed and getConnectionConfig. onConnect rejects an empty host or
 * a non-numeric port by moving focus to that field and keeping the dialog open. Two rows are
 * pre-filled: port with 23 and the model with IBM_3279_4.
 */
package org.torvitra.j3270.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.quamenex.ConnectionConfig;
import org.quamenex.TerminalModel;

/**
 * Modal dialog that asks for host, port, terminal model, and optional LU name.
 */
public class ConnectDialog extends JDialog {

    private JTextField hostField;
    private JTextField portField;
    private JComboBox<TerminalModel> modelCombo;
    private JTextField luField;

    /**
     * Stays false unless onConnect succeeds; closing the window through its frame leaves it false,
     * as Cancel does.
     */
    private boolean confirmed;
    private ConnectionConfig result;

    public ConnectDialog(Frame parent) {
        // Because the dialog is modal, the caller's setVisible(true) blocks until dispose is
        // called by Connect or Cancel.
        super(parent, "Connect to Host", true);
        buildUI();
        pack();
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    private void buildUI() {
        JPanel root = new JPanel(new GridBagLayout());
        root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        root.setBackground(new Color(0x1e1e1e));

        GridBagConstraints gc = new GridBagConstraints();
        // One GridBagConstraints object is reused for every cell, since the layout copies the
        // constraints on each add. Each row must therefore reset gridx, gridy and weightx.
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;

        Font labelFont = new Font("SansSerif", Font.PLAIN, 14);
        Color fg = new Color(0xc8c8c8);

        // Row 0: Host
        gc.gridx = 0; gc.gridy = 0;
        JLabel hostLbl = new JLabel("Host:");
        hostLbl.setForeground(fg);
        hostLbl.setFont(labelFont);
        root.add(hostLbl, gc);

        // Only the field column gets weightx 1.0, so extra dialog width goes to the fields while
        // the labels keep their preferred width.
        gc.gridx = 1; gc.weightx = 1.0;
        hostField = createDarkField(20);
        root.add(hostField, gc);

        // Row 1: Port
        gc.gridx = 0; gc.gridy = 1; gc.weightx = 0;
        JLabel portLbl = new JLabel("Port:");
        portLbl.setForeground(fg);
        portLbl.setFont(labelFont);
        root.add(portLbl, gc);

        gc.gridx = 1; gc.weightx = 1.0;
        portField = createDarkField(6);
        portField.setText("23");
        root.add(portField, gc);

        // Row 2: Model
        gc.gridx = 0; gc.gridy = 2; gc.weightx = 0;
        JLabel modelLbl = new JLabel("Model:");
        modelLbl.setForeground(fg);
        modelLbl.setFont(labelFont);
        root.add(modelLbl, gc);

        gc.gridx = 1; gc.weightx = 1.0;
        modelCombo = new JComboBox<>(TerminalModel.values());
        modelCombo.setSelectedItem(TerminalModel.IBM_3279_4);
        modelCombo.setBackground(new Color(0x2d2d2d));
        modelCombo.setForeground(fg);
        modelCombo.setFont(new Font("Monospaced", Font.PLAIN, 13));
        root.add(modelCombo, gc);

        // Row 3: LU Name
        gc.gridx = 0; gc.gridy = 3; gc.weightx = 0;
        JLabel luLbl = new JLabel("LU Name:");
        luLbl.setForeground(fg);
        luLbl.setFont(labelFont);
        root.add(luLbl, gc);

        gc.gridx = 1; gc.weightx = 1.0;
        luField = createDarkField(12);
        root.add(luField, gc);

        // Row 4: Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBackground(new Color(0x1e1e1e));

        JButton connectBtn = new JButton("Connect");
        connectBtn.setBackground(new Color(0x327832));
        connectBtn.setForeground(Color.WHITE);
        connectBtn.setFont(labelFont);
        connectBtn.addActionListener(e -> onConnect());

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.setBackground(new Color(0x3c3c3c));
        cancelBtn.setForeground(fg);
        cancelBtn.setFont(labelFont);
        cancelBtn.addActionListener(e -> {
            confirmed = false;
            dispose();
        });

        buttonPanel.add(cancelBtn);
        buttonPanel.add(connectBtn);

        // gridwidth 2 makes the button panel span both the label and field columns.
        gc.gridx = 0; gc.gridy = 4; gc.gridwidth = 2;
        root.add(buttonPanel, gc);

        setContentPane(root);

        // Enter in any field triggers Connect and runs the same validation as clicking it.
        getRootPane().setDefaultButton(connectBtn);
    }

    private JTextField createDarkField(int columns) {
        JTextField f = new JTextField(columns);
        f.setBackground(new Color(0x2d2d2d));
        f.setForeground(new Color(0xc8c8c8));
        f.setCaretColor(new Color(0xc8c8c8));
        f.setFont(new Font("Monospaced", Font.PLAIN, 14));
        f.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x3c3c3c)),
                BorderFactory.createEmptyBorder(4, 6, 4, 6)
        ));
        return f;
    }

    private void onConnect() {
        String host = hostField.getText().trim();
        // An empty or whitespace-only host keeps the dialog open and confirmed unchanged.
        if (host.isEmpty()) {
            hostField.requestFocus();
            return;
        }

        int port;
        try {
            // The text is trimmed before parsing, so " 2023 " gives 2023. Text such as "abc"
            // throws NumberFormatException, which moves focus back to the port field.
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            portField.requestFocus();
            return;
        }

        TerminalModel model = (TerminalModel) modelCombo.getSelectedItem();
        result = new ConnectionConfig(host, port, model);

        String lu = luField.getText().trim();
        // The LU name is set only when non-blank, so a blank field leaves the config's own default
        // in place.
        if (!lu.isEmpty()) {
            result.setLuName(lu);
        }

        confirmed = true;
        dispose();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Returns null unless Connect passed validation, so callers should check isConfirmed first.
     */
    public ConnectionConfig getConnectionConfig() {
        return result;
    }

    /** Pre-fill the host field. */
    public void setInitialHost(String host) {
        // Must be called before setVisible, because the modal show blocks the caller until the
        // dialog closes.
        hostField.setText(host);
    }

    public void setInitialPort(int port) {
        portField.setText(String.valueOf(port));
    }
}
