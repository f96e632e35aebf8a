// Stand-in for the board server (the PC side), written for this project's tests and trials.
package boardserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The board server the app connects to, on 127.0.0.1. It speaks the app's wire protocol: the
 * client packets as the app sends them, the server packets as the app parses them. Pages are
 * images (see {@link Board}); points the clients send are drawn on them, so later page images and
 * the saved PDF show the strokes.
 *
 * <p>Start: {@code mvn -q exec:java -Dexec.args="9031 --password KEY --save-dir DIR"} (all
 * optional). In a test: {@code new BoardServer(0, null).start()}, then {@link #getPort()},
 * and {@link #stop()} at the end.
 */
public final class BoardServer {

    public static final int DEFAULT_PORT = 9031;
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final int MAX_UID = 127;
    private static final byte[] CLOSE = new byte[0];   // tells a client's writer to close

    private final int requestedPort;
    private final byte[] password;   // EUC-KR key for JIN, or null
    private final Path saveDir;

    private final Board board = new Board();
    private final List<Client> clients = new ArrayList<>();   // joined clients, in join order
    private Client master;
    private int mode;        // 0 all together, 1 individual, 2 presenter, 3 discussion
    private int presenter;   // the uid that draws in mode 2
    private Path lastPdf;

    private ServerSocket serverSocket;
    private boolean stopped;
    private Thread acceptThread;
    private final List<Socket> sockets = new ArrayList<>();

    /** port 0 takes a free port; passwordOrNull null or empty sends no JIN. PDFs go to tmp/board-server. */
    public BoardServer(int port, String passwordOrNull) {
        this(port, passwordOrNull, Paths.get(System.getProperty("java.io.tmpdir"), "board-server"));
    }

    public BoardServer(int port, String passwordOrNull, Path saveDir) {
        this.requestedPort = port;
        this.saveDir = saveDir;
        if (passwordOrNull == null || passwordOrNull.isEmpty()) {
            password = null;
        } else {
            password = passwordOrNull.getBytes(EUC_KR);
            if (password.length > 255) throw new IllegalArgumentException("password longer than 255 bytes");
        }
    }

    /** Binds 127.0.0.1 and starts accepting; returns once bound. */
    public synchronized void start() throws IOException {
        if (serverSocket != null) throw new IllegalStateException("already started");
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        serverSocket = ss;
        acceptThread = new Thread(this::acceptLoop, "board-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("listening on 127.0.0.1:" + ss.getLocalPort() + (password != null ? " (password set)" : ""));
    }

    /** The bound port (the free one chosen for port 0). */
    public synchronized int getPort() {
        if (serverSocket == null) throw new IllegalStateException("not started");
        return serverSocket.getLocalPort();
    }

    /** The last PDF written on a save request, or null. */
    public synchronized Path getLastPdf() {
        return lastPdf;
    }

    /** Closes the listening socket and every connection. */
    public void stop() {
        List<Socket> open;
        synchronized (this) {
            if (serverSocket == null || stopped) return;
            stopped = true;
            closeQuietly(serverSocket);
            open = new ArrayList<>(sockets);
        }
        for (Socket s : open) closeQuietly(s);
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stopped");
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String pwd = null;
        Path dir = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--password") && i + 1 < args.length) pwd = args[++i];
            else if (args[i].equals("--save-dir") && i + 1 < args.length) dir = Paths.get(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        BoardServer server = dir == null ? new BoardServer(port, pwd) : new BoardServer(port, pwd, dir);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.acceptThread.join();
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (true) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                return;   // closed by stop()
            }
            try {
                s.setTcpNoDelay(true);
                Client c = new Client(s);
                synchronized (this) {
                    sockets.add(s);
                }
                c.startThreads();
                log("connection from " + s.getRemoteSocketAddress());
            } catch (IOException e) {
                closeQuietly(s);
            }
        }
    }

    /** One connection. Everything to it goes through its queue; one writer thread writes it, so packets never interleave. */
    private final class Client {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        boolean joined;
        int uid;
        byte[] name = new byte[0];
        int watching;   // whose page this client is shown (its own uid unless it asked for another)
        // pen state as the client last sent it; index tool - 1
        int tool = Board.PEN;
        final int[] argb = {0xFF000000, 0xFF000000, 0xFF000000};
        final int[] widthInt = {1, 1, 1};
        final int[] widthTenths = {0, 0, 0};

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        void startThreads() {
            Thread r = new Thread(this::readLoop, "board-read-" + socket.getPort());
            Thread w = new Thread(this::writeLoop, "board-write-" + socket.getPort());
            r.setDaemon(true);
            w.setDaemon(true);
            w.start();
            r.start();
        }

        void send(byte[] packet) {
            queue.add(packet);
        }

        String label() {
            return "uid " + uid + " '" + new String(name, EUC_KR) + "'";
        }

        private void writeLoop() {
            try {
                while (true) {
                    byte[] p = queue.take();
                    if (p == CLOSE) break;
                    synchronized (out) {
                        out.write(p);
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the reader sees the closed socket and ends the session
            }
            closeQuietly(socket);
        }

        private void readLoop() {
            try {
                byte[] p;
                while ((p = readPacket(in)) != null) {
                    if (!handle(this, p)) break;
                }
            } catch (IOException e) {
                // connection reset or closed: the same as leaving
            } catch (RuntimeException e) {
                log("error on " + label() + ": " + e);
            }
            leave(this);
        }
    }

    /**
     * Reads one client packet by its header (the app's senders): skips bytes up to 0xAA (a JOIN
     * with a non-ASCII name is followed by zero bytes), then the fixed or length-given rest.
     * Returns null at the end of the stream; an unknown header comes back as its 4 bytes.
     */
    static byte[] readPacket(DataInputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) return null;
        } while (b != 0xAA);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0xAA);
        int key = 0;
        for (int i = 0; i < 3; i++) {
            int v = in.readUnsignedByte();
            p.write(v);
            key = key << 8 | v;
        }
        int rest;
        switch (key) {
            case 0x8599B3: {   // JOIN 01 N name / EXIT FF
                int sub = in.readUnsignedByte();
                p.write(sub);
                if (sub != 0x01) return p.toByteArray();
                rest = in.readUnsignedByte();
                p.write(rest);
                break;
            }
            case 0xB845A3: {   // R 01 st / T 02 A R G B / U 03 int tenths
                int sub = in.readUnsignedByte();
                p.write(sub);
                rest = sub == 1 ? 1 : sub == 2 ? 4 : sub == 3 ? 2 : 0;
                break;
            }
            case 0x112233:     // PEN-STATE-REQ
            case 0x654321:     // CLEAR
            case 0x375777:     // RQSV
            case 0x385878:     // GD-REQ
                rest = 0;
                break;
            case 0x67D557:     // USERLIST-REQ 34
            case 0xA99516:     // G 02 / H 03
            case 0x486637:     // new page 40
            case 0x8421B9:     // delete page 41
            case 0x82AFCE:     // BG-REQ uid
                rest = 1;
                break;
            case 0x7286F5:     // SETMODE mode arg
                rest = 2;
                break;
            case 0xD3D983:     // J t xH xL yH yL s
                rest = 6;
                break;
            case 0xE6AC1E:     // GA f sx dx sy dy 00 00
                rest = 7;
                break;
            default:
                rest = 0;
        }
        byte[] body = new byte[rest];
        in.readFully(body);
        p.write(body);
        return p.toByteArray();
    }

    // ---------------------------------------------------------------- packets from a client

    /** Handles one packet; false ends the connection. */
    private synchronized boolean handle(Client c, byte[] p) {
        int key = (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
        int b4 = p.length > 4 ? p[4] & 0xFF : -1;
        if (key == 0x8599B3 && b4 == 0x01) return join(c, Arrays.copyOfRange(p, 6, p.length));
        if (key == 0x8599B3 && b4 == 0xFF) {
            log("exit from " + c.label());
            return false;
        }
        if (key == 0x112233) {   // PEN-STATE-REQ: the tool of every user
            for (Client u : clients) c.send(pk(0xAA, 0x11, 0x22, 0x33, u.tool, u.uid));
            return true;
        }
        if (key == 0xB845A3) {
            penState(c, p);
            return true;
        }
        if (!c.joined) {
            log("ignored before join: " + hex(p));
            return true;
        }
        switch (key) {
            case 0x67D557:   // USERLIST-REQ: one GU per user
                for (Client u : clients) c.send(gu(u));
                return true;
            case 0xD3D983:
                point(c, p);
                return true;
            case 0x654321: { // CLEAR
                int surface = surfaceOf(c.uid);
                board.clear(surface);
                log("clear by " + c.label() + " on page " + (board.currentIndex() + 1));
                List<Client> viewers = new ArrayList<>();
                for (Client u : clients) if (viewedSurface(u) == surface) viewers.add(u);
                sendViews(viewers);
                return true;
            }
            case 0x82AFCE: { // BG-REQ uid: that user's page to the requester
                int target = p[4] & 0xFF;
                c.watching = find(target) != null ? target : c.uid;
                log(c.label() + " watches uid " + c.watching);
                sendViews(List.of(c));
                return true;
            }
            case 0x385878:   // GD-REQ
                sendPdf(c);
                return true;
            case 0xE6AC1E:
                log("GA from uid " + c.uid + ": f=" + (p[4] & 0xFF) + " sx=" + (p[5] & 0xFF) + " dx=" + (p[6] & 0xFF)
                        + " sy=" + (p[7] & 0xFF) + " dy=" + (p[8] & 0xFF));
                return true;
        }
        boolean masterOnly = key == 0xA99516 || key == 0x486637 || key == 0x8421B9 || key == 0x375777 || key == 0x7286F5;
        if (masterOnly && c != master) {
            log("ignored, not master: " + c.label() + " " + hex(p));
            return true;
        }
        switch (key) {
            case 0xA99516:
                if (b4 == 0x02) pageMove(c, board.previous(), 0x0A);
                else if (b4 == 0x03) pageMove(c, board.next(), 0x0B);
                else log("unknown page command " + hex(p));
                return true;
            case 0x486637:
                if (b4 != 0x40) break;
                board.addPage();
                pageMove(c, true, 0);
                return true;
            case 0x8421B9:
                if (b4 != 0x41) break;
                board.deletePage();
                pageMove(c, true, 0);
                return true;
            case 0x375777:
                save(c);
                return true;
            case 0x7286F5:
                setMode(b4, p[5] & 0xFF);
                return true;
        }
        log("unknown packet from " + c.label() + ": " + hex(p));
        return true;
    }

    private boolean join(Client c, byte[] name) {
        if (c.joined) {
            log("second JOIN ignored from " + c.label());
            return true;
        }
        int uid = 1;
        while (uid <= MAX_UID && find(uid) != null) uid++;
        if (uid > MAX_UID) {
            log("full: refusing a join");
            c.send(pk(0xAA, 0xFF, 0xFA, 0xFB, 0x0C));   // ERR busy
            c.send(CLOSE);
            return true;
        }
        c.uid = uid;
        c.watching = uid;
        c.name = name.length > 254 ? Arrays.copyOf(name, 254) : name;   // GU carries 1 + length in a byte
        boolean isMaster = master == null;
        if (isMaster) master = c;
        log("join " + c.label() + (isMaster ? " (master)" : ""));

        // to the newcomer, before any relayed packet: who it is, the others' pens, mode, page
        c.send(pk(0xAA, 0x85, 0x99, 0xB3, 0x02, isMaster ? 0x01 : 0x00, uid));
        for (Client u : clients) {
            for (int t = 1; t <= 3; t++) c.send(gp(u, t));
            c.send(pk(0xAA, 0x11, 0x22, 0x33, u.tool, u.uid));
        }
        clients.add(c);
        c.joined = true;
        c.send(writable(c));
        c.send(pk(0xAA, 0x72, 0x86, 0xF5, mode));
        sendViews(List.of(c));
        if (password != null) c.send(cat(pk(0xAA, 0xC8, 0xC8, 0xC8, password.length), password));

        // to the others: A, then the newcomer's pen so its T and U find a tool
        for (Client u : clients) {
            if (u == c) continue;
            u.send(cat(pk(0xAA, 0x85, 0x99, 0xB3, 0x01, c.name.length), c.name, pk(uid)));
            for (int t = 1; t <= 3; t++) u.send(gp(c, t));
            u.send(pk(0xAA, 0x11, 0x22, 0x33, c.tool, uid));
        }
        return true;
    }

    private synchronized void leave(Client c) {
        sockets.remove(c.socket);
        c.send(CLOSE);
        if (!c.joined) return;
        c.joined = false;
        Map<Client, Integer> before = views();
        clients.remove(c);
        board.dropUser(c.uid);
        for (Client u : clients) if (u.watching == c.uid) u.watching = u.uid;
        log("leave " + c.label());
        for (Client u : clients) u.send(pk(0xAA, 0x85, 0x99, 0xB3, 0xFF, c.uid));
        if (master == c) {
            master = clients.isEmpty() ? null : clients.get(0);
            if (master != null) {
                log("master is now " + master.label());
                master.send(pk(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01, master.uid));
            }
        }
        sendChangedViews(before);
    }

    /** R, T or U: kept as the client's pen state, relayed to the others with its uid. */
    private void penState(Client c, byte[] p) {
        int sub = p[4] & 0xFF;
        if (sub == 1) {
            int st = p[5] & 0xFF;
            if (st < 1 || st > 3) {   // the app's parser reads only tools 1..3 in this form
                log("ignored tool " + st + " from " + c.label());
                return;
            }
            c.tool = st;
        } else if (sub == 2) {
            c.argb[c.tool - 1] = (p[5] & 0xFF) << 24 | (p[6] & 0xFF) << 16 | (p[7] & 0xFF) << 8 | (p[8] & 0xFF);
        } else if (sub == 3) {
            c.widthInt[c.tool - 1] = p[5] & 0xFF;
            c.widthTenths[c.tool - 1] = p[6] & 0xFF;
        } else {
            log("unknown pen packet from " + c.label() + ": " + hex(p));
            return;
        }
        if (!c.joined) return;
        byte[] relay = cat(p, pk(c.uid));
        for (Client u : clients) if (u != c) u.send(relay);
    }

    /** J: drawn on the sender's surface and relayed to the others who see it. */
    private void point(Client c, byte[] p) {
        int t = p[4] & 0xFF, s = p[9] & 0xFF;
        if (t < 1 || t > 2 || s < 1 || s > 3) return;   // the app's parser stalls on other values
        if (mode == 2 && c.uid != presenter) return;      // W: this client may not draw
        int x = (p[5] & 0xFF) * 255 + (p[6] & 0xFF);
        int y = (p[7] & 0xFF) * 255 + (p[8] & 0xFF);
        int i = c.tool - 1;
        int surface = surfaceOf(c.uid);
        board.point(c.uid, surface, c.tool, c.argb[i], c.widthInt[i] + c.widthTenths[i] / 10f, x, y, s);
        byte[] relay = cat(p, pk(c.uid));
        for (Client u : clients) if (u != c && viewedSurface(u) == surface) u.send(relay);
    }

    /** After G, H, new or delete page: the page to everyone, or ERR to the master. */
    private void pageMove(Client c, boolean moved, int errCode) {
        if (!moved) {
            c.send(pk(0xAA, 0xFF, 0xFA, 0xFB, errCode));
            return;
        }
        log("page " + (board.currentIndex() + 1) + " of " + board.pageCount());
        sendViews(clients);
    }

    private void save(Client c) {
        for (Client u : clients) u.send(pk(0xAA, 0x10, 0x25, 0x35, 0x01));   // LD: locked while saving
        try {
            Files.createDirectories(saveDir);
            Path file = saveDir.resolve("board-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".pdf");
            board.writePdf(file);
            lastPdf = file;
            log("saved " + board.pageCount() + " page(s) to " + file.toAbsolutePath());
        } catch (IOException | RuntimeException e) {
            log("save failed: " + e);
            c.send(pk(0xAA, 0xFF, 0xFA, 0xFB, 0x02));   // ERR save failed
        }
        for (Client u : clients) u.send(pk(0xAA, 0xF0, 0xFB, 0xFC, 0x00));   // EDSV: the only packet that lifts LD
    }

    private void sendPdf(Client c) {
        if (lastPdf == null) {
            c.send(pk(0xAA, 0xFF, 0xFA, 0xFB, 0x03));   // ERR nothing to download
            return;
        }
        try {
            byte[] data = Files.readAllBytes(lastPdf);
            c.send(cat(pk(0xAA, 0x37, 0x57, 0x77), le32(data.length), data));
            log("sent " + lastPdf.getFileName() + " (" + data.length + " bytes) to " + c.label());
        } catch (IOException e) {
            log("reading " + lastPdf + " failed: " + e);
            c.send(pk(0xAA, 0xFF, 0xFA, 0xFB, 0x02));
        }
    }

    private void setMode(int newMode, int arg) {
        if (newMode < 0 || newMode > 3) {
            log("unknown mode " + newMode);
            return;
        }
        Map<Client, Integer> before = views();
        if (mode == 1 && newMode != 1) board.dropOwnLayers();
        mode = newMode;
        presenter = newMode == 2 ? arg : 0;
        log("mode " + mode + (mode == 2 ? " presenter uid " + presenter : ""));
        for (Client u : clients) {
            u.watching = u.uid;
            u.send(pk(0xAA, 0x72, 0x86, 0xF5, mode));
            u.send(writable(u));
        }
        sendChangedViews(before);
    }

    // ---------------------------------------------------------------- surfaces and page images

    /** The surface a user draws on: its own in individual mode (except the master), else the shared board. */
    private int surfaceOf(int uid) {
        return mode == 1 && master != null && uid != master.uid && find(uid) != null ? uid : Board.SHARED;
    }

    private int viewedSurface(Client c) {
        return surfaceOf(c.watching);
    }

    private Map<Client, Integer> views() {
        Map<Client, Integer> m = new IdentityHashMap<>();
        for (Client u : clients) m.put(u, viewedSurface(u));
        return m;
    }

    private void sendChangedViews(Map<Client, Integer> before) {
        List<Client> changed = new ArrayList<>();
        for (Client u : clients) {
            Integer was = before.get(u);
            if (was == null || was != viewedSurface(u)) changed.add(u);
        }
        sendViews(changed);
    }

    /** X kind 0 (background) then X kind 1 (stroke layer) of the current page, as each client sees it. */
    private void sendViews(List<Client> to) {
        if (to.isEmpty()) return;
        byte[] background = x(0, board.backgroundPng());
        Map<Integer, byte[]> strokes = new HashMap<>();
        for (Client u : to) {
            byte[] layer = strokes.computeIfAbsent(viewedSurface(u), s -> x(1, board.strokesPng(s)));
            u.send(background);
            u.send(layer);
        }
    }

    // ---------------------------------------------------------------- packet building

    private byte[] writable(Client c) {
        boolean may = mode != 2 || c.uid == presenter;
        return pk(0xAA, 0xB4, 0xA4, 0xCB, may ? 0x01 : 0x02);   // V or W
    }

    /** GP: the tool's colour A R G B and width (int, tenths) of a user. */
    private static byte[] gp(Client u, int tool) {
        int a = u.argb[tool - 1];
        return pk(0xAA, 0xE7, 0x66, 0x92, tool, a >>> 24, a >>> 16, a >>> 8, a,
                u.widthInt[tool - 1], u.widthTenths[tool - 1], u.uid);
    }

    /** GU: M = 1 + name length, uid, name. */
    private static byte[] gu(Client u) {
        return cat(pk(0xAA, 0xA8, 0xC9, 0xE5, 1 + u.name.length, u.uid), u.name);
    }

    /** X: 16-byte header, kind at [6], image length little-endian at [11..14], then the image. */
    private static byte[] x(int kind, byte[] image) {
        byte[] h = pk(0xAA, 0x8C, 0x38, 0x64, 0, 0, kind, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        System.arraycopy(le32(image.length), 0, h, 11, 4);
        return cat(h, image);
    }

    private static byte[] le32(int v) {
        return pk(v, v >>> 8, v >>> 16, v >>> 24);
    }

    private static byte[] pk(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private Client find(int uid) {
        for (Client u : clients) if (u.uid == uid) return u;
        return null;
    }

    private static String hex(byte[] p) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(p.length, 16); i++) sb.append(String.format("%02X ", p[i] & 0xFF));
        return sb.toString().trim();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void log(String line) {
        System.out.println("[board-server] " + line);
    }
}
