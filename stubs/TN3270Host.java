/*
 * TN3270Host: a stand-in TN3270/TN3270E host for trying j3270 where no mainframe is at hand.
 * It is no mainframe and runs no real application: it speaks the protocol of PROTOCOL.md on
 * 127.0.0.1 (TN3270E negotiation, SSCP-LU prompt, BIND/UNBIND, or plain TN3270 with --tn3270),
 * shows one panel, and answers every key and IND$FILE (DFT) transfer from what the terminal sent.
 *
 * Start: java stubs/TN3270Host.java [port] [folder] [--tn3270]
 *   port    TCP port on 127.0.0.1 (default 3270)
 *   folder  where IND$FILE GET reads and PUT writes host files (default: the current folder)
 */

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TN3270Host {

    static final Charset CP037 = Charset.forName("IBM037");
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
    static final int BINARY = 0, TTYPE = 24, OPT_EOR = 25, TN3270E = 40;
    static final int T_3270 = 0, T_RESPONSE = 2, T_BIND = 3, T_UNBIND = 4, T_SSCP = 7;
    static final int AID_ENTER = 0x7D, AID_CLEAR = 0x6D, AID_PF3 = 0xF3, AID_PF1 = 0xF1;
    static final int CHUNK = 2000;

    static int connections;

    /** CP037 one-to-one with ISO-8859-1 (the JDK also reads NL, 0x15, as LF; CP037 has NEL there). */
    static final char[] E2A = new char[256];
    static final int[] A2E = new int[256];

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        new String(all, CP037).getChars(0, 256, E2A, 0);
        E2A[0x15] = '\u0085';
        for (int i = 0; i < 256; i++) {
            A2E[E2A[i]] = i;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 3270;
        String folder = ".";
        boolean plain = false;
        List<String> rest = new ArrayList<>();
        for (String a : args) {
            if (a.equals("--tn3270")) {
                plain = true;
            } else {
                rest.add(a);
            }
        }
        if (rest.size() > 0) {
            port = Integer.parseInt(rest.get(0));
        }
        if (rest.size() > 1) {
            folder = rest.get(1);
        }
        try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
            System.out.println("TN3270Host listening on 127.0.0.1:" + port + " (" + (plain ? "TN3270" : "TN3270E")
                    + "), host files in " + new File(folder).getAbsolutePath());
            while (true) {
                Socket s = server.accept();
                Session session = new Session(s, ++connections, new File(folder), plain);
                new Thread(session, "session-" + connections).start();
            }
        }
    }

    /** One terminal connection. */
    static class Session implements Runnable {
        final Socket socket;
        final int id;
        final File folder;
        final boolean plain;
        InputStream in;
        OutputStream out;
        int seq;
        String termType = "IBM-3278-2";
        String lu;
        int rows = 24, cols = 80;     // usable area from the query reply
        boolean ddm;
        int screenCols = 80;          // width of the terminal's current screen
        int lastType;                 // TN3270E data type of the last record read

        // Panel layout, set by drawPanel
        int cmdStart, cmdEnd, nameStart, msgAddr;

        Session(Socket socket, int id, File folder, boolean plain) {
            this.socket = socket;
            this.id = id;
            this.folder = folder;
            this.plain = plain;
        }

        void log(String s) {
            System.out.println("[#" + id + "] " + s);
        }

        @Override
        public void run() {
            try (socket) {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                if (plain) {
                    negotiateTn3270();
                    query();
                    application();
                } else {
                    negotiateTn3270e();
                    while (sscpPrompt()) {
                        bind();
                        query();
                        if (!application()) {
                            break;
                        }
                        unbind();
                    }
                }
            } catch (EOFException e) {
                log("terminal closed the connection");
            } catch (IOException e) {
                log("connection ended: " + e.getMessage());
            }
        }

        // ---------------------------------------------------------------- Telnet

        int readByte() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        /** Reads the next Telnet event: {kind, option} for WILL/WONT/DO/DONT, {SB, data...}, or {EOR, record...}. */
        int[] readEvent() throws IOException {
            ByteArrayOutputStream rec = new ByteArrayOutputStream();
            while (true) {
                int b = readByte();
                if (b != IAC) {
                    rec.write(b);
                    continue;
                }
                int c = readByte();
                if (c == IAC) {
                    rec.write(IAC);
                } else if (c == EOR) {
                    return prepend(EOR, rec.toByteArray());
                } else if (c >= WILL && c <= DONT) {
                    int opt = readByte();
                    log("< " + cmdName(c) + " " + opt);
                    return new int[] { c, opt };
                } else if (c == SB) {
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    while (true) {
                        int d = readByte();
                        if (d == IAC) {
                            d = readByte();
                            if (d == SE) {
                                break;
                            }
                        }
                        sb.write(d);
                    }
                    return prepend(SB, sb.toByteArray());
                }
            }
        }

        static int[] prepend(int kind, byte[] data) {
            int[] r = new int[data.length + 1];
            r[0] = kind;
            for (int i = 0; i < data.length; i++) {
                r[i + 1] = data[i] & 0xFF;
            }
            return r;
        }

        static String cmdName(int c) {
            return switch (c) {
                case WILL -> "WILL";
                case WONT -> "WONT";
                case DO -> "DO";
                default -> "DONT";
            };
        }

        void sendRaw(int... bytes) throws IOException {
            byte[] b = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                b[i] = (byte) bytes[i];
            }
            out.write(b);
            out.flush();
        }

        void sendCommand(int cmd, int opt) throws IOException {
            log("> " + cmdName(cmd) + " " + opt);
            sendRaw(IAC, cmd, opt);
        }

        void sendSb(String what, int... body) throws IOException {
            log("> SB " + what);
            int[] b = new int[body.length + 4];
            b[0] = IAC;
            b[1] = SB;
            System.arraycopy(body, 0, b, 2, body.length);
            b[b.length - 2] = IAC;
            b[b.length - 1] = SE;
            sendRaw(b);
        }

        /** Sends a record: 3270 data, with the TN3270E header unless plain. */
        void sendRecord(int dataType, int responseFlag, byte[] data, String what) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (!plain) {
                b.write(dataType);
                b.write(0);
                b.write(responseFlag);
                b.write(seq >> 8);
                b.write(seq & 0xFF);
                seq = (seq + 1) & 0xFFFF;
            }
            b.write(data, 0, data.length);
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            for (byte x : b.toByteArray()) {
                wire.write(x);
                if ((x & 0xFF) == IAC) {
                    wire.write(IAC);
                }
            }
            wire.write(IAC);
            wire.write(EOR);
            log("> " + what + " (" + data.length + " bytes)");
            out.write(wire.toByteArray());
            out.flush();
        }

        void send3270(byte[] data, String what) throws IOException {
            sendRecord(T_3270, 0, data, what);
        }

        /** Reads the next data record (3270 or SSCP-LU data), logging and passing over responses. */
        byte[] readData() throws IOException {
            while (true) {
                int[] ev = readEvent();
                if (ev[0] == SB) {
                    // In this stub, subnegotiations after negotiation are only logged, so a later
                    // TN3270E DEVICE-TYPE or FUNCTIONS REQUEST changes nothing and the session
                    // keeps what was agreed first; WILL, WONT, DO and DONT are passed over without
                    // a word.
                    log("< SB " + ev[1] + " (ignored)");
                    continue;
                }
                if (ev[0] != EOR) {
                    continue;
                }
                int off = plain ? 1 : 6;
                if (ev.length < off) {
                    continue;
                }
                lastType = plain ? T_3270 : ev[1];
                byte[] data = new byte[ev.length - off];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) ev[off + i];
                }
                // In this stub, responses from the terminal, positive or negative, are only
                // logged; nothing waits for or checks them, though BIND and UNBIND are sent with
                // response flag 2 (ALWAYS-RESPONSE).
                if (lastType == T_RESPONSE) {
                    log("< RESPONSE seq " + ((ev[4] << 8) | ev[5]) + ": "
                            + (data.length > 0 && data[0] == 0 ? "positive" : "negative"));
                    continue;
                }
                log("< " + (lastType == T_SSCP ? "SSCP-LU-DATA" : "3270-DATA") + " " + data.length + " bytes: "
                        + hex(data, 12));
                return data;
            }
        }

        static String hex(byte[] d, int max) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length && i < max; i++) {
                sb.append(String.format("%02x ", d[i] & 0xFF));
            }
            return sb.append(d.length > max ? "..." : "").toString().trim();
        }

        // ---------------------------------------------------------------- Negotiation

        void negotiateTn3270() throws IOException {
            sendCommand(DO, TTYPE);
            while (true) {
                int[] ev = readEvent();
                if (ev[0] == WILL && ev[1] == TTYPE) {
                    sendSb("TTYPE SEND", TTYPE, 1);
                } else if (ev[0] == SB && ev[1] == TTYPE && ev.length > 2 && ev[2] == 0) {
                    termType = ascii(ev, 3, ev.length);
                    log("< SB TTYPE IS " + termType);
                    break;
                } else if (ev[0] == WONT) {
                    throw new IOException("terminal refuses TTYPE");
                }
            }
            sendCommand(DO, OPT_EOR);
            sendCommand(WILL, OPT_EOR);
            sendCommand(DO, BINARY);
            sendCommand(WILL, BINARY);
            int answers = 0;
            while (answers < 4) {
                int[] ev = readEvent();
                if ((ev[0] == WILL || ev[0] == DO) && (ev[1] == OPT_EOR || ev[1] == BINARY)) {
                    answers++;
                }
            }
            log("TN3270 session as " + termType);
        }

        void negotiateTn3270e() throws IOException {
            sendCommand(DO, TN3270E);
            boolean deviceDone = false;
            while (true) {
                int[] ev = readEvent();
                if (ev[0] == WILL && ev[1] == TN3270E) {
                    sendSb("TN3270E SEND DEVICE-TYPE", TN3270E, 8, 2);
                } else if (ev[0] == WONT && ev[1] == TN3270E) {
                    throw new IOException("terminal refuses TN3270E");
                } else if (ev[0] == SB && ev[1] == TN3270E && ev.length > 3 && ev[2] == 2 && ev[3] == 7) {
                    // DEVICE-TYPE REQUEST <type> [CONNECT <lu>]
                    int connect = indexOf(ev, 4, 1);
                    // Any device type and any requested LU name are accepted here: this stub never
                    // sends the TN3270E DEVICE-TYPE REJECT that RFC 2355 gives a server. A
                    // terminal that names no LU gets TCP plus its five-digit connection number.
                    String type = ascii(ev, 4, connect < 0 ? ev.length : connect);
                    String asked = connect < 0 ? null : ascii(ev, connect + 1, ev.length);
                    log("< SB TN3270E DEVICE-TYPE REQUEST " + type + (asked != null ? " CONNECT " + asked : ""));
                    if (deviceDone) {
                        log("  (already answered, ignored)");
                        continue;
                    }
                    termType = type;
                    lu = asked != null && !asked.isEmpty() ? asked : String.format("TCP%05d", id);
                    sendSb("TN3270E DEVICE-TYPE IS " + termType + " CONNECT " + lu,
                            concat(new int[] { TN3270E, 2, 4 }, bytes(termType), new int[] { 1 }, bytes(lu)));
                    deviceDone = true;
                } else if (ev[0] == SB && ev[1] == TN3270E && ev.length > 3 && ev[2] == 3 && ev[3] == 7) {
                    // FUNCTIONS REQUEST <list>: keep those we share (BIND-IMAGE, RESPONSES, SYSREQ)
                    List<Integer> shared = new ArrayList<>();
                    for (int i = 4; i < ev.length; i++) {
                        if (ev[i] == 0 || ev[i] == 2 || ev[i] == 4) {
                            shared.add(ev[i]);
                        }
                    }
                    log("< SB TN3270E FUNCTIONS REQUEST " + shared);
                    int[] body = new int[3 + shared.size()];
                    body[0] = TN3270E;
                    body[1] = 3;
                    body[2] = 4;
                    for (int i = 0; i < shared.size(); i++) {
                        body[3 + i] = shared.get(i);
                    }
                    // In this stub, FUNCTIONS IS goes back at once with the shared subset, even
                    // when the terminal asked for more; under RFC 2355 a server that disagrees
                    // with the list answers first with its own FUNCTIONS REQUEST.
                    sendSb("TN3270E FUNCTIONS IS " + shared, body);
                    break;
                }
            }
            log("TN3270E session as " + termType + ", LU " + lu);
        }

        static int indexOf(int[] a, int from, int value) {
            for (int i = from; i < a.length; i++) {
                if (a[i] == value) {
                    return i;
                }
            }
            return -1;
        }

        static String ascii(int[] a, int from, int to) {
            StringBuilder sb = new StringBuilder();
            for (int i = from; i < to; i++) {
                sb.append((char) a[i]);
            }
            return sb.toString();
        }

        static int[] bytes(String s) {
            return s.chars().toArray();
        }

        static int[] concat(int[]... parts) {
            List<Integer> l = new ArrayList<>();
            for (int[] p : parts) {
                for (int x : p) {
                    l.add(x);
                }
            }
            return l.stream().mapToInt(Integer::intValue).toArray();
        }

        /** The model's size from its terminal type (IBM-327x-n[-E]). */
        int[] modelSize() {
            String[] parts = termType.split("-");
            String model = parts.length > 2 ? parts[2] : "2";
            return switch (model) {
                case "3" -> new int[] { 32, 80 };
                case "4" -> new int[] { 43, 80 };
                case "5" -> new int[] { 27, 132 };
                default -> new int[] { 24, 80 };
            };
        }

        // ---------------------------------------------------------------- SSCP-LU and BIND

        /** Prompts in SSCP-LU mode until LOGON; false when the terminal goes away. */
        boolean sscpPrompt() throws IOException {
            String error = null;
            while (true) {
                List<String> lines = new ArrayList<>();
                lines.add("TN3270HOST stand-in host, LU " + lu);
                if (error != null) {
                    lines.add(error);
                }
                lines.add("Type LOGON and press Enter");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(0x0C); // clear
                for (String l : lines) {
                    b.writeBytes(l.getBytes(CP037));
                    b.write(0x15); // new line
                }
                sendRecord(T_SSCP, 0, b.toByteArray(), "SSCP-LU-DATA prompt");
                byte[] data = readData();
                if (lastType != T_SSCP) {
                    error = "Expected SSCP-LU data";
                    continue;
                }
                // In this stub, LOGON as the first word is the only command; Clear, or a record
                // shorter than an AID plus a cursor address, brings the prompt back with no error
                // line.
                if ((data[0] & 0xFF) == AID_CLEAR || data.length < 3) {
                    error = null;
                    continue;
                }
                // Unformatted screen: AID, cursor, then every position; input starts below the prompt
                int from = 3 + lines.size() * screenCols;
                String input = from < data.length ? text(data, from, data.length).trim() : "";
                log("  SSCP-LU input: '" + input + "'");
                if (input.toUpperCase(Locale.ROOT).split("\\s+")[0].equals("LOGON")) {
                    return true;
                }
                error = "Unknown command: " + (input.isEmpty() ? "(none)" : input) + ". Only LOGON is known.";
            }
        }

        void bind() throws IOException {
            int[] size = modelSize();
            // Apart from the first four bytes, LU type 2 and the two screen sizes, every byte of
            // this stub's BIND image is zero. The alternate size comes from the model number in
            // the terminal type, so IBM-3279-4-E gives 43x80.
            byte[] image = new byte[26];
            image[0] = 0x31;        // BIND
            image[1] = 0x01;
            image[2] = 0x03;
            image[3] = 0x03;
            image[14] = 0x02;       // LU type 2
            image[20] = 24;         // default rows
            image[21] = 80;         // default columns
            image[22] = (byte) size[0];
            image[23] = (byte) size[1];
            image[24] = 0x7F;       // both sizes given
            sendRecord(T_BIND, 2, image, "BIND-IMAGE alternate " + size[0] + "x" + size[1] + ", ALWAYS-RESPONSE");
            screenCols = 80;
        }

        void unbind() throws IOException {
            sendRecord(T_UNBIND, 2, new byte[] { 0x32, 0x01 }, "UNBIND");
        }

        /** Read Partition Query; keeps the usable area and whether DDM (DFT) is there. */
        void query() throws IOException {
            send3270(new byte[] { (byte) 0xF3, 0x00, 0x05, 0x01, (byte) 0xFF, 0x02 }, "WSF Read Partition Query");
            byte[] r;
            do {
                r = readData();
            } while ((r[0] & 0xFF) != 0x88);
            ddm = false;
            int p = 1;
            while (p + 4 <= r.length) {
                int len = ((r[p] & 0xFF) << 8) | (r[p + 1] & 0xFF);
                int type = r[p + 3] & 0xFF;
                if (type == 0x81 && p + 10 <= r.length) {
                    cols = ((r[p + 6] & 0xFF) << 8) | (r[p + 7] & 0xFF);
                    rows = ((r[p + 8] & 0xFF) << 8) | (r[p + 9] & 0xFF);
                } else if (type == 0x95) {
                    ddm = true;
                }
                if (len < 4) {
                    break;
                }
                p += len;
            }
            log("  query reply: usable area " + rows + "x" + cols + (ddm ? ", DDM" : ", no DDM"));
        }

        // ---------------------------------------------------------------- Application

        static void sba(ByteArrayOutputStream b, int addr) {
            // This stub sends addresses in 14-bit binary form whatever the screen size, while the
            // client's encodeAddress uses the 12-bit code-table form for screens of up to 4096
            // positions.
            b.write(0x11);
            b.write((addr >> 8) & 0x3F);
            b.write(addr & 0xFF);
        }

        static void text(ByteArrayOutputStream b, String s) {
            b.writeBytes(s.getBytes(CP037));
        }

        static String text(byte[] d, int from, int to) {
            StringBuilder sb = new StringBuilder();
            for (int i = from; i < to; i++) {
                sb.append(d[i] == 0 ? ' ' : new String(d, i, 1, CP037).charAt(0));
            }
            return sb.toString();
        }

        static int decode(int b1, int b2) {
            return (b1 & 0xC0) == 0 ? ((b1 & 0x3F) << 8) | b2 : ((b1 & 0x3F) << 6) | (b2 & 0x3F);
        }

        String pad(String s) {
            return s.length() >= cols - 1 ? s.substring(0, cols - 1) : s + " ".repeat(cols - 1 - s.length());
        }

        void drawPanel(String message) throws IOException {
            boolean alternate = rows * cols > 24 * 80;
            screenCols = alternate ? cols : 80;
            int r = alternate ? rows : 24;
            int c = screenCols;
            cmdStart = 2 * c + 14;
            cmdEnd = 4 * c - 1;
            nameStart = 5 * c + 11;
            msgAddr = (r - 2) * c + 1;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(alternate ? 0x7E : 0xF5);
            b.write(0x42); // WCC: reset, keyboard restore
            // Title: protected, intensified, turquoise
            sba(b, 0);
            b.writeBytes(new byte[] { 0x29, 2, (byte) 0xC0, (byte) 0xE8, 0x42, (byte) 0xF5 });
            text(b, "TN3270HOST stand-in host   " + termType + "  " + r + "x" + c + (lu != null ? "  LU " + lu : ""));
            // Command label and field (at least 120 positions), IC at its start
            sba(b, 2 * c);
            b.writeBytes(new byte[] { 0x1D, 0x60 });
            text(b, "COMMAND ===>");
            sba(b, cmdStart - 1);
            b.writeBytes(new byte[] { 0x1D, 0x40, 0x13 });
            sba(b, cmdEnd);
            b.writeBytes(new byte[] { 0x1D, (byte) 0xF0 });
            // Name field: unprotected, yellow, underscored
            sba(b, 5 * c);
            b.writeBytes(new byte[] { 0x1D, 0x60 });
            text(b, "NAME ===>");
            sba(b, nameStart - 1);
            b.writeBytes(new byte[] { 0x29, 3, (byte) 0xC0, 0x40, 0x41, (byte) 0xF4, 0x42, (byte) 0xF6 });
            sba(b, nameStart + 20);
            b.writeBytes(new byte[] { 0x1D, (byte) 0xF0 });
            // Message line (protected, intensified) and footer (white through SA)
            sba(b, msgAddr - 1);
            b.writeBytes(new byte[] { 0x1D, (byte) 0xE8 });
            text(b, pad(message));
            sba(b, (r - 1) * c);
            b.writeBytes(new byte[] { 0x1D, 0x60, 0x28, 0x42, (byte) 0xF7 });
            text(b, "Enter  PF1=Help  PF3=End  Clear=Redraw  READBUF READMOD LOGOFF IND$FILE");
            send3270(b.toByteArray(), (alternate ? "Erase/Write Alternate" : "Erase/Write") + " panel: " + message);
        }

        void message(String message, boolean alarm) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0xF1);
            b.write(0x43 | (alarm ? 0x04 : 0)); // WCC: reset, keyboard restore, reset MDT
            sba(b, msgAddr);
            text(b, pad(message));
            sba(b, cmdStart);
            b.write(0x12); // EUA: empty the command field
            b.write((cmdEnd >> 8) & 0x3F);
            b.write(cmdEnd & 0xFF);
            sba(b, cmdStart);
            b.write(0x13);
            send3270(b.toByteArray(), "Write message: " + message + (alarm ? " (alarm)" : ""));
        }

        static String aidName(int aid) {
            String pf = "\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F7\u00F8\u00F9\u007A\u007B\u007C"
                    + "\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u004A\u004B\u004C";
            int i = pf.indexOf((char) aid);
            if (i >= 0) {
                return "PF" + (i + 1);
            }
            return switch (aid) {
                case AID_ENTER -> "Enter";
                case AID_CLEAR -> "Clear";
                case 0x6C -> "PA1";
                case 0x6E -> "PA2";
                case 0x6B -> "PA3";
                case 0x60 -> "no AID";
                default -> String.format("AID %02X", aid);
            };
        }

        /** Fields of an inbound Read Modified: address to text. */
        static List<int[]> fieldStarts(byte[] d, int from) {
            List<int[]> l = new ArrayList<>();
            for (int p = from; p + 2 < d.length; p++) {
                if (d[p] == 0x11) {
                    l.add(new int[] { decode(d[p + 1] & 0xFF, d[p + 2] & 0xFF), p + 3 });
                    p += 2;
                }
            }
            return l;
        }

        static String fieldText(byte[] d, int start) {
            int end = start;
            while (end < d.length && d[end] != 0x11) {
                end++;
            }
            return text(d, start, end).trim();
        }

        String cursor(byte[] d) {
            int addr = decode(d[1] & 0xFF, d[2] & 0xFF);
            return (addr / screenCols + 1) + "," + (addr % screenCols + 1);
        }

        /** Runs the panel; false when the terminal closed, true after LOGOFF/PF3. */
        boolean application() throws IOException {
            drawPanel("Logged on. Type a command or some text and press Enter.");
            while (true) {
                byte[] d = readData();
                if (lastType != T_3270 || d.length == 0) {
                    continue;
                }
                int aid = d[0] & 0xFF;
                log("  " + aidName(aid) + (d.length >= 3 ? " cursor " + cursor(d) : ""));
                if (aid == AID_CLEAR) {
                    drawPanel("Clear received: panel redrawn.");
                    continue;
                }
                if (aid == AID_PF3) {
                    return logoff();
                }
                if (aid == AID_PF1) {
                    message("Help: Enter shows what you typed; commands READBUF READMOD LOGOFF IND$FILE.", false);
                    continue;
                }
                if (aid == 0x6C || aid == 0x6E || aid == 0x6B) {
                    message(aidName(aid) + " received.", false);
                    continue;
                }
                // Only Enter, Clear, PF1, PF3 and PA1 to PA3 mean anything to this stub; any other
                // AID gets a "not assigned" message with the alarm.
                if (aid != AID_ENTER) {
                    message(aidName(aid) + " is not assigned.", true);
                    continue;
                }
                String command = "";
                StringBuilder typed = new StringBuilder();
                for (int[] f : fieldStarts(d, 3)) {
                    String t = fieldText(d, f[1]);
                    String name = f[0] == cmdStart ? "COMMAND" : f[0] == nameStart ? "NAME" : "field@" + f[0];
                    if (f[0] == cmdStart) {
                        command = t;
                    }
                    typed.append(" ").append(name).append("='").append(t).append("'");
                }
                String verb = command.toUpperCase(Locale.ROOT).split("\\s+")[0];
                switch (verb) {
                    case "READBUF" -> readBuffer();
                    case "READMOD" -> readModifiedAll();
                    case "LOGOFF" -> {
                        return logoff();
                    }
                    case "IND$FILE" -> {
                        try {
                            indFile(command);
                        } catch (Aborted e) {
                            log("  " + e.getMessage());
                            drawPanel("The terminal cancelled the transfer.");
                        }
                    }
                    default -> message("Enter at " + cursor(d) + ":" + (typed.length() > 0 ? typed : " nothing modified"),
                            false);
                }
            }
        }

        boolean logoff() throws IOException {
            // In plain TN3270 this stub has no SSCP-LU mode to return to, so LOGOFF closes the
            // socket; under TN3270E it returns true, and the caller sends UNBIND and prompts
            // again.
            if (plain) {
                log("LOGOFF: closing the connection");
                socket.close();
                return false;
            }
            log("LOGOFF");
            return true;
        }

        void readBuffer() throws IOException {
            send3270(new byte[] { (byte) 0xF2 }, "Read Buffer");
            byte[] d = readData();
            int fields = 0;
            StringBuilder sb = new StringBuilder();
            for (int p = 3; p < d.length; p++) {
                if (d[p] == 0x1D) {
                    fields++;
                    p++;
                    sb.append(' ');
                } else {
                    sb.append(text(d, p, p + 1));
                }
            }
            message("Read Buffer: " + aidName(d[0] & 0xFF) + ", cursor " + cursor(d) + ", " + d.length + " bytes, "
                    + fields + " fields: " + sb.toString().trim().replaceAll("\\s+", " "), false);
        }

        void readModifiedAll() throws IOException {
            send3270(new byte[] { 0x6E }, "Read Modified All");
            byte[] d = readData();
            List<String> texts = new ArrayList<>();
            for (int[] f : fieldStarts(d, 3)) {
                String t = fieldText(d, f[1]);
                if (!t.isEmpty()) {
                    texts.add(t);
                }
            }
            message("Read Modified All: " + aidName(d[0] & 0xFF) + ", cursor " + cursor(d) + ", " + d.length
                    + " bytes: " + String.join(" | ", texts), false);
        }

        // ---------------------------------------------------------------- IND$FILE (DFT)

        void wsf(String what, int[]... fields) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0xF3);
            for (int[] f : fields) {
                int len = f.length + 2;
                b.write(len >> 8);
                b.write(len & 0xFF);
                for (int x : f) {
                    b.write(x);
                }
            }
            send3270(b.toByteArray(), "WSF " + what);
        }

        /** The terminal aborted the transfer. */
        static class Aborted extends IOException {
            Aborted() {
                super("transfer aborted by the terminal");
            }
        }

        /**
         * Waits for the terminal's Transfer Data reply with one of these codes; other replies (extra
         * acks) are passed over. An error reply (xx 08, other than Get's end of file) is an abort.
         */
        byte[] awaitReply(int... codes) throws IOException {
            while (true) {
                byte[] d = readData();
                if (d.length >= 6 && (d[0] & 0xFF) == 0x88 && (d[3] & 0xFF) == 0xD0) {
                    int code = ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
                    if ((code & 0xFF) == 0x08 && (d.length < 9 || (d[8] & 0xFF) != 0x22)) {
                        throw new Aborted();
                    }
                    for (int c : codes) {
                        if (c == code) {
                            return d;
                        }
                    }
                    log("  reply " + Integer.toHexString(code) + " passed over");
                }
            }
        }

        void open(String name) throws IOException {
            int[] f = new int[33];
            f[0] = 0xD0;
            f[1] = 0x00;
            f[2] = 0x12;
            int[] params = { 0x01, 0x06, 0x01, 0x01, 0x03, 0x00, 0x0A, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00 };
            System.arraycopy(params, 0, f, 3, params.length);
            for (int i = 0; i < 7; i++) {
                f[26 + i] = name.charAt(i);
            }
            wsf("Open " + name, f);
            awaitReply(0x4705);
        }

        void close() throws IOException {
            wsf("Close", new int[] { 0xD0, 0x41, 0x12 });
            awaitReply(0x4109);
        }

        void insert(byte[] data, int from, int to) throws IOException {
            wsf("Insert", new int[] { 0xD0, 0x47, 0x11, 0x01, 0x05, 0x00, 0x06, 0x00, 0x09, 0x05, 0x01, 0x03, 0x00 });
            awaitReply(0x4705);
            int n = to - from;
            int[] f = new int[n + 8];
            int[] head = { 0xD0, 0x47, 0x04, 0xC0, 0x80, 0x61, (n + 5) >> 8, (n + 5) & 0xFF };
            System.arraycopy(head, 0, f, 0, head.length);
            for (int i = 0; i < n; i++) {
                f[8 + i] = data[from + i] & 0xFF;
            }
            wsf("Data Insert " + n + " bytes", f);
            awaitReply(0x4705);
        }

        void endMessage(String text) throws IOException {
            open("FT:MSG ");
            insert((text + "$").getBytes(StandardCharsets.US_ASCII), 0, text.length() + 1);
            close();
        }

        void indFile(String command) throws IOException {
            String[] w = command.replace("(", " ").trim().split("\\s+");
            if (w.length < 3 || !(w[1].equalsIgnoreCase("GET") || w[1].equalsIgnoreCase("PUT"))) {
                message("Usage: IND$FILE GET|PUT name [ASCII] [CRLF] [APPEND]", true);
                return;
            }
            if (!ddm) {
                message("IND$FILE needs DFT: the terminal's query reply has no DDM.", true);
                return;
            }
            boolean get = w[1].equalsIgnoreCase("GET");
            boolean ascii = false, crlf = false, append = false;
            // Only the ASCII, CRLF and APPEND options take effect in this stub; any other option
            // is logged and ignored.
            for (int i = 3; i < w.length; i++) {
                switch (w[i].toUpperCase(Locale.ROOT)) {
                    case "ASCII" -> ascii = true;
                    case "CRLF" -> crlf = true;
                    case "APPEND" -> append = true;
                    default -> log("  option " + w[i] + " ignored");
                }
            }
            Path file = folder.toPath().resolve(Path.of(w[2]).getFileName());
            log("IND$FILE " + (get ? "GET " : "PUT ") + file + (ascii ? " ASCII" : "") + (crlf ? " CRLF" : "")
                    + (append ? " APPEND" : ""));
            long count;
            if (get) {
                if (!Files.isRegularFile(file)) {
                    // In this stub a missing host file is the only failure sent back through
                    // FT:MSG; any other failure ends with an IOException.
                    endMessage("TRANS13 Host file " + w[2] + " not found");
                    drawPanel("GET " + w[2] + " failed: host file not found.");
                    return;
                }
                byte[] content = Files.readAllBytes(file);
                byte[] data = ascii ? toHost(content, crlf) : content;
                open("FT:DATA");
                // GET sends the file in Data Insert records of at most CHUNK (2000) bytes. Each
                // Insert waits for the terminal's acknowledgement before the next one goes out.
                for (int p = 0; p < data.length; p += CHUNK) {
                    insert(data, p, Math.min(data.length, p + CHUNK));
                }
                close();
                count = content.length;
            } else {
                open("FT:DATA");
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                while (true) {
                    wsf("Get", new int[] { 0xD0, 0x46, 0x11, 0x01, 0x04, 0x00, 0x80 });
                    byte[] r = awaitReply(0x4605, 0x4608);
                    if ((r[5] & 0xFF) == 0x08) {
                        break;
                    }
                    int len = ((r[15] & 0xFF) << 8) | (r[16] & 0xFF);
                    got.write(r, 17, len - 5);
                }
                close();
                byte[] data = ascii ? fromHost(got.toByteArray(), crlf) : got.toByteArray();
                if (append) {
                    Files.write(file, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } else {
                    Files.write(file, data);
                }
                count = data.length;
            }
            endMessage("TRANS03 File transfer complete");
            drawPanel((get ? "GET " : "PUT ") + w[2] + ": " + count + " bytes transferred.");
        }

        /** Host text (ISO-8859-1, LF line ends) to CP037, with CR LF line ends if asked. */
        static byte[] toHost(byte[] text, boolean crlf) {
            // Text is read as ISO-8859-1, so each byte of the file maps to exactly one CP037 byte
            // through A2E; this stub offers no other code page.
            String s = new String(text, StandardCharsets.ISO_8859_1);
            byte[] out = (crlf ? s.replace("\n", "\r\n") : s).getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) A2E[out[i] & 0xFF];
            }
            return out;
        }

        /** CP037 from the terminal to host text, taking CR LF back to LF if asked. */
        static byte[] fromHost(byte[] data, boolean crlf) {
            char[] chars = new char[data.length];
            for (int i = 0; i < data.length; i++) {
                chars[i] = E2A[data[i] & 0xFF];
            }
            String s = new String(chars);
            return (crlf ? s.replace("\r\n", "\n") : s).getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}
