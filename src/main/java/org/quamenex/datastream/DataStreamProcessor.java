/*
 * Interprets 3270 outbound records by dispatching on their first byte. Write-type commands parse a
 * WCC and an order stream into the cells of the shared ScreenBuffer. Read-type commands serialize
 * the buffer into a reusable, growable staging array and hand a copy to the OutputSender. Write
 * Structured Field walks length-prefixed fields: it erases or resizes, sets reply mode, forwards
 * file transfer data to FTDft, answers queries through QueryReplyBuilder, and re-enters
 * processRecord for encapsulated records. After each non-empty record the screen is translated to
 * Unicode and marked changed, and listeners hear about size changes and alarms. Replies are
 * discarded until setOutputSender has been called.
 */
package org.quamenex.datastream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.ft.FTDft;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;

/**
 * Parses commands and structured fields in 3270 outbound data streams.
 */
public class DataStreamProcessor {

    private static final Logger log = Logger.getLogger(DataStreamProcessor.class.getName());

    /**
     * Buffer of cells that every write order modifies and every read command serializes; it is
     * also handed to the QueryReplyBuilder created in the constructor.
     */
    private final ScreenBuffer screen;
    /**
     * Used only by processSscpLuData to set a cell's Unicode value at once; the Write path stores
     * only EBCDIC codes and relies on screen.translateToUnicode() afterwards.
     */
    private final EbcdicTranslator translator;
    private final QueryReplyBuilder qrBuilder;
    /**
     * Copy-on-write list, so listeners can be added while alarm or size notifications iterate it;
     * each iteration sees a snapshot.
     */
    private final List<ScreenUpdateListener> screenListeners = new CopyOnWriteArrayList<>();

    // Output buffer (for Read commands)
    private byte[] outputBuffer;
    /**
     * Count of bytes staged in outputBuffer; every read command resets it to zero before writing
     * its AID, and sendOutput resets it after sending, so at most one reply is staged at a time.
     */
    private int outputPos;

    /** Callback to send data back to the host. */
    private OutputSender outputSender;

    /** File Transfer (DFT) handler. */
    private FTDft ftDft;

    /**
     * Receiver for inbound replies; when none is set, read and query replies are built and then
     * dropped.
     */
    @FunctionalInterface
    public interface OutputSender {
        void send3270Data(byte[] data);
    }

    /**
     * Starts with a 32768-byte staging buffer that outputWrite doubles on demand; the sender and
     * file transfer handler stay null until their setters run.
     */
    public DataStreamProcessor(ScreenBuffer screen, EbcdicTranslator translator) {
        this.screen = screen;
        this.translator = translator;
        this.qrBuilder = new QueryReplyBuilder(screen);
        this.outputBuffer = new byte[32768];
        this.outputPos = 0;
    }

    public void setOutputSender(OutputSender sender) {
        this.outputSender = sender;
    }

    /**
     * Until this is set, Read Modified always builds the normal screen reply and Transfer Data
     * structured fields are only logged.
     */
    public void setFTDft(FTDft ftDft) {
        this.ftDft = ftDft;
    }

    public void addScreenUpdateListener(ScreenUpdateListener listener) {
        screenListeners.add(listener);
    }

    /**
     * Process a 3270 data stream record.
     */
    public void processRecord(byte[] data, int offset, int length, boolean erase) {
        // An empty record has no command byte, so nothing happens, not even the Unicode
        // translation and change marking below.
        if (length == 0) return;

        // Masking with 0xff turns the signed byte into 0..255 so it can match case labels such as
        // 0xf1.
        int command = data[offset] & 0xff;

        log.info(">>> CMD: " + DS3270Constants.commandName(command)
            + " (0x" + String.format("%02x", command) + ") " + length + " bytes");

        switch (command) {
            case 0x01: // Write
            case 0xf1: // SNA Write
                processWrite(data, offset, length, false);
                break;

            case 0x05: // Erase/Write
            case 0xf5: { // SNA Erase/Write
                log.info(">>> ERASE/WRITE: clearing screen (default size)");
                // Dimensions are captured before erase because erase(false) may switch the buffer
                // size; listeners are told only when rows or columns actually differ afterwards.
                int oldRowsEW = screen.getRows();
                int oldColsEW = screen.getCols();
                screen.erase(false);
                // erase(false) selects the default size; processWrite then clears the cells again
                // through clearFirst before applying orders.
                processWrite(data, offset, length, true);
                if (oldRowsEW != screen.getRows() || oldColsEW != screen.getCols()) {
                    notifyScreenSizeChanged();
                }
                break;
            }

            case 0x0d: // Erase/Write Alternate
            case 0x7e: { // SNA Erase/Write Alternate
                log.info(">>> ERASE/WRITE ALTERNATE: clearing screen (alt size)");
                int oldRowsEWA = screen.getRows();
                int oldColsEWA = screen.getCols();
                // Same flow as Erase/Write, but erase(true) selects the alternate size; a switch
                // from, say, 24x80 to 27x132 fires one onScreenSizeChanged with the new rows and
                // columns.
                screen.erase(true);
                processWrite(data, offset, length, true);
                if (oldRowsEWA != screen.getRows() || oldColsEWA != screen.getCols()) {
                    notifyScreenSizeChanged();
                }
                break;
            }

            case 0x02: // Read Buffer
            case 0xf2: // SNA Read Buffer
                processReadBuffer();
                break;

            case 0x06: // Read Modified
            case 0xf6: // SNA Read Modified
                // The file transfer handler gets the first claim on Read Modified; the screen
                // reply is built only when no handler is set or its readModified() returns false.
                if (ftDft == null || !ftDft.readModified()) {
                    processReadModified(false);
                }
                break;

            case 0x0e: // Read Modified All
            case 0x6e: // SNA Read Modified All
                // Read Modified All never consults the file transfer handler.
                processReadModified(true);
                break;

            case 0x11: // Write Structured Field
            case 0xf3: // SNA Write Structured Field
                processWriteStructuredField(data, offset, length);
                break;

            case 0x0f: // Erase All Unprotected
            case 0x6f: // SNA Erase All Unprotected
                log.info(">>> EAU: erasing all unprotected fields");
                screen.eraseAllUnprotected();
                break;

            case 0x03: // No Operation
                log.info(">>> NOP command");
                break;

            default:
                log.warning(">>> UNKNOWN 3270 command: " + String.format("0x%02x", command));
                break;
        }

        // Translate EBCDIC→Unicode for all commands.
        screen.translateToUnicode();
        // Every cell is flagged as changed, whichever command ran and however many cells it
        // touched, including read commands that changed nothing.
        screen.markAllChanged();

        // After ERASE/WRITE or WRITE ALT, dump screen content as text
        if (command == 0x7e
                || command == 0x0d
                || command == 0xf5
                || command == 0x05) {
            // Diagnostic dump only: it logs at most the first five rows that hold a visible
            // character, each numbered and trimmed of trailing blanks; blank rows are skipped and
            // do not count toward the five.
            int rows = screen.getRows();
            int cols = screen.getCols();
            StringBuilder sb = new StringBuilder();
            int rowsDumped = 0;
            for (int row = 0; row < rows && rowsDumped < 5; row++) {
                StringBuilder line = new StringBuilder();
                boolean hasContent = false;
                for (int col = 0; col < cols; col++) {
                    int addr = row * cols + col;
                    ExtendedAttribute ea = screen.getCell(addr);
                    int fa = screen.getFieldAttributeAt(addr);
                    // Cells in a field whose attribute faIsZero accepts are masked as '*', so
                    // their characters never reach the log.
                    if (DS3270Constants.faIsZero(fa)) {
                        // Non-display field — show * if there are characters
                        if (ea.ucs4 > 0x20 && ea.ucs4 != 0xff) {
                            line.append('*');
                            hasContent = true;
                        } else {
                            line.append(' ');
                        }
                    } else {
                        // Displayable field — show actual character
                        if (ea.ucs4 > 0x20 && ea.ucs4 != 0xff) {
                            line.append(ea.ucs4);
                            hasContent = true;
                        } else {
                            line.append(' ');
                        }
                    }
                }
                if (hasContent) {
                    sb.append(String.format("  %02d: %s\n", row, line.toString().stripTrailing()));
                    rowsDumped++;
                }
            }
            if (sb.length() > 0) {
                log.info("Screen content after " + DS3270Constants.commandName(command) + ":\n" + sb.toString());
            }
        }
    }

    /**
     * Process SSCP-LU data.
     *
     * SSCP-LU data is like a simplified 3270 command stream:
     * a few bytes are control characters, all others are
     * EBCDIC characters to display.
     */
    public void processSscpLuData(byte[] data, int offset, int len) {
        // baddr is a local copy of the cursor address that advances per character; it is written
        // back only after the whole record is processed.
        int maxPos = screen.getRows() * screen.getCols();
        int baddr = screen.getCursorAddress();
        int cols = screen.getCols();

        for (int i = offset; i < offset + len; i++) {
            int c = data[i] & 0xff;

            switch (c) {
                case 0x00:
                    // NULL — skip
                    break;
                case 0x0c:
                    // Clear screen
                    screen.clear();
                    baddr = 0;
                    break;
                case 0x0d:
                    // CR (Carriage Return) — move to start of current row
                    baddr = (baddr / cols) * cols;
                    break;
                case 0x15:
                    // Move to start of next row
                    baddr = ((baddr / cols) + 1) * cols;
                    if (baddr >= maxPos) {
                        baddr = 0;
                    }
                    break;
                default: {
                    // EBCDIC character — write to screen
                    ExtendedAttribute ea = screen.getCell(baddr);
                    ea.ec = (byte) c;
                    ea.ucs4 = translator.ebcdicToUnicode(c);
                    // The modulo wraps the last cell to the first, e.g. 1919 becomes 0 on a 24x80
                    // screen.
                    baddr = (baddr + 1) % maxPos;
                    break;
                }
            }
        }

        screen.setCursorAddress(baddr);
        screen.translateToUnicode();
        screen.markAllChanged();
    }

    // ---- Write command processing ----

    /**
     * Process Write / Erase Write commands.
     * Parses the WCC and order stream.
     */
    private void processWrite(byte[] data, int offset, int totalLen, boolean clearFirst) {
        // Without a WCC no orders are parsed; for the erase variants the caller has already erased
        // the screen.
        if (totalLen < 2) {
            return;
        }

        int p = offset + 1; // skip command byte
        int wcc = data[p] & 0xff;
        p++;

        // Process WCC
        boolean wccReset = DS3270Constants.wccReset(wcc);
        boolean wccAlarm = DS3270Constants.wccSoundAlarm(wcc);
        boolean wccKbdRestore = DS3270Constants.wccKeyboardRestore(wcc);
        boolean wccResetMdt = DS3270Constants.wccResetMDT(wcc);

        log.fine("WCC: " + String.format("0x%02x", wcc)
            + " reset=" + wccReset + " alarm=" + wccAlarm
            + " kbdRestore=" + wccKbdRestore + " resetMdt=" + wccResetMdt);

        // Cleared before any order is parsed, so only attributes already in the buffer lose their
        // MDT; attributes created later in this record take their byte from their own order.
        if (wccResetMdt) {
            resetAllMDT();
        }

        if (wccReset) {
            log.fine("WCC reset: clearing default attributes");
        }

        // Clear buffer for Erase/Write
        if (clearFirst) {
            screen.clear();
            log.fine("Cleared screen for Erase/Write");
        }

        // Attributes applied to written characters (set by SA, reset by SF/SFE)
        byte curFg = 0;
        byte curBg = 0;
        int curGr = 0;
        // curCs applies only to data characters and Repeat to Address; Graphic Escape overrides it
        // with 4 for a single cell.
        byte curCs = 0;

        int end = offset + totalLen;
        // Parsing starts at the screen's stored buffer address, not at zero, so a Write without
        // SBA continues where the previous one stopped; orders that move the position store it
        // back with setBufferAddress.
        int bufPos = screen.getBufferAddress();
        // Cell count used for every wrap-around below, e.g. 24x80 gives 1920.
        int maxPos = screen.getRows() * screen.getCols();

        // Process orders and data
        while (p < end) {
            int c = data[p] & 0xff;

            switch (c) {
                case 0x05: {
                    // Program Tab — advance to next unprotected position
                    bufPos = screen.findNextUnprotected(bufPos);
                    screen.setBufferAddress(bufPos);
                    p++;
                    break;
                }

                case 0x08: {
                    // Graphic Escape: next byte is a graphic character
                    if (p + 1 >= end) { p = end; break; }
                    int geCh = data[p + 1] & 0xff;
                    ExtendedAttribute geEa = screen.getCell(bufPos);
                    geEa.fa = 0;
                    geEa.ec = (byte) geCh;
                    // Character set 4 is forced for this cell only; curCs stays unchanged for the
                    // characters that follow.
                    geEa.cs = 4;  // graphic character set
                    geEa.fg = curFg;
                    geEa.bg = curBg;
                    geEa.gr = (byte) curGr;
                    bufPos = (bufPos + 1) % maxPos;
                    screen.setBufferAddress(bufPos);
                    p += 2;
                    break;
                }

                case 0x11: {
                    // Set Buffer Address
                    if (p + 2 >= end) { p = end; break; }
                    bufPos = DS3270Constants.decodeAddress(
                        data[p + 1] & 0xff, data[p + 2] & 0xff);
                    // Decoded addresses beyond the screen wrap, e.g. 2000 on a 1920-cell screen
                    // becomes 80.
                    if (bufPos >= maxPos) bufPos %= maxPos;
                    screen.setBufferAddress(bufPos);
                    log.finest("SBA " + bufPos + " (row=" + bufPos / screen.getCols() + " col=" + bufPos % screen.getCols() + ")");
                    p += 3;
                    break;
                }

                case 0x12: {
                    // Erase Unprotected to Address
                    if (p + 2 >= end) { p = end; break; }
                    int endPos = DS3270Constants.decodeAddress(
                        data[p + 1] & 0xff, data[p + 2] & 0xff);
                    if (endPos >= maxPos) endPos %= maxPos;
                    // Walk from bufPos to endPos (exclusive), erase characters in unprotected fields
                    while (bufPos != endPos) {
                        ExtendedAttribute eaEua = screen.getCell(bufPos);
                        if (!eaEua.isFieldAttribute()) {
                            // Protection comes from the governing attribute found by
                            // findFieldAttribute; a negative result counts as unprotected, so the
                            // cell is erased.
                            int fa = screen.findFieldAttribute(bufPos);
                            boolean faProt = (fa >= 0) && DS3270Constants.faIsProtected(screen.getCell(fa).fa & 0xff);
                            if (!faProt) {
                                eaEua.ec = 0;
                                eaEua.ucs4 = 0;
                            }
                        }
                        bufPos = (bufPos + 1) % maxPos;
                    }
                    screen.setBufferAddress(bufPos);
                    p += 3;
                    break;
                }

                case 0x13: {
                    // Insert Cursor
                    screen.setCursorAddress(bufPos);
                    log.finest("IC at " + bufPos);
                    p++;
                    break;
                }

                case 0x1d: {
                    // Start Field
                    if (p + 1 >= end) { p = end; break; }
                    int fa = data[p + 1] & 0xff;
                    ExtendedAttribute ea = screen.getCell(bufPos);
                    ea.clear();
                    // The 0x02 bit of the attribute byte is always cleared before it is stored,
                    // the same masking applyExtendedAttribute uses for type 0xc0.
                    ea.fa = (byte) (fa & 0xfd);
                    ea.ec = 0;
                    ea.ucs4 = ' ';
                    // Reset per-field attributes to defaults
                    curFg = 0;
                    curBg = 0;
                    curGr = 0;
                    curCs = 0;
                    // SF only ever sets the formatted flag to true; updateFormatted() runs again
                    // after the whole order stream.
                    screen.setFormatted(true);
                    bufPos = (bufPos + 1) % maxPos;
                    screen.setBufferAddress(bufPos);
                    log.finest("SF fa=" + String.format("0x%02x", fa));
                    p += 2;
                    break;
                }

                case 0x28: {
                    // Set Attribute
                    if (p + 2 >= end) { p = end; break; }
                    // SA sets the attributes applied to subsequent data characters
                    int type = data[p + 1] & 0xff;
                    int value = data[p + 2] & 0xff;

                    // Unknown types and unlisted highlighting values are ignored, leaving the
                    // current state unchanged, while the order still consumes three bytes.
                    switch (type) {
                        case 0x41: // highlighting
                            switch (value) {
                                case 0x00:
                                case 0xf0:
                                    curGr = 0; break;
                                case 0xf1: // blink
                                    curGr = 1; break;
                                case 0xf2: // reverse
                                    curGr = 2; break;
                                case 0xf4: // underscore
                                    curGr = 4; break;
                                case 0xf8: // intensify
                                    curGr = 8; break;
                            }
                            break;
                        case 0x42: // foreground
                            curFg = (byte) value;
                            break;
                        case 0x43: // character set
                            curCs = (byte) value;
                            break;
                        case 0x45: // background
                            curBg = (byte) value;
                            break;
                    }
                    // SA does NOT write a character — just sets attribute state
                    p += 3;
                    break;
                }

                case 0x29: {
                    // Start Field Extended
                    if (p + 1 >= end) { p = end; break; }
                    int nattr = data[p + 1] & 0xff;
                    // The order needs 2 + 2*nattr bytes, e.g. nattr 2 needs 6 bytes from p; if
                    // they do not all fit, parsing stops without touching the cell.
                    if (p + 2 + nattr * 2 > end) { p = end; break; }

                    ExtendedAttribute ea = screen.getCell(bufPos);
                    ea.clear();
                    ea.ec = 0;
                    ea.ucs4 = ' ';
                    curFg = 0;
                    curBg = 0;
                    curGr = 0;
                    curCs = 0;

                    // Pairs are applied in order, so a type given twice keeps its last value.
                    for (int a = 0; a < nattr; a++) {
                        int type = data[p + 2 + a * 2] & 0xff;
                        int value = data[p + 2 + a * 2 + 1] & 0xff;
                        applyExtendedAttribute(ea, type, value);
                    }

                    // A zero fa here means no 0xc0 pair was given or its value masked to zero;
                    // either way the default byte 0xc0 is stored.
                    if (ea.fa == 0) {
                        // No field attribute given — use default
                        ea.fa = (byte) 0xc0;
                    }
                    screen.setFormatted(true);
                    bufPos = (bufPos + 1) % maxPos;
                    screen.setBufferAddress(bufPos);
                    p += 2 + nattr * 2;
                    break;
                }

                case 0x2c: {
                    // Modify Field
                    if (p + 1 >= end) { p = end; break; }
                    int nattr = data[p + 1] & 0xff;
                    if (p + 2 + nattr * 2 > end) { p = end; break; }

                    // Attributes change on the field attribute governing bufPos, not on bufPos
                    // itself, and bufPos does not move; with no attribute found, the pairs are
                    // skipped but still consumed.
                    int firstAddr = screen.findFieldAttribute(bufPos);
                    if (firstAddr >= 0) {
                        ExtendedAttribute fieldEa = screen.getCell(firstAddr);
                        for (int a = 0; a < nattr; a++) {
                            int type = data[p + 2 + a * 2] & 0xff;
                            int value = data[p + 2 + a * 2 + 1] & 0xff;
                            applyExtendedAttribute(fieldEa, type, value);
                        }
                    }
                    p += 2 + nattr * 2;
                    break;
                }

                case 0x3c: {
                    // Repeat to Address
                    if (p + 3 >= end) { p = end; break; }
                    int to = DS3270Constants.decodeAddress(
                        data[p + 1] & 0xff, data[p + 2] & 0xff);
                    int to_ch = data[p + 3] & 0xff;
                    if (to >= maxPos) to %= maxPos;

                    byte fillCs = curCs;
                    // When the character is 0x08 and another byte follows, that byte is the one
                    // repeated, stored with character set 4, and the order takes five bytes
                    // instead of four.
                    if (p + 4 < end && to_ch == 0x08) {
                        // Repeated character is a Graphic Escape character
                        to_ch = data[p + 4] & 0xff;
                        fillCs = 4;
                        p += 5;
                    } else {
                        p += 4;
                    }

                    // Fill from bufPos to 'to' with the character
                    while (bufPos != to) {
                        ExtendedAttribute ea = screen.getCell(bufPos);
                        ea.fa = 0;
                        ea.ec = (byte) to_ch;
                        ea.fg = curFg;
                        ea.bg = curBg;
                        ea.gr = (byte) curGr;
                        ea.cs = fillCs;
                        bufPos = (bufPos + 1) % maxPos;
                    }
                    screen.setBufferAddress(bufPos);
                    break;
                }

                default: {
                    // Data character; control characters are stored as nulls
                    boolean isCtl = c == 0x00 || c == 0x0c || c == 0x0d ||
                                    c == 0x15 || c == 0x19 || c == 0x1c ||
                                    c == 0x1e || c == 0x3f || c == 0xff;

                    ExtendedAttribute ea = screen.getCell(bufPos);
                    ea.fa = 0;
                    if (isCtl) {
                        ea.ec = 0;
                    } else {
                        ea.ec = (byte) c;
                    }
                    ea.fg = curFg;
                    ea.bg = curBg;
                    ea.gr = (byte) curGr;
                    ea.cs = curCs;
                    bufPos = (bufPos + 1) % maxPos;
                    screen.setBufferAddress(bufPos);
                    p++;
                    break;
                }
            }
        }

        // Alarm listeners are called once, after every order in the record has been applied.
        if (wccAlarm) {
            for (ScreenUpdateListener l : screenListeners) {
                l.onSoundAlarm();
            }
        }

        // Lets the screen recompute its formatted flag now that all orders have been applied.
        screen.updateFormatted();
    }

    /**
     * Apply an extended attribute from SFE or MF order parameters.
     * Each attribute is a (type, value) pair.
     */
    private void applyExtendedAttribute(ExtendedAttribute ea, int type, int value) {
        // Shared by SFE, on the new attribute cell, and MF, on an existing one; unknown types and
        // unlisted highlighting values leave the cell unchanged. Highlighting maps 0x00 and 0xf0
        // to 0, and 0xf1, 0xf2, 0xf4 and 0xf8 to 1, 2, 4 and 8.
        switch (type) {
            case 0x41: // highlighting
                switch (value) {
                    case 0x00:
                    case 0xf0: ea.gr = 0; break;
                    case 0xf1: ea.gr = 1; break;  // blink
                    case 0xf2: ea.gr = 2; break;  // reverse
                    case 0xf4: ea.gr = 4; break;  // underscore
                    case 0xf8: ea.gr = 8; break;  // intensify
                }
                break;
            case 0x42: // foreground
                ea.fg = (byte) value;
                break;
            case 0x43: // character set
                ea.cs = (byte) value;
                break;
            case 0x45: // background
                ea.bg = (byte) value;
                break;
            case 0xc0: // 3270 field attribute
                ea.fa = (byte) (value & 0xfd);
                break;
        }
    }

    /**
     * Reset all MDT (Modified Data Tag) bits in the buffer.
     * Called by WCC Reset MDT bit.
     */
    private void resetAllMDT() {
        // Scans every cell but clears FA_MODIFY only in field attribute cells; data cells are
        // never touched.
        int maxPos = screen.getRows() * screen.getCols();
        for (int i = 0; i < maxPos; i++) {
            ExtendedAttribute ea = screen.getCell(i);
            if (ea.isFieldAttribute()) {
                ea.fa &= ~DS3270Constants.FA_MODIFY;
            }
        }
    }

    // ---- Read commands ----

    /**
     * Process Read Buffer command.
     * Sends full buffer with all attributes and characters.
     */
    private void processReadBuffer() {
        // Reply layout: one AID byte, two cursor address bytes, then for each cell either SF plus
        // its attribute byte or its EBCDIC code; a 24x80 screen with no fields gives 3 + 1920 =
        // 1923 bytes.
        outputPos = 0;
        int maxPos = screen.getRows() * screen.getCols();

        outputWrite(0x60); // No AID
        // Cursor address (2 bytes)
        byte[] ctlr = DS3270Constants.encodeAddress(screen.getCursorAddress(),
            screen.getRows(), screen.getCols());
        // encodeAddress takes the current rows and columns, so the two-byte form depends on the
        // screen size.
        outputWrite(ctlr[0] & 0xff);
        outputWrite(ctlr[1] & 0xff);

        // Buffer contents
        for (int i = 0; i < maxPos; i++) {
            ExtendedAttribute ea = screen.getCell(i);
            if (ea.isFieldAttribute()) {
                outputWrite(0x1d); // SF order
                outputWrite(ea.fa & 0xff);
            } else {
                outputWrite(ea.ec & 0xff);
            }
        }

        sendOutput();
    }

    /**
     * Process Read Modified command.
     * Sends modified fields (or all fields for Read Modified All).
     *
     * @param allFields true for Read Modified All
     */
    private void processReadModified(boolean allFields) {
        outputPos = 0;
        int aid = 0x60; // NoAID
        int maxPos = screen.getRows() * screen.getCols();

        outputWrite(aid);
        // Cursor address (2 bytes)
        byte[] ctlr = DS3270Constants.encodeAddress(screen.getCursorAddress(),
            screen.getRows(), screen.getCols());
        outputWrite(ctlr[0] & 0xff);
        outputWrite(ctlr[1] & 0xff);

        // For an unformatted buffer, Read Modified sends only the AID and cursor bytes, while Read
        // Modified All adds every cell's code.
        if (!screen.isFormatted()) {
            // Unformatted buffer — send all characters
            if (allFields) {
                for (int i = 0; i < maxPos; i++) {
                    ExtendedAttribute ea = screen.getCell(i);
                    outputWrite(ea.ec & 0xff);
                }
            }
        } else {
            // Formatted buffer — send only modified fields (or all)
            for (int i = 0; i < maxPos; i++) {
                ExtendedAttribute ea = screen.getCell(i);
                // A field is reported when its attribute has the modified bit or when all fields
                // are requested; each report is SBA with the address of its first data cell,
                // followed by codes up to the next field attribute.
                if (ea.isFieldAttribute() &&
                    (allFields || DS3270Constants.faIsModified(ea.fa & 0xff))) {
                    // Field has been modified or ReadMod All
                    int fieldPos = (i + 1) % maxPos;
                    outputWrite(0x11); // SBA order
                    byte[] fieldAddr = DS3270Constants.encodeAddress(
                        fieldPos, screen.getRows(), screen.getCols());
                    outputWrite(fieldAddr[0] & 0xff);
                    outputWrite(fieldAddr[1] & 0xff);

                    // Send field data
                    int p = fieldPos;
                    while (p < maxPos) {
                        ExtendedAttribute fe = screen.getCell(p);
                        if (fe.isFieldAttribute()) break;
                        outputWrite(fe.ec & 0xff);
                        p = (p + 1) % maxPos;
                        // Ends the walk after a full circle when the screen holds a single field
                        // attribute; p wraps and always stays below maxPos, so the loop condition
                        // alone never stops it.
                        if (p == fieldPos) break; // wrapped around
                    }
                }
            }
        }

        sendOutput();
    }

    // ---- Write Structured Field ----

    /**
     * Process Write Structured Field command.
     */
    private void processWriteStructuredField(byte[] data, int offset, int totalLen) {
        // Fields are read back to back until the record ends or a malformed length is met;
        // whatever follows that point is ignored.
        int end = offset + totalLen;
        int p = offset + 1; // skip command byte

        while (p < end) {
            if (p + 2 > end) break;

            // A two-byte big-endian length that counts its own bytes, e.g. 0x00 0x07 means a
            // 7-byte field.
            int sfLen = ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
            if (sfLen == 0) {
                // Zero length extends to end of data
                sfLen = end - p;
            }

            // A field shorter than length plus id, or one running past the record, ends parsing of
            // the rest of the record.
            if (sfLen < 3 || p + sfLen > end) break;

            int id = data[p + 2] & 0xff;
            log.fine("SF id=" + String.format("0x%02x", id) + " len=" + sfLen);

            switch (id) {
                case 0x01: // Read Partition
                    processSFReadPartition(data, p, sfLen);
                    break;

                case 0x03: // Erase/Reset
                    if (sfLen >= 4) {
                        // 0x80 in the byte after the id selects erase(true), any other value
                        // erase(false); listeners are notified even if the size stays the same.
                        boolean alternate = (data[p + 3] & 0xff) == 0x80;
                        screen.erase(alternate);
                        notifyScreenSizeChanged();
                    }
                    break;

                case 0x09: // Set Reply Mode
                    if (sfLen >= 5) {
                        // The mode is taken from the fifth byte of the field, skipping the byte at
                        // p+3.
                        screen.setReplyMode(data[p + 4]);
                    }
                    break;

                case 0xd0: // Transfer Data
                    // DFT file transfer
                    if (ftDft != null) {
                        // The whole field, starting at its length bytes, is passed on.
                        ftDft.processStructuredField(data, p, sfLen);
                    } else {
                        log.fine("SF_TRANSFER_DATA received but ftDft is null");
                    }
                    break;

                case 0x40:
                    // Encapsulated 3270 data stream
                    if (sfLen > 5) {
                        // The payload after a four-byte header is parsed as a full record, getting
                        // its own translation, change marking and, for erase variants, its own log
                        // dump; sfLen > 5 guarantees a command byte plus at least one more.
                        processRecord(data, p + 4, sfLen - 4, false);
                    }
                    break;

                case 0x0c:
                    // Ignored
                    break;

                default:
                    log.fine("Unknown SF id: " + String.format("0x%02x", id));
                    break;
            }

            // Advancing by sfLen lands on the next field's length bytes; a zero length consumed
            // the rest of the record, so the loop ends.
            p += sfLen;
        }
    }

    /**
     * Process Read Partition structured field.
     * Handles Query, Query List, and various Read commands.
     */
    private void processSFReadPartition(byte[] data, int sfStart, int sfLen) {
        // Needs length, id, partition and type bytes, and shorter fields are ignored; the
        // partition byte is only logged.
        if (sfLen < 5) return;
        int partition = data[sfStart + 3] & 0xff;
        int type = data[sfStart + 4] & 0xff;

        // Debug: dump the SF bytes (at most 32)
        StringBuilder hex = new StringBuilder();
        // At most 32 bytes are logged, whatever the field length.
        for (int i = 0; i < sfLen && i < 32; i++) {
            hex.append(String.format("%02x ", data[sfStart + i] & 0xff));
        }
        log.info("ReadPartition raw: " + hex.toString().trim()
            + " partition=" + String.format("0x%02x", partition)
            + " type=" + String.format("0x%02x", type));

        switch (type) {
            case 0xf2: // Read Buffer
                processReadBuffer();
                break;

            case 0x6e: // Read Modified All
                processReadModified(true);
                break;

            case 0xf6: // Read Modified
                processReadModified(false);
                break;

            case 0x02:
                // Query: send all query replies
                log.info("ReadPartition Query \u2014 sending all query replies");
                sendAllQueryReplies();
                break;

            case 0x03:
                // Query List
                if (sfLen >= 6) {
                    int qrType = data[sfStart + 5] & 0xff;
                    log.info("ReadPartition QueryList type=" + String.format("0x%02x", qrType));
                    // 0x80 and 0x40 request every reply, while 0x00 is followed by a list of codes
                    // running to the end of the field; any other value sends nothing.
                    if (qrType == 0x80 || qrType == 0x40) {
                        sendAllQueryReplies();
                    } else if (qrType == 0x00) {
                        // List of qualifier codes
                        byte[] qrList = new byte[sfLen - 6];
                        System.arraycopy(data, sfStart + 6, qrList, 0, qrList.length);
                        StringBuilder codes = new StringBuilder();
                        for (byte code : qrList) {
                            codes.append(String.format("%02x ", code & 0xff));
                        }
                        log.info("Requested QR codes: " + codes.toString().trim());
                        sendRequestedQueryReplies(qrList);
                    }
                } else {
                    // QueryList with no list = same as Query
                    sendAllQueryReplies();
                }
                break;

            default:
                log.fine("Unknown ReadPartition type: " + String.format("0x%02x", type));
                break;
        }
    }

    /**
     * Send all supported query replies.
     */
    private void sendAllQueryReplies() {
        // Maximum dimensions are passed, not the current ones, and the third argument is their
        // product, e.g. 27 rows by 132 columns gives 3564.
        byte[] reply = qrBuilder.buildAllQueryReplies(
            screen.getMaxCols(), screen.getMaxRows(),
            screen.getMaxCols() * screen.getMaxRows());

        // Log query reply hex
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < reply.length; i++) {
            hex.append(String.format("%02x ", reply[i] & 0xff));
            // Breaks the logged hex every 32 bytes.
            if ((i + 1) % 32 == 0) hex.append("\n  ");
        }
        log.info("Query reply (" + reply.length + " bytes):\n  " + hex.toString().trim());

        // Without a sender the built reply is only logged.
        if (outputSender != null) {
            outputSender.send3270Data(reply);
        }
    }

    /**
     * Send requested query replies.
     */
    private void sendRequestedQueryReplies(byte[] qrList) {
        // Sends the full set regardless of the requested codes
        sendAllQueryReplies();
    }

    // ---- Output buffer helpers ----

    private void outputWrite(int b) {
        // Doubles capacity when full, copying the staged bytes: the 32769th byte grows the array
        // from 32768 to 65536, and it never shrinks.
        if (outputPos >= outputBuffer.length) {
            byte[] newBuf = new byte[outputBuffer.length * 2];
            System.arraycopy(outputBuffer, 0, newBuf, 0, outputPos);
            outputBuffer = newBuf;
        }
        // Only the low eight bits of b are stored.
        outputBuffer[outputPos++] = (byte) b;
    }

    /**
     * Copies exactly outputPos bytes so the sender gets an array separate from the reused staging
     * buffer; with no sender the staged bytes are simply dropped.
     */
    private void sendOutput() {
        if (outputSender != null && outputPos > 0) {
            byte[] result = new byte[outputPos];
            System.arraycopy(outputBuffer, 0, result, 0, outputPos);
            outputSender.send3270Data(result);
        }
        outputPos = 0;
    }

    /**
     * Reports the current rows and columns to each listener in the order they were added.
     */
    private void notifyScreenSizeChanged() {
        for (ScreenUpdateListener l : screenListeners) {
            l.onScreenSizeChanged(screen.getRows(), screen.getCols());
        }
    }
}
