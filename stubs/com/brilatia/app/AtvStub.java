/*
 * Stand-in for an Android TV (a device), on 127.0.0.1 with the identity it is given. Pairing: TLS
 * on 6467, wanting a client certificate; the pairing request, options and configuration are each
 * answered with status 200 and the matching reply, then the TV shows a six-hex code: two random
 * bytes after a first byte that is the secret's first byte. The secret it expects is SHA-256 over
 * the client's and its own RSA modulus and exponent and those two bytes; a right secret gets the
 * confirmation and the client's certificate is remembered, a wrong one gets status 402. Remote:
 * TLS on 6466, where only a remembered certificate gets in; the TV sends configure, and set_active
 * once the client answers; keys, text and app links are recorded.
 */
package com.brilatia.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class AtvStub implements AutoCloseable {
    final List<Integer> keys = new CopyOnWriteArrayList<>();
    final List<String> texts = new CopyOnWriteArrayList<>();
    final List<String> links = new CopyOnWriteArrayList<>();
    private final Set<BigInteger> paired = ConcurrentHashMap.newKeySet();
    private final X509Certificate cert;
    private final SSLServerSocket pairing, remote;
    private volatile String code = "";
    private volatile boolean open = true;

    AtvStub(PrivateKey key, X509Certificate cert) throws Exception {
        this.cert = cert;
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("tv", key, new char[0], new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        // Pairing takes any client certificate; the remote takes only a paired one.
        SSLContext pairCtx = SSLContext.getInstance("TLS");
        pairCtx.init(kmf.getKeyManagers(), new TrustManager[]{trust(false)}, new SecureRandom());
        SSLContext remoteCtx = SSLContext.getInstance("TLS");
        remoteCtx.init(kmf.getKeyManagers(), new TrustManager[]{trust(true)}, new SecureRandom());
        pairing = listen(pairCtx, 6467);
        remote = listen(remoteCtx, 6466);
        serve(pairing, true);
        serve(remote, false);
    }

    /** The code the TV shows while a pairing waits. */
    String shownCode() { return code; }

    private X509TrustManager trust(final boolean pairedOnly) {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException {
                if (pairedOnly && (c == null || c.length == 0 || !paired.contains(id(c[0]))))
                    throw new CertificateException("appareil inconnu");
            }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
    }

    private static BigInteger id(X509Certificate c) { return ((RSAPublicKey) c.getPublicKey()).getModulus(); }

    private static SSLServerSocket listen(SSLContext ctx, int port) throws Exception {
        SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        s.setReuseAddress(true);
        s.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        s.setNeedClientAuth(true);
        return s;
    }

    private void serve(final ServerSocket server, final boolean pairing) {
        Thread t = new Thread(new Runnable() { public void run() {
            while (open) {
                try {
                    final SSLSocket s = (SSLSocket) server.accept();
                    new Thread(new Runnable() { public void run() {
                        try { if (pairing) pair(s); else control(s); }
                        catch (Exception ignored) { }
                        finally { try { s.close(); } catch (Exception ignored) { } }
                    } }).start();
                } catch (Exception e) { return; }
            }
        } }, "atv-stub");
        t.setDaemon(true);
        t.start();
    }

    private static TvrPb status(int st) { return new TvrPb().num(1, 2).num(2, st); }

    private void pair(SSLSocket s) throws Exception {
        s.startHandshake();
        X509Certificate client = (X509Certificate) s.getSession().getPeerCertificates()[0];
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        if (!TvrPb.parse(TvrPb.read(in)).has(10)) { TvrPb.write(out, status(400)); return; }
        TvrPb.write(out, status(200).msg(11, new TvrPb().str(1, "tv")));
        if (!TvrPb.parse(TvrPb.read(in)).has(20)) { TvrPb.write(out, status(400)); return; }
        TvrPb.write(out, status(200).msg(20, new TvrPb().num(3, 1)));
        if (!TvrPb.parse(TvrPb.read(in)).has(30)) { TvrPb.write(out, status(400)); return; }
        byte[] two = new byte[2];
        new SecureRandom().nextBytes(two);
        byte[] secret = secret((RSAPublicKey) client.getPublicKey(), (RSAPublicKey) cert.getPublicKey(), two);
        code = String.format("%02X%02X%02X", secret[0] & 0xFF, two[0] & 0xFF, two[1] & 0xFF);
        TvrPb.write(out, status(200).msg(31, new TvrPb()));
        TvrPb.Msg m = TvrPb.parse(TvrPb.read(in));
        code = "";
        if (!m.has(40) || !MessageDigest.isEqual(secret, m.sub(40).bytes(1))) {
            TvrPb.write(out, status(402));
            return;
        }
        paired.add(id(client));
        TvrPb.write(out, status(200).msg(41, new TvrPb()));
    }

    /** SHA-256 of client modulus, client exponent, server modulus, server exponent, code bytes. */
    private static byte[] secret(RSAPublicKey client, RSAPublicKey server, byte[] two) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (RSAPublicKey k : new RSAPublicKey[]{client, server}) {
            d.update(unsigned(k.getModulus()));
            d.update(unsigned(k.getPublicExponent()));
        }
        d.update(two);
        return d.digest();
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private void control(SSLSocket s) throws Exception {
        s.startHandshake();
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        TvrPb.write(out, new TvrPb().msg(1, new TvrPb().num(1, 622)));      // configure
        while (open) {
            TvrPb.Msg m = TvrPb.parse(TvrPb.read(in));
            if (m.has(1)) TvrPb.write(out, new TvrPb().msg(2, new TvrPb()));   // set_active
            else if (m.has(10)) keys.add((int) m.sub(10).num(1));
            else if (m.has(21)) texts.add(m.sub(21).sub(3).sub(2).str(3));
            else if (m.has(90)) links.add(m.sub(90).str(1));
        }
    }

    @Override public void close() throws Exception {
        open = false;
        pairing.close();
        remote.close();
    }
}
