package com.brilatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WebView's requests, through MainActivity's client, with a small upstream on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    /**
     * The upstream appends "#" and the raw query, so the returned body shows whether the query was
     * forwarded unchanged.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:6\nseg.ts\n";
    /**
     * Served as /seg.ts under an HTML content type; the proxy must return these bytes unchanged.
     */
    private static final byte[] SEGMENT = {0x47, 0x40, 0x11, 0x10, 0, 0x42, (byte) 0xF0, 0x25, '<', 1};
    private HttpServer up;
    private Page page;
    private WebViewClient client;

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port; fetch() reads it back from getAddress().
        up = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        up.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            byte[] body = new byte[0];
            int code = 200;
            if (p.startsWith("/r/")) {                               // /r/N redirects N times
                int n = Integer.parseInt(p.substring(3));
                // /r/1 redirects straight to the playlist, so /r/N takes exactly N redirects
                // before a 200.
                x.getResponseHeaders().add("Location", n <= 1 ? "/list.m3u8" : "/r/" + (n - 1));
                code = 302;
            } else if (p.equals("/list.m3u8")) {
                x.getResponseHeaders().add("Content-Type", "text/plain");
                body = (PLAYLIST + "#" + x.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            } else if (p.equals("/page")) {
                x.getResponseHeaders().add("Content-Type", "text/plain");
                body = "<!DOCTYPE html><html><script>alert(1)</script></html>".getBytes(StandardCharsets.UTF_8);
            } else if (p.equals("/seg.ts")) {
                x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                body = SEGMENT;
            }
            // For HttpServer, -1 means no body; 0 would mean a chunked body of unknown length.
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) x.getResponseBody().write(body);
            x.close();
        });
        up.start();
        page = new Page();
        // commit() writes synchronously, so the preference is in place before the first fetch.
        page.act.getSharedPreferences("lestha", 0).edit().putBoolean("proxyHttps", false).commit();
        client = shadowOf(page.web).getWebViewClient();
    }

    @After public void stop() { up.stop(0); }

    /**
     * Sends a GET with the given Origin and Sec-Fetch-Dest "empty". mainFrame alone decides
     * whether the proxy sees a navigation.
     */
    private WebResourceResponse fetch(String path, boolean mainFrame, String origin) {
        final Uri url = Uri.parse("https://media-portal.example/api/app/127.0.0.1:"
                + up.getAddress().getPort() + path);
        final Map<String, String> headers = new HashMap<>();
        headers.put("Origin", origin);
        headers.put("Sec-Fetch-Dest", "empty");
        return client.shouldInterceptRequest(page.web, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    private static byte[] body(WebResourceResponse r) throws Exception { return r.getData().readAllBytes(); }

    @Test public void playlistComesBackWholeAndHardened() throws Exception {
        WebResourceResponse r = fetch("/list.m3u8?v=2&x=%41", false, "https://media-portal.example");
        assertEquals(200, r.getStatusCode());
        assertEquals("application/vnd.apple.mpegurl", r.getMimeType());
        // "%41" comes back still encoded, so the query was passed through raw.
        assertEquals(PLAYLIST + "#v=2&x=%41", new String(body(r), StandardCharsets.UTF_8));
        assertEquals("sandbox; default-src 'none'", r.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals("DENY", r.getResponseHeaders().get("X-Frame-Options"));
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        // An ordinary page URL is not intercepted: null leaves the load to the WebView.
        assertNull(client.shouldInterceptRequest(page.web, "https://media-portal.example/films"));
    }

    @Test public void navigationsAndStrangersAreRefused() throws Exception {
        // The same request is refused as a main-frame navigation and when the Origin is not the
        // portal.
        assertEquals(403, fetch("/list.m3u8", true, "https://media-portal.example").getStatusCode());
        assertEquals(403, fetch("/list.m3u8", false, "https://evil.example").getStatusCode());
    }

    @Test public void redirectsAreFollowedWithinMaxHops() throws Exception {
        WebResourceResponse ok = fetch("/r/" + ProxyGuard.MAX_HOPS, false, "https://media-portal.example");
        assertEquals(200, ok.getStatusCode());
        assertEquals("application/vnd.apple.mpegurl", ok.getMimeType());
        // One redirect more than MAX_HOPS is refused instead of followed.
        assertEquals(403, fetch("/r/" + (ProxyGuard.MAX_HOPS + 1), false, "https://media-portal.example").getStatusCode());
    }

    @Test public void markupIsRefusedAndASegmentPassesWithASafeType() throws Exception {
        // The upstream labels the HTML page text/plain, yet it is still refused; the body's
        // content is checked, not the declared type.
        assertEquals(403, fetch("/page", false, "https://media-portal.example").getStatusCode());
        WebResourceResponse seg = fetch("/seg.ts", false, "https://media-portal.example");
        assertEquals(200, seg.getStatusCode());
        assertEquals("application/octet-stream", seg.getMimeType());
        assertArrayEquals(SEGMENT, body(seg));
    }
}
