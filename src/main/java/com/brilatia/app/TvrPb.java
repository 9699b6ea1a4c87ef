/*
 * Builds protobuf messages by appending tagged fields to an internal buffer, then writes them to a
 * stream behind a varint length. Reading does the reverse: it takes one framed body and parses it
 * into a map from field number to values. Builders chain, and a nested message is turned into
 * bytes when msg() is called, so it must be complete by then. Parsing keeps only varint and
 * length-delimited fields and skips fixed 32- and 64-bit ones.
 */
package com.brilatia.app;

import java.io.ByteArrayOutputStream;

/*
 * Encodage et décodage protobuf minimal ; chaque message circule précédé
 * de sa longueur en varint.
 */
final class TvrPb {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void varint(long v) {
        // Writes seven bits at a time, lowest first, with the high bit marking that more bytes
        // follow. For example, 300 writes 0xAC 0x02. The unsigned shift lets negative values end,
        // after ten bytes.
        while ((v & ~0x7FL) != 0) { out.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; }
        out.write((int) v);
    }
    /**
     * The key is the field number shifted left by three, plus wire type 0 for num or 2 for bytes.
     * For example, tag 1 as bytes gives key 0x0A.
     */
    TvrPb num(int tag, long v) { varint(((long) tag) << 3); varint(v); return this; }
    TvrPb bytes(int tag, byte[] b) { varint(((long) tag) << 3 | 2); varint(b.length); out.write(b, 0, b.length); return this; }
    TvrPb str(int tag, String s) { return bytes(tag, s.getBytes(TvrWs.UTF8)); }
    TvrPb msg(int tag, TvrPb p) { return bytes(tag, p.toBytes()); }
    byte[] toBytes() { return out.toByteArray(); }

    /* Écrit un message précédé de sa longueur (varint), d'un seul bloc. */
    static void write(java.io.OutputStream sock, TvrPb pb) throws java.io.IOException {
        byte[] body = pb.toBytes();
        TvrPb hdr = new TvrPb(); hdr.varint(body.length);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(hdr.toBytes()); f.write(body);
        // The length and the body go out in one write while holding a lock on the stream, so
        // frames written by concurrent threads never interleave.
        synchronized (sock) { sock.write(f.toByteArray()); sock.flush(); }
    }

    /* Lit un message précédé de sa longueur (varint, 1 Mo au plus). */
    static byte[] read(java.io.InputStream in) throws java.io.IOException {
        long len = 0; int shift = 0, b;
        do {
            b = in.read();
            if (b < 0) throw new java.io.IOException("coupé");
            len |= ((long) (b & 0x7F)) << shift; shift += 7;
            // A continuation bit still set on the sixth byte aborts the read. Any length above 1
            // << 20 is refused before the body is allocated.
            if ((b & 0x80) != 0 && shift > 35) throw new java.io.IOException("longueur invalide");
        } while ((b & 0x80) != 0);
        if (len > (1 << 20)) throw new java.io.IOException("message trop gros");
        byte[] body = new byte[(int) len];
        // read() may return fewer bytes than asked, so the loop runs until the body is full.
        for (int off = 0; off < body.length; ) {
            int r = in.read(body, off, body.length - off);
            if (r < 0) throw new java.io.IOException("coupé");
            off += r;
        }
        return body;
    }

    /* Un message reçu : numéro de champ → valeurs (varints et octets). */
    static final class Msg {
        final java.util.Map<Integer, java.util.List<Object>> f = new java.util.HashMap<>();
        boolean has(int t) { return f.containsKey(t); }
        long num(int t) {
            java.util.List<Object> l = f.get(t);
            // Only the first value of a repeated field is returned. A missing field, or one of the
            // wrong type, gives 0, or an empty array for bytes, so an absent sub-message or string
            // parses as empty.
            return (l != null && l.get(0) instanceof Long) ? (Long) l.get(0) : 0;
        }
        byte[] bytes(int t) {
            java.util.List<Object> l = f.get(t);
            return (l != null && l.get(0) instanceof byte[]) ? (byte[]) l.get(0) : new byte[0];
        }
        Msg sub(int t) { return parse(bytes(t)); }
        String str(int t) { return new String(bytes(t), TvrWs.UTF8); }
    }

    static Msg parse(byte[] b) {
        Msg m = new Msg();
        int[] p = {0};
        while (p[0] < b.length) {
            long k = varint(b, p);
            int tag = (int) (k >>> 3), wt = (int) (k & 7);
            Object v;
            if (wt == 0)      v = varint(b, p);
            else if (wt == 2) { int n = (int) varint(b, p);
                                // A negative or overrunning length, or an unknown wire type, stops
                                // parsing and returns the fields read so far instead of throwing.
                                if (n < 0 || p[0] + n > b.length) return m;
                                byte[] x = new byte[n]; System.arraycopy(b, p[0], x, 0, n); p[0] += n; v = x; }
            else if (wt == 5) { p[0] += 4; continue; }
            else if (wt == 1) { p[0] += 8; continue; }
            else return m;
            java.util.List<Object> l = m.f.get(tag);
            if (l == null) { l = new java.util.ArrayList<>(); m.f.put(tag, l); }
            l.add(v);
        }
        return m;
    }

    /**
     * Advances the shared position p[0]. If the input ends in the middle of a varint, the partial
     * value is returned.
     */
    private static long varint(byte[] b, int[] p) {
        long v = 0; int s = 0;
        while (p[0] < b.length) { int x = b[p[0]++] & 0xFF; v |= ((long) (x & 0x7F)) << s;
            if ((x & 0x80) == 0) break; s += 7; }
        return v;
    }
}
