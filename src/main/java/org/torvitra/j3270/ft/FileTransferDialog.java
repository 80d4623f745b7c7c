/*
 * Builds a non-modal Swing form for configuring a file transfer, turns the user's choices into an
 * FTConfig, and hands it to the FileTransfer coordinator passed in. The constructor lays out every
 * control through buildUI, then calls pack and centres the dialog on its owner. The direction and
 * mode radio buttons call updateOptionStates, which enables or disables the dependent options.
 * Start Transfer validates the two filenames, copies every control into a new FTConfig and calls
 * the coordinator. A null reply closes the dialog; any other reply is shown as an error and leaves
 * the form open.
 */
package org.torvitra.j3270.ft;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.quamenex.ft.FTConfig;

/**
 * Swing dialog for file transfer configuration.
 */
public class FileTransferDialog extends JDialog {

    /**
     * Receives each FTConfig built by startTransfer; its returned string decides whether the
     * dialog closes (null) or shows an error.
     */
    private final FileTransfer coordinator;
    private final Frame owner;

    // Configuration UI Components
    private JComboBox<FTConfig.HostType> hostTypeCombo;
    private JRadioButton sendRadio;
    private JRadioButton receiveRadio;
    private JTextField localFileField;
    private JButton browseLocalButton;
    private JTextField hostFileField;
    private JRadioButton asciiRadio;
    private JRadioButton binaryRadio;
    private JCheckBox crCheck;
    private JCheckBox remapCheck;
    private JCheckBox appendCheck;
    private JCheckBox overwriteCheck;
    private JTextField recfmField;
    private JTextField lreclField;
    private JTextField blksizeField;
    private JTextField spaceField;
    private JTextField optionsField;
    private JButton transferButton;
    private JButton cancelButton;

    public FileTransferDialog(Frame owner, FileTransfer coordinator) {
        // Because the dialog is non-modal, setVisible(true) returns at once and the owner frame
        // stays usable during configuration.
        super(owner, "File Transfer (IND$FILE)", false); // Non-modal
        this.owner = owner;
        this.coordinator = coordinator;

        // buildUI must run before pack so the preferred sizes exist, and pack before
        // setLocationRelativeTo so centring uses the final size.
        buildUI();
        pack();
        setLocationRelativeTo(owner);
    }

    private void buildUI() {
        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(new EmptyBorder(10, 10, 10, 10));
        root.setBackground(new Color(25, 25, 25));

        // Main Configuration Panel
        JPanel configPanel = new JPanel();
        configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.Y_AXIS));
        configPanel.setOpaque(false);

        // Host Type & Direction
        hostTypeCombo = new JComboBox<>(FTConfig.HostType.values());
        configPanel.add(createRow("Host Environment:", hostTypeCombo));

        sendRadio = new JRadioButton("Send to Host");
        receiveRadio = new JRadioButton("Receive from Host");
        // Receive is the initial direction, and updateOptionStates at the end of buildUI relies on
        // this to set the starting enabled states.
        receiveRadio.setSelected(true);
        ButtonGroup dirGroup = new ButtonGroup();
        dirGroup.add(sendRadio);
        dirGroup.add(receiveRadio);

        JPanel dirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dirPanel.setOpaque(false);
        dirPanel.add(receiveRadio);
        dirPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        dirPanel.add(sendRadio);
        // Both radios need listeners because selecting one silently deselects the other through
        // the ButtonGroup, without firing the other's action.
        sendRadio.addActionListener(e -> updateOptionStates());
        receiveRadio.addActionListener(e -> updateOptionStates());
        configPanel.add(createRow("Direction:", dirPanel));

        // Filenames
        localFileField = new JTextField(20);
        browseLocalButton = new JButton("Browse...");
        browseLocalButton.addActionListener(e -> browseLocalFile());

        JPanel localFilePanel = new JPanel(new BorderLayout(5, 0));
        localFilePanel.setOpaque(false);
        localFilePanel.add(localFileField, BorderLayout.CENTER);
        localFilePanel.add(browseLocalButton, BorderLayout.EAST);
        configPanel.add(createRow("Local File:", localFilePanel));

        hostFileField = new JTextField(20);
        configPanel.add(createRow("Host File:", hostFileField));

        // Transfer Mode (ASCII/Binary)
        asciiRadio = new JRadioButton("ASCII");
        asciiRadio.setSelected(true);
        binaryRadio = new JRadioButton("Binary");
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(asciiRadio);
        modeGroup.add(binaryRadio);

        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        modePanel.setOpaque(false);
        modePanel.add(asciiRadio);
        modePanel.add(Box.createRigidArea(new Dimension(15, 0)));
        modePanel.add(binaryRadio);
        asciiRadio.addActionListener(e -> updateOptionStates());
        binaryRadio.addActionListener(e -> updateOptionStates());
        configPanel.add(createRow("Transfer Mode:", modePanel));

        // Options
        crCheck = new JCheckBox("Add/Remove CR");
        crCheck.setSelected(true);
        remapCheck = new JCheckBox("Remap Character Set");
        remapCheck.setSelected(true);

        appendCheck = new JCheckBox("Append to file");
        overwriteCheck = new JCheckBox("Overwrite existing");

        JPanel textOptPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        textOptPanel.setOpaque(false);
        textOptPanel.add(crCheck);
        textOptPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        textOptPanel.add(remapCheck);

        JPanel fileOptPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fileOptPanel.setOpaque(false);
        fileOptPanel.add(appendCheck);
        fileOptPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        fileOptPanel.add(overwriteCheck);

        configPanel.add(createRow("Text Options:", textOptPanel));
        configPanel.add(createRow("File Options:", fileOptPanel));

        // TSO Allocation Options
        JPanel tsoAllocPanel = new JPanel(new GridLayout(2, 4, 5, 5));
        tsoAllocPanel.setOpaque(false);
        tsoAllocPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(60, 60, 60)), 
                "TSO Allocation Options (Send Only)"));
        ((TitledBorder)tsoAllocPanel.getBorder()).setTitleColor(new Color(180, 180, 180));

        tsoAllocPanel.add(new JLabel("RECFM:"));
        recfmField = new JTextField(5);
        tsoAllocPanel.add(recfmField);

        tsoAllocPanel.add(new JLabel("LRECL:"));
        lreclField = new JTextField(5);
        tsoAllocPanel.add(lreclField);

        tsoAllocPanel.add(new JLabel("BLKSIZE:"));
        blksizeField = new JTextField(5);
        tsoAllocPanel.add(blksizeField);

        tsoAllocPanel.add(new JLabel("SPACE:"));
        spaceField = new JTextField(15);
        tsoAllocPanel.add(spaceField);

        configPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        configPanel.add(tsoAllocPanel);

        // VM/CMS Options
        JPanel vmOptPanel = new JPanel(new BorderLayout(5, 0));
        vmOptPanel.setOpaque(false);
        vmOptPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(60, 60, 60)), 
                "VM/CMS Options"));
        ((TitledBorder)vmOptPanel.getBorder()).setTitleColor(new Color(180, 180, 180));

        optionsField = new JTextField(20);
        vmOptPanel.add(new JLabel("Additional Options: "), BorderLayout.WEST);
        vmOptPanel.add(optionsField, BorderLayout.CENTER);
        configPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        configPanel.add(vmOptPanel);

        root.add(configPanel, BorderLayout.CENTER);

        // Button Panel
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.setOpaque(false);
        transferButton = new JButton("Start Transfer");
        transferButton.addActionListener(e -> startTransfer());
        cancelButton = new JButton("Close");
        // Close only disposes the dialog; no FTConfig is built and the coordinator is not called.
        cancelButton.addActionListener(e -> dispose());

        btnPanel.add(cancelButton);
        btnPanel.add(transferButton);

        root.add(btnPanel, BorderLayout.SOUTH);

        setContentPane(root);
        // Themes the tree only after setContentPane, so every control built above is reached
        // through root.
        applyTheme(root);
        // Syncs the enabled states with the initial selections. Receive plus ASCII leaves append,
        // overwrite, CR and remap enabled and the four TSO fields disabled.
        updateOptionStates();
    }

    /**
     * Enable/disable options based on selected mode and direction.
     */
    private void updateOptionStates() {
        boolean isSend = sendRadio.isSelected();
        boolean isAscii = asciiRadio.isSelected();

        // Append and overwrite only apply when receiving, while CR and remap only apply in ASCII
        // mode, so the two groups are toggled by different flags.
        appendCheck.setEnabled(!isSend);
        overwriteCheck.setEnabled(!isSend);
        crCheck.setEnabled(isAscii);
        remapCheck.setEnabled(isAscii);

        // TSO Allocation only for Send
        recfmField.setEnabled(isSend);
        lreclField.setEnabled(isSend);
        blksizeField.setEnabled(isSend);
        spaceField.setEnabled(isSend);
    }

    private JPanel createRow(String label, Component field) {
        JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setOpaque(false);
        JLabel l = new JLabel(label);
        // A fixed label width keeps the fields of all rows starting at the same x position; the
        // bottom border adds 5 pixels between rows.
        l.setPreferredSize(new Dimension(130, 25));
        p.add(l, BorderLayout.WEST);
        p.add(field, BorderLayout.CENTER);
        p.setBorder(new EmptyBorder(0, 0, 5, 0));
        return p;
    }

    private void browseLocalFile() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            localFileField.setText(chooser.getSelectedFile().getAbsolutePath());
            // The chooser fills the host name only when that field is blank. Picking
            // /home/u/data.txt gives "/home/u/data.txt" locally and "data.txt" for the host, but a
            // host name already typed is kept.
            if (hostFileField.getText().trim().isEmpty()) {
                hostFileField.setText(chooser.getSelectedFile().getName());
            }
        }
    }

    private void startTransfer() {
        // Only the two filenames are required, and whitespace-only text counts as empty. All other
        // fields may be blank and are passed on as trimmed, possibly empty strings.
        if (localFileField.getText().trim().isEmpty() || hostFileField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Local and Host filenames are required.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        FTConfig config = new FTConfig();
        // The cast holds because the combo was filled only with HostType values.
        config.setHostType((FTConfig.HostType) hostTypeCombo.getSelectedItem());
        config.setLocalFilename(localFileField.getText().trim());
        config.setHostFilename(hostFileField.getText().trim());
        // Each ButtonGroup keeps exactly one radio selected, so the receive and ascii flags alone
        // also encode send and binary.
        config.setReceive(receiveRadio.isSelected());
        config.setAscii(asciiRadio.isSelected());
        config.setCrFlag(crCheck.isSelected());
        config.setRemapFlag(remapCheck.isSelected());
        config.setAppend(appendCheck.isSelected());
        config.setOverwrite(overwriteCheck.isSelected());
        
        config.setRecfm(recfmField.getText().trim());
        config.setLrecl(lreclField.getText().trim());
        config.setBlksize(blksizeField.getText().trim());
        config.setSpace(spaceField.getText().trim());
        
        config.setOptions(optionsField.getText().trim());

        // A null return means the transfer was accepted. Any other string is an error message
        // shown to the user, and the form stays open so it can be corrected.
        String err = coordinator.startTransfer(config);
        if (err != null) {
            JOptionPane.showMessageDialog(this, err, "Transfer Error", JOptionPane.ERROR_MESSAGE);
        } else {
            dispose(); // Close dialog on success
        }
    }

    /**
     * Walks the component tree depth-first. Every component gets the light foreground, while text
     * fields, combos, buttons and toggles also get type-specific styling.
     */
    private void applyTheme(Container root) {
        Color fg = new Color(200, 200, 200);
        Color bg = new Color(40, 40, 40);

        for (Component c : root.getComponents()) {
            c.setForeground(fg);
            // A JTextField also gets a caret colour and a line border with inner padding, so the
            // dark background does not hide the caret or the field edges.
            if (c instanceof JTextField || c instanceof JComboBox) {
                c.setBackground(bg);
                if (c instanceof JTextField) {
                    ((JTextField)c).setCaretColor(fg);
                    ((JTextField)c).setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(60, 60, 60)),
                        new EmptyBorder(2, 5, 2, 5)));
                }
            } else if (c instanceof JButton) {
                c.setBackground(new Color(50, 50, 50));
                // Buttons, radios and checkboxes are made non-focusable, so keyboard focus moves
                // only among the text fields and combos.
                c.setFocusable(false);
            } else if (c instanceof JRadioButton || c instanceof JCheckBox) {
                ((JComponent)c).setOpaque(false);
                c.setFocusable(false);
            }
            // Text fields and combos are Containers too, so the recursion also reaches and
            // recolours their internal child components.
            if (c instanceof Container) {
                applyTheme((Container) c);
            }
        }
    }
}
