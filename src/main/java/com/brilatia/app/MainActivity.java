/*
 * The app's start: the portal in a full-screen WebView, with one bridge object ("Lestha") through
 * which the page reaches the native parts, and one JavaScript function (lesthaNative) through which
 * every native event reaches the page, always posted to the UI thread. Navigation stays on trusted
 * portal pages and other links open outside the app; requests under ProxyGuard.API_APP on the
 * trusted host are the media proxy, fetched here and served back checked. TV links connect and act
 * on one worker thread, off the UI and bridge threads. A PointerView lies over the WebView.
 */
package com.brilatia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.ConsumerIrManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lestha : le portail dans une WebView, et le pont vers les parties natives. */
public class MainActivity extends Activity {

    /**
     * The portal's start address, loaded once at the end of onCreate; which pages may be shown
     * inside the app is decided separately by ProxyGuard.trustedPage.
     */
    static final String PORTAL = "https://media-portal.example/";

    private final Handler ui = new Handler(Looper.getMainLooper());
    /** One thread for the TVs, so keys reach the TV in the order they were pressed. */
    private final ExecutorService tv = Executors.newSingleThreadExecutor();
    private WebView web;
    private PointerView pointer;
    /**
     * Volatile because the TV worker replaces it in tvConnect while onTv's actions and onDestroy
     * read it from other threads; readers copy it into a local once and use only that copy.
     */
    private volatile TvrLink link;
    /**
     * Touched only inside cert(), which is reached only from tvConnect on the single TV worker
     * thread.
     */
    private TvrCert cert;
    /**
     * Created under the activity's lock in nearStart and read without the lock by nearSend,
     * nearStop and onDestroy, hence volatile.
     */
    private volatile LesthaNear near;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called before anything else, because TvrWs.open takes every TV socket from
        // TvrNet.socket().
        TvrNet.init(this);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the portal start playback without a tap on the page.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Installed before loadUrl so the very first page already sees window.Lestha.
        web.addJavascriptInterface(new Bridge(), "Lestha");
        web.setWebViewClient(new Client());
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pointer = new PointerView(this);
        // Stays hidden until the page first moves or presses it through the bridge.
        pointer.setVisibility(View.GONE);
        root.addView(pointer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // PlayerActivity.listener is static, so whichever player is open reports to this activity,
        // and each report reaches the page as a "player" event.
        PlayerActivity.listener = new PlayerActivity.Listener() {
            @Override public void onPlayer(String type, String value) {
                toPage("player", json("type", type, "value", value));
            }
        };
        // Loaded last, once the client, the bridge and the player listener are all in place.
        web.loadUrl(PORTAL);
    }

    @Override protected void onDestroy() {
        // Stops the TV worker first, interrupting a running action and dropping queued ones, so
        // nothing is sent on the link being closed just below.
        tv.shutdownNow();
        TvrLink l = link;
        if (l != null) l.close();
        if (near != null) near.stop();
        // Destroyed after the links are closed, though their late events may still queue posts
        // that reach evaluateJavascript.
        web.destroy();
        super.onDestroy();
    }

    /** Un évènement natif vers la page, toujours sur le fil de l'interface. */
    void toPage(String from, String eventJson) {
        // The event JSON is placed into the script as a literal object, and the guard skips the
        // call while the page has not yet defined lesthaNative; for example toPage("tv",
        // "{\"type\":\"fail\"}") runs window.lesthaNative&&lesthaNative('tv',{"type":"fail"}).
        final String js = "window.lesthaNative&&lesthaNative('" + from + "'," + eventJson + ")";
        ui.post(new Runnable() { @Override public void run() { web.evaluateJavascript(js, null); } });
    }

    /**
     * Arguments alternate key and value: json("type","state","id","roku:tv") gives
     * {"type":"state","id":"roku:tv"}; JSONObject.put with a null value removes the key, so null
     * values are simply left out, and an exception stops the filling but keeps the pairs already
     * put.
     */
    private static String json(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); }
        catch (Exception ignored) { }
        return o.toString();
    }

    /**
     * One private file holds the proxy's proxyHttps switch, the saved atv certificate under
     * atvCert and each TV's secret under "secret:" plus its id.
     */
    private SharedPreferences prefs() { return getSharedPreferences("lestha", Context.MODE_PRIVATE); }

    /* ── navigation et proxy média ───────────────────────────────────── */

    private final class Client extends WebViewClient {
        /**
         * A trusted page returns false and loads in the WebView; any other URL goes to
         * ACTION_VIEW, and true is returned even when no app can open it, so the WebView never
         * shows it.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            if (ProxyGuard.trustedPage(url)) return false;
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) { }
            return true;
        }

        /**
         * The request form delegates to the string form so both entry points follow one rule.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            return shouldOverrideUrlLoading(v, r.getUrl().toString());
        }

        /**
         * Null tells the WebView to fetch on its own; only a path starting with ProxyGuard.API_APP
         * on a trusted scheme, host and port is served here, and the rest of the path after that
         * prefix becomes the upstream authority given to ProxyGuard.target.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            String path = u.getEncodedPath();
            if (path == null || !path.startsWith(ProxyGuard.API_APP)
                    || !ProxyGuard.trustedHost(u.getScheme(), u.getHost(), u.getPort())) return null;
            return proxy(r, path.substring(ProxyGuard.API_APP.length()), u.getEncodedQuery());
        }
    }

    /** Le proxy média : l'amont est lu ici, vérifié, et rendu à la page. */
    private WebResourceResponse proxy(WebResourceRequest r, String authority, String query) {
        Map<String, String> headers = r.getRequestHeaders();
        // Top-level navigations and requests from initiators ProxyGuard does not allow are refused
        // before any network access.
        if (ProxyGuard.isNavigation(r.isForMainFrame(), headers) || !ProxyGuard.initiatorAllowed(headers))
            return refused(403, "Forbidden");
        // The upstream scheme follows the proxyHttps preference, which defaults to true; a null
        // URL means ProxyGuard rejected the authority or query.
        String url = ProxyGuard.target(prefs().getBoolean("proxyHttps", true), authority, query);
        if (url == null) return refused(403, "Forbidden");
        try {
            HttpURLConnection c;
            int code;
            // Each pass opens a new connection with automatic redirects off; the loop ends on any
            // non-3xx status and on 304, which carries no Location to follow.
            for (int hops = 0; ; hops++) {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                code = c.getResponseCode();
                if (code < 300 || code >= 400 || code == 304) break;
                // Redirects are followed by hand, each hop checked, at most MAX_HOPS of them.
                String loc = c.getHeaderField("Location");
                c.disconnect();
                // The redirect found on pass hops is refused once hops reaches MAX_HOPS, so with
                // MAX_HOPS = 3 the fourth redirect in a row gets a 403.
                if (loc == null || hops >= ProxyGuard.MAX_HOPS) return refused(403, "Forbidden");
                // Location is resolved against the URL that answered, so a relative redirect such
                // as "/b" keeps the current host; the result is checked by hopOk before it is
                // fetched.
                url = new URL(new URL(url), loc).toString();
                if (!ProxyGuard.hopOk(url)) return refused(403, "Forbidden");
            }
            // For 4xx and 5xx the body comes from the error stream, so the page receives the
            // upstream status and its body; a missing stream becomes an empty one.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) in = new ByteArrayInputStream(new byte[0]);
            byte[] head = new byte[1024];
            int n = 0;
            // Fills head until 1024 bytes are read or the stream ends, since one read may return
            // fewer bytes than asked for.
            for (int k; n < head.length && (k = in.read(head, n, head.length - n)) > 0; ) n += k;
            int kind = ProxyGuard.classify(head, n);
            if (kind == ProxyGuard.REFUSE) { in.close(); return refused(403, "Forbidden"); }
            Map<String, String> out = new HashMap<>();
            ProxyGuard.hardenHeaders(out);
            String reason = c.getResponseMessage();
            // The sniffed bytes are replayed ahead of the rest through SequenceInputStream, so the
            // page gets the whole body; upstream headers are not forwarded, only the ones
            // hardenHeaders puts in the new map, and a blank reason phrase becomes "OK" because
            // WebResourceResponse rejects an empty one.
            return new WebResourceResponse(ProxyGuard.safeMime(kind, c.getContentType()), null, code,
                    reason == null || reason.trim().isEmpty() ? "OK" : reason, out,
                    new SequenceInputStream(new ByteArrayInputStream(head, 0, n), in));
        } catch (Exception e) {
            // Any failure, such as a timeout, a malformed Location or a rejected response, becomes
            // an empty 502.
            return refused(502, "Bad Gateway");
        }
    }

    /**
     * Every refusal has an empty text/plain body and the same hardened headers as a served answer.
     */
    private static WebResourceResponse refused(int code, String reason) {
        Map<String, String> out = new HashMap<>();
        ProxyGuard.hardenHeaders(out);
        return new WebResourceResponse("text/plain", "utf-8", code, reason, out,
                new ByteArrayInputStream(new byte[0]));
    }

    /* ── télés ───────────────────────────────────────────────────────── */

    private final TvrLink.Events tvEvents = new TvrLink.Events() {
        @Override public void state(TvrLink l, String state, String message) {
            // Each state change reaches the page with the link's id and its unreachable flag.
            toPage("tv", json("type", "state", "id", l.id(), "state", state, "message", message,
                    "unreachable", l.unreachable()));
        }
        @Override public void secret(TvrLink l, String secret) {
            // Stored under "secret:" plus the link id; tvConnect reads it back, so the next link
            // to the same id starts with it.
            prefs().edit().putString("secret:" + l.id(), secret).apply();
        }
    };

    /** L'identité TLS de l'app pour les télés « atv », créée une fois et gardée. */
    private TvrCert cert() throws Exception {
        // Loaded from preferences on first use; a missing value reaches TvrCert.load as "", and a
        // null result leads to a new identity that is saved, so later launches reuse it.
        if (cert == null) cert = TvrCert.load(prefs().getString("atvCert", ""));
        if (cert == null) {
            cert = TvrCert.create();
            prefs().edit().putString("atvCert", cert.save()).apply();
        }
        return cert;
    }

    /** A TV action that failed, told to the page with the link's id. */
    private void tvFail(String id, Exception e) {
        // String.valueOf turns a null exception message into "null" instead of failing.
        toPage("tv", json("type", "fail", "id", id, "message", String.valueOf(e.getMessage())));
    }

    private interface TvAction { void run(TvrLink l) throws Exception; }

    /** Une action sur la télé courante, hors des fils de l'interface et du pont. */
    private void onTv(final TvAction a) {
        // Runs behind any queued tvConnect on the same worker, so a key sent right after
        // connecting acts on the new link; link is read once so the action and its error report
        // name the same link, and with no link the failure is reported under id "".
        tv.execute(new Runnable() { @Override public void run() {
            TvrLink l = link;
            try {
                if (l == null) throw new Exception("Aucune télé n'est connectée.");
                a.run(l);
            } catch (Exception e) {
                tvFail(l == null ? "" : l.id(), e);
            }
        } });
    }

    /* ── pont JavaScript ─────────────────────────────────────────────── */

    final class Bridge {
        /* lecteur */
        @JavascriptInterface public void play(String url, String title, long startMs) {
            // The start position goes to the player as an int extra named "start".
            startActivity(new Intent(MainActivity.this, PlayerActivity.class)
                    .putExtra("url", url).putExtra("title", title).putExtra("start", (int) startMs));
        }

        @JavascriptInterface public void player(final String op, final double value) {
            ui.post(new Runnable() { @Override public void run() {
                // The current player is looked up on the UI thread; a command arriving while no
                // player is open is dropped.
                PlayerActivity p = PlayerActivity.current;
                if (p != null) p.command(op, value);
            } });
        }

        @JavascriptInterface public void rail(final String json) {
            ui.post(new Runnable() { @Override public void run() {
                PlayerActivity p = PlayerActivity.current;
                if (p != null) p.setRail(json);
                else PlayerActivity.railJson = json != null ? json : "";
            } });
        }

        @JavascriptInterface public void remember(String key, double value) {
            PlayerActivity.remember(MainActivity.this, key, value);
        }

        @JavascriptInterface public int pref(String key) { return PlayerActivity.pref(MainActivity.this, key); }

        /* télés par le réseau : kind roku, lg ou atv */
        @JavascriptInterface public void tvConnect(final String kind, final String host) {
            // Runs on the TV worker so connecting never blocks the bridge thread and is ordered
            // with the key actions; the old link is closed before the new one is built.
            tv.execute(new Runnable() { @Override public void run() {
                TvrLink old = link;
                if (old != null) old.close();
                TvrLink l;
                try {
                    if ("roku".equals(kind)) l = new TvrRoku(host, tvEvents);
                    else if ("lg".equals(kind)) l = new TvrLg(host, tvEvents);
                    else if ("atv".equals(kind)) l = new TvrAtv(host, cert(), tvEvents);
                    else throw new Exception("Télé inconnue : " + kind);
                } catch (Exception e) {
                    // A link that could not be built has no id yet, so the failure is reported
                    // under kind:host.
                    tvFail(kind + ":" + host, e);
                    return;
                }
                // The saved secret, or "" when none was saved, is set before connect.
                l.secret = prefs().getString("secret:" + l.id(), "");
                // Published before connect so actions queued after this one already see the new
                // link.
                link = l;
                l.connect();
            } });
        }

        @JavascriptInterface public void tvKey(final String name) {
            onTv(new TvAction() { public void run(TvrLink l) throws Exception { l.key(name); } });
        }

        @JavascriptInterface public void tvText(final String text) {
            onTv(new TvAction() { public void run(TvrLink l) throws Exception { l.text(text); } });
        }

        @JavascriptInterface public void tvCode(final String digits) {
            onTv(new TvAction() { public void run(TvrLink l) throws Exception { l.code(digits); } });
        }

        @JavascriptInterface public void tvMouse(final int dx, final int dy) {
            onTv(new TvAction() { public void run(TvrLink l) throws Exception { l.mouse(dx, dy); } });
        }

        @JavascriptInterface public void tvClick() {
            onTv(new TvAction() { public void run(TvrLink l) throws Exception { l.click(); } });
        }

        @JavascriptInterface public void tvScroll(final int dy) {
            onTv(new TvAction() { public void run(TvrLink l) throws Exception { l.scroll(dy); } });
        }

        @JavascriptInterface public void tvClose() {
            onTv(new TvAction() { public void run(TvrLink l) { l.close(); } });
        }

        /* infrarouge */
        @JavascriptInterface public String irBrands() { return new JSONArray(java.util.Arrays.asList(TvrIr.BRANDS)).toString(); }

        @JavascriptInterface public String irKeys(String brand) { return new JSONArray(TvrIr.keys(brand)).toString(); }

        /** Envoie une touche ; rend "" quand elle est partie, sinon ce qui l'en empêche. */
        @JavascriptInterface public String irSend(String brand, String key) {
            // Returns "" when the key was sent, otherwise a message for the page.
            ConsumerIrManager ir = (ConsumerIrManager) getSystemService(CONSUMER_IR_SERVICE);
            if (ir == null || !ir.hasIrEmitter()) return "Ce téléphone n'a pas d'émetteur infrarouge.";
            int[] p = TvrIr.pattern(brand, key);
            if (p == null) return "Touche absente sur cette télé.";
            // The first value of the pattern is passed as the carrier frequency and the rest as
            // the on/off durations that ConsumerIrManager.transmit expects.
            ir.transmit(p[0], java.util.Arrays.copyOfRange(p, 1, p.length));
            return "";
        }

        /* Near */
        @JavascriptInterface public void nearStart(String optionsJson) {
            // The lock keeps two nearStart calls from different threads from creating two
            // instances; its events reach the page as "near".
            synchronized (MainActivity.this) {
                if (near == null) near = new LesthaNear(MainActivity.this, new LesthaNear.Out() {
                    @Override public void emit(String eventJson) { toPage("near", eventJson); }
                });
            }
            near.start(optionsJson);
        }

        @JavascriptInterface public boolean nearSend(String peerId, String msgJson) {
            LesthaNear n = near;
            // False when Near was never started.
            return n != null && n.send(peerId, msgJson);
        }

        @JavascriptInterface public void nearStop() {
            LesthaNear n = near;
            if (n != null) n.stop();
        }

        /* réunion */
        @JavascriptInterface public void meetStart() {
            Intent i = new Intent(MainActivity.this, MeetService.class);
            // From API 26 on, the service is started as a foreground service, which must then call
            // startForeground itself.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        }

        @JavascriptInterface public void meetStop() {
            // Stopping is a start command carrying the STOP action, handled by the service, not a
            // stopService call.
            startService(new Intent(MainActivity.this, MeetService.class).setAction(MeetService.STOP));
        }

        /* pointeur */
        @JavascriptInterface public void pointerMove(final float x, final float y) {
            ui.post(new Runnable() { @Override public void run() {
                // Any move or press makes the pointer visible; nothing in this class hides it
                // again.
                pointer.setVisibility(View.VISIBLE);
                pointer.moveTo(x, y);
            } });
        }

        @JavascriptInterface public void pointerPress(final boolean down) {
            ui.post(new Runnable() { @Override public void run() {
                pointer.setVisibility(View.VISIBLE);
                pointer.press(down);
            } });
        }
    }
}
