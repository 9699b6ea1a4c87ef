/*
 * Runs a peer-to-peer link layer over the local network. start() checks the caller's identity,
 * then open() runs on a worker thread: it opens a listening socket on a free port, registers that
 * port over mDNS and starts discovery. Each service found is queued, resolved one at a time, then
 * dialed. Dialed and accepted sockets both go through serve(), which trades a "hi" handshake,
 * hands the link to adopt() to settle duplicates, and relays later lines as "msg" events. The
 * conns map holds at most one live link per peer id and is shared by the accept, dial, read and
 * send threads.
 */
package com.brilatia.app;

import android.content.Context;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Lestha Near — multi-peer LAN mesh.
 *
 * Discovery (mDNS) announces "lestha-<deviceId>" on _lesthanear._tcp.
 * Transport is plain TCP carrying newline-delimited JSON. Both sides may
 * dial; when two links to the same peer meet, adopt() keeps one of them.
 *
 * Events leave this class only through [Out].
 */
final class LesthaNear {

    /**
     * Receives every event as one JSON string with a type of "up", "down" or "msg", plus peer and
     * data. It is called from pool threads, and from the thread calling start() when ups are
     * replayed.
     */
    interface Out { void emit(String eventJson); }

    static final String TYPE = "_lesthanear._tcp.";
    private static final String PREFIX = "lestha-";
    /**
     * Upper bound in chars on an incoming line and on an outgoing message. A longer incoming line
     * ends the link, and send() refuses a longer message.
     */
    private static final int MAX_LINE = 65536;
    /**
     * After this many ms without a byte from the peer, an empty line asks it for a sign of life;
     * the peer answers with a single space. A second silent spell in a row ends the link.
     */
    private static final int PING_MS = 5000;

    private final Context ctx;
    private final Out out;
    private final ExecutorService work = Executors.newCachedThreadPool();

    private NsdManager nsd;
    private NsdManager.RegistrationListener reg;
    private NsdManager.DiscoveryListener disc;
    private ServerSocket server;
    private WifiManager.MulticastLock lock;

    /**
     * Volatile because the accept and read loops poll it to know when to quit, while start() and
     * stop() change it.
     */
    private volatile boolean running;
    private String myId = "";
    private JSONObject me;

    /**
     * Guarded by locking the map itself. Entries are added only by adopt(), which marks them up in
     * the same locked block.
     */
    private final Map<String, Conn> conns = new HashMap<String, Conn>();

    // NsdManager.resolveService fails, loudly, when asked twice at once.
    private final LinkedList<NsdServiceInfo> queue = new LinkedList<>();
    /**
     * True while one resolveService call is outstanding; guarded by the queue lock.
     */
    private boolean resolving;

    LesthaNear(Context ctx, Out out) {
        this.ctx = ctx.getApplicationContext();
        this.out = out;
        TvrNet.init(this.ctx);
    }

    /**
     * Malformed JSON, or an id that is empty after stripping all but letters, digits and hyphens,
     * makes this a silent no-op; for example "tv_01!" becomes "tv01". A repeat call with the same
     * id while running only re-emits "up" for each live link. A different id stops the old session
     * first.
     */
    synchronized void start(String optionsJson) {
        JSONObject o;
        try { o = new JSONObject(optionsJson); } catch (Exception e) { return; }
        String id = o.optString("deviceId", "").replaceAll("[^A-Za-z0-9-]", "");
        if (id.length() == 0) return;
        if (id.length() > 48) id = id.substring(0, 48);
        me = new JSONObject();
        try {
            me.put("deviceId", id);
            me.put("name", clip(o.optString("name", "Appareil"), 40));
            me.put("os", clip(o.optString("os", "Android"), 20));
            me.put("kind", clip(o.optString("kind", "mobile"), 12));
        } catch (Exception ignored) {}
        // The me object is rebuilt above before this check, so a changed name reaches later
        // handshakes without a restart.
        if (running && id.equals(myId)) { replayUps(); return; }
        if (running) stop();
        myId = id;
        running = true;
        work.execute(new Runnable() { public void run() { open(); } });
    }

    /**
     * Synchronized with stop(), and a no-op once stopped or already open, so a stop() that comes
     * before this worker runs leaves nothing behind.
     */
    private synchronized void open() {
        if (!running || server != null) return;
        // Needed so Android will actually hand over multicast packets.
        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                lock = wm.createMulticastLock("lestha-near");
                lock.setReferenceCounted(false);
                lock.acquire();
            }
        } catch (Exception ignored) {}

        try {
            final ServerSocket ss = new ServerSocket(0); // port travels in the mDNS record
            server = ss;
            work.execute(new Runnable() {
                public void run() {
                    // stop() closes this socket, so accept() then throws while running is false,
                    // and the loop returns.
                    while (running && !ss.isClosed()) {
                        try {
                            final Socket s = ss.accept();
                            // expectId is null because an inbound caller's id is only known from
                            // its handshake.
                            work.execute(new Runnable() { public void run() { serve(s, false, null); } });
                        } catch (Exception e) { if (!running) return; }
                    }
                }
            });

            nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
            if (nsd == null) return;

            NsdServiceInfo info = new NsdServiceInfo();
            // The name carries our id so that peers can read it through idOf() before connecting.
            info.setServiceName(PREFIX + myId);
            info.setServiceType(TYPE);
            info.setPort(ss.getLocalPort());

            reg = new NsdManager.RegistrationListener() {
                public void onServiceRegistered(NsdServiceInfo i) {}
                public void onRegistrationFailed(NsdServiceInfo i, int e) {}
                public void onServiceUnregistered(NsdServiceInfo i) {}
                public void onUnregistrationFailed(NsdServiceInfo i, int e) {}
            };
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg);

            disc = new NsdManager.DiscoveryListener() {
                public void onDiscoveryStarted(String t) {}
                public void onDiscoveryStopped(String t) {}
                public void onStartDiscoveryFailed(String t, int e) {}
                public void onStopDiscoveryFailed(String t, int e) {}
                public void onServiceLost(NsdServiceInfo i) {}
                public void onServiceFound(NsdServiceInfo i) { found(i); }
            };
            nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, disc);
        } catch (Exception e) {
            // Near simply stays quiet — the rest of the app is unaffected.
        }
    }

    // ---------- discovery ----------

    private static String idOf(String name) {
        if (name == null || !name.startsWith(PREFIX)) return null;
        // Android renames a colliding service to "lestha-ab12 (2)". Treating
        // that as a different peer would dial twice and count one TV twice.
        String id = name.substring(PREFIX.length()).replaceAll("\\s*\\(\\d+\\)$", "");
        // The id must be 1 to 48 letters, digits or hyphens, the same range start() enforces. For
        // example "lestha-ab12 (2)" gives "ab12", and "other-ab12" gives null.
        return id.matches("[A-Za-z0-9-]{1,48}") ? id : null;
    }

    private void found(NsdServiceInfo raw) {
        String id = idOf(raw.getServiceName());
        // Discovery also reports our own registration, which is dropped here by id.
        if (!running || id == null || id.equals(myId)) return;

        synchronized (conns) {
            Conn c = conns.get(id);
            if (c != null && c.up) return;
        }

        // Queued rather than resolved directly, so that only one resolve is ever in flight.
        synchronized (queue) { queue.add(raw); }
        nextResolve();
    }

    private void nextResolve() {
        final NsdServiceInfo info;
        synchronized (queue) {
            // If a resolve is outstanding this returns early; that resolve's callback calls
            // nextResolve() again to drain the queue.
            if (resolving || queue.isEmpty() || nsd == null) return;
            info = queue.removeFirst();
            resolving = true;
        }
        try {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                public void onResolveFailed(NsdServiceInfo i, int e) {
                    synchronized (queue) { resolving = false; }
                    nextResolve();
                }
                public void onServiceResolved(final NsdServiceInfo i) {
                    synchronized (queue) { resolving = false; }
                    final String peerId = idOf(i.getServiceName());
                    if (peerId != null && running && i.getHost() != null) {
                        // Dialing can block for up to four seconds, so it runs on the pool rather
                        // than inside the resolve callback.
                        work.execute(new Runnable() { public void run() { dial(peerId, i); } });
                    }
                    nextResolve();
                }
            });
        } catch (Exception e) {
            synchronized (queue) { resolving = false; }
        }
    }

    private void dial(String peerId, NsdServiceInfo info) {
        synchronized (conns) {
            Conn c = conns.get(peerId);
            if (c != null && c.up) return; // raced an inbound connection
        }
        Socket s = new Socket();
        try {
            // When TvrNet.lan() returns a network, the socket is bound to it before connecting.
            // bindSocket needs API 22, and if binding fails the socket stays unbound.
            Network net = TvrNet.lan();
            if (net != null && Build.VERSION.SDK_INT >= 22) {
                try { net.bindSocket(s); } catch (Exception ignored) {}
            }
            s.connect(new InetSocketAddress(info.getHost(), info.getPort()), 4000);
            serve(s, true, peerId);
        } catch (Exception e) {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    // ---------- link ----------

    private void serve(final Socket socket, boolean dialed, String expectId) {
        final Conn conn;
        try {
            socket.setTcpNoDelay(true);
            // Reads wake up after PING_MS of silence, so a peer that vanished without closing its
            // socket is found out by Conn.readLine.
            socket.setSoTimeout(PING_MS);
            conn = new Conn(socket);
        } catch (Exception e) {
            try { socket.close(); } catch (Exception ignored) {}
            return;
        }
        // The initiator is the id of the side that dialed; adopt() compares it to choose which of
        // two duplicate links both sides keep.
        if (dialed) conn.initiator = myId;

        try {
            JSONObject hello = new JSONObject();
            hello.put("t", "hi");
            hello.put("peer", me);
            hello.put("init", dialed ? myId : "");
            if (!conn.write(hello.toString())) return;

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), "UTF-8"), 8192);
            String line;
            while (running && (line = conn.readLine(br)) != null) {
                if (line.length() > MAX_LINE) return; // an overlong line ends the link
                JSONObject m;
                // Lines that are not JSON objects are skipped without ending the link.
                try { m = new JSONObject(line); } catch (Exception e) { continue; }

                if (conn.peerId == null) {
                    if (!"hi".equals(m.optString("t"))) return;
                    JSONObject p = m.optJSONObject("peer");
                    String id = p == null ? "" : p.optString("deviceId", "").replaceAll("[^A-Za-z0-9-]", "");
                    if (id.length() == 0 || id.length() > 48 || id.equals(myId)) return;
                    // The id in the handshake has to match the one the mDNS
                    // record promised, or it is somebody else on the port.
                    if (expectId != null && !expectId.equals(id)) return;
                    // An inbound link was dialed by the peer, so the peer is its initiator.
                    if (!dialed) conn.initiator = id;
                    JSONObject peer = new JSONObject();
                    peer.put("deviceId", id);
                    peer.put("name", clip(p.optString("name", "Appareil"), 40));
                    peer.put("os", clip(p.optString("os", ""), 20));
                    peer.put("kind", clip(p.optString("kind", "mobile"), 12));
                    conn.peerId = id;
                    conn.peer = peer;
                    // False means adopt() closed this link in favour of an existing one.
                    if (!adopt(conn)) return;
                } else if (conn.up) {
                    emit("msg", conn.peer, m);
                }
            }
        } catch (Exception ignored) {
        } finally {
            conn.close();
            boolean wasUp;
            synchronized (conns) {
                // Only the link actually stored in conns may remove the entry, so a losing
                // duplicate never evicts the winner.
                wasUp = conn.peerId != null && conns.get(conn.peerId) == conn;
                if (wasUp) {
                    conns.remove(conn.peerId);
                    wasUp = conn.up;
                }
            }
            // No "down" is sent after stop(), or for a link that never entered conns.
            if (wasUp && running) emit("down", conn.peer, null);
        }
    }

    /** Keeps a single link per peer, and the *same* one on both sides: both
     *  sides keep the link dialed by the peer with the smaller deviceId and
     *  close the other. Returns true if [conn] is the one kept. */
    private boolean adopt(Conn conn) {
        // low is the smaller id by String.compareTo. With ids "a1" and "b2", both sides compute
        // "a1" and keep the link that "a1" dialed.
        String low = myId.compareTo(conn.peerId) < 0 ? myId : conn.peerId;
        Conn existing;
        synchronized (conns) {
            existing = conns.get(conn.peerId);
            if (existing != null && existing != conn && existing.up) {
                // The new link replaces a live one only if low dialed it and did not dial the
                // existing one. When both links or neither were dialed by low, the existing link
                // wins.
                boolean keepNew = low.equals(conn.initiator) && !low.equals(existing.initiator);
                if (!keepNew) { conn.close(); return false; }
            }
            conns.put(conn.peerId, conn); // an older link is closed below, outside the lock
            conn.up = true;
        }
        // A replacement emits no new "up", since the peer never went down. The old link's serve()
        // then finds itself missing from conns and emits no "down".
        if (existing != null && existing != conn) existing.close();
        else emit("up", conn.peer, null);
        return true;
    }

    private void replayUps() {
        synchronized (conns) {
            for (Conn c : conns.values()) if (c.up) emit("up", c.peer, null);
        }
    }

    /**
     * The message is checked and re-serialized on the caller's thread, then written on the pool. A
     * true result only means the write was queued; a failed write closes the socket, whose reader
     * then emits "down".
     */
    boolean send(String peerId, String msgJson) {
        final Conn c;
        synchronized (conns) { c = conns.get(peerId); }
        if (c == null || !c.up || msgJson == null) return false;
        final String line;
        try { line = new JSONObject(msgJson).toString(); } catch (Exception e) { return false; }
        // Re-serializing may escape characters, so the limit applies to the line actually written.
        if (line.length() > MAX_LINE) return false;
        work.execute(new Runnable() { public void run() { c.write(line); } });
        return true;
    }

    /**
     * running is cleared first so the accept and read loops treat errors from the closes below as
     * shutdown. Each step swallows its own exception so that one failure does not skip the rest.
     */
    synchronized void stop() {
        running = false;
        try { if (nsd != null && disc != null) nsd.stopServiceDiscovery(disc); } catch (Exception ignored) {}
        try { if (nsd != null && reg != null) nsd.unregisterService(reg); } catch (Exception ignored) {}
        disc = null;
        reg = null;
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        server = null;
        synchronized (conns) {
            for (Conn c : conns.values()) c.close();
            conns.clear();
        }
        // A resolve still in flight may call back later, and its result is dropped because running
        // is false.
        synchronized (queue) { queue.clear(); resolving = false; }
        try { if (lock != null && lock.isHeld()) lock.release(); } catch (Exception ignored) {}
        lock = null;
    }

    private void emit(String type, JSONObject peer, JSONObject data) {
        try {
            JSONObject e = new JSONObject();
            e.put("type", type);
            if (peer != null) e.put("peer", peer);
            if (data != null) e.put("data", data);
            // U+2028/2029 are valid inside a JSON string but not inside a JS
            // string literal, so they are escaped.
            String s = e.toString()
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
            // Exceptions thrown by the receiver are swallowed as well.
            out.emit(s);
        } catch (Exception ignored) {}
    }

    private static String clip(String s, int n) {
        if (s == null) s = "";
        // For example clip("Living room", 6) gives "Living"; null gives "".
        return s.length() > n ? s.substring(0, n) : s;
    }

    // ---------- one TCP link ----------

    private final class Conn {
        final Socket socket;
        final OutputStream os;
        String peerId;
        String initiator;
        JSONObject peer;
        boolean up;
        /** The part of a line read so far; it survives the timeouts between pings. */
        private final StringBuilder in = new StringBuilder();

        Conn(Socket s) throws Exception {
            socket = s;
            os = s.getOutputStream();
        }

        /**
         * Synchronized so that the handshake and concurrent send() tasks never interleave bytes on
         * the stream. Any write error closes the socket, which also ends the reader.
         */
        synchronized boolean write(String line) {
            try {
                os.write((line + "\n").getBytes("UTF-8"));
                os.flush();
                return true;
            } catch (Exception e) {
                close();
                return false;
            }
        }

        void close() {
            try { socket.close(); } catch (Exception ignored) {}
        }

        /**
         * The next line, or null at the end of the stream. Reading stops at MAX_LINE + 1 chars, so
         * an overlong line is returned cut and the caller ends the link. Empty lines (pings) are
         * answered with a space and spaces are dropped; neither is returned. A timeout sends a
         * ping, and a second one in a row is thrown.
         */
        String readLine(Reader r) throws IOException {
            boolean pinged = false;
            while (true) {
                int ch;
                try { ch = r.read(); } catch (SocketTimeoutException e) {
                    if (pinged || !write("")) throw e;
                    pinged = true;
                    continue;
                }
                pinged = false;
                if (ch < 0) return null;
                if (ch == '\r') continue;
                if (ch != '\n') {
                    in.append((char) ch);
                    if (in.length() > MAX_LINE) return in.toString();
                    continue;
                }
                String line = in.toString();
                in.setLength(0);
                if (line.isEmpty()) write(" ");
                else if (!line.equals(" ")) return line;
            }
        }
    }
}
