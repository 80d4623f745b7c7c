/*
 * Runs IND$FILE transfers end to end over a plain TN3270 connection. The test writes the host's
 * screens and Transfer Data structured fields, and FileTransfer reacts to each screen update by
 * typing the command, replying, and writing or reading the local file. Outcomes come back through
 * the callback into a queue that end() waits on. DFT tests go open, data insert or get, close,
 * then an FT:MSG message, while CUT tests send framed screens.
 */
package org.torvitra.j3270.ft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.quamenex.HostSide.CP037;
import static org.quamenex.HostSide.bytes;
import static org.quamenex.HostSide.concat;
import static org.quamenex.HostSide.ebcdic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quamenex.HostSide;
import org.quamenex.ft.FTConfig;
import org.quamenex.ft.FTConstants;

/**
 * IND$FILE through FileTransfer, with FileTransfer fed screen updates as J3270App feeds them and
 * the host's side of DFT and CUT played by the test.
 */
class FileTransferTest {

    /**
     * The client's reply to an accepted Open or Data Insert: AID 0x88, a two-byte length of 5 that
     * counts itself, then three bytes.
     */
    private static final byte[] DATA_ACK = bytes(0x88, 0x00, 0x05, 0xD0, 0x47, 0x05);

    @TempDir
    Path dir;

    private HostSide host;
    private FileTransfer transfer;
    /**
     * The callback thread fills this queue and the test thread polls it, so a blocking queue
     * carries the result across.
     */
    private final BlockingQueue<String> ends = new LinkedBlockingQueue<>();

    @BeforeEach
    void connect() throws IOException {
        host = HostSide.plain();
        transfer = new FileTransfer(host.client, new FileTransfer.FileTransferCallback() {
            @Override
            public void onTransferStarted() {
            }

            @Override
            public void onTransferRunning() {
            }

            @Override
            public void onBytesTransferred(long totalBytes) {
            }

            @Override
            public void onTransferComplete(String message) {
                ends.add("complete: " + message);
            }

            @Override
            public void onTransferAborted(String message) {
                ends.add("aborted: " + message);
            }
        });
        // Runs each update on the Swing thread and unlocks the keyboard first, because an AID the
        // transfer sent may have left it locked and the transfer must send again.
        host.client.addScreenUpdateListener(() -> SwingUtilities.invokeLater(() -> {
            host.client.getInputProcessor().setKeyboardLocked(false);
            transfer.onScreenUpdated();
        }));
    }

    @AfterEach
    void disconnect() throws IOException {
        host.close();
    }

    private FTConfig config(boolean receive, Path local) {
        FTConfig config = new FTConfig();
        config.setReceive(receive);
        config.setLocalFilename(local.toString());
        config.setHostFilename("HOSTF");
        return config;
    }

    /** Starts a transfer from a screen with one unprotected field and gives the command the host receives. */
    private String start(FTConfig config) throws Exception {
        // Erase/Write with one unprotected field at 0 and IC, so the command is typed from 1.
        host.write(bytes(0xF5, 0x42, 0x1D, 0x40, 0x13));
        // startTransfer returns null when it starts and a message otherwise, as the refused case
        // shows.
        assertNull(transfer.startTransfer(config));
        byte[] enter = host.read3270();
        // The Enter record starts with the AID, two cursor bytes and a three-byte SBA, so the
        // typed text begins at 6.
        return new String(enter, 6, enter.length - 6, CP037);
    }

    /** Sends one Transfer Data structured field and gives the terminal's reply. */
    private byte[] transferData(byte[] field) throws IOException {
        // The WSF length counts its own two bytes: a 33-byte Open gives 35, sent as 0x00 0x23.
        int len = field.length + 2;
        host.write(concat(bytes(0xF3, len >> 8, len & 0xFF), field));
        return host.read3270();
    }

    private void open(String name) throws IOException {
        byte[] field = new byte[33];
        field[0] = (byte) 0xD0;
        field[2] = 0x12;
        // The seven-byte name goes to 26-32. Both names used here are seven characters, and a
        // shorter one would make arraycopy throw.
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, field, 26, 7);
        assertArrayEquals(DATA_ACK, transferData(field));
    }

    private static byte[] dataInsertField(byte[] data) {
        int len = data.length + 5;
        // The inner length covers the data plus five header bytes: "one\r\n" gives 10, sent as
        // 0x00 0x0A.
        return concat(bytes(0xD0, 0x47, 0x04, 0xC0, 0x80, 0x61, len >> 8, len & 0xFF), data);
    }

    private void dataInsert(byte[] data) throws IOException {
        assertArrayEquals(DATA_ACK, transferData(dataInsertField(data)));
    }

    private void close() throws IOException {
        // Close is answered with its own reply rather than DATA_ACK.
        assertArrayEquals(bytes(0x88, 0x00, 0x05, 0xD0, 0x41, 0x09), transferData(bytes(0xD0, 0x41, 0x12)));
    }

    private void hostMessage(String text) throws IOException {
        open("FT:MSG ");
        // The message ends with '$', and its TRANS code decides whether the transfer completes or
        // aborts.
        dataInsert((text + "$").getBytes(StandardCharsets.US_ASCII));
        close();
    }

    private String end() throws InterruptedException {
        // poll returns null after five seconds, which turns a transfer that never ends into a
        // failed assertion.
        String end = ends.poll(5, TimeUnit.SECONDS);
        assertNotNull(end, "the transfer did not end");
        return end;
    }

    @Test
    void dftReceiveWritesTheHostDataAndKeepsTheFile() throws Exception {
        Path local = dir.resolve("got.txt");
        assertEquals("IND$FILE GET HOSTF ASCII CRLF", start(config(true, local)));
        open("FT:DATA");
        dataInsert(ebcdic("one\r\ntwo\r\n"));
        close();
        hostMessage("TRANS03 File transfer complete");
        assertEquals("complete: Transfer complete.", end());
        // The host's CRLF line ends are stored as LF, and the completion text is the client's own
        // rather than the host's.
        assertEquals("one\ntwo\n", Files.readString(local));
    }

    @Test
    void dftSendAnswersGetsWithCrLfLinesThenEndOfFile() throws Exception {
        Path local = Files.writeString(dir.resolve("put.txt"), "a\nb\n");
        assertEquals("IND$FILE PUT HOSTF ASCII CRLF", start(config(false, local)));
        open("FT:DATA");
        byte[] reply = transferData(bytes(0xD0, 0x46, 0x11, 0x01, 0x04, 0x00, 0x80));
        // The first length, 0x16, covers all 22 bytes after the AID. The inner 0x0B is the six
        // data bytes plus five.
        assertArrayEquals(bytes(0x88, 0x00, 0x16, 0xD0, 0x46, 0x05, 0x63, 0x06, 0, 0, 0, 0, 0xC0, 0x80, 0x61, 0x00, 0x0B),
                Arrays.copyOf(reply, 17));
        // Each LF of the local file goes out as CR LF in CP037.
        assertEquals("a\r\nb\r\n", new String(reply, 17, reply.length - 17, CP037));
        // A Read Modified meanwhile gets the saved Get reply again
        host.write(bytes(0x06));
        assertArrayEquals(reply, host.read3270());
        // With the file used up, the next Get receives this reply instead of data.
        assertArrayEquals(bytes(0x88, 0x00, 0x09, 0xD0, 0x46, 0x08, 0x69, 0x04, 0x22, 0x00),
                transferData(bytes(0xD0, 0x46, 0x11, 0x01, 0x04, 0x00, 0x80)));
        close();
        hostMessage("TRANS03 File transfer complete");
        assertEquals("complete: Transfer complete.", end());
    }

    @Test
    void dftTextSendWithoutRemapOrCrTranslatesUtf8Characters() throws Exception {
        FTConfig config = config(false, Files.writeString(dir.resolve("utf8.txt"), "\u00E9\n"));
        config.setRemapFlag(false);
        config.setCrFlag(false);
        start(config);
        open("FT:DATA");
        byte[] reply = transferData(bytes(0xD0, 0x46, 0x11, 0x01, 0x04, 0x00, 0x80));
        // The UTF-8 é is read as one character and sent as one CP037 byte, and with crFlag off the
        // LF goes alone.
        assertArrayEquals(bytes(0x51, 0x25), Arrays.copyOfRange(reply, 17, reply.length));
    }

    @Test
    void cancelledReceiveAnswersTheNextDataInsertWithAnErrorAndDropsTheFile() throws Exception {
        Path local = dir.resolve("partial.txt");
        start(config(true, local));
        open("FT:DATA");
        dataInsert(ebcdic("one\r\n"));
        transfer.cancel();
        // After cancel, the next Data Insert is refused with this reply in place of DATA_ACK, and
        // the partly written file is removed.
        assertArrayEquals(bytes(0x88, 0x00, 0x09, 0xD0, 0x47, 0x08, 0x69, 0x04, 0x01, 0x00),
                transferData(dataInsertField(ebcdic("two\r\n"))));
        assertEquals("aborted: Transfer cancelled by user", end());
        assertFalse(Files.exists(local));
    }

    @Test
    void refusedAndFailedReceivesLeaveNoFile() throws Exception {
        Path existing = Files.writeString(dir.resolve("existing.txt"), "keep");
        // An existing local file with overwrite unset stops the transfer before anything is sent,
        // and the file keeps its content.
        assertEquals("Local file already exists and overwrite is not permitted.",
                transfer.startTransfer(config(true, existing)));
        assertEquals("keep", Files.readString(existing));

        Path local = dir.resolve("missing.txt");
        start(config(true, local));
        hostMessage("TRANS13 Host file HOSTF not found");
        assertEquals("aborted: TRANS13 Host file HOSTF not found", end());
        // A host error message aborts with the host's text and leaves no local file.
        assertFalse(Files.exists(local));
    }

    @Test
    void cutReceiveFromControlCodeDataAndCompleteFrames() throws Exception {
        Path local = dir.resolve("cut.txt");
        host.write(bytes(0xF5, 0x42));
        assertNull(transfer.startTransfer(config(true, local)));
        byte[] enter = host.read3270();
        // On the unformatted screen the Enter carries no SBA, so the 29-character command follows
        // the AID and cursor at 3.
        assertEquals("IND$FILE GET HOSTF ASCII CRLF", new String(enter, 3, 29, CP037));

        // Host acknowledges: control code 0x8181; the terminal answers with Enter
        host.write(bytes(0xF1, 0x42, 0x11, 0x40, 0x40, 0xC3, 0x40, 0x81, 0x81));
        assertEquals(0x7D, host.read3270()[0]);
        // Data frame: 6-bit length at 3-4, data from 5
        byte[] data = ebcdic("Hello\n");
        host.write(concat(bytes(0xF1, 0x42, 0x11, 0x40, 0x40, 0xC1, 0x40, 0x40, FTConstants.to6(0),
                FTConstants.to6(data.length)), data));
        assertEquals(0x7D, host.read3270()[0]);
        // Transfer complete
        host.write(bytes(0xF1, 0x42, 0x11, 0x40, 0x40, 0xC3, 0x40, 0x81, 0x89));
        assertEquals(0x7D, host.read3270()[0]);
        assertEquals("complete: Transfer complete.", end());
        assertEquals("Hello\n", Files.readString(local));
    }

    @Test
    void cutSendWithoutRemapReadsUtf8Characters() throws Exception {
        FTConfig config = config(false, Files.writeString(dir.resolve("cut-utf8.txt"), "\u00E9\n"));
        config.setRemapFlag(false);
        host.write(bytes(0xF5, 0x42));
        assertNull(transfer.startTransfer(config));
        host.read3270();
        host.write(bytes(0xF1, 0x42, 0x11, 0x40, 0x40, 0xC3, 0x40, 0x81, 0x81));
        assertEquals(0x7D, host.read3270()[0]);
        // Data request: the terminal answers with the frame's length at 5-6 and its data from 7
        host.write(bytes(0xF1, 0x42, 0x11, 0x40, 0x40, 0xC2, 0x40, 0x40, FTConstants.to6(1)));
        // Record bytes 8-12 hold the length 3 and the data: é as one byte, then CR and LF for the
        // LF, since crFlag is not cleared here.
        assertArrayEquals(bytes(FTConstants.to6(0), FTConstants.to6(3), 0x51, 0x0D, 0x25),
                Arrays.copyOfRange(host.read3270(), 3 + 5, 3 + 10));
    }
}
