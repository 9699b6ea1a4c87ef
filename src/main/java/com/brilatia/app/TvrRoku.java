/*
 * Drives the TV through HTTP requests on port 8060, one request per command, sent over the LAN
 * through TvrNet.http. connect() probes device-info and reports ready unless access is denied.
 * key() maps the app's key names to keypress or launch requests, and text() sends each character
 * as its own literal keypress. No connection stays open, so close() only records the state.
 */
package com.brilatia.app;

/*
 * Roku : l'ECP, une requête HTTP par appui, sur le port 8060.
 */
final class TvrRoku extends TvrLink {

    TvrRoku(String host, Events listener) { super("roku", host, listener); }

    /* Une requête HTTP via le réseau local (ECP Roku : GET/POST 8060) ;
     * renvoie le code de réponse après avoir vidé le corps. */
    static int http(String method, String url, int timeoutMs) throws Exception {
        java.net.HttpURLConnection c = TvrNet.http(url);
        c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs);
        c.setRequestMethod(method);
        // A POST opens and closes the output stream with a fixed length of zero, so it is sent
        // with an empty body.
        if ("POST".equals(method)) { c.setDoOutput(true); c.setFixedLengthStreamingMode(0); c.getOutputStream().close(); }
        int code = c.getResponseCode();
        try {
            java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            // The body is read to the end and discarded. Errors while reading it are ignored
            // because only the status code is returned.
            if (in != null) { byte[] b = new byte[4096]; while (in.read(b) > 0) {} in.close(); }
        } catch (Exception ignored) {}
        c.disconnect();
        return code;
    }

    @Override
    void connect() {
        state("connecting", "");
        try {
            // Un 403 sur /query : le contrôle par applications mobiles est désactivé.
            String qUrl = "http://" + host + ":8060/query/device-info";
            // Only 403 counts as a settings problem. Any other status counts as ready, while an
            // exception goes to fail().
            if (http("GET", qUrl, 4000) == 403) {
                state("error", "La Roku refuse les commandes du réseau : dans Paramètres › Système › Paramètres système avancés › Contrôle par applications mobiles, choisissez « Par défaut ».");
                return;
            }
            state("ready", "");
        } catch (Exception e) { fail(e); }
    }

    private void press(String code) throws Exception {
        String url = "http://" + host + ":8060/keypress/" + code;
        int c = http("POST", url, 4000);
        if (c >= 400) throw new Exception("La Roku a refusé la touche (" + c + ").");
    }

    @Override
    void key(String k) throws Exception {
        // Digit keys become literal presses, for example "d5" sends Lit_5.
        if (k.length() == 2 && k.charAt(0) == 'd' && Character.isDigit(k.charAt(1))) {
            press("Lit_" + k.charAt(1));
            return;
        }
        if ("youtube".equals(k)) {
            String url = "http://" + host + ":8060/launch/837";
            // Unlike press(), launch requests ignore the response status.
            http("POST", url, 4000);
            return;
        }
        if ("netflix".equals(k)) {
            String url = "http://" + host + ":8060/launch/12";
            http("POST", url, 4000);
            return;
        }
        String[] t = {"power", "Power", "up", "Up", "down", "Down", "left", "Left", "right", "Right",
            "ok", "Select", "back", "Back", "home", "Home", "menu", "Info", "info", "Info", "exit", "Home",
            "source", "InputHDMI1", "volup", "VolumeUp", "voldown", "VolumeDown", "mute", "VolumeMute",
            "chup", "ChannelUp", "chdown", "ChannelDown", "play", "Play", "pause", "Play", "playpause", "Play",
            "stop", "Back", "rew", "Rev", "ff", "Fwd"};
        // The table is flat pairs of app key and command, so i steps by two. A key that isn't in
        // the table throws.
        for (int i = 0; i < t.length; i += 2) if (t[i].equals(k)) { press(t[i + 1]); return; }
        throw new Exception("Touche absente sur la Roku.");
    }

    @Override
    void text(String s) throws Exception {
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            String lit = new String(Character.toChars(cp));
            // Each code point, surrogate pairs included, is URL-encoded as UTF-8 with spaces as
            // %20 instead of +. For example, "é" sends Lit_%C3%A9.
            String enc = java.net.URLEncoder.encode(lit, "UTF-8").replace("+", "%20");
            press("Lit_" + enc);     // une requête par caractère
        }
    }

    @Override
    void close() { st = "closed"; }
}
