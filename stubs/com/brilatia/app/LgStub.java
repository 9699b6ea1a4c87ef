/*
 * Stand-in for an LG webOS TV (a device): its WebSocket API on 127.0.0.1:3000, carried by
 * Java-WebSocket. A "register" without a known client key gets the PROMPT answer, then "registered"
 * with a new key once allow() is called, or "error" on refuse(); a known key registers at once.
 * getPointerInputSocket answers a socketPath on this same server, whose lines are recorded, as are
 * all other requests (uri and payload).
 */
package com.brilatia.app;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

final class LgStub extends WebSocketServer implements AutoCloseable {
    static final String POINTER = "/resources/pointer/netinput.pointer.sock";

    final Set<String> knownKeys = ConcurrentHashMap.newKeySet();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<String> pointerLines = new CopyOnWriteArrayList<>();
    final List<String> sentKeys = new CopyOnWriteArrayList<>();
    private volatile WebSocket waiting;
    private final CountDownLatch started = new CountDownLatch(1);

    LgStub() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 3000));
        setReuseAddr(true);
        start();
        started.await(5, TimeUnit.SECONDS);
    }

    @Override public void onOpen(WebSocket c, ClientHandshake h) { }

    @Override public void onMessage(WebSocket c, String text) {
        if (c.getResourceDescriptor().startsWith(POINTER)) { pointerLines.add(text); return; }
        try { answer(c, new JSONObject(text)); } catch (Exception e) { c.close(1002, e.getMessage()); }
    }

    private void answer(WebSocket c, JSONObject m) throws Exception {
        String type = m.optString("type"), id = m.optString("id");
        JSONObject payload = m.optJSONObject("payload");
        if ("register".equals(type)) {
            String key = payload == null ? "" : payload.optString("client-key", "");
            sentKeys.add(key);
            if (knownKeys.contains(key)) { registered(c, key); return; }
            waiting = c;
            c.send(new JSONObject().put("type", "response").put("id", id)
                    .put("payload", new JSONObject().put("pairingType", "PROMPT")).toString());
        } else if ("request".equals(type) && m.optString("uri").endsWith("/getPointerInputSocket")) {
            c.send(new JSONObject().put("type", "response").put("id", id).put("payload",
                    new JSONObject().put("returnValue", true)
                            .put("socketPath", "ws://127.0.0.1:3000" + POINTER)).toString());
        } else if ("request".equals(type)) {
            requests.add(m.optString("uri") + (payload == null ? "" : " " + payload));
        }
    }

    /** The user accepts on the TV. */
    void allow() throws Exception {
        String key = "cle-" + Long.toHexString(System.nanoTime());
        knownKeys.add(key);
        registered(waiting, key);
    }

    /** The user refuses on the TV. */
    void refuse() throws Exception {
        waiting.send(new JSONObject().put("type", "error").put("id", "register_0")
                .put("error", "403 cancelled").toString());
    }

    private static void registered(WebSocket c, String key) throws Exception {
        c.send(new JSONObject().put("type", "registered").put("id", "register_0")
                .put("payload", new JSONObject().put("client-key", key)).toString());
    }

    @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { }

    @Override public void onError(WebSocket c, Exception e) { }

    @Override public void onStart() { started.countDown(); }

    @Override public void close() {
        try { stop(1000); } catch (InterruptedException ignored) { }
    }
}
