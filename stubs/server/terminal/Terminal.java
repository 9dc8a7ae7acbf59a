/*
 * Stand-in for the on-board satellite terminals (VL200 on port 8080, Conbox on 8899), which are devices and can't be
 * had here; a plain TCP server on 127.0.0.1 speaking the app's frames (EB 90, total length, head IEI, type, payload).
 * It answers the status, idle, unread and GPS queries from its own state, acknowledges the app's data frames (VL200:
 * the 13-byte gateway receipt), keeps each self-report it receives (splices unwrapped, fragments joined) and the
 * tracking interval it is set to, and delivers the data frames handed to it: Conbox pushes them, VL200 announces
 * them (0x39) and hands them out on the app's unread queries.
 * Run: java -cp <test classes>:stubs/server terminal.Terminal vl200|conbox [port]; each line of hex typed on stdin
 * is delivered as a self-report.
 */
package terminal;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.US_ASCII;

public class Terminal {

    public final boolean vl200;
    public final int port;
    /** Status fields as the 0x08 reply carries them. */
    public int network = 1, signal = 4, gps = 1, voltage = 120, power = 0;
    public String imei = "300234010000001";
    /** Position in 1/600000 degree, and its time in seconds. */
    public int lat = 18000000, lon = 72000000;
    public long time = 1700000000L;
    /** The tracking interval last set by the app (the 0x22 frame's two-byte value), or -1. */
    public volatile int tracking = -1;
    /** Each self-report received from the app, whole. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final ConcurrentLinkedQueue<byte[]> unread = new ConcurrentLinkedQueue<>();
    private final Map<Long, byte[][]> fragments = new HashMap<>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private int slot;

    public Terminal(boolean vl200, int port) {
        this.vl200 = vl200;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        boolean vl200 = args[0].equalsIgnoreCase("vl200");
        Terminal t = new Terminal(vl200, args.length > 1 ? Integer.parseInt(args[1]) : vl200 ? 8080 : 8899).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) t.deliver(HexFormat.of().parseHex(line.trim()));
    }

    public Terminal start() throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "terminal-client").start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "terminal-" + port);
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** How many links the app holds open to this terminal. */
    public int links() {
        return clients.size();
    }

    /** Hands the app a self-report from shore. */
    public void deliver(byte[] selfReport) {
        if (vl200) {
            unread.add(selfReport);
            control(0x39, new byte[]{0}).forEach(this::sendAll);
        } else {
            sendAll(frame(0x05, 0x01, ByteBuffer.allocate(2 + selfReport.length).putShort((short) 0).put(selfReport).array()));
        }
    }

    private void serve(Socket s) {
        OutputStream out = null;
        try (s) {
            out = s.getOutputStream();
            clients.add(out);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] frame = Arrays.copyOf(head, ((head[2] & 0xff) << 8) | (head[3] & 0xff));
                in.readFully(frame, 4, frame.length - 4);
                for (byte[] reply : answer(frame)) {
                    synchronized (out) {
                        out.write(reply);
                    }
                }
            }
        } catch (IOException ended) {
            // the app closed the link
        } finally {
            clients.remove(out);
        }
    }

    private List<byte[]> answer(byte[] f) {
        ByteBuffer b = ByteBuffer.wrap(f);
        if ((f[4] & 0xff) == 0x85) {
            keep(Arrays.copyOfRange(f, 12, f.length));
            if (vl200) return List.of(frame(0x06, 0x04, ByteBuffer.allocate(5).putInt(b.getInt(8)).put((byte) 0).array()));
            return List.of();
        }
        switch (f[5]) {
            case 0x07:
                ByteBuffer st = ByteBuffer.allocate(36).put((byte) 0).put((byte) network).put((byte) signal).put((byte) gps)
                        .put((byte) voltage).put((byte) power).put(imei.getBytes(US_ASCII)).put(imei.getBytes(US_ASCII));
                return control(0x08, st.array());
            case 0x23:
                return control(0x24, new byte[]{0});
            case 0x12:
                return control(0x09, ByteBuffer.allocate(12).putInt(lat).putInt(lon).putInt((int) time).array());
            case 0x22:
                tracking = b.getShort(8) & 0xffff;
                return List.of();
            case 0x10:
                byte[] next = unread.poll();
                if (next == null) return control(0x18, new byte[]{0});
                int no = unread.isEmpty() ? 0 : (slot % 0xC0) + 1;
                slot = no;
                return List.of(frame(0x05, 0x01, ByteBuffer.allocate(2 + next.length).putShort((short) no).put(next).array()));
            default:
                return List.of();
        }
    }

    /** Keeps a self-report; a splice (0xFE) holds several, a fragment (0xFF) waits for the rest. */
    private synchronized void keep(byte[] data) {
        if ((data[0] & 0xff) == 0xFE) {
            for (int i = 3; i + 8 <= data.length; ) {
                int len = ((data[i + 6] & 0xff) << 8) | (data[i + 7] & 0xff);
                received.add(Arrays.copyOfRange(data, i, i + len));
                i += len;
            }
        } else if ((data[0] & 0xff) == 0xFF) {
            long id = ByteBuffer.wrap(data, 4, 4).getInt() & 0xffffffffL;
            byte[][] parts = fragments.computeIfAbsent(id, k -> new byte[data[3]][]);
            parts[data[2] - 1] = Arrays.copyOfRange(data, 8, data.length);
            if (Arrays.stream(parts).allMatch(p -> p != null)) {
                fragments.remove(id);
                ByteBuffer whole = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
                for (byte[] p : parts) whole.put(p);
                keep(whole.array());
            }
        } else {
            received.add(data);
        }
    }

    private static List<byte[]> control(int type, byte[] payload) {
        return List.of(frame(0x06, type, payload));
    }

    private static byte[] frame(int iei, int type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).put((byte) 0xEB).put((byte) 0x90).putShort((short) (8 + payload.length))
                .put((byte) iei).put((byte) type).putShort((short) (3 + payload.length)).put(payload).array();
    }

    private void sendAll(byte[] frame) {
        for (OutputStream out : clients) {
            try {
                synchronized (out) {
                    out.write(frame);
                }
            } catch (IOException gone) {
                clients.remove(out);
            }
        }
    }
}
