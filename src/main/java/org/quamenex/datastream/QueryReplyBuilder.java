/*
 * Assembles the byte reply to a Read Partition Query: one AID byte followed by nine query-reply
 * structured fields, each framed by appendQueryReply with a length, the query-reply SFID and a
 * type code. Each build method returns one field's body as a fixed byte layout, with sizes written
 * as 16-bit big-endian values. The alphanumeric-partitions body reads its size from the shared
 * ScreenBuffer, while the usable-area and implicit-partition bodies use the cols and rows passed
 * in. The summary body lists the same type codes, in the same order, that buildAllQueryReplies
 * emits.
 */
package org.quamenex.datastream;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import org.quamenex.screen.ScreenBuffer;

/**
 * Builds TN3270E QueryReply structured fields.
 * <p>
 * Generates replies for all Read Partition Query requests.
 */
public class QueryReplyBuilder {

    private static final Logger log = Logger.getLogger(QueryReplyBuilder.class.getName());

    /**
     * Read only by buildAlphaPartitions, so that body follows the buffer's maximum dimensions, not
     * the cols and rows given to buildAllQueryReplies.
     */
    private final ScreenBuffer screen;

    public QueryReplyBuilder(ScreenBuffer screen) {
        this.screen = screen;
    }

    /**
     * Build a complete QueryReply response containing all supported QR types.
     *
     * @param cols Number of columns
     * @param rows Number of rows
     * @param addMap Addressing mode; currently not used
     */
    public byte[] buildAllQueryReplies(int cols, int rows, int addMap) {
        // 512 is only an initial capacity; the stream grows if the replies are larger.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);

        // The AID byte comes first, once, ahead of all structured fields; the order of the appends
        // below fixes the order of the fields in the reply.
        baos.write(AID_SF);

        appendQueryReply(baos, Q_SUMMARY, buildSummary());
        appendQueryReply(baos, Q_USABLE_AREA, buildUsableArea(cols, rows, addMap));
        appendQueryReply(baos, Q_ALPHA_PARTITIONS, buildAlphaPartitions(rows));
        appendQueryReply(baos, Q_CHARSETS, buildCharsets());
        appendQueryReply(baos, Q_COLOR, buildColor());
        appendQueryReply(baos, Q_HIGHLIGHTING, buildHighlighting());
        appendQueryReply(baos, Q_REPLY_MODES, buildReplyModes());
        // A fixed 4096 is passed, so both size pairs in the DDM body are 0x10 0x00.
        appendQueryReply(baos, Q_DDM, buildDdm(4096));
        appendQueryReply(baos, Q_IMPLICIT_PARTITION, buildImplicitPartition(cols, rows));

        log.info("Built " + baos.size() + " bytes of query replies");
        return baos.toByteArray();
    }

    private void appendQueryReply(ByteArrayOutputStream baos, int qrType, byte[] data) {
        // The length counts the two length bytes, the SFID byte and the type byte as well as the
        // body: the nine-byte summary body gives len 13, written as 0x00 0x0D.
        int len = 4 + data.length;
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the masks split the
        // length into high and low bytes; lengths above 65535 would lose their upper bits.
        baos.write((len >> 8) & 0xFF);
        baos.write(len & 0xFF);
        baos.write(SFID_QUERY_REPLY);
        baos.write(qrType);
        baos.write(data, 0, data.length);
    }

    private byte[] buildSummary() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // One byte per type code in SUPPORTED_QR order, so the summary body is nine bytes long.
        for (int qr : SUPPORTED_QR) {
            baos.write(qr);
        }
        return baos.toByteArray();
    }

    private byte[] buildUsableArea(int cols, int rows, int addMap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(19);

        baos.write(1);
        baos.write(0x00);

        // Columns and rows go out as 16-bit big-endian values; 80 columns become 0x00 0x50 and 24
        // rows become 0x00 0x18.
        baos.write((cols >> 8) & 0xFF);
        baos.write(cols & 0xFF);
        baos.write((rows >> 8) & 0xFF);
        baos.write(rows & 0xFF);
        baos.write(1);
        baos.write(0x00);
        baos.write(0x0A);
        baos.write(0x02);
        baos.write(0xE5);
        baos.write(0x00);
        baos.write(0x02);

        baos.write(0x00);
        baos.write(0x6F);
        baos.write(SW_3279_2);
        baos.write(SH_3279_2);

        // Total cells
        int totalCells = cols * rows;
        // Same 16-bit layout: 80 by 24 gives 1920, written as 0x07 0x80; products above 65535 keep
        // only their low 16 bits.
        baos.write((totalCells >> 8) & 0xFF);
        baos.write(totalCells & 0xFF);

        return baos.toByteArray();
    }

    private byte[] buildAlphaPartitions(int rows) {

        // The size comes from the ScreenBuffer, not from the rows argument; an 80 by 24 buffer
        // yields 1920, written as 0x07 0x80 between two zero bytes.
        int total_chars = screen.getMaxCols() * screen.getMaxRows();

        ByteArrayOutputStream baos = new ByteArrayOutputStream(4);

        baos.write(0x00);
        baos.write((total_chars >> 8) & 0xFF);
        baos.write(total_chars & 0xFF);
        baos.write(0x00);
        return baos.toByteArray();
    }

    private byte[] buildCharsets() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
        baos.write(0x82);
        baos.write(0x00);

        // The same cell width and height constants as in the usable-area body.
        baos.write(SW_3279_2);
        baos.write(SH_3279_2);

        baos.write(0x00);
        baos.write(0x00);
        baos.write(0x00);
        baos.write(0x00);

        baos.write(0x07);
        baos.write(0x00);

        baos.write(0x10);
        baos.write(0x00);

        baos.write(0x02);
        baos.write(0xB9);
        baos.write(0x00);

        baos.write(0x25);
        baos.write(0x01);
        baos.write(0x00);

        baos.write(0xF1);
        baos.write(0x03);

        baos.write(0xC3);
        baos.write(0x01);
        baos.write(0x36);

        return baos.toByteArray();
    }

    private byte[] buildColor() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(36);
        baos.write(0x00);
        baos.write(0x10);

        baos.write(0x00);
        baos.write(0xF4);

        // One pair per color value 0xF1..0xFF
        for (int scheme = 0xF1; scheme < (0xF1 + 16 - 1); scheme++) {
            // The loop bound is 0xF1 + 15, so scheme runs 0xF1 through 0xFF: fifteen identical
            // byte pairs, 30 bytes after the four header bytes.
            baos.write(scheme);
            baos.write(scheme);
        }

        return baos.toByteArray();
    }

    private byte[] buildHighlighting() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(11);

        // The leading 0x05 matches the five byte pairs that follow it.
        baos.write(0x05);
        baos.write(0x00);
        baos.write(0xF0);

        baos.write(0xF1);
        baos.write(0xF1);

        baos.write(0xF2);
        baos.write(0xF2);

        baos.write(0xF4);
        baos.write(0xF4);

        baos.write(0xF8);
        baos.write(0xF8);

        return baos.toByteArray();
    }

    private byte[] buildReplyModes() {
        return new byte[] { 0, 1, 2 }; // supported Query reply modes field
    }

    private byte[] buildDdm(int bufferSize) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(8);

        baos.write(0x00);
        baos.write(0x00);

        // The buffer size is written twice as a 16-bit big-endian pair; 4096 gives 0x10 0x00 each
        // time, and values above 65535 keep only their low 16 bits.
        baos.write((bufferSize >> 8) & 0xFF);
        baos.write(bufferSize & 0xFF);
        baos.write((bufferSize >> 8) & 0xFF);
        baos.write(bufferSize & 0xFF);

        baos.write(1);
        baos.write(1);

        return baos.toByteArray();
    }

    private byte[] buildImplicitPartition(int cols, int rows) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(22);
        baos.write(0x00);
        baos.write(0x00);
        baos.write(0x0B);
        baos.write(0x01);
        baos.write(0x00);
        baos.write(0x00);
        // These two values are fixed at 80 and 24 whatever cols and rows are; the passed-in size
        // follows in the last four bytes.
        baos.write(80);
        baos.write(0x00);
        baos.write(24);
        baos.write((cols >> 8) & 0xFF);
        baos.write(cols & 0xFF);
        baos.write((rows >> 8) & 0xFF);
        baos.write(rows & 0xFF);

        return baos.toByteArray();
    }

    /**
     * Written once as the first byte of the reply, before any structured field.
     */
    private static final int AID_SF = 0x88;

    private static final int SFID_QUERY_REPLY = 0x81;
    private static final int Q_SUMMARY = 0x80;
    private static final int Q_USABLE_AREA = 0x81;
    private static final int Q_ALPHA_PARTITIONS = 0x84;
    private static final int Q_CHARSETS = 0x85;
    private static final int Q_COLOR = 0x86;
    private static final int Q_HIGHLIGHTING = 0x87;
    private static final int Q_REPLY_MODES = 0x88;
    private static final int Q_DDM = 0x95;
    private static final int Q_IMPLICIT_PARTITION = 0xA6;

    private static final int SW_3279_2 = 9;
    private static final int SH_3279_2 = 12;
    private static final int Xr_3279_2 = 656101;
    private static final int Yr_3279_2 = 131183;

    /**
     * buildSummary sends this array as the summary body, so it lists the same codes in the same
     * order as the appendQueryReply calls in buildAllQueryReplies; keep the two in step when
     * adding a reply type.
     */
    private static final int SUPPORTED_QR[] = {
            Q_SUMMARY, Q_USABLE_AREA, Q_ALPHA_PARTITIONS, Q_CHARSETS, Q_COLOR,
            Q_HIGHLIGHTING, Q_REPLY_MODES, Q_DDM, Q_IMPLICIT_PARTITION
    };

}
