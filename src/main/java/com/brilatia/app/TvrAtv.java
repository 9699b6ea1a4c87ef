/*
 * Drives a two-phase session with a television: a TLS pairing exchange on port + 1 that ends with
 * the user typing a hex code, then a lasting TLS control connection on port that a daemon reader
 * thread services. connect tries the control connection only when secret already holds "paired",
 * and otherwise starts pairing; code finishes pairing, reports the new state through ev and opens
 * the control connection. The pair and remote sockets are shared between the caller's thread and
 * the reader thread, and remote tells loop whether it still owns its socket. key and text need an
 * open control connection.
 */
package com.brilatia.app;

import android.view.KeyEvent;

import java.net.Socket;

/** Télé « atv » : appairage par code en TLS (port + 1), puis télécommande
 *  protobuf (port). Le secret = SHA-256 des deux clés publiques + fin du code. */
final class TvrAtv extends TvrLink {
    /**
     * 0x263; loop sends it in its set_active reply and, masked by the TV's own, in configure.
     */
    static final int FEATURES = 611;
    private Socket pair;
    private Socket remote;
    /**
     * Written by the reader thread from field-21 messages and read by text on the caller's thread,
     * hence volatile.
     */
    private volatile long imeCounter, fieldCounter;
    private java.io.OutputStream out;
    /**
     * Control port; pairing always uses port + 1, so changing this moves both connections.
     */
    int port = 6466;
    private final TvrCert cert;

    TvrAtv(String host, TvrCert cert, Events ev) {
        super("atv", host, ev);
        this.cert = cert;
    }

    void connect() {
        state("connecting", "");
        // openRemote returns false when the TV rejects the certificate or never confirms, and that
        // falls through to a fresh pairing.
        if ("paired".equals(secret) && openRemote()) return;
        startPairing();
    }

    /**
     * Every pairing message is wrapped with field 1 = 2 and field 2 = 200; expect reads field 2 of
     * each reply as a status, where 200 means success.
     */
    private static TvrPb outer() {
        return new TvrPb().num(1, 2).num(2, 200);
    }

    /** Étape 1 : lance la télé (elle affiche le code) et attend. */
    private void startPairing() {
        try {
            pair = TvrWs.open(host, port + 1, true, 6000, cert.keyManagers());
            // 15 s bounds each handshake reply; it is reset to 0 after the last reply because the
            // socket then waits, with no limit, for the user's code.
            pair.setSoTimeout(15000);
            java.io.OutputStream o = pair.getOutputStream();
            java.io.InputStream i = pair.getInputStream();
            // The order is fixed: field 10 is answered by 11, 20 by 20, 30 by 31; any other status
            // or a missing field throws from expect.
            TvrPb.write(o, outer().msg(10, new TvrPb().str(1, "atvremote").str(2, "Lestha Send")));
            expect(i, 11);
            TvrPb opts = new TvrPb().num(1, 3).num(2, 6);
            TvrPb.write(o, outer().msg(20, new TvrPb().msg(1, opts).num(3, 1)));
            expect(i, 20);
            TvrPb.write(o, outer().msg(30, new TvrPb().msg(1,
                    new TvrPb().num(1, 3).num(2, 6)).num(2, 1)));
            expect(i, 31);
            // pair stays open after this, so code() continues on the same TLS session that this
            // exchange set up.
            pair.setSoTimeout(0);
            state("code", "");
        } catch (Exception e) {
            closePair();
            String m = e.getMessage();
            // Network and TLS failures go to fail; rejections raised by expect (bad status,
            // unexpected reply) become a retry message instead.
            if (e instanceof java.net.SocketException || e instanceof java.net.SocketTimeoutException || e instanceof javax.net.ssl.SSLException)
                fail(e);
            else
                state("error", "La télé n'a pas accepté l'appairage (" + m + ")."
                        + " Touchez Réessayer pour recevoir un nouveau code.");
        }
    }

    /**
     * Reads one framed message; throws when field 2 is not 200 (402 gets the code-refused text) or
     * the wanted field is absent, and otherwise returns the parsed message.
     */
    private static TvrPb.Msg expect(java.io.InputStream i, int field) throws Exception {
        TvrPb.Msg r = TvrPb.parse(TvrPb.read(i));
        long status = r.num(2);
        if (status != 200) throw new Exception(status == 402 ? "code refusé" : "réponse " + status);
        if (!r.has(field)) throw new Exception("réponse inattendue");
        return r;
    }

    /** Étape 2 : le PIN de la télé valide l'appairage et produit le secret. */
    void code(String pin) throws Exception {
        // "  a1-b2 c3 " becomes "A1B2C3"; null becomes empty and so fails the length check.
        String cleaned = pin == null ? "" : pin.trim().toUpperCase().replaceAll("[^0-9A-F]", "");
        if (cleaned.length() != 6) throw new Exception("Tapez les 6 caractères affichés sur la télé.");
        // A local copy, so a closePair on another thread between this check and later use cannot
        // null it mid-method.
        Socket pair = this.pair;
        if (pair == null) throw new Exception("Le code a expiré. Reconnectez la télé.");
        java.security.cert.Certificate[] peer = ((javax.net.ssl.SSLSocket) pair).getSession().getPeerCertificates();
        // With PIN "A1B2C3" the first digest byte must be 0xA1, while secretFor hashes only 0xB2
        // and 0xC3; the peer key is the TV's leaf certificate from the live pairing session.
        byte[] secret = secretFor((java.security.interfaces.RSAPublicKey) cert.cert.getPublicKey(),
                (java.security.interfaces.RSAPublicKey) peer[0].getPublicKey(), cleaned);
        // le premier octet du secret sert de contrôle rapide du PIN
        if ((secret[0] & 0xFF) != Integer.parseInt(cleaned.substring(0, 2), 16))
            throw new Exception("Ce code ne correspond pas. Vérifiez les caractères affichés sur la télé.");
        // 10 s bounds the wait for the field-41 confirmation.
        pair.setSoTimeout(10000);
        TvrPb.write(pair.getOutputStream(), outer().msg(40, new TvrPb().bytes(1, secret)));
        expect(pair.getInputStream(), 41);
        closePair();
        // Only the marker "paired" is stored, never the derived bytes; connect checks for exactly
        // this string.
        this.secret = "paired"; ev.secret(this, "paired");
        state("connecting", "");
        if (!openRemote())
            state("error", "Appairage réussi, mais la télé ne répond pas encore. Réessayez dans un instant.");
    }

    private void closePair() {
        // The field is cleared before closing, so code() sees no pairing socket from then on.
        Socket s = pair; pair = null;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
    }

    /**
     * Returns false when TLS is refused or the TV never confirms, after clearing secret so the
     * next connect pairs again; other open failures are reported through fail and return true, so
     * connect does not start pairing.
     */
    private boolean openRemote() {
        Socket s;
        try {
            s = TvrWs.open(host, port, true, 6000, cert.keyManagers());
        } catch (javax.net.ssl.SSLException e) {
            // la télé ne reconnaît plus ce certificat : appairage à refaire
            secret = ""; ev.secret(this, ""); return false;
        } catch (Exception e) { fail(e); return true; }
        // remote is set before the thread starts, so loop's first remote == s check holds.
        remote = s;
        try {
            out = s.getOutputStream();
            s.setSoTimeout(0);
        } catch (Exception e) { return false; }
        final Socket fs = s;
        Thread th = new Thread(new Runnable() { public void run() { loop(fs); } }, "tvr-atv");
        th.setDaemon(true);
        th.start();
        // attendre que la télé réponde (jusqu'à 5 s)
        for (int i = 0; i < 50 && "connecting".equals(st) && remote == s; i++) sleep(100);
        // The reader ended without reaching "ready": handled like a refused certificate.
        if (remote != s && !"ready".equals(st)) {
            secret = ""; ev.secret(this, ""); return false;
        }
        return true;
    }

    /**
     * Reads until remote no longer refers to s; reads block (timeout 0), so after close the loop
     * ends when the read throws. Only a loop that still owns s clears remote, closes it and
     * reports "closed" with the exception message.
     */
    private void loop(Socket s) {
        String reason = "fin";
        try {
            java.io.InputStream i = s.getInputStream();
            while (remote == s) {
                TvrPb.Msg m = TvrPb.parse(TvrPb.read(i));
                if (m.has(1)) { // configure
                    long active = m.sub(1).num(1);
                    TvrPb info = new TvrPb().str(1, "Lestha Send").str(2, "Lestha")
                            .num(3, 1).str(4, "1").str(5, "atvremote").str(6, "1.0.0");
                    // & binds tighter than |: active 0x0F gives 0x263 & 0x0F = 0x03, then | 2 =
                    // 0x03; active 0x100 gives 0 | 2 = 2; active 0 falls back to FEATURES.
                    TvrPb.write(out, new TvrPb().msg(1, new TvrPb()
                            .num(1, active != 0 ? FEATURES & active | 2 : FEATURES).msg(2, info)));
                } else if (m.has(2)) { // set_active
                    TvrPb.write(out, new TvrPb().msg(2, new TvrPb().num(1, FEATURES)));
                    if (!"ready".equals(st)) state("ready", "");
                } else if (m.has(8)) { // ping
                    // Echoes the ping's field-1 value back in field 9.
                    TvrPb.write(out, new TvrPb().msg(9, new TvrPb().num(1, m.sub(8).num(1))));
                } else if (m.has(21)) { // mémoriser les compteurs de saisie
                    TvrPb.Msg ime = m.sub(21);
                    imeCounter = ime.num(1);
                    fieldCounter = ime.num(2);
                } else if (m.has(40)) {
                    if (!"ready".equals(st)) state("ready", "");
                }
            }
        } catch (Exception e) { reason = String.valueOf(e.getMessage()); }
        if (remote == s) {
            remote = null;
            try { s.close(); } catch (Exception ignored) {}
            state("closed", reason);
        }
    }

    /** SHA-256(mod ‖ exp) du client ‖ serveur ‖ deux derniers octets du PIN. */
    static byte[] secretFor(java.security.interfaces.RSAPublicKey a,
                            java.security.interfaces.RSAPublicKey b, String pin) throws Exception {
        // Both sides must hash the same bytes in this order: client modulus, client exponent,
        // server modulus, server exponent, then the two PIN byte pairs as raw bytes.
        java.security.MessageDigest d = java.security.MessageDigest.getInstance("SHA-256");
        d.update(mag(a.getModulus())); d.update(expBytes(a.getPublicExponent()));
        d.update(mag(b.getModulus())); d.update(expBytes(b.getPublicExponent()));
        d.update(new byte[]{(byte) Integer.parseInt(pin.substring(2, 4), 16),
                (byte) Integer.parseInt(pin.substring(4, 6), 16)});
        return d.digest();
    }

    /** Entier non signé, octets significatifs seulement (sans le zéro de signe). */
    static byte[] mag(java.math.BigInteger n) {
        // toByteArray adds a leading zero when the top bit is set, so a 2048-bit modulus gives 257
        // bytes and becomes 256; at least one byte is kept, so zero stays {0}.
        byte[] b = n.toByteArray();
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) i++;
        byte[] out = new byte[b.length - i];
        System.arraycopy(b, i, out, 0, out.length);
        return out;
    }

    /** L'exposant en octets, à partir de son écriture hexadécimale précédée d'un zéro. */
    static byte[] expBytes(java.math.BigInteger e) {
        // 65537 gives hex "10001", then "010001", which is even, so bytes 01 00 01; hex "ff" gives
        // "0ff", odd, padded to "00ff", so bytes 00 FF.
        String h = "0" + e.toString(16);
        if ((h.length() & 1) == 1) h = "0" + h;
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static int keyCode(String name) {
        // The TV takes Android key codes. Only "d0" to "d9" match, giving KEYCODE_0 to KEYCODE_9.
        if (name.length() == 2 && name.charAt(0) == 'd' && Character.isDigit(name.charAt(1)))
            return KeyEvent.KEYCODE_0 + (name.charAt(1) - '0');
        String[] names = {"power", "up", "down", "left", "right", "ok", "back", "home", "menu",
                "source", "info", "exit", "volup", "voldown", "mute", "chup", "chdown",
                "play", "pause", "playpause", "stop", "rew", "ff", "red", "green", "yellow", "blue"};
        int[] codes = {KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_TV_INPUT, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE,
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN,
                KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE};
        // The arrays are matched by index; "back" and "exit" both give KEYCODE_BACK; unknown
        // names return 0, which key treats as absent.
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return codes[i];
        return 0;
    }

    void key(String name) throws Exception {
        if (remote == null || out == null) throw new Exception("La télé n'est plus connectée.");
        // These two names send an open-link message in field 90 with a fixed URL instead of a key
        // event.
        if ("youtube".equals(name) || "netflix".equals(name)) {
            TvrPb.write(out, new TvrPb().msg(90, new TvrPb().str(1,
                    "youtube".equals(name) ? "https://www.youtube.com" : "https://www.netflix.com/title")));
            return;
        }
        int code = keyCode(name);
        if (code == 0) throw new Exception("Touche absente sur cette télé.");
        // One message per press: the code in field 1 and the fixed value 3 in field 2.
        TvrPb.write(out, new TvrPb().msg(10, new TvrPb().num(1, code).num(2, 3)));
    }

    /** Envoie le texte comme édition du champ de saisie courant. */
    void text(String s) throws Exception {
        if (remote == null || out == null) throw new Exception("La télé n'est plus connectée.");
        // For "abc" del is 2, sent as both fields 1 and 2 of the edit; an empty string gives 0.
        int del = Math.max(0, s.length() - 1);
        TvrPb ed = new TvrPb().num(1, del).num(2, del).str(3, s);
        // Uses the counters last received in field 21; before any arrive, both are 0.
        TvrPb.write(out, new TvrPb().msg(21, new TvrPb().num(1, imeCounter)
                .num(2, fieldCounter).msg(3, new TvrPb().num(1, 1).msg(2, ed))));
    }

    void close() {
        closePair();
        // Clearing remote first makes loop stop treating the socket as its own, so it exits
        // without reporting "closed" itself.
        Socket s = remote; remote = null; out = null;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
        st = "closed";
    }
}
