/*
 * Opens the sockets the TV links use. open() connects a TCP socket on the LAN through TvrNet and,
 * for TLS, wraps it in a client SSLSocket that accepts the TV's self-signed certificate, offers the
 * given client identity and finishes its handshake before returning. connect() is a small RFC 6455
 * WebSocket client over open(): it sends the upgrade, checks the 101 answer and its accept key,
 * then a daemon reader thread hands each text message to the Listener, answers pings and reports
 * the end once through onClose. Frames sent by the client are masked; send() may be called from any
 * thread.
 */
package com.brilatia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/* Sockets vers la télé : TCP ou TLS (certificat de la télé accepté), et WebSocket. */
final class TvrWs {

    static final Charset UTF8 = Charset.forName("UTF-8");

    interface Listener {
        void onText(String text);
        void onClose(String why);
    }

    private static final SecureRandom RND = new SecureRandom();

    private final Socket sock;
    private final OutputStream out;
    private final Listener listener;
    private volatile boolean open = true;
    private boolean told;

    private TvrWs(Socket sock, Listener listener) throws IOException {
        this.sock = sock;
        this.out = sock.getOutputStream();
        this.listener = listener;
    }

    /* Base64 standard, avec remplissage : l'inverse de TvrCert.unb64. */
    static String b64(byte[] b) {
        return android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
    }

    /* Un socket connecté à la télé par le réseau local ; en TLS, poignée de main faite. */
    static Socket open(String host, int port, boolean tls, int timeoutMs, KeyManager[] keyManagers)
            throws Exception {
        Socket s = TvrNet.socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            if (!tls) return s;
            // The TV's certificate is self-signed, so any server certificate is accepted; the
            // client identity is the one given.
            TrustManager any = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManagers, new TrustManager[]{any}, RND);
            SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(s, host, port, true);
            ssl.startHandshake();
            return ssl;
        } catch (Exception e) {
            try { s.close(); } catch (Exception ignored) { }
            throw e;
        }
    }

    /* Client WebSocket (ws:// ou wss://) ; un refus de la mise à niveau lève « refus : ». */
    static TvrWs connect(String url, int timeoutMs, Listener listener) throws Exception {
        URI u = new URI(url);
        boolean tls = "wss".equalsIgnoreCase(u.getScheme());
        int port = u.getPort() > 0 ? u.getPort() : tls ? 443 : 80;
        String path = (u.getRawPath() == null || u.getRawPath().length() == 0 ? "/" : u.getRawPath())
                + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
        Socket s = open(u.getHost(), port, tls, timeoutMs, null);
        try {
            byte[] nonce = new byte[16];
            RND.nextBytes(nonce);
            String key = b64(nonce);
            String req = "GET " + path + " HTTP/1.1\r\nHost: " + u.getHost() + ":" + port
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
                    + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
            OutputStream o = s.getOutputStream();
            o.write(req.getBytes(UTF8));
            o.flush();
            InputStream in = s.getInputStream();
            String status = line(in);
            String accept = "";
            for (String h = line(in); h.length() > 0; h = line(in)) {
                int c = h.indexOf(':');
                if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Sec-WebSocket-Accept"))
                    accept = h.substring(c + 1).trim();
            }
            String[] parts = status.split(" ");
            if (parts.length < 2 || !"101".equals(parts[1])) throw new Exception("refus : " + status);
            byte[] want = java.security.MessageDigest.getInstance("SHA-1").digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF8));
            if (!b64(want).equals(accept)) throw new IOException("clé WebSocket invalide");
            s.setSoTimeout(0);
            final TvrWs ws = new TvrWs(s, listener);
            Thread th = new Thread(new Runnable() { public void run() { ws.loop(); } }, "tvr-ws");
            th.setDaemon(true);
            th.start();
            return ws;
        } catch (Exception e) {
            try { s.close(); } catch (Exception ignored) { }
            throw e;
        }
    }

    /* Une ligne d'en-tête HTTP, sans CRLF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("coupé");
            if (c != '\r') b.write(c);
            if (b.size() > 8192) throw new IOException("en-tête trop long");
        }
        return new String(b.toByteArray(), UTF8);
    }

    private void loop() {
        String why = "fin";
        try {
            InputStream in = sock.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            while (open) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                int op = b0 & 0x0F;
                long len = b1 & 0x7F;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                if (len < 0 || len > (1 << 24)) throw new IOException("trame trop grosse");
                byte[] mask = null;
                if ((b1 & 0x80) != 0) { mask = new byte[4]; full(in, mask); }
                byte[] data = new byte[(int) len];
                full(in, data);
                if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                if (op == 8) { why = "fermé par la télé"; frame(8, data); break; }
                if (op == 9) { frame(10, data); continue; }
                if (op == 1 || op == 0) {
                    text.write(data, 0, data.length);
                    if ((b0 & 0x80) != 0) {
                        String t = new String(text.toByteArray(), UTF8);
                        text.reset();
                        listener.onText(t);
                    }
                }
            }
        } catch (Exception e) { why = String.valueOf(e.getMessage()); }
        end(why);
    }

    private static void full(InputStream in, byte[] b) throws IOException {
        for (int off = 0; off < b.length; ) {
            int r = in.read(b, off, b.length - off);
            if (r < 0) throw new IOException("coupé");
            off += r;
        }
    }

    /* Une trame du client : FIN, masquée. */
    private void frame(int op, byte[] data) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x80 | op);
        int n = data.length;
        if (n < 126) f.write(0x80 | n);
        else if (n < 0x10000) { f.write(0x80 | 126); f.write(n >> 8); f.write(n & 0xFF); }
        else { f.write(0x80 | 127); for (int i = 7; i >= 0; i--) f.write(i > 3 ? 0 : (n >>> (8 * i)) & 0xFF); }
        byte[] mask = new byte[4];
        RND.nextBytes(mask);
        f.write(mask, 0, 4);
        for (int i = 0; i < n; i++) f.write(data[i] ^ mask[i & 3]);
        synchronized (out) { out.write(f.toByteArray()); out.flush(); }
    }

    void send(String text) throws IOException {
        if (!open) throw new IOException("La télé n'est plus connectée.");
        frame(1, text.getBytes(UTF8));
    }

    boolean isOpen() { return open && !sock.isClosed(); }

    void close() {
        if (open) try { frame(8, new byte[0]); } catch (Exception ignored) { }
        end("fermé");
    }

    private void end(String why) {
        open = false;
        try { sock.close(); } catch (Exception ignored) { }
        synchronized (this) { if (told) return; told = true; }
        listener.onClose(why);
    }
}
