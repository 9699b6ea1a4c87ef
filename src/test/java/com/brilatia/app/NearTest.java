package com.brilatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/** The test plays the network: one side's registration goes to the other's listeners. */
@RunWith(RobolectricTestRunner.class)
public class NearTest {
    private Page page;
    private LesthaNear other;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private ShadowNsdManager net;

    @Before public void start() throws Exception {
        page = new Page();
        // The second side's events are JSON strings added to seen, which is a copy-on-write list
        // because other's threads append to it while the test reads.
        other = new LesthaNear(page.act, seen::add);
        net = Shadow.extract(page.act.getApplicationContext().getSystemService(Context.NSD_SERVICE));
    }

    /**
     * Both sides are stopped after every test so no socket or listener carries over to the next
     * one.
     */
    @After public void stop() { other.stop(); page.bridge.nearStop(); }

    private static NsdServiceInfo named(String name) {
        NsdServiceInfo i = new NsdServiceInfo();
        i.setServiceName(name);
        i.setServiceType(LesthaNear.TYPE);
        return i;
    }

    /** Starts a side and waits until it listens: Robolectric's NSD maps are not thread-safe. */
    private void begin(LesthaNear side, String options, int listening) throws Exception {
        side.start(options);
        // The count of discovery listeners tells how many sides are listening: 1 with only one
        // side started, 2 once both are.
        Page.until(() -> { List<?> d = net.getDiscoveryListeners(LesthaNear.TYPE); return d != null && d.size() == listening; });
    }

    /** The registered record of a side, once its worker has announced it. */
    private NsdServiceInfo record(String id) throws Exception {
        NsdServiceInfo key = named("lestha-" + id);
        // A side announces itself as "lestha-" plus its cleaned id, so its record is found by that
        // name once the registration listener exists.
        Page.until(() -> net.getRegistrationListener(key) != null);
        return net.getRegisteredServiceInfo(net.getRegistrationListener(key));
    }

    /** Every discovery finds the service under this name; its resolve gives 127.0.0.1 and the port. */
    private void announce(String name, NsdServiceInfo rec) throws Exception {
        // Waits for both sides to listen so that neither misses the found record.
        Page.until(() -> net.getDiscoveryListeners(LesthaNear.TYPE).size() == 2);
        NsdServiceInfo found = named(name);
        for (NsdManager.DiscoveryListener d : net.getDiscoveryListeners(LesthaNear.TYPE)) d.onServiceFound(found);
        NsdServiceInfo resolved = named(name);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(rec.getPort());
        // Only resolve listeners registered for the found record get the answer, carrying the
        // other side's real port.
        for (NsdManager.ResolveListener r : net.getResolveListeners(found)) r.onServiceResolved(resolved);
    }

    private long count(List<String> events, String... parts) {
        // Counts the events that contain every given fragment, for example "\"type\":\"up\""
        // together with a device id.
        return events.stream().filter(s -> { for (String p : parts) if (!s.contains(p)) return false; return true; }).count();
    }

    /** Ups less downs: how many links a side has up. */
    private long live(List<String> events) {
        // One up and one down give 0, so a link that came up and then closed no longer counts.
        return count(events, "\"type\":\"up\"") - count(events, "\"type\":\"down\"");
    }

    @Test public void peersComeUpTradeMessagesAndGoDown() throws Exception {
        page.bridge.nearStart("{\"deviceId\":\"a1\",\"name\":\"Salon\"}");
        record("a1");
        begin(other, "{\"deviceId\":\"b2\",\"name\":\"Bureau\"}", 2);
        announce("lestha-b2", record("b2"));
        // page.await looks through the scripts the page side evaluated for a 'near' call holding
        // all these fragments.
        page.await("'near'", "\"type\":\"up\"", "\"deviceId\":\"b2\"", "Bureau");
        Page.until(() -> count(seen, "\"type\":\"up\"", "\"deviceId\":\"a1\"") == 1);

        assertTrue(page.bridge.nearSend("b2", "{\"texte\":\"bonjour\"}"));
        Page.until(() -> count(seen, "\"type\":\"msg\"", "bonjour") == 1);
        assertTrue(other.send("a1", "{\"texte\":\"salut\"}"));
        page.await("'near'", "\"type\":\"msg\"", "salut");

        other.stop();
        page.await("'near'", "\"type\":\"down\"", "\"deviceId\":\"b2\"");
    }

    @Test public void optionsWithoutAUsableIdStartNothing() {
        // "!_?" leaves no id once cleaned, and the second call is not JSON; neither may start
        // discovery or allow a send.
        page.bridge.nearStart("{\"deviceId\":\"!_?\"}");
        page.bridge.nearStart("pas du json");
        List<NsdManager.DiscoveryListener> found = net.getDiscoveryListeners(LesthaNear.TYPE);
        assertTrue(found == null || found.isEmpty());
        assertFalse(page.bridge.nearSend("b2", "{}"));
    }

    @Test public void twoLinksToOnePeerSettleOnTheSameOne() throws Exception {
        page.bridge.nearStart("{\"deviceId\":\"a1\"}");
        NsdServiceInfo a1 = record("a1");
        begin(other, "{\"deviceId\":\"b2\"}", 2);
        NsdServiceInfo b2 = record("b2");
        announce("lestha-b2", b2);                                   // both sides dial
        // Both sides have now dialled each other, so two links to the same peer exist until one is
        // closed.
        announce("lestha-a1 (2)", a1);                                // a renamed record is the same peer
        // A side may see the losing link come up and go down before the kept one is up.
        Page.until(() -> live(seen) == 1 && live(page.scripts()) == 1);
        Thread.sleep(300);                                            // let the loser close
        // After the pause, each side still has exactly one live link, and messages use it.
        assertEquals(1, live(seen));
        assertEquals(1, live(page.scripts()));
        assertTrue(page.bridge.nearSend("b2", "{\"n\":1}"));
        Page.until(() -> count(seen, "\"type\":\"msg\"") == 1);
    }

    @Test public void idsAreCleanedAndAHandshakeNamingAnotherIdIsDropped() throws Exception {
        // Cleaning drops the characters that are not letters or digits, so "a_1!" announces itself
        // as lestha-a1.
        page.bridge.nearStart("{\"deviceId\":\"a_1!\"}");            // becomes a1
        record("a1");
        begin(other, "{\"deviceId\":\"b2\"}", 2);
        // The page dials b2's port expecting c3; b2's handshake names b2, so the link is dropped
        // and the page sends no 'near' event at all.
        announce("lestha-c3", record("b2"));                          // the record lies about who listens
        Page.until(() -> count(seen, "\"type\":\"down\"", "\"deviceId\":\"a1\"") == 1);
        assertEquals(0, count(page.scripts(), "'near'"));
    }

    @Test public void aFloodingPeerIsCutAndASilentOneGoesDown() throws Exception {
        // Only the second side runs here; the test itself plays both peers with raw sockets.
        begin(other, "{\"deviceId\":\"b2\"}", 1);
        int port = record("b2").getPort();
        try (Socket flood = new Socket("127.0.0.1", port); Socket mute = new Socket("127.0.0.1", port)) {
            flood.setSoTimeout(5000);
            // 70000 characters with no newline form an overlong line, which makes the side close
            // the socket.
            flood.getOutputStream().write(new String(new char[70000]).replace('\0', 'x').getBytes(StandardCharsets.UTF_8));
            InputStream in = flood.getInputStream();
            while (in.read() >= 0) { }                                 // the overlong line ends the link

            // One hi line naming c3 brings a link up; the silent socket then lets it time out and
            // go down.
            mute.getOutputStream().write("{\"t\":\"hi\",\"peer\":{\"deviceId\":\"c3\"}}\n".getBytes(StandardCharsets.UTF_8));
            Page.until(() -> count(seen, "\"type\":\"up\"", "c3") == 1);
            Page.until(() -> count(seen, "\"type\":\"down\"", "c3") == 1);   // it never answers the ping
        }
    }
}
