/*
 * Unit tests for the remote-control helpers. They cover TvrPb's protobuf building, length-prefixed
 * framing and parsing, and TvrCert's self-signed certificate and its save/load string. They also
 * cover TvrIr's infrared timing arrays and how TvrNet.why sorts connection failures into short
 * reasons.
 */
package com.brilatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvRulesTest {

    /**
     * Narrows each int to a byte, so values above 0x7F can be written unsigned.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test public void protobufFramesAndParses() throws Exception {
        // Builds field 1 as a number, field 2 as a string and field 3 as a nested message.
        TvrPb pb = new TvrPb().num(1, 300).str(2, "é").msg(3, new TvrPb().num(1, 7));
        assertArrayEquals(bytes(0x08, 0xAC, 0x02, 0x12, 0x02, 0xC3, 0xA9, 0x1A, 0x02, 0x08, 0x07), pb.toBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write() puts the body's length before it. That length is 11, the size of the toBytes()
        // array above.
        TvrPb.write(out, pb);
        assertEquals(11, out.toByteArray()[0]);                    // the length goes first
        // read() takes one length-prefixed frame and parse() decodes its fields; sub() returns the
        // nested message.
        TvrPb.Msg m = TvrPb.parse(TvrPb.read(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(300, m.num(1));
        assertEquals("é", m.str(2));
        assertEquals(7, m.sub(3).num(1));
        assertEquals(0, m.num(9));                                 // absent reads as zero

        // Fixed 32- and 64-bit fields are skipped; a length running past the end stops parsing.
        TvrPb.Msg skip = TvrPb.parse(bytes(0x0D, 1, 2, 3, 4, 0x11, 1, 2, 3, 4, 5, 6, 7, 8, 0x18, 5, 0x22, 9, 1));
        assertFalse(skip.has(1));
        assertEquals(5, skip.num(3));
        assertFalse(skip.has(4));

        // Each of these malformed frames must make read() throw an IOException instead of
        // returning bytes.
        for (byte[] bad : new byte[][]{bytes(0x81, 0x80, 0x40), bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x01), bytes(3, 1)}) {
            try { TvrPb.read(new ByteArrayInputStream(bad)); fail(); } catch (IOException expected) { }
        }
    }

    @Test public void certificateSurvivesSaveAndLoad() throws Exception {
        TvrCert c = TvrCert.create();
        assertEquals("CN=atvremote", c.cert.getSubjectX500Principal().getName());
        // verify() throws unless the certificate is signed by its own public key.
        c.cert.verify(c.cert.getPublicKey());                       // self-signed
        // save() produces a string, and load() must give back the same key encoding and an equal
        // certificate.
        TvrCert back = TvrCert.load(c.save());
        assertArrayEquals(c.key.getEncoded(), back.key.getEncoded());
        assertEquals(c.cert, back.cert);
        // Malformed saved strings give null instead of an exception.
        assertNull(TvrCert.load("sans point"));
        assertNull(TvrCert.load("AAAA.AAAA"));
        byte[] any = bytes(0, 1, 0xFE, 0xFF, 0x80);
        // The bytes include values above 0x7F, so the round trip through b64 and unb64 checks sign
        // handling.
        assertArrayEquals(any, TvrCert.unb64(TvrWs.b64(any)));
    }

    @Test public void infraredEncoders() {
        int[] nec = TvrIr.pulseDistance(38000, 9000, 4500, 5, 3);
        // The array starts with the carrier and the two header durations passed as arguments.
        assertArrayEquals(new int[]{38000, 9000, 4500, 560, 1690, 560, 560, 560, 1690, 560, 40000}, nec);
        assertEquals(69, TvrIr.pattern("lg", "power").length);

        int[] sony = TvrIr.sirc(0, 0);                              // three frames of 45 ms at least
        // One carrier entry plus three frames of 26 entries. Index 26 is the last entry of the
        // first frame.
        assertEquals(1 + 3 * 26, sony.length);
        assertEquals(28200, sony[26]);
        assertEquals(1200, TvrIr.sirc(21, 1)[3]);                  // bit 0 of 149 is 1

        int[] on = TvrIr.rc5(0, 12, true), off = TvrIr.rc5(0, 12, false);
        assertEquals(36000, on[0]);
        assertFalse(java.util.Arrays.equals(on, off));             // the toggle bit shows
        assertTrue(on.length % 2 == 1);                             // carrier, then mark/space pairs
        // Two successive Philips power patterns differ, so the toggle changes between calls.
        assertFalse(java.util.Arrays.equals(TvrIr.pattern("philips", "power"), TvrIr.pattern("philips", "power")));
        // An unknown key or an unknown brand gives null.
        assertNull(TvrIr.pattern("samsung", "nope"));
        assertNull(TvrIr.pattern("inconnue", "power"));
    }

    @Test public void connectionFailuresAreSorted() {
        // why() sorts by exception type, by message text and by the cause chain, as the SSL cause
        // shows. A null exception counts as unreachable.
        assertEquals("refused", TvrNet.why(new java.net.ConnectException("Connection refused")));
        assertEquals("unreachable", TvrNet.why(new java.net.ConnectException("connect timed out")));
        assertEquals("denied", TvrNet.why(new Exception("refus : HTTP/1.1 403 Forbidden")));
        assertEquals("tls", TvrNet.why(new javax.net.ssl.SSLHandshakeException("bad cert")));
        assertEquals("tls", TvrNet.why(new IOException("x", new Exception("SSL alert"))));
        assertEquals("unreachable", TvrNet.why(new java.net.SocketTimeoutException("Read timed out")));
        assertEquals("unreachable", TvrNet.why(null));
    }
}
