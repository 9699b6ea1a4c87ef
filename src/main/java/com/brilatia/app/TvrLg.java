/*
 * Controls an LG webOS TV over two WebSockets: a command socket for JSON requests, and a pointer
 * socket whose path the TV returns and which takes line-based text messages. connect opens the
 * command socket, sends a register request and then blocks until onMsg sets got or a minute
 * passes. onMsg runs from socket callbacks, keeps any client key the TV issues and opens the
 * pointer socket on its own thread. key sends each remote key either as a JSON request or as a
 * pointer button, and close shuts both sockets.
 */
package com.brilatia.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** TV LG (webOS). Canal de commandes en WebSocket, puis canal pointeur pour le curseur. */
final class TvrLg extends TvrLink {

    private static final String[] PERMS = {
        "APP_TO_APP","CLOSE","CONTROL_AUDIO","CONTROL_DISPLAY","CONTROL_INPUT_JOYSTICK",
        "CONTROL_INPUT_MEDIA_PLAYBACK","CONTROL_INPUT_MEDIA_RECORDING","CONTROL_INPUT_TEXT",
        "CONTROL_INPUT_TV","CONTROL_MOUSE_AND_KEYBOARD","CONTROL_POWER","CONTROL_TV_SCREEN",
        "LAUNCH","LAUNCH_WEBAPP","READ_APP_STATUS","READ_CURRENT_CHANNEL","READ_INPUT_DEVICE_LIST",
        "READ_INSTALLED_APPS","READ_NETWORK_STATE","READ_POWER_STATE","READ_RUNNING_APPS",
        "READ_TV_CHANNEL_LIST","WRITE_NOTIFICATION_TOAST"};

    private TvrWs ws;
    private TvrWs pointer;
    /**
     * Written by onMsg from a socket callback and polled by connect, hence volatile; it turns true
     * on both acceptance and refusal.
     */
    private volatile boolean got;
    /**
     * Numbers request ids r1, r2, and so on; onMsg matches none of these ids, so their replies are
     * ignored.
     */
    private int seq = 1;

    TvrLg(String host, Events events) { super("lg", host, events); }

    @Override
    boolean pointer() { return true; }

    @Override
    void connect() {
        state("connecting", "");
        got = false;
        Exception last = null;
        // Secure port 3001 is tried first, and plain port 3000 only if that attempt throws; if
        // both fail, fail reports the second exception.
        String[] urls = {"wss://" + host + ":3001/", "ws://" + host + ":3000/"};
        for (String url : urls) {
            try {
                ws = TvrWs.connect(url, 5000, new TvrWs.Listener() {
                    @Override public void onText(String t) { onMsg(t); }
                    @Override public void onClose(String why) {
                        // close clears ws before closing, so a deliberate close is not reported,
                        // and an existing error state is not overwritten.
                        if (ws != null && !"error".equals(st)) state("closed", why);
                    }
                });
                break;
            } catch (Exception e) { last = e; ws = null; }
        }
        if (ws == null) { fail(last); return; }

        try {
            JSONObject manifest = new JSONObject().put("manifestVersion", 1).put("appVersion", "1.1")
                    .put("permissions", new JSONArray(Arrays.asList(PERMS)));
            JSONObject payload = new JSONObject().put("forcePairing", false).put("pairingType", "PROMPT")
                    .put("manifest", manifest);
            // Only a non-empty saved key is sent; onMsg replaces it when the TV issues a different
            // one and clears it on refusal.
            if (secret.length() > 0) payload.put("client-key", secret);
            ws.send(new JSONObject().put("type", "register").put("id", "register_0").put("payload", payload).toString());
        } catch (Exception e) { state("error", "La télé a coupé la connexion."); return; }

        // Attendre l'autorisation sur la télé (1 minute max).
        for (int i = 0; i < 600 && !got; i++) {
            // 600 polls of 100 ms make the one-minute limit; the loop also stops early once the
            // socket closes.
            if (ws == null || !ws.isOpen()) break;
            sleep(100);
        }
        if (!got && ws != null && ws.isOpen()) {
            ws.close();
            state("error", "La télé n'a pas répondu à la demande d'autorisation.");
        }
    }

    private void onMsg(String body) {
        try {
            JSONObject msg = new JSONObject(body);
            String type = msg.optString("type");
            String id = msg.optString("id");
            JSONObject payload = msg.optJSONObject("payload");
            // Only replies to the register and pointer requests are handled; other messages, and
            // unparsable JSON caught below, are dropped.
            if ("register_0".equals(id)) {
                if ("response".equals(type) && payload != null && "PROMPT".equals(payload.optString("pairingType"))) {
                    // connect keeps waiting here because got stays false until the user answers on
                    // the TV.
                    state("allow", "");
                } else if ("registered".equals(type)) {
                    String nk = payload != null ? payload.optString("client-key", "") : "";
                    // ev.secret fires only when the key actually changed.
                    if (nk.length() > 0 && !nk.equals(secret)) { secret = nk; ev.secret(this, nk); }
                    got = true;
                    ws.send(new JSONObject().put("type", "request").put("id", "pointer")
                            .put("uri", "ssap://com.webos.service.networkinput/getPointerInputSocket").toString());
                    state("ready", "");
                } else if ("error".equals(type)) {
                    got = true;
                    // A refusal discards the saved key, so the next attempt registers without one.
                    if (secret.length() > 0) { secret = ""; ev.secret(this, ""); }
                    state("error", "La télé a refusé l'accès. Réessayez et choisissez « Accepter » sur la télé.");
                    ws.close();
                }
            } else if ("pointer".equals(id)) {
                String path = payload != null ? payload.optString("socketPath", "") : "";
                if (path.length() > 0) {
                    // The pointer connection is made off the callback thread; if it fails, pointer
                    // stays null and pointerWs asks for it again later. A newer socket replaces and
                    // closes the older one, and one that arrives after close() is closed at once.
                    new Thread(new Runnable() { public void run() {
                        try {
                            TvrWs n = TvrWs.connect(path, 5000, new TvrWs.Listener() {
                                @Override public void onText(String t) { }
                                @Override public void onClose(String why) { pointer = null; }
                            });
                            synchronized (TvrLg.this) {
                                if (pointer != null) pointer.close();
                                if (ws == null) n.close(); else pointer = n;
                            }
                        } catch (Exception ignored) { }
                    }}).start();
                }
            }
        } catch (Exception ignored) { }
    }

    private void request(String uri, JSONObject payload) throws Exception {
        if (ws == null || !ws.isOpen()) throw new Exception("La télé n'est plus connectée.");
        JSONObject r = new JSONObject().put("type", "request").put("id", "r" + (seq++)).put("uri", uri);
        if (payload != null) r.put("payload", payload);
        ws.send(r.toString());
    }

    private void button(String name) throws Exception {
        // Pointer messages are newline-separated key:value lines ended by an empty line.
        pointerWs().send("type:button\nname:" + name + "\n\n");
    }

    private TvrWs pointerWs() throws Exception {
        TvrWs p = pointer;
        // A missing or closed pointer socket is requested again and polled for up to 20 × 100 ms =
        // 2 s while onMsg's thread fills in pointer; the method throws if no open one arrived.
        if (p == null || !p.isOpen()) {
            request("ssap://com.webos.service.networkinput/getPointerInputSocket", null);
            for (int i = 0; i < 20; i++) {
                p = pointer;
                if (p != null && p.isOpen()) break;
                sleep(100);
            }
            p = pointer;
            if (p == null || !p.isOpen()) throw new Exception("La télé ne reçoit pas encore le pointeur. Réessayez.");
        }
        return p;
    }

    @Override
    void mouse(int dx, int dy) throws Exception {
        pointerWs().send("type:move\ndx:" + dx + "\ndy:" + dy + "\ndown:0\n\n");
    }

    @Override
    void click() throws Exception { pointerWs().send("type:click\n\n"); }

    @Override
    void scroll(int dy) throws Exception {
        pointerWs().send("type:scroll\ndx:0\ndy:" + dy + "\n\n");
    }

    @Override
    void key(String key) throws Exception {
        // Digit keys d0 to d9 become pointer buttons named by the digit alone, so d7 sends button
        // 7.
        if (key.length() == 2 && key.charAt(0) == 'd' && Character.isDigit(key.charAt(1))) {
            button(String.valueOf(key.charAt(1))); return;
        }
        // Power, volume, channel, app and source keys go as JSON requests on the command socket;
        // all others need the pointer socket.
        if ("power".equals(key)) { request("ssap://system/turnOff", null); return; }
        if ("volup".equals(key)) { request("ssap://audio/volumeUp", null); return; }
        if ("voldown".equals(key)) { request("ssap://audio/volumeDown", null); return; }
        if ("chup".equals(key)) { request("ssap://tv/channelUp", null); return; }
        if ("chdown".equals(key)) { request("ssap://tv/channelDown", null); return; }
        if ("youtube".equals(key)) { request("ssap://system.launcher/launch", new JSONObject().put("id", "youtube.leanback.v4")); return; }
        if ("netflix".equals(key)) { request("ssap://system.launcher/launch", new JSONObject().put("id", "netflix")); return; }
        if ("source".equals(key)) { request("ssap://system.launcher/launch", new JSONObject().put("id", "com.webos.app.inputpicker")); return; }

        // playpause sends PLAY, and any key absent both here and above throws.
        String[][] map = {{"up","UP"},{"down","DOWN"},{"left","LEFT"},{"right","RIGHT"},{"ok","ENTER"},
            {"back","BACK"},{"home","HOME"},{"menu","MENU"},{"info","INFO"},{"exit","EXIT"},
            {"mute","MUTE"},{"play","PLAY"},{"pause","PAUSE"},{"playpause","PLAY"},{"stop","STOP"},
            {"rew","REWIND"},{"ff","FASTFORWARD"},{"red","RED"},{"green","GREEN"},{"yellow","YELLOW"},{"blue","BLUE"}};
        for (String[] m : map) if (m[0].equals(key)) { button(m[1]); return; }
        throw new Exception("Touche absente sur cette télé.");
    }

    @Override
    void text(String buffer) throws Exception {
        request("ssap://com.webos.service.ime/insertText", new JSONObject().put("text", buffer).put("replace", 0));
    }

    @Override
    synchronized void close() {
        // Fields are cleared before closing so the onClose listeners see null; st changes without
        // any event to ev.
        TvrWs w = ws, p = pointer;
        ws = null; pointer = null;
        if (p != null) p.close();
        if (w != null) w.close();
        st = "closed";
    }
}
