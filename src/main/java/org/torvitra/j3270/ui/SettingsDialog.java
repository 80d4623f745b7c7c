/*
 * A modal settings dialog whose controls are filled from Settings when it is built; host colors,
 * monochrome colors and key bindings are edited in working copies held by the dialog until they
 * are written back. Apply, OK and Export all go through applySettings, which writes every value to
 * Settings and then calls reloadSettings on the parent app's terminal panel. OK closes the dialog
 * only when that succeeds, and Cancel closes it without writing anything further. After the whole
 * tab and button tree exists, a recursive pass paints it in a dark palette, leaving the color
 * swatches untouched so they keep showing their chosen colors.
 */
package org.torvitra.j3270.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.torvitra.j3270.J3270App;
import org.torvitra.j3270.config.Settings;

/**
 * SettingsDialog allows the user to configure terminal font, size, 
 * startup behavior, and access advanced options like colors and keymap.
 */
public class SettingsDialog extends JDialog {
    /**
     * Owner of the modal dialog; applySettings also uses it to reach the running terminal panel.
     */
    private final J3270App parentApp;
    
    // Explicit dark theme palette colors
    private static final Color DARK_BG = new Color(43, 43, 43);
    /**
     * The palette constants are applied by applyDarkTheme and, for the key capture dialog, set
     * directly on its label and content pane.
     */
    private static final Color DARK_BG_LIGHTER = new Color(55, 55, 55);
    private static final Color DARK_FG = new Color(224, 224, 224);
    private static final Color DARK_BORDER = new Color(70, 70, 70);
    private static final Color DARK_SELECTION = new Color(75, 110, 175);
    private static final Color DARK_BUTTON_BG = new Color(60, 63, 65);
    private static final Color DARK_FIELD_BG = new Color(50, 50, 50);
    
    /**
     * These controls are created by the panel builders during initComponents and read again only
     * by applySettings.
     */
    private JComboBox<String> fontBox;
    private JSpinner fontSizeSpinner;
    private JComboBox<Settings.StartupBehavior> startupBehaviorBox;
    private JPanel autoConnectPanel;
    private JTextField hostField;
    private JTextField portField;
    private JCheckBox blockSelectCheck;
    
    // Advanced Options
    private final Color[] tempHostColors = new Color[16];
    /**
     * Working copy of the monochrome and background colors, keyed by the same five names the
     * colors panel shows; each key maps to a color once createColorsPanel has run.
     */
    private final Map<String, Color> tempMonoColors = new HashMap<>();
    /**
     * Working copy of the bindings, keyed by action name. A value is "UNBOUND" or one or more key
     * strokes joined by ", ", and it is kept in step with column 1 of keymapModel.
     */
    private final Map<String, String> tempKeyBindings = new HashMap<>();
    /**
     * Backs the keymap table; its rows are added in the same order as the actions in
     * tempKeyBindings, so a selected row index finds its action in column 0.
     */
    private DefaultTableModel keymapModel;

    public SettingsDialog(J3270App parentApp) {
        // The true flag makes the dialog modal, so the parent window is blocked until the dialog
        // is disposed.
        super(parentApp, "Settings", true);
        this.parentApp = parentApp;
        
        // Builds the components before sizing, because setLocationRelativeTo centers the dialog
        // using its current size.
        initComponents();
        
        setSize(550, 450);
        setLocationRelativeTo(parentApp);
    }
    
    private void initComponents() {
        JTabbedPane tabs = new JTabbedPane();
        // Each tab builder assigns the control fields and seeds the working copies, so these calls
        // must run before any button can reach applySettings.
        tabs.addTab("Appearance", createAppearancePanel());
        tabs.addTab("Behavior", createBehaviorPanel());
        tabs.addTab("Advanced", createAdvancedPanel());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton exportButton = new JButton("Export Config...");
        JButton okButton = new JButton("OK");
        JButton applyButton = new JButton("Apply");
        JButton cancelButton = new JButton("Cancel");

        exportButton.addActionListener(e -> exportConfig());
        okButton.addActionListener(e -> {
            // The dialog closes only when every setting was written; on failure applySettings has
            // already shown an error and the dialog stays open.
            if (applySettings()) {
                dispose();
            }
        });
        applyButton.addActionListener(e -> applySettings());
        // Closing here writes nothing, so edits still held in the working copies are discarded;
        // values saved earlier by Apply stay saved.
        cancelButton.addActionListener(e -> dispose());

        buttonPanel.add(exportButton);
        // The 20-pixel strut separates Export from the Apply, Cancel and OK group.
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(applyButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(okButton);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        // Apply the dark theme to the whole component tree
        applyDarkTheme(getContentPane());
        // The tabbed pane branch themes each tab's content and returns, so the tabs are also
        // styled directly here, along with the button row.
        applyDarkTheme(tabs);
        applyDarkTheme(buttonPanel);
        
        // Also make sure the content pane background is dark
        getContentPane().setBackground(DARK_BG);
    }

    /**
     * Walks the component tree. Tables, scroll panes, buttons, combo boxes, spinners, text fields,
     * check boxes and labels are styled and the method returns without visiting their children.
     * Panels and any other component types fall through to the loop at the end, which recurses
     * into their children.
     */
    private void applyDarkTheme(Component component) {
        if (component instanceof JTabbedPane tabbedPane) {
            tabbedPane.setBackground(DARK_BG);
            tabbedPane.setForeground(DARK_FG);
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                // Visits only the component of each tab, not the tab strip's internals.
                applyDarkTheme(tabbedPane.getComponentAt(i));
            }
            return;
        } else if (component instanceof JTable table) {
            table.setBackground(DARK_FIELD_BG);
            table.setForeground(DARK_FG);
            table.setSelectionBackground(DARK_SELECTION);
            table.setSelectionForeground(Color.WHITE);
            table.setGridColor(DARK_BORDER);
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                header.setBackground(DARK_BG_LIGHTER);
                header.setForeground(DARK_FG);
                // Some look-and-feels ignore the header's own background, so a plain renderer with
                // the dark colors is installed to paint the header cells.
                DefaultTableCellRenderer headerRenderer = new DefaultTableCellRenderer();
                headerRenderer.setBackground(DARK_BG_LIGHTER);
                headerRenderer.setForeground(DARK_FG);
                header.setDefaultRenderer(headerRenderer);
            }
            return;
        } else if (component instanceof JScrollPane scrollPane) {
            scrollPane.setBackground(DARK_BG);
            scrollPane.getViewport().setBackground(DARK_FIELD_BG);
            // The viewport's view, such as the keymap table, is reached only through this call,
            // because the method returns before the generic child loop runs.
            applyDarkTheme(scrollPane.getViewport().getView());
            return;
        } else if (component instanceof JButton button) {
            button.setBackground(DARK_BUTTON_BG);
            button.setForeground(DARK_FG);
            button.setFocusPainted(false);
            // A line border plus 3-pixel vertical and 10-pixel horizontal padding replaces the
            // look-and-feel border; setOpaque makes the dark background actually paint.
            button.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(DARK_BORDER, 1),
                BorderFactory.createEmptyBorder(3, 10, 3, 10)
            ));
            button.setOpaque(true);
            return;
        } else if (component instanceof JComboBox comboBox) {
            comboBox.setBackground(DARK_FIELD_BG);
            comboBox.setForeground(DARK_FG);
            return;
        } else if (component instanceof JSpinner spinner) {
            spinner.setBackground(DARK_FIELD_BG);
            spinner.setForeground(DARK_FG);
            // A spinner shows its value in the text field of its default editor, so that field
            // needs its own colors and caret color.
            JComponent editor = spinner.getEditor();
            if (editor instanceof JSpinner.DefaultEditor defaultEditor) {
                JTextField textField = defaultEditor.getTextField();
                textField.setBackground(DARK_FIELD_BG);
                textField.setForeground(DARK_FG);
                textField.setCaretColor(DARK_FG);
            }
            return;
        } else if (component instanceof JTextField textField) {
            textField.setBackground(DARK_FIELD_BG);
            textField.setForeground(DARK_FG);
            textField.setCaretColor(DARK_FG);
            return;
        } else if (component instanceof JCheckBox checkBox) {
            checkBox.setBackground(DARK_BG);
            checkBox.setForeground(DARK_FG);
            return;
        } else if (component instanceof JLabel label) {
            label.setForeground(DARK_FG);
            return;
        } else if (component instanceof JPanel panel) {
            // Keep color swatches untouched!
            if ("colorSwatch".equals(panel.getName())) {
                return;
            }
            panel.setBackground(DARK_BG);
            panel.setForeground(DARK_FG);
            // The title text of a titled border is painted with the border's own color, not the
            // panel foreground, so it is set separately.
            if (panel.getBorder() instanceof TitledBorder tb) {
                tb.setTitleColor(DARK_FG);
            }
        } else {
            component.setBackground(DARK_BG);
            component.setForeground(DARK_FG);
        }

        // Only panels and unmatched component types reach this point, since every other branch
        // returns earlier.
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                applyDarkTheme(child);
            }
        }
    }

    private JPanel createAppearancePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("Terminal Font:"), gbc);
        
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The font list comes from the local graphics environment. The saved family is matched
        // case-insensitively, and if nothing matches the combo box keeps its default selection.
        String[] fonts = ge.getAvailableFontFamilyNames();
        fontBox = new JComboBox<>(fonts);
        String currentFamily = Settings.getFontFamily();
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i].equalsIgnoreCase(currentFamily)) {
                fontBox.setSelectedIndex(i);
                break;
            }
        }
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(fontBox, gbc);
        
        gbc.gridx = 0; gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("Font Size:"), gbc);
        
        // Limits the size to 8 through 72 in steps of 1. SpinnerNumberModel throws
        // IllegalArgumentException if the stored size lies outside that range.
        SpinnerNumberModel model = new SpinnerNumberModel(Settings.getFontSize(), 8, 72, 1);
        fontSizeSpinner = new JSpinner(model);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(fontSizeSpinner, gbc);
        
        // gridx is still 1 here; the glue, with a vertical weight of 1.0, takes up the extra
        // height so the rows stay at the top.
        gbc.gridy = 2;
        gbc.weighty = 1.0;
        panel.add(Box.createGlue(), gbc);
        
        return panel;
    }

    private JPanel createBehaviorPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("Startup Action:"), gbc);
        
        // The combo box lists every StartupBehavior constant and preselects the stored one.
        startupBehaviorBox = new JComboBox<>(Settings.StartupBehavior.values());
        startupBehaviorBox.setSelectedItem(Settings.getStartupBehavior());
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(startupBehaviorBox, gbc);

        autoConnectPanel = new JPanel(new GridBagLayout());
        GridBagConstraints acgbc = new GridBagConstraints();
        acgbc.insets = new Insets(5, 5, 5, 5);
        acgbc.anchor = GridBagConstraints.WEST;
        
        JLabel hostLabel = new JLabel("Host:");
        acgbc.gridx = 0; acgbc.gridy = 0;
        autoConnectPanel.add(hostLabel, acgbc);
        
        hostField = new JTextField(Settings.getAutoConnectHost(), 15);
        acgbc.gridx = 1;
        autoConnectPanel.add(hostField, acgbc);
        
        JLabel portLabel = new JLabel("Port:");
        acgbc.gridx = 2;
        autoConnectPanel.add(portLabel, acgbc);
        
        // The port is shown as text, and it is parsed back to an int only when the settings are
        // applied with AUTO_CONNECT selected.
        portField = new JTextField(String.valueOf(Settings.getAutoConnectPort()), 4);
        acgbc.gridx = 3;
        autoConnectPanel.add(portField, acgbc);
        
        gbc.gridx = 0; gbc.gridy = 1;
        // The auto-connect row spans both columns so that its four fields line up below the label
        // and the combo box.
        gbc.gridwidth = 2;
        panel.add(autoConnectPanel, gbc);
        
        // Shows or hides the host and port row whenever the selection changes; the line after this
        // sets the initial state from the stored behavior.
        startupBehaviorBox.addActionListener(e -> {
            boolean isAutoConnect = startupBehaviorBox.getSelectedItem() == Settings.StartupBehavior.AUTO_CONNECT;
            autoConnectPanel.setVisible(isAutoConnect);
        });
        autoConnectPanel.setVisible(Settings.getStartupBehavior() == Settings.StartupBehavior.AUTO_CONNECT);

        gbc.gridy = 2;
        gbc.gridwidth = 2;
        // The check box starts in the stored block-selection state, and applySettings reads it
        // again.
        blockSelectCheck = new JCheckBox("Block selection mode (rectangular select)", Settings.getBlockSelectMode());
        panel.add(blockSelectCheck, gbc);
        
        gbc.gridy = 3;
        gbc.weighty = 1.0;
        panel.add(Box.createGlue(), gbc);
        
        return panel;
    }

    private JPanel createAdvancedPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JTabbedPane tabs = new JTabbedPane();
        // Both panels fill the working-copy fields from Settings when they are built.
        tabs.addTab("Colors", createColorsPanel());
        tabs.addTab("Keymap", createKeymapPanel());
        
        panel.add(tabs, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createColorsPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        
        // Host Colors
        JPanel hostPanel = new JPanel(new GridLayout(2, 8, 5, 5));
        hostPanel.setBorder(BorderFactory.createTitledBorder("Host Colors"));
        for (int i = 0; i < 16; i++) {
            Color current = Settings.getColorOverride(i, TerminalPanel.DEFAULT_HOST_COLORS[i]);
            tempHostColors[i] = current;
            JPanel swatch = new JPanel();
            // The name tells applyDarkTheme to leave this swatch's background alone.
            swatch.setName("colorSwatch");
            swatch.setBackground(current);
            swatch.setPreferredSize(new Dimension(30, 30));
            swatch.setBorder(new LineBorder(Color.DARK_GRAY));
            // A final copy of the loop index for the listener to capture, because the loop
            // variable itself changes.
            final int index = i;
            swatch.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // showDialog returns null when the chooser is cancelled, and the null check
                    // leaves both the swatch and the working copy unchanged in that case.
                    Color chosen = JColorChooser.showDialog(mainPanel, "Select Color " + index, tempHostColors[index]);
                    if (chosen != null) {
                        tempHostColors[index] = chosen;
                        swatch.setBackground(chosen);
                    }
                }
            });
            hostPanel.add(swatch);
        }
        
        // Mono Colors
        JPanel monoPanel = new JPanel(new GridLayout(2, 3, 5, 5));
        monoPanel.setBorder(BorderFactory.createTitledBorder("Monochrome / BG Colors"));
        String[] monoKeys = {"NORMAL", "INTENSIFY", "PROTECTED", "PROTECTED_HIGH", "BACKGROUND"};
        // These defaults line up by index with monoKeys; reordering one array without the other
        // would pair names with the wrong colors.
        Color[] defaults = {
            TerminalPanel.DEFAULT_MONO_NORMAL,
            TerminalPanel.DEFAULT_MONO_INTENSIFY,
            TerminalPanel.DEFAULT_MONO_PROTECTED,
            TerminalPanel.DEFAULT_MONO_PROTECTED_HIGH,
            TerminalPanel.DEFAULT_BG_COLOR
        };
        
        for (int i = 0; i < monoKeys.length; i++) {
            String key = monoKeys[i];
            Color current = Settings.getMonoColorOverride(key, defaults[i]);
            tempMonoColors.put(key, current);
            
            // Each cell adds its label first and its swatch second; the reset handler depends on
            // this order.
            JPanel cellPanel = new JPanel(new BorderLayout());
            cellPanel.add(new JLabel(key, SwingConstants.CENTER), BorderLayout.NORTH);
            JPanel swatch = new JPanel();
            swatch.setName("colorSwatch");
            swatch.setBackground(current);
            swatch.setPreferredSize(new Dimension(40, 40));
            swatch.setBorder(new LineBorder(Color.DARK_GRAY));
            swatch.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Color chosen = JColorChooser.showDialog(mainPanel, "Select " + key, tempMonoColors.get(key));
                    if (chosen != null) {
                        tempMonoColors.put(key, chosen);
                        swatch.setBackground(chosen);
                    }
                }
            });
            cellPanel.add(swatch, BorderLayout.CENTER);
            monoPanel.add(cellPanel);
        }
        
        // Reset button
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton resetBtn = new JButton("Reset to Defaults");
        // Reset changes only the working copies and the swatches. Settings are not touched until
        // Apply, OK or Export runs applySettings.
        resetBtn.addActionListener(e -> {
            for (int i = 0; i < 16; i++) {
                tempHostColors[i] = TerminalPanel.DEFAULT_HOST_COLORS[i];
                // hostPanel holds only the 16 swatches, added in index order, so child i is the
                // swatch for color i.
                hostPanel.getComponent(i).setBackground(tempHostColors[i]);
            }
            for (int i = 0; i < monoKeys.length; i++) {
                tempMonoColors.put(monoKeys[i], defaults[i]);
                // Each mono cell holds its label, then its swatch
                ((JPanel) monoPanel.getComponent(i)).getComponent(1).setBackground(defaults[i]);
            }
            // The message reminds the user that the reset colors are not saved yet.
            JOptionPane.showMessageDialog(mainPanel, "Colors reset. Click Apply to save.");
        });
        btnPanel.add(resetBtn);

        mainPanel.add(hostPanel, BorderLayout.NORTH);
        mainPanel.add(monoPanel, BorderLayout.CENTER);
        mainPanel.add(btnPanel, BorderLayout.SOUTH);
        
        return mainPanel;
    }

    private JPanel createKeymapPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        
        // Sixteen named actions. Apart from CLEAR, each one's default binding is the action name
        // itself, which is also a key stroke name.
        String[] actions = {
            "ENTER", "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT",
            "HOME", "END", "PAGE_UP", "PAGE_DOWN", "ESCAPE", "INSERT", "DELETE",
            "BACK_SPACE", "CLEAR"
        };
        
        // Cells are read-only, so bindings change only through the buttons below, which update the
        // model and tempKeyBindings together.
        keymapModel = new DefaultTableModel(new Object[]{"Action", "Key Binding"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        for (String action : actions) {
            String defaultValue = action;
            if (action.equals("CLEAR")) defaultValue = "alt C"; // as TerminalPanel binds it
            String binding = Settings.getKeyBinding(action, defaultValue);
            tempKeyBindings.put(action, binding);
            keymapModel.addRow(new Object[]{action, binding});
        }

        // Add PF / PA keys
        for (int i = 1; i <= 24; i++) {
            // PF1 to PF12 map to F1 to F12, and PF13 to PF24 map to the shifted keys; for example,
            // PF14 gives 14 minus 12, which is "shift F2". getDefaultBinding must produce the same
            // defaults.
            String defaultValue = i <= 12 ? "F" + i : "shift F" + (i - 12);
            String pfAction = "PF" + i;
            String binding = Settings.getKeyBinding(pfAction, defaultValue);
            tempKeyBindings.put(pfAction, binding);
            keymapModel.addRow(new Object[]{pfAction, binding});
        }
        // These three PA rows bring the table to 16 plus 24 plus 3, which is 43 rows.
        for (int i = 1; i <= 3; i++) {
            String paAction = "PA" + i;
            String defaultValue = "alt " + i;
            String binding = Settings.getKeyBinding(paAction, defaultValue);
            tempKeyBindings.put(paAction, binding);
            keymapModel.addRow(new Object[]{paAction, binding});
        }

        JTable table = new JTable(keymapModel);
        // Every button works on one selected row, so only one row can be selected at a time.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
        
        // Opens a modal dialog that captures one key combination and passes it to the callback
        BiConsumer<String, Consumer<String>> startCapture = (title, callback) -> {
            // The capture dialog is modal, so setVisible below blocks until a key is captured or
            // the window is closed. Closing it without pressing a key never calls the callback,
            // which leaves the binding unchanged.
            JDialog captureDialog = new JDialog(this, title, true);
            captureDialog.setSize(320, 100);
            captureDialog.setLocationRelativeTo(this);
            JLabel instructions = new JLabel("Press any key combination now...", SwingConstants.CENTER);
            instructions.setForeground(DARK_FG);
            captureDialog.getContentPane().setBackground(DARK_BG);
            captureDialog.add(instructions);
            captureDialog.setFocusTraversalKeysEnabled(false); // Tab and shift Tab can be captured too
            
            captureDialog.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int kc = e.getKeyCode();
                    // A press of a modifier key alone is ignored, so a combination such as ctrl F5
                    // is captured when F5 itself arrives, with ctrl as its modifier.
                    if (kc == KeyEvent.VK_SHIFT || kc == KeyEvent.VK_CONTROL || kc == KeyEvent.VK_ALT || kc == KeyEvent.VK_META) {
                        return;
                    }
                    KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
                    if (stroke != null) {
                        // KeyStroke.toString gives text such as "ctrl pressed F5"; removing
                        // "pressed " leaves "ctrl F5", the form the binding strings use.
                        String keyStr = stroke.toString().replace("pressed ", "");
                        callback.accept(keyStr);
                        captureDialog.dispose();
                    }
                }
            });
            captureDialog.setVisible(true);
        };

        JButton replaceBtn = new JButton("Replace Binding");
        replaceBtn.addActionListener(e -> {
            // The row is read before the capture dialog opens, and the callback writes back to
            // that same row.
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            startCapture.accept("Press key for " + action, keyStr -> {
                tempKeyBindings.put(action, keyStr);
                keymapModel.setValueAt(keyStr, row, 1);
            });
        });
        btnPanel.add(replaceBtn);

        JButton addBtn = new JButton("Add Binding");
        addBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            startCapture.accept("Press additional key for " + action, keyStr -> {
                String current = tempKeyBindings.get(action);
                String updated;
                // An empty or unbound entry is replaced rather than appended to; otherwise the new
                // key is joined with ", ", so "F1" plus "ctrl F1" becomes "F1, ctrl F1".
                if (current == null || current.isEmpty() || "UNBOUND".equals(current)) {
                    updated = keyStr;
                } else {
                    updated = current + ", " + keyStr;
                }
                tempKeyBindings.put(action, updated);
                keymapModel.setValueAt(updated, row, 1);
            });
        });
        btnPanel.add(addBtn);

        JButton removeBtn = new JButton("Remove Last");
        removeBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            String current = tempKeyBindings.get(action);
            // Nothing happens when the action is already unbound.
            if (current == null || "UNBOUND".equals(current)) return;
            
            // The text after the last comma is dropped, so "F1, ctrl F1" becomes "F1". A single
            // binding has no comma, so lastIndexOf returns -1 and the entry becomes "UNBOUND".
            int lastComma = current.lastIndexOf(',');
            String updated;
            if (lastComma > 0) {
                updated = current.substring(0, lastComma).trim();
            } else {
                updated = "UNBOUND";
            }
            tempKeyBindings.put(action, updated);
            keymapModel.setValueAt(updated, row, 1);
        });
        btnPanel.add(removeBtn);

        JButton unbindBtn = new JButton("Unbind All");
        unbindBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            // Replaces every binding for the action at once, whether it had one or several.
            tempKeyBindings.put(action, "UNBOUND");
            keymapModel.setValueAt("UNBOUND", row, 1);
        });
        btnPanel.add(unbindBtn);

        JButton resetBtn = new JButton("Reset All");
        resetBtn.addActionListener(e -> {
            // Walks every row and restores each action's default from getDefaultBinding. Like the
            // other buttons, this changes only the working copy until the settings are applied.
            for (int i = 0; i < keymapModel.getRowCount(); i++) {
                String action = (String) keymapModel.getValueAt(i, 0);
                String defaultVal = getDefaultBinding(action);
                tempKeyBindings.put(action, defaultVal);
                keymapModel.setValueAt(defaultVal, i, 1);
            }
        });
        btnPanel.add(resetBtn);

        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(btnPanel, BorderLayout.SOUTH);
        
        return panel;
    }

    /**
     * Gives the same defaults that createKeymapPanel uses when it fills the rows; for example,
     * "PF13" parses to 13, which gives "shift F1", and "PA2" gives "alt 2".
     */
    private String getDefaultBinding(String action) {
        if (action.startsWith("PF")) {
            int num = Integer.parseInt(action.substring(2));
            return num <= 12 ? "F" + num : "shift F" + (num - 12);
        } else if (action.startsWith("PA") && !action.startsWith("PAGE")) {
            return "alt " + action.substring(2);
        } else if (action.equals("CLEAR")) {
            return "alt C";
        }
        return action;
    }

    /**
     * Writes the values in order: font, size, startup behavior, host and port, block selection,
     * then colors, key bindings, and finally the terminal reload. Any exception is shown in a
     * dialog and gives false, but values written before the failure stay written.
     */
    private boolean applySettings() {
        try {
            String selectedFont = (String) fontBox.getSelectedItem();
            // A null selection, which happens only with an empty font list, leaves the stored
            // family as it is.
            if (selectedFont != null) Settings.setFontFamily(selectedFont);
            
            // The spinner's model was built from int values, so its value is an Integer.
            int size = (Integer) fontSizeSpinner.getValue();
            Settings.setFontSize(size);
            
            Settings.StartupBehavior behavior = (Settings.StartupBehavior) startupBehaviorBox.getSelectedItem();
            if (behavior != null) Settings.setStartupBehavior(behavior);
            
            // Host and port are written only for AUTO_CONNECT; with any other behavior the stored
            // host and port keep their values.
            if (behavior == Settings.StartupBehavior.AUTO_CONNECT) {
                String h = hostField.getText().trim();
                Settings.setAutoConnectHost(h);
                try {
                    int p = Integer.parseInt(portField.getText().trim());
                    Settings.setAutoConnectPort(p);
                } catch (NumberFormatException e) {
                    // The original exception is wrapped so that the outer catch shows "Port must
                    // be a number" as the reason. Font, size, behavior and host have already been
                    // written by then.
                    throw new IllegalArgumentException("Port must be a number", e);
                }
            }
            
            Settings.setBlockSelectMode(blockSelectCheck.isSelected());

            // Apply temporary host colors
            for (int i = 0; i < 16; i++) {
                // All 16 host colors are written, including ones still equal to their defaults.
                Settings.setColorOverride(i, tempHostColors[i]);
            }
            // Apply temporary mono overrides
            for (Map.Entry<String, Color> entry : tempMonoColors.entrySet()) {
                Settings.setMonoColorOverride(entry.getKey(), entry.getValue());
            }
            // Apply temporary keys
            for (Map.Entry<String, String> entry : tempKeyBindings.entrySet()) {
                // Writes every action seeded by createKeymapPanel, including unchanged ones and
                // those set to "UNBOUND".
                Settings.setKeyBinding(entry.getKey(), entry.getValue());
            }
            
            // Push updated configurations to running terminal panel
            parentApp.getTerminalPanel().reloadSettings();

            return true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Failed to completely apply settings: " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private void exportConfig() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export Configuration");
        // Proposes j3270.ini in the chooser's starting directory and filters the list to .ini
        // files.
        chooser.setSelectedFile(new File("j3270.ini"));
        chooser.setFileFilter(new FileNameExtensionFilter("INI Files (*.ini)", "ini"));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            // The extension test ignores case, so "conf.INI" is kept as it is, while "myconf"
            // becomes "myconf.ini".
            if (!selectedFile.getName().toLowerCase().endsWith(".ini")) {
                selectedFile = new File(selectedFile.getAbsolutePath() + ".ini");
            }
            if (selectedFile.exists()) {
                int overwrite = JOptionPane.showConfirmDialog(this,
                        "File already exists. Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                // Any answer other than Yes, including closing the prompt, cancels the export
                // before anything is written.
                if (overwrite != JOptionPane.YES_OPTION) return;
            }

            try {
                // Save the dialog's current edits before exporting
                if (!applySettings()) return;
                Settings.exportToIniFile(selectedFile.getAbsolutePath());
                JOptionPane.showMessageDialog(this, "Configuration exported to:\n" + selectedFile.getAbsolutePath(),
                        "Export Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Export failed: " + e.getMessage(),
                        "Export Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
