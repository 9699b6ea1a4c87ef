/*
 * Creates, stores and restores a client TLS identity. create makes an RSA key pair, builds a
 * self-signed X.509 certificate byte by byte with the small DER helpers, then parses it back with
 * CertificateFactory. save and load round-trip the PKCS#8 key and the certificate as two base64
 * parts joined by a dot, and keyManagers offers the pair to a client SSLContext under one fixed
 * alias.
 */
package com.brilatia.app;

/** Identité TLS du client : clé RSA 2048 et certificat auto-signé construit
 *  à la main en DER ; save() et load() permettent de la réutiliser. */
final class TvrCert {
    final java.security.PrivateKey key;
    final java.security.cert.X509Certificate cert;

    private TvrCert(java.security.PrivateKey k, java.security.cert.X509Certificate c) {
        key = k; cert = c;
    }

    String save() {
        try {
            // Any encoding failure gives "" instead of an exception.
            return TvrWs.b64(key.getEncoded()) + "." + TvrWs.b64(cert.getEncoded());
        } catch (Exception e) { return ""; }
    }

    static TvrCert load(String stored) {
        try {
            // Any failure returns null, including a string with no dot (parts[1] out of range) and
            // a key or certificate that will not parse.
            String[] parts = stored.split("\\.");
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance("RSA");
            java.security.PrivateKey key = kf.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(unb64(parts[0])));
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)
                    cf.generateCertificate(new java.io.ByteArrayInputStream(unb64(parts[1])));
            return new TvrCert(key, cert);
        } catch (Exception e) { return null; }
    }

    /** Une clé et un certificat neufs (CN=atvremote). */
    static TvrCert create() throws Exception {
        java.security.KeyPairGenerator gen = java.security.KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, new java.security.SecureRandom());
        java.security.KeyPair kp = gen.generateKeyPair();

        // Signature algorithm identifier with NULL (05 00) parameters; the same bytes go both
        // inside tbs and after it, and the two must match.
        byte[] sigAlg = seq(cat(oid(new int[]{1,2,840,113549,1,1,11}), new byte[]{5, 0}));
        // A name with a single CN attribute as UTF8String (tag 0x0C), used as both issuer and
        // subject, which makes the certificate self-signed.
        byte[] dn = seq(set(seq(cat(oid(new int[]{2,5,4,3}), tlv(0x0C, "atvremote".getBytes(TvrWs.UTF8))))));
        // 63 random bits plus one is positive, nonzero and below 2^63, so the two's-complement
        // encoding never exceeds 8 bytes.
        byte[] serial = new java.math.BigInteger(63, new java.security.SecureRandom())
                .add(java.math.BigInteger.ONE).toByteArray();
        // notBefore is a UTCTime (tag 0x17) and notAfter a GeneralizedTime (tag 0x18).
        byte[] validity = seq(cat(tlv(0x17, "250101000000Z".getBytes(TvrWs.UTF8)),
                tlv(0x18, "20491231235959Z".getBytes(TvrWs.UTF8))));
        // [0] wrapping INTEGER 2 marks version 3; then serial, algorithm, issuer, validity,
        // subject and the key's standard X.509 SubjectPublicKeyInfo encoding.
        byte[] tbs = seq(cat(tlv(0xA0, tlv(2, new byte[]{2})), tlv(2, serial),
                sigAlg, dn, validity, dn, kp.getPublic().getEncoded()));

        java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] s = sig.sign();
        // A BIT STRING's content starts with its unused-bit count, zero here because the signature
        // is whole bytes.
        byte[] sigBits = new byte[s.length + 1]; // pas de bits inutilisés
        System.arraycopy(s, 0, sigBits, 1, s.length);

        byte[] der = seq(cat(tbs, sigAlg, tlv(3, sigBits)));
        // Parsing the assembled DER makes create throw on a malformed structure rather than return
        // a broken identity.
        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)
                java.security.cert.CertificateFactory.getInstance("X.509")
                        .generateCertificate(new java.io.ByteArrayInputStream(der));
        return new TvrCert(kp.getPrivate(), cert);
    }

    /** À fournir au SSLContext du client. */
    javax.net.ssl.KeyManager[] keyManagers() {
        // Always alias "c", whatever key types or issuers the server asks for; the server-side
        // methods return null.
        javax.net.ssl.KeyManager km = new javax.net.ssl.X509KeyManager() {
            public String chooseClientAlias(String[] t, java.security.Principal[] i, java.net.Socket s) { return "c"; }
            public String chooseServerAlias(String t, java.security.Principal[] i, java.net.Socket s) { return null; }
            public String[] getClientAliases(String t, java.security.Principal[] i) { return new String[]{"c"}; }
            public String[] getServerAliases(String t, java.security.Principal[] i) { return null; }
            public java.security.cert.X509Certificate[] getCertificateChain(String a) { return new java.security.cert.X509Certificate[]{cert}; }
            public java.security.PrivateKey getPrivateKey(String a) { return key; }
        };
        return new javax.net.ssl.KeyManager[]{km};
    }

    // --- constructeur DER minimal -----------------------------------------

    static byte[] tlv(int tag, byte[] value) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(tag);
        int n = value.length;
        // A length under 128 takes one byte; 300 becomes 82 01 2C; at most three length bytes, so
        // values must stay under 16 MiB. The tag is a single byte.
        if (n < 0x80) out.write(n);
        else if (n < 0x100) { out.write(0x81); out.write(n); }
        else if (n < 0x10000) { out.write(0x82); out.write(n >> 8); out.write(n & 0xFF); }
        else { out.write(0x83); out.write(n >> 16); out.write((n >> 8) & 0xFF); out.write(n & 0xFF); }
        out.write(value, 0, n);
        return out.toByteArray();
    }

    static byte[] seq(byte[] body) { return tlv(0x30, body); }

    static byte[] set(byte[] body) { return tlv(0x31, body); }

    static byte[] cat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] oid(int[] arcs) {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // The first two arcs share one byte: 1, 2 gives 42 (0x2A).
        body.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            int v = arcs[i];
            byte[] buf = new byte[5]; int n = 0;
            // Each arc is split into 7-bit groups, low first, and written high first with 0x80 on
            // all but the last: 113549 becomes 86 F7 0D. Five slots hold any int.
            do { buf[n++] = (byte) (v & 0x7F); v >>>= 7; } while (v != 0);
            while (n-- > 1) body.write((buf[n] & 0xFF) | 0x80);
            body.write(buf[0] & 0x7F);
        }
        return tlv(0x06, body.toByteArray());
    }

    // --- base64 -------------------------------------------------------------

    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Characters outside the alphabet, including '=' and line breaks, are skipped, and fewer than
     * 8 bits left at the end are dropped, so "TWE=" yields two bytes. val may overflow, which does
     * no harm because only its low bits are read.
     */
    static byte[] unb64(String in) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int val = 0, bits = 0;
        for (int i = 0; i < in.length(); i++) {
            int c = B64.indexOf(in.charAt(i));
            if (c < 0) continue;
            val = (val << 6) | c; bits += 6;
            if (bits >= 8) { bits -= 8; out.write((val >> bits) & 0xFF); }
        }
        return out.toByteArray();
    }
}
