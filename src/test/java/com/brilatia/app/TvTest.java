package com.brilatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvTest {

    @Test public void rokuTakesKeysAndTextAndA403AsksForTheSetting() throws Exception {
        try (RokuStub tv = new RokuStub()) {
            Page page = new Page();
            page.bridge.tvConnect("roku", "127.0.0.1");
            page.await("'tv'", "\"state\":\"ready\"");
            page.bridge.tvKey("ok");
            page.bridge.tvText("é!");
            // Text is sent one character at a time: "é!" arrives after Select as Lit_é and Lit_!,
            // decoded by the stub, so three keys in all.
            Page.until(() -> tv.keys.size() == 3);
            assertEquals(Arrays.asList("Select", "Lit_é", "Lit_!"), tv.keys);

            // With denied set, the stub answers device-info with 403, and the reconnect must end
            // in an error that names the Roku setting.
            tv.denied = true;
            page.bridge.tvConnect("roku", "127.0.0.1");
            page.await("\"state\":\"error\"", "Contrôle par applications mobiles");
        }
    }

    @Test public void lgAsksOnceThenUsesItsKeyAndPointer() throws Exception {
        try (LgStub tv = new LgStub()) {
            Page page = new Page();
            page.bridge.tvConnect("lg", "127.0.0.1");
            page.await("\"state\":\"allow\"");
            tv.allow();
            page.await("\"state\":\"ready\"");
            page.bridge.tvKey("ok");                                  // a pointer button
            page.bridge.tvKey("volup");                               // a request
            page.bridge.tvMouse(5, -3);
            // ok goes over the pointer socket and volup as an ssap request, so two pointer lines
            // (button, then move) and one request are expected.
            Page.until(() -> tv.pointerLines.size() == 2 && tv.requests.size() == 1);
            assertEquals("type:button\nname:ENTER\n\n", tv.pointerLines.get(0));
            assertEquals("type:move\ndx:5\ndy:-3\ndown:0\n\n", tv.pointerLines.get(1));
            assertEquals("ssap://audio/volumeUp", tv.requests.get(0));

            page.bridge.tvConnect("lg", "127.0.0.1");                 // the kept key: no prompt
            Page.until(() -> tv.sentKeys.size() == 2);
            // Index 1 is the key sent by the second register, and it must be one that allow()
            // issued, which shows the key was kept.
            assertTrue(tv.knownKeys.contains(tv.sentKeys.get(1)));
            // A second ready, reached without another allow(), shows that the known key registered
            // at once.
            Page.until(() -> page.scripts().stream().filter(s -> s.contains("\"state\":\"ready\"")).count() == 2);
        }
    }

    @Test public void androidTvPairsWithTheShownCodeAndKeepsItAcrossStarts() throws Exception {
        TvrCert identity = TvrCert.create();
        try (AtvStub tv = new AtvStub(identity.key, identity.cert)) {
            Page page = new Page();
            page.bridge.tvConnect("atv", "127.0.0.1");
            page.await("\"state\":\"code\"");
            String shown = tv.shownCode();
            // Flips the first byte, the one the stub takes from the secret, and keeps the rest:
            // "A1B2C3" becomes "5EB2C3".
            String wrong = String.format("%02X", Integer.parseInt(shown.substring(0, 2), 16) ^ 0xFF)
                    + shown.substring(2);
            page.bridge.tvCode(wrong);
            page.await("\"type\":\"fail\"", "Ce code ne correspond pas");
            // The right code, retyped with a space and in lower case, is still expected to pair.
            page.bridge.tvCode(shown.substring(0, 3) + " " + shown.substring(3).toLowerCase());
            page.await("\"state\":\"ready\"");
            page.bridge.tvKey("home");
            page.bridge.tvText("salut");
            Page.until(() -> tv.keys.size() == 1 && tv.texts.size() == 1);
            assertEquals(3, (int) tv.keys.get(0));
            assertEquals("salut", tv.texts.get(0));
            // The first page is taken down before a new one connects, so the kept pairing must
            // come from what outlived it.
            page.ctl.pause().stop().destroy();

            Page again = new Page();
            again.bridge.tvConnect("atv", "127.0.0.1");
            again.await("\"state\":\"ready\"");
            // No code state on the second connect means the stub already knew the client
            // certificate.
            assertFalse(again.scripts().toString().contains("\"state\":\"code\""));
        }
    }

    @Test public void aTvThatDoesNotAnswerGetsHelp() throws Exception {
        Page page = new Page();
        page.bridge.tvConnect("lg", "127.0.0.1");                    // nothing listens on 3001 or 3000
        String s = page.await("\"state\":\"error\"");
        // The expected message is compared JSON-quoted, as it appears inside the script.
        assertTrue(s, s.contains(org.json.JSONObject.quote(TvrNet.explain("refused", "lg", "127.0.0.1"))));
        assertTrue(s, s.contains("\"unreachable\":true"));
        page.bridge.tvKey("ok");
        page.await("\"type\":\"fail\"");                             // reported, not thrown
    }

    @Test public void infraredSendsTheKeysPatternAndReportsAnUnknownKey() throws Exception {
        Page none = new Page();
        // No IrStub is installed yet, so the phone reports that it has no emitter.
        assertEquals("Ce téléphone n'a pas d'émetteur infrarouge.", none.bridge.irSend("samsung", "power"));

        IrStub ir = IrStub.install();
        Page page = new Page();
        assertTrue(page.bridge.irBrands().contains("\"philips\""));
        assertTrue(page.bridge.irKeys("sony").contains("\"power\""));
        // An empty string is what a sent key returns.
        assertEquals("", page.bridge.irSend("samsung", "power"));
        int[] p = TvrIr.pattern("samsung", "power");
        // The pattern's first value is the carrier, and the rest is what the stub records as the
        // pattern.
        assertEquals(p[0], (int) ir.carriers.get(0));
        assertArrayEquals(Arrays.copyOfRange(p, 1, p.length), ir.patterns.get(0));
        assertEquals("Touche absente sur cette télé.", page.bridge.irSend("samsung", "nope"));
        // The unknown key sent nothing, so only the power pattern was recorded.
        assertEquals(1, ir.patterns.size());
    }
}
