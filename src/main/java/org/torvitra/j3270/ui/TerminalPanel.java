/*
 * Draws a 3270 screen buffer held by a Telnet3270Client as a grid of character cells, and turns
 * keystrokes, mouse actions and clipboard use into calls on that client. paintComponent walks
 * every cell in address order and carries the most recent field attribute forward, so each
 * ordinary cell takes its color, intensity and visibility from the field it belongs to; the grid
 * is centered by the render offsets. Key strokes read from Settings are bound to "j3270-" action
 * names whose handlers call the client and then repaint, while printable typed characters go
 * through processKeyEvent. Four row/column fields hold the mouse selection and are shared by the
 * mouse handler, the highlight check and the copy logic. Resizing refits the font unless
 * resizeGuard is set, and a blink timer repaints from construction until dispose.
 */
package org.torvitra.j3270.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.quamenex.Telnet3270Client;
import org.quamenex.input.InputProcessor;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;
import org.torvitra.j3270.config.Settings;

/**
 * The 3270 terminal canvas.
 *
 * Renders the screen buffer character by character with full
 * 3270 attribute support (colors, fields, bold, protected, etc.).
 * Handles keyboard input, mouse selection and clipboard access.
 */
public class TerminalPanel extends JPanel {

    /**
     * Stays null until setClient is called; every reader checks for null, and the layout helpers
     * then assume an 80x24 grid.
     */
    private Telnet3270Client client;
    private Font terminalFont;
    /**
     * Cell size in pixels, set only by updateCellSize: width is the advance of 'M' and height is
     * the full line height. Mouse coordinates are divided by these to find a cell.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Distance from a cell's top to the text baseline; drawString is given y plus this value.
     */
    private int fontAscent;
    private int fontDescent;
    /**
     * Minimum margin on every side, used by the render offsets, the preferred size and the
     * auto-fit space calculation.
     */
    private int padding = 4; // Padding around terminal

    /**
     * Kept equal to the size saved in Settings by setupFont, autoFitFont and setFontSize.
     */
    private int currentFontSize = 16;
    /**
     * Flipped by the blink timer; the cursor block is drawn only while this is true.
     */
    private boolean cursorVisible = true;
    private Timer blinkTimer;

    // Host colors (0=black, 1=blue, 2=red, 3=pink, 4=green, 5=turquoise, 6=yellow, 7=white)
    private final Color[] hostColors = new Color[16];
    /**
     * Monochrome palette chosen by getMonoColor from the protected and high-intensity bits of the
     * current field attribute. bgColor is also the panel background and fills attribute cells and
     * non-display cells in both modes.
     */
    private Color monoNormal;
    private Color monoIntensify;
    private Color monoProtected;
    private Color monoProtectedHigh;
    private Color bgColor;

    // Selection state
    private boolean blockSelectMode = false;
    /**
     * Selection anchors: start is set on press and end follows the drag. A value of -1 means no
     * selection. Start may lie after end, so every reader normalizes them first.
     */
    private int selectionStartRow = -1, selectionStartCol = -1;
    private int selectionEndRow = -1, selectionEndCol = -1;
    /**
     * True only between a press and a release that began during a full session; it gates drag
     * updates.
     */
    private boolean isDragging = false;
    /**
     * The alpha of 100 lets the text show through, because this overlay is painted after a cell's
     * content.
     */
    private static final Color SELECTION_COLOR = new Color(75, 110, 175, 100);

    /**
     * Get the horizontal offset for rendering text.
     * Centers the terminal content if the panel is wider than the content.
     */
    private int getRenderOffsetX() {
        // Example: with 80 columns, cellWidth 10 and a panel 900 wide, the extra width is 100 and
        // the offset is 50. A panel narrower than the grid gives a negative extra, so the offset
        // falls back to padding.
        int cols = 80;
        if (client != null) {
            cols = client.getScreenBuffer().getCols();
        }
        int contentWidth = cols * cellWidth;
        int extraWidth = getWidth() - contentWidth;
        return Math.max(padding, extraWidth / 2);
    }
    
    /**
     * Get the vertical offset for rendering text.
     * Centers the terminal content if the panel is taller than the content.
     */
    private int getRenderOffsetY() {
        // Same centering as the horizontal offset, using rows and cellHeight; for example, 24 rows
        // of 20 pixels in a 520-pixel panel give an offset of 20.
        int rows = 24;
        if (client != null) {
            rows = client.getScreenBuffer().getRows();
        }
        int contentHeight = rows * cellHeight;
        int extraHeight = getHeight() - contentHeight;
        return Math.max(padding, extraHeight / 2);
    }

    // Default 3270 colors
    public static final Color[] DEFAULT_HOST_COLORS = {
        new Color(0x00, 0x00, 0x00),  // 0: Black
        new Color(0x50, 0x78, 0xFF),  // 1: Blue
        new Color(0xFF, 0x32, 0x32),  // 2: Red
        new Color(0xFF, 0x82, 0xB4),  // 3: Pink
        new Color(0x32, 0xCD, 0x32),  // 4: Green
        new Color(0x40, 0xE0, 0xD0),  // 5: Turquoise
        new Color(0xFF, 0xFF, 0x50),  // 6: Yellow
        new Color(0xFF, 0xFF, 0xFF),  // 7: White
        new Color(0x00, 0x00, 0x00),  // 8: Black
        new Color(0x1e, 0x3c, 0xb4),  // 9: Deep Blue
        new Color(0xFF, 0xA5, 0x00),  // 10: Orange
        new Color(0xB4, 0x82, 0xFF),  // 11: Purple
        new Color(0x90, 0xEE, 0x90),  // 12: Pale Green
        new Color(0xAF, 0xEE, 0xEE),  // 13: Pale Turquoise
        new Color(0xAA, 0xAA, 0xAA),  // 14: Grey
        new Color(0xFF, 0xFF, 0xFF)   // 15: White
    };

    // Default monochrome colors (green-on-black look)
    public static final Color DEFAULT_MONO_NORMAL = new Color(0x32, 0xCD, 0x32);
    public static final Color DEFAULT_MONO_INTENSIFY = new Color(0xFF, 0xFF, 0xFF);
    public static final Color DEFAULT_MONO_PROTECTED = new Color(0x50, 0x78, 0xFF);
    public static final Color DEFAULT_MONO_PROTECTED_HIGH = new Color(0xFF, 0xFF, 0xFF);
    public static final Color DEFAULT_BG_COLOR = new Color(0x0A, 0x0A, 0x0A);

    public TerminalPanel() {
        // setupColors must run before setBackground because it is what assigns bgColor; setupFont
        // must run before any mouse math, which divides by the cell size.
        setupColors();
        setBackground(bgColor);
        setFocusable(true);
        setDoubleBuffered(true);
        setFocusTraversalKeysEnabled(false); // Catch Tab/Shift-Tab for 3270 fields
        setOpaque(true);

        setupKeyBindings();
        setupFont();
        setupCursorBlink();

        blockSelectMode = Settings.getBlockSelectMode();

        // Mouse Selection
        MouseAdapter mouseHandler = new MouseAdapter() {
            // Converts the click to a cell and clamps it into the grid, so clicks in the margin
            // land on the nearest edge cell. Example: x=3 with offset 50 and cellWidth 10 gives
            // -47/10 = -4, which is clamped to column 0.
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                // A right click opens the menu and leaves the selection untouched, so Copy can
                // still act on it.
                if (SwingUtilities.isRightMouseButton(e)) {
                    showContextMenu(e);
                    return;
                }
                if (client != null && client.getConnectionState().isFullSession()) {
                    ScreenBuffer buffer = client.getScreenBuffer();
                    int offsetX = getRenderOffsetX();
                    int offsetY = getRenderOffsetY();
                    int x = (e.getX() - offsetX) / cellWidth;
                    int y = (e.getY() - offsetY) / cellHeight;
                    x = Math.max(0, Math.min(x, buffer.getCols() - 1));
                    y = Math.max(0, Math.min(y, buffer.getRows() - 1));
                    // Both anchors start on the same cell; hasSelection treats that single-cell
                    // span as no selection until the mouse drags.
                    selectionStartRow = y;
                    selectionStartCol = x;
                    selectionEndRow = y;
                    selectionEndCol = x;
                    isDragging = true;
                    repaint();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Only the end anchor moves while dragging; the start stays where the press was.
                if (isDragging && client != null && client.getConnectionState().isFullSession()) {
                    ScreenBuffer buffer = client.getScreenBuffer();
                    int offsetX = getRenderOffsetX();
                    int offsetY = getRenderOffsetY();
                    int x = (e.getX() - offsetX) / cellWidth;
                    int y = (e.getY() - offsetY) / cellHeight;
                    x = Math.max(0, Math.min(x, buffer.getCols() - 1));
                    y = Math.max(0, Math.min(y, buffer.getRows() - 1));
                    selectionEndRow = y;
                    selectionEndCol = x;
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (isDragging) {
                    isDragging = false;
                    // A click without movement is treated as a cursor move. The address is
                    // row*cols+col; for example, row 2, column 5 on an 80-column screen gives 165.
                    // The zero-length selection is then cleared.
                    if (selectionStartRow == selectionEndRow &&
                        selectionStartCol == selectionEndCol &&
                        client != null && client.getConnectionState().isFullSession()) {
                        ScreenBuffer buffer = client.getScreenBuffer();
                        buffer.setCursorAddress(selectionStartRow * buffer.getCols() + selectionStartCol);
                        clearSelection();
                    }
                    repaint();
                }
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        // Auto-fit font when window is resized
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Skips refitting while guardedPack or setFontSize is resizing the window to match
                // a chosen font.
                if (resizeGuard) return;
                autoFitFont();
            }
        });
    }

    private void clearSelection() {
        selectionStartRow = -1; selectionStartCol = -1;
        selectionEndRow = -1; selectionEndCol = -1;
    }

    /**
     * A selection exists only when both anchors are set and they differ in row or column.
     */
    private boolean hasSelection() {
        return selectionStartRow >= 0 && selectionEndRow >= 0 &&
               (selectionStartRow != selectionEndRow || selectionStartCol != selectionEndCol);
    }

    /**
     * Returns an empty string when nothing is selected. Block mode copies the rectangle between
     * the anchors' columns on every row in range, joined by newlines. Stream mode copies every
     * cell between the two anchors in reading order and adds a newline at each row change. Example
     * on 80 columns: anchors (1,78) and (2,1) cover addresses 158..161, which gives two
     * characters, a newline and two more.
     */
    public String getSelectedText() {
        if (!hasSelection() || client == null) return "";
        ScreenBuffer buffer = client.getScreenBuffer();
        int cols = buffer.getCols();

        int r1 = Math.min(selectionStartRow, selectionEndRow);
        int r2 = Math.max(selectionStartRow, selectionEndRow);
        
        if (blockSelectMode) {
            int c1 = Math.min(selectionStartCol, selectionEndCol);
            int c2 = Math.max(selectionStartCol, selectionEndCol);
            StringBuilder sb = new StringBuilder();
            for (int r = r1; r <= r2; r++) {
                if (r > r1) sb.append('\n');
                for (int c = c1; c <= c2; c++) {
                    ExtendedAttribute ea = buffer.getCell(r * cols + c);
                    char ch = ea.ucs4;
                    // Attribute cells, nulls, other control characters and 0xFF all become spaces,
                    // so the text keeps its column alignment; trailing spaces are not trimmed.
                    if (ea.isFieldAttribute() || ch <= ' ' || ch == 0xFF) {
                        sb.append(' ');
                    } else {
                        sb.append(ch);
                    }
                }
            }
            return sb.toString();
        } else {
            int startPos, endPos;
            // Orders the anchors by reading position so the loop always runs forward, whichever
            // way the mouse was dragged.
            if (selectionStartRow < selectionEndRow ||
                (selectionStartRow == selectionEndRow && selectionStartCol <= selectionEndCol)) {
                startPos = selectionStartRow * cols + selectionStartCol;
                endPos = selectionEndRow * cols + selectionEndCol;
            } else {
                startPos = selectionEndRow * cols + selectionEndCol;
                endPos = selectionStartRow * cols + selectionStartCol;
            }
            StringBuilder sb = new StringBuilder();
            int lastRow = startPos / cols;
            for (int pos = startPos; pos <= endPos; pos++) {
                int row = pos / cols;
                if (row != lastRow) { sb.append('\n'); lastRow = row; }
                ExtendedAttribute ea = buffer.getCell(pos);
                char ch = ea.ucs4;
                if (ea.isFieldAttribute() || ch <= ' ' || ch == 0xFF) sb.append(' ');
                else sb.append(ch);
            }
            return sb.toString();
        }
    }

    /**
     * Nothing is placed on the clipboard when getSelectedText returns empty, so an earlier
     * clipboard content survives a copy with no selection.
     */
    private void copySelection() {
        String text = getSelectedText();
        if (!text.isEmpty()) {
            StringSelection sel = new StringSelection(text);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
        }
    }

    /**
     * Types the clipboard text one character at a time through client.typeCharacter, the same path
     * as keyboard typing. CR and LF are dropped, so separate lines run together, and other control
     * characters and DEL are skipped. Any failure, such as clipboard content that is not text, is
     * swallowed and the paste does nothing. The screen is refreshed once, after the last
     * character.
     */
    private void pasteClipboard() {
        if (client == null || !client.getConnectionState().isFullSession()) return;
        try {
            String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
            if (text != null) {
                for (char c : text.toCharArray()) {
                    if (c == '\n' || c == '\r') continue;
                    if (c >= 0x20 && c != 0x7F) {
                        client.typeCharacter(c);
                    }
                }
                refreshScreen();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The menu is built on each right click, so the enabled state of Copy and Paste reflects the
     * current selection and session.
     */
    private void showContextMenu(MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();

        JMenuItem copyItem = new JMenuItem("Copy");
        copyItem.setEnabled(hasSelection());
        copyItem.addActionListener(ev -> copySelection());
        popup.add(copyItem);

        JMenuItem pasteItem = new JMenuItem("Paste");
        pasteItem.setEnabled(client != null && client.getConnectionState().isFullSession());
        pasteItem.addActionListener(ev -> pasteClipboard());
        popup.add(pasteItem);

        popup.addSeparator();

        JCheckBoxMenuItem blockSelect = new JCheckBoxMenuItem("Block Select Mode", blockSelectMode);
        // The toggle is saved to Settings and only changes a field, so the highlight shape updates
        // on the next repaint, at the latest on the next blink tick.
        blockSelect.addActionListener(ev -> {
            blockSelectMode = blockSelect.isSelected();
            Settings.setBlockSelectMode(blockSelectMode);
        });
        popup.add(blockSelect);

        popup.show(this, e.getX(), e.getY());
    }

    /**
     * Uses the same bounds as getSelectedText so the highlight matches what Copy produces. It is
     * called for every painted cell, so the bounds are recomputed each time.
     */
    private boolean isCellSelected(int row, int col) {
        if (!hasSelection()) return false;
        
        int r1 = Math.min(selectionStartRow, selectionEndRow);
        int r2 = Math.max(selectionStartRow, selectionEndRow);
        
        if (blockSelectMode) {
            int c1 = Math.min(selectionStartCol, selectionEndCol);
            int c2 = Math.max(selectionStartCol, selectionEndCol);
            return (row >= r1 && row <= r2 && col >= c1 && col <= c2);
        } else {
            // Stream selection needs the row width to turn row and column into a linear address;
            // 80 is used when no client is set.
            int cols = 80;
            if (client != null) {
                cols = client.getScreenBuffer().getCols();
            }
            int pos = row * cols + col;
            int startPos, endPos;
            if (selectionStartRow < selectionEndRow ||
                (selectionStartRow == selectionEndRow && selectionStartCol <= selectionEndCol)) {
                startPos = selectionStartRow * cols + selectionStartCol;
                endPos = selectionEndRow * cols + selectionEndCol;
            } else {
                startPos = selectionEndRow * cols + selectionEndCol;
                endPos = selectionStartRow * cols + selectionStartCol;
            }
            return (pos >= startPos && pos <= endPos);
        }
    }

    /**
     * Auto-fit the font size to the available panel area.
     * Called when the panel is resized.
     */
    private void autoFitFont() {
        // Picks the largest size from 8 to 72 whose 'M' width times columns and line height times
        // rows fit inside the panel minus padding. Example: 800x500 of space and an 80x24 grid
        // accept a size with 10-pixel cells and 20-pixel lines (800 by 480). The result never goes
        // below 8, even when 8 does not fit.
        int panelW = getWidth();
        int panelH = getHeight();
        if (panelW <= 0 || panelH <= 0) return;

        // Get current terminal size
        int cols = 80, rows = 24;
        if (client != null) {
            ScreenBuffer buf = client.getScreenBuffer();
            cols = buf.getCols();
            rows = buf.getRows();
        }

        // Calculate available space (minus padding)
        int availW = panelW - 2 * padding;
        int availH = panelH - 2 * padding;
        if (availW <= 0 || availH <= 0) return;

        // Linear scan: find the largest font size that fits
        int bestSize = 8; // minimum size
        for (int size = 8; size <= 72; size++) {
            // Keeps the current family and tests only the plain style, which is also the style
            // used for normal text.
            Font testFont = new Font(terminalFont.getFamily(), Font.PLAIN, size);
            FontMetrics fm = getFontMetrics(testFont);
            int w = fm.charWidth('M');
            int h = fm.getHeight();

            if (w * cols <= availW && h * rows <= availH) {
                bestSize = size;
            } else {
                // Stops at the first size that overflows; this assumes metrics never shrink as the
                // size grows.
                break; // larger sizes won't fit either
            }
        }

        // The font is rebuilt and saved only when the size changes, but the panel is always
        // repainted because the centering offsets depend on the new panel size.
        if (bestSize != currentFontSize) {
            currentFontSize = bestSize;
            Settings.setFontSize(bestSize);
            terminalFont = new Font(terminalFont.getFamily(), Font.PLAIN, bestSize);
            updateCellSize();
        }
        repaint();
    }

    /** Flag to prevent recursion when we resize the window from font size changes */
    private boolean resizeGuard = false;

    /**
     * Resize the window to fit the terminal content exactly.
     */
    public void guardedPack() {
        // Packs the top-level window to the preferred size. The guard is cleared through
        // invokeLater, so resize events queued by pack before that reset reach componentResized
        // while it is still set and do not refit the font.
        resizeGuard = true;
        revalidate();
        Container p = getTopLevelAncestor();
        if (p instanceof Window) {
            ((Window) p).pack();
        }
        SwingUtilities.invokeLater(() -> resizeGuard = false);
    }

    /**
     * Accepts a comma-separated list such as "F1, ctrl P" and binds each stroke to "j3270-" plus
     * the action name. "UNBOUND", null, empty entries and strings that KeyStroke.getKeyStroke
     * cannot parse are skipped silently.
     */
    private void bindKeyToMap(InputMap inputMap, String actionName, String bindingStrings) {
        if ("UNBOUND".equals(bindingStrings) || bindingStrings == null || bindingStrings.isEmpty()) return;

        String[] strokes = bindingStrings.split(",");
        for (String stroke : strokes) {
            String trimmed = stroke.trim();
            if (!trimmed.isEmpty() && !"UNBOUND".equals(trimmed)) {
                KeyStroke ks = KeyStroke.getKeyStroke(trimmed);
                if (ks != null) {
                    inputMap.put(ks, "j3270-" + actionName);
                }
            }
        }
    }

    private void setupKeyBindings() {
        // Both maps are cleared first so a reload leaves no stale strokes; this also drops any
        // bindings the panel already had in these maps. Every input entry needs an action entry of
        // the same "j3270-" name, or the stroke does nothing.
        InputMap inputMap = getInputMap(WHEN_FOCUSED);
        ActionMap actionMap = getActionMap();

        // Clear previous bindings just in case
        inputMap.clear();
        actionMap.clear();

        // Register dynamic bindings from Settings
        // Navigation
        String[] navActions = {"TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT", "PAGE_UP", "PAGE_DOWN", "HOME", "END", "ENTER", "ESCAPE", "INSERT", "DELETE", "BACK_SPACE"};
        // Each name here doubles as its default keystroke string, so "shift TAB" becomes both the
        // default stroke and the action key "j3270-shift TAB".
        for (String action : navActions) {
            String bindings = Settings.getKeyBinding(action, action);
            bindKeyToMap(inputMap, action, bindings);
        }

        // PF1-24
        for (int i = 1; i <= 24; i++) {
            // PF1-PF12 default to F1-F12 and PF13-PF24 to shifted F keys; for example, PF15
            // defaults to "shift F3".
            String defaultB = (i <= 12) ? "F" + i : "shift F" + (i - 12);
            String bindings = Settings.getKeyBinding("PF" + i, defaultB);
            bindKeyToMap(inputMap, "PF" + i, bindings);
        }

        // PA1-3
        String defPA1 = "alt 1", defPA2 = "alt 2", defPA3 = "alt 3";
        bindKeyToMap(inputMap, "PA1", Settings.getKeyBinding("PA1", defPA1));
        bindKeyToMap(inputMap, "PA2", Settings.getKeyBinding("PA2", defPA2));
        bindKeyToMap(inputMap, "PA3", Settings.getKeyBinding("PA3", defPA3));

        // Clear
        bindKeyToMap(inputMap, "CLEAR", Settings.getKeyBinding("CLEAR", "alt C"));

        // Copy/Paste (always hardcoded)
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), "j3270-COPY");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), "j3270-PASTE");

        // Map ActionMap to real methods
        actionMap.put("j3270-ENTER", createAction(() -> handleEnter()));
        actionMap.put("j3270-ESCAPE", createAction(() -> handleReset()));
        actionMap.put("j3270-TAB", createAction(() -> handleTab(false)));
        actionMap.put("j3270-shift TAB", createAction(() -> handleTab(true)));
        actionMap.put("j3270-UP", createAction(() -> handleCursor("up")));
        actionMap.put("j3270-DOWN", createAction(() -> handleCursor("down")));
        actionMap.put("j3270-LEFT", createAction(() -> handleCursor("left")));
        actionMap.put("j3270-RIGHT", createAction(() -> handleCursor("right")));
        actionMap.put("j3270-HOME", createAction(() -> handleCursor("home")));
        // Page keys send PF7 and PF8 rather than scrolling locally, and END maps to
        // erase-to-end-of-field.
        actionMap.put("j3270-PAGE_UP", createAction(() -> handlePF(7)));
        actionMap.put("j3270-PAGE_DOWN", createAction(() -> handlePF(8)));
        actionMap.put("j3270-END", createAction(() -> handleEraseEOF()));
        actionMap.put("j3270-DELETE", createAction(() -> handleDelete()));
        actionMap.put("j3270-BACK_SPACE", createAction(() -> handleBackspace()));
        actionMap.put("j3270-INSERT", createAction(() -> handleInsert()));
        actionMap.put("j3270-CLEAR", createAction(() -> handleClear()));
        actionMap.put("j3270-COPY", createAction(() -> copySelection()));
        actionMap.put("j3270-PASTE", createAction(() -> pasteClipboard()));

        for (int i = 1; i <= 24; i++) {
            final int pf = i;
            actionMap.put("j3270-PF" + i, createAction(() -> handlePF(pf)));
        }
        actionMap.put("j3270-PA1", createAction(() -> handlePA(1)));
        actionMap.put("j3270-PA2", createAction(() -> handlePA(2)));
        actionMap.put("j3270-PA3", createAction(() -> handlePA(3)));

        // Turns on key event delivery so processKeyEvent below sees typed characters.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        // Printable KEY_TYPED characters go straight to the client during a full session and are
        // consumed there. Everything else reaches super, which runs the key bindings. Excluding
        // Alt stops a binding such as "alt 1" (the PA1 default) from also typing a '1'.
        if (e.getID() == KeyEvent.KEY_TYPED) {
            char ch = e.getKeyChar();
            if (ch >= 0x20 && ch != 0x7F && ch != KeyEvent.CHAR_UNDEFINED
                    && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) {
                if (client != null && client.getConnectionState().isFullSession()) {
                    client.typeCharacter(ch);
                    refreshScreen();
                    e.consume();
                    return;
                }
            }
        }
        super.processKeyEvent(e);
    }

    /**
     * Wraps a handler so it can sit in the ActionMap; the event itself is ignored.
     */
    private AbstractAction createAction(Runnable r) {
        return new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                r.run();
            }
        };
    }

    /**
     * The handlers share one pattern: check for a client in a full session, make one client call,
     * then refresh. Reset and Insert check only for a client, so they also work outside a full
     * session.
     */
    private void handleEnter() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.sendEnter();
            refreshScreen();
        }
    }

    private void handleReset() {
        if (client != null) {
            client.reset();
            refreshScreen();
        }
    }

    private void handleTab(boolean shift) {
        if (client != null && client.getConnectionState().isFullSession()) {
            if (shift) client.backTab();
            else client.tab();
            refreshScreen();
        }
    }

    /**
     * An unknown direction string moves nothing but still triggers a repaint.
     */
    private void handleCursor(String dir) {
        if (client != null && client.getConnectionState().isFullSession()) {
            switch (dir) {
                case "up": client.cursorUp(); break;
                case "down": client.cursorDown(); break;
                case "left": client.cursorLeft(); break;
                case "right": client.cursorRight(); break;
                case "home": client.cursorHome(); break;
            }
            refreshScreen();
        }
    }

    private void handlePF(int n) {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.sendPF(n);
            refreshScreen();
        }
    }

    private void handlePA(int n) {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.sendPA(n);
            refreshScreen();
        }
    }

    private void handleEraseEOF() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.getInputProcessor().eraseEof();
            refreshScreen();
        }
    }

    private void handleDelete() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.getInputProcessor().deleteChar();
            refreshScreen();
        }
    }

    private void handleBackspace() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.getInputProcessor().backspace();
            refreshScreen();
        }
    }

    /**
     * Only flips the input processor's insert flag; nothing is sent to the host.
     */
    private void handleInsert() {
        if (client != null) {
            InputProcessor ip = client.getInputProcessor();
            ip.setInsertMode(!ip.isInsertMode());
            refreshScreen();
        }
    }

    private void handleClear() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.sendClear();
            refreshScreen();
        }
    }

    /**
     * Repaints this panel and then the nearest JFrame ancestor, so the whole frame is redrawn
     * after input. The walk stops at the first JFrame and does nothing extra when none encloses
     * the panel.
     */
    private void refreshScreen() {
        repaint();
        // Also repaint the enclosing frame
        Container parent = getParent();
        while (parent != null) {
            if (parent instanceof JFrame) {
                parent.repaint();
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * java.awt.Font falls back to the "Dialog" family when the named font is not installed. That
     * fallback is detected here and replaced by the logical monospaced font, unless Dialog was
     * what Settings asked for.
     */
    private void setupFont() {
        currentFontSize = Settings.getFontSize();
        String fontName = Settings.getFontFamily();
        terminalFont = new Font(fontName, Font.PLAIN, currentFontSize);
        if (terminalFont.getFamily().equals("Dialog") && !fontName.equals("Dialog")) {
            terminalFont = new Font(Font.MONOSPACED, Font.PLAIN, currentFontSize);
        }
        updateCellSize();
    }

    private void setupColors() {
        // Each of the 16 host colors can be overridden one by one; an index without an override
        // keeps its DEFAULT_HOST_COLORS entry.
        for (int i = 0; i < 16; i++) {
            hostColors[i] = Settings.getColorOverride(i, DEFAULT_HOST_COLORS[i]);
        }
        monoNormal = Settings.getMonoColorOverride("NORMAL", DEFAULT_MONO_NORMAL);
        monoIntensify = Settings.getMonoColorOverride("INTENSIFY", DEFAULT_MONO_INTENSIFY);
        monoProtected = Settings.getMonoColorOverride("PROTECTED", DEFAULT_MONO_PROTECTED);
        monoProtectedHigh = Settings.getMonoColorOverride("PROTECTED_HIGH", DEFAULT_MONO_PROTECTED_HIGH);
        bgColor = Settings.getMonoColorOverride("BACKGROUND", DEFAULT_BG_COLOR);
        setBackground(bgColor);
    }

    /**
     * Reapplies colors, bindings, font and selection mode from Settings. revalidate is needed
     * because a new font changes the cell size and therefore the preferred size.
     */
    public void reloadSettings() {
        setupColors();
        setupKeyBindings();
        setupFont();
        blockSelectMode = Settings.getBlockSelectMode();
        revalidate();
        repaint();
    }

    /**
     * deriveFont keeps the current family and only changes the size. resizeGuard is set so that
     * componentResized skips autoFitFont while the layout follows the new preferred size.
     */
    public void setFontSize(int size) {
        currentFontSize = size;
        Settings.setFontSize(size);
        terminalFont = terminalFont.deriveFont((float) size);
        updateCellSize();
        // Suppress auto-fit while the layout updates
        resizeGuard = true;
        revalidate();
        repaint();
    }

    public int getFontSize() { return currentFontSize; }

    /**
     * The cell width is taken from 'M', so with a proportional font narrower glyphs are still
     * placed on a fixed grid.
     */
    private void updateCellSize() {
        FontMetrics fm = getFontMetrics(terminalFont);
        cellWidth = fm.charWidth('M');
        cellHeight = fm.getHeight();
        fontAscent = fm.getAscent();
        fontDescent = fm.getDescent();
    }

    private void setupCursorBlink() {
        // A Swing Timer runs its action on the event dispatch thread, the same thread that paints.
        // A toggle every 530 ms gives a full on/off cycle of 1060 ms.
        blinkTimer = new Timer(530, e -> { // 530ms blink rate
            cursorVisible = !cursorVisible;
            repaint();
        });
        blinkTimer.start();
    }

    /**
     * Only stores the reference: the size and drawing pick it up on the next layout or repaint, at
     * the latest on the next blink tick.
     */
    public void setClient(Telnet3270Client client) {
        this.client = client;
    }

    /**
     * Example: an 80x24 grid with 10x20 cells and padding 4 asks for 808x488 pixels.
     */
    @Override
    public Dimension getPreferredSize() {
        if (client != null) {
            ScreenBuffer buf = client.getScreenBuffer();
            int cols = buf.getCols();
            int rows = buf.getRows();
            return new Dimension(cols * cellWidth + 2 * padding, rows * cellHeight + 2 * padding);
        }
        return new Dimension(80 * cellWidth + 2 * padding, 24 * cellHeight + 2 * padding);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (client == null) return;

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        
        // Fill background to ensure it's clean
        g2.setColor(bgColor);
        g2.fillRect(0, 0, getWidth(), getHeight());

        // Calculate offset to center terminal if we have extra space
        int offsetX = getRenderOffsetX();
        int offsetY = getRenderOffsetY();

        ScreenBuffer buf = client.getScreenBuffer();
        int rows = buf.getRows();
        int cols = buf.getCols();
        boolean isColor = client.getConfig().getModel().isColor();

        // Track current field attributes for non-attribute cells; the cells before the first
        // attribute belong to the field that wraps from the last one
        int lastFA = buf.findFieldAttribute(rows * cols - 1);
        ExtendedAttribute currentFieldAttr = lastFA < 0 ? null : buf.getCell(lastFA);
        byte currentFA = lastFA < 0 ? 0 : currentFieldAttr.fa;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int pos = row * cols + col;
                ExtendedAttribute ea = buf.getCell(pos);
                int x = offsetX + col * cellWidth;
                int y = offsetY + row * cellHeight;

                // Per-cell rendering state
                Color fgColor, cellBg;
                boolean bold = false, underscore = false, reverse = false;

                // An attribute cell takes up a screen position but is drawn blank; its only effect
                // is to become the field state for the cells after it.
                if (ea.isFieldAttribute()) {
                    currentFA = ea.fa;
                    currentFieldAttr = ea;

                    // Field attribute byte - render with field background
                    g2.setColor(bgColor);
                    g2.fillRect(x, y, cellWidth, cellHeight);
                    
                    // Selection highlight
                    if (isCellSelected(row, col)) {
                        g2.setColor(SELECTION_COLOR);
                        g2.fillRect(x, y, cellWidth, cellHeight);
                    }
                    continue;
                }

                // Get colors
                if (isColor) {
                    fgColor = getColorForAttribute(ea, currentFieldAttr, currentFA);
                    cellBg = getBackgroundForAttribute(ea, currentFieldAttr);
                } else {
                    fgColor = getMonoColor(currentFA);
                    cellBg = bgColor;
                }

                // Determine extended attributes from graphic rendition byte
                byte gr = (ea.gr != 0) ? ea.gr : (currentFieldAttr != null ? currentFieldAttr.gr : 0);
                if (gr != 0) {
                    bold = (gr & 0x08) != 0;
                    underscore = (gr & 0x04) != 0;
                    reverse = (gr & 0x02) != 0;
                }

                // Field intensity from FA
                if (DS3270Constants.faIsHigh(currentFA & 0xFF)) {
                    bold = true;
                }

                // Non-display field: draw background only
                if (DS3270Constants.faIsZero(currentFA & 0xFF)) {
                    g2.setColor(bgColor);
                    g2.fillRect(x, y, cellWidth, cellHeight);
                    
                    // Selection highlight
                    if (isCellSelected(row, col)) {
                        g2.setColor(SELECTION_COLOR);
                        g2.fillRect(x, y, cellWidth, cellHeight);
                    }
                    continue;
                }

                // Reverse video
                if (reverse) {
                    Color tmp = fgColor;
                    fgColor = cellBg;
                    cellBg = tmp;
                }

                // Draw cell background
                g2.setColor(cellBg);
                g2.fillRect(x, y, cellWidth, cellHeight);

                // Draw character
                char ch = ea.ucs4;
                // Spaces, control characters and 0xFF draw no glyph, which matches the spaces
                // getSelectedText puts in their place.
                if (ch > 0x20 && ch != 0xFF) {
                    // The bold font is derived again for each bold cell on every paint.
                    Font f = bold ? terminalFont.deriveFont(Font.BOLD) : terminalFont;
                    g2.setFont(f);
                    g2.setColor(fgColor);
                    g2.drawString(String.valueOf(ch), x, y + fontAscent);
                }

                // Underscore
                if (underscore) {
                    g2.setColor(fgColor);
                    // Since line height equals ascent plus descent plus leading, this line sits at
                    // the baseline offset by the leading, across the full cell width.
                    g2.drawLine(x, y + cellHeight - fontDescent,
                               x + cellWidth - 1, y + cellHeight - fontDescent);
                }
                
                // Draw selection if active
                if (isCellSelected(row, col)) {
                    g2.setColor(SELECTION_COLOR);
                    g2.fillRect(x, y, cellWidth, cellHeight);
                }
            }
        }

        // Draw cursor (white block overlay in XOR mode)
        if (cursorVisible && client.getConnectionState().isFullSession()) {
            int cursorPos = buf.getCursorAddress();
            int crow = cursorPos / cols;
            int ccol = cursorPos % cols;
            int cx = offsetX + ccol * cellWidth;
            int cy = offsetY + crow * cellHeight;

            g2.setColor(new Color(255, 255, 255, 180));
            g2.setXORMode(bgColor);
            g2.fillRect(cx, cy, cellWidth, cellHeight);
            g2.setPaintMode();
        }
    }

    /**
     * The cell's extended foreground wins over the field's. Values 0xF0-0xFF index hostColors by
     * their low nibble, for example 0xF2 gives hostColors[2]. With neither set, the color follows
     * the field: protected high is 15, protected normal is 1, unprotected high is 2 and
     * unprotected normal is 4.
     */
    private Color getColorForAttribute(ExtendedAttribute ea, ExtendedAttribute fa, byte faByte) {
        int fgNibble = 0;
        if (ea.fg != 0) {
            fgNibble = ea.fg & 0xFF;
        } else if (fa != null && fa.fg != 0) {
            fgNibble = fa.fg & 0xFF;
        }

        if (fgNibble >= 0xF0 && fgNibble <= 0xFF) {
            int idx = fgNibble - 0xF0;
            return hostColors[idx];
        }

        // Default colors based on field protection and intensity
        if (DS3270Constants.faIsProtected(faByte & 0xFF)) {
            return DS3270Constants.faIsHigh(faByte & 0xFF) ? hostColors[15] : hostColors[1]; // White : Blue
        } else {
            return DS3270Constants.faIsHigh(faByte & 0xFF) ? hostColors[2] : hostColors[4]; // Red : Green
        }
    }

    /**
     * Uses the same lookup order and nibble mapping as the foreground, except that 0xF0 and 0xF8
     * (the two black entries) and the unset case all give the panel background color.
     */
    private Color getBackgroundForAttribute(ExtendedAttribute ea, ExtendedAttribute fa) {
        int bgNibble = 0;
        if (ea.bg != 0) {
            bgNibble = ea.bg & 0xFF;
        } else if (fa != null && fa.bg != 0) {
            bgNibble = fa.bg & 0xFF;
        }

        // Background colors
        if (bgNibble >= 0xF0 && bgNibble <= 0xFF) {
            int idx = bgNibble - 0xF0;
            if (idx == 0 || idx == 8) return bgColor; // Black -> Custom background color
            return hostColors[idx];
        }

        // Default background is custom background color
        return bgColor;
    }

    /**
     * Picks one of the four monochrome colors from the protected bit and the high-intensity bit; a
     * currentFA of 0 gives monoNormal.
     */
    private Color getMonoColor(byte faByte) {
        if (DS3270Constants.faIsProtected(faByte & 0xFF)) {
            return DS3270Constants.faIsHigh(faByte & 0xFF) ? monoProtectedHigh : monoProtected;
        }
        return DS3270Constants.faIsHigh(faByte & 0xFF) ? monoIntensify : monoNormal;
    }

    /**
     * A running Swing Timer keeps firing and repainting this panel until it is stopped, so this is
     * the counterpart to setupCursorBlink.
     */
    public void dispose() {
        if (blinkTimer != null) blinkTimer.stop();
    }
}
