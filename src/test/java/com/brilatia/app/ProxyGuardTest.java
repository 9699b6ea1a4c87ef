package com.brilatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ProxyGuardTest {

    private static int kind(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return ProxyGuard.classify(b, b.length);
    }

    private static Map<String, String> h(String k, String v) { return Collections.singletonMap(k, v); }

    @Test public void classifyKnowsItsRootsBomAndDoctypes() {
        assertEquals(ProxyGuard.PLAYLIST, kind("\uFEFF \n#EXTM3U\n"));
        assertEquals(ProxyGuard.VTT, kind("WEBVTT\n\n00:01.000 --> 00:02.000"));
        assertEquals(ProxyGuard.MPD, kind("<?xml version=\"1.0\"?><!-- c --><MPD xmlns=\"urn:mpeg:dash\">"));
        assertEquals(ProxyGuard.MPD, kind("<!DOCTYPE MPD><dash:mpd>"));
        assertEquals(ProxyGuard.TTML, kind("<tt:tt xmlns:tt=\"x\">"));
        assertEquals(ProxyGuard.REFUSE, kind("<!doctype html><p>"));
        assertEquals(ProxyGuard.REFUSE, kind("<svg onload=x>"));
        assertEquals(ProxyGuard.REFUSE, kind("<?xml version=\"1.0\""));             // unreadable
        assertEquals(ProxyGuard.REFUSE, kind("<!-- never closed"));
        assertEquals(ProxyGuard.PASS, kind("<\u0001\u0002binary"));
        assertEquals(ProxyGuard.PASS, kind("   "));
        assertEquals(ProxyGuard.PASS, kind("{\"json\":1}"));
    }

    @Test public void riskyTypesBecomeOctetStream() {
        assertEquals("application/dash+xml", ProxyGuard.safeMime(ProxyGuard.MPD, "text/html"));
        assertEquals("text/vtt", ProxyGuard.safeMime(ProxyGuard.VTT, null));
        for (String t : new String[]{"text/html", "image/svg+xml", "application/xml", "text/javascript", "text/css", "text/css; charset=utf-8", "", null})
            assertEquals(t, "application/octet-stream", ProxyGuard.safeMime(ProxyGuard.PASS, t));
        assertEquals("video/mp2t", ProxyGuard.safeMime(ProxyGuard.PASS, " video/mp2t "));
        assertFalse(ProxyGuard.risky("application/ttml+xml"));
    }

    @Test public void originsPagesAndNavigations() {
        assertTrue(ProxyGuard.trustedOrigin("https://www.media-portal.example/"));
        assertFalse(ProxyGuard.trustedOrigin("http://media-portal.example"));
        assertFalse(ProxyGuard.trustedOrigin("https://media-portal.example:8443"));
        assertFalse(ProxyGuard.trustedOrigin("https://media-portal.example/path"));
        assertFalse(ProxyGuard.trustedOrigin("https://u@media-portal.example"));
        assertFalse(ProxyGuard.trustedOrigin("https://media-portal.example.evil.example"));
        assertTrue(ProxyGuard.trustedPage("https://media-portal.example:443/films?x=1"));
        assertFalse(ProxyGuard.trustedPage("https://media-portal.example/api/app/x"));
        assertFalse(ProxyGuard.trustedPage("javascript:alert(1)"));

        assertTrue(ProxyGuard.initiatorAllowed(Collections.emptyMap()));
        assertFalse(ProxyGuard.initiatorAllowed(h("referer", "https://evil.example/")));
        assertTrue(ProxyGuard.initiatorAllowed(h("Referer", "https://media-portal.example/films")));
        assertTrue(ProxyGuard.isNavigation(false, h("sec-fetch-dest", " IFRAME ")));
        assertTrue(ProxyGuard.isNavigation(false, h("Sec-Fetch-Mode", "navigate")));
        assertTrue(ProxyGuard.isNavigation(false, h("Upgrade-Insecure-Requests", "1")));
        assertTrue(ProxyGuard.isNavigation(false, h("Accept", "text/html,*/*")));
        assertFalse(ProxyGuard.isNavigation(false, h("Accept", "*/*")));
    }

    @Test public void targetsAndHopsKeepToPlainAuthorities() {
        assertEquals("https://cdn.example:8443/a/b.ts?t=1", ProxyGuard.target(true, "cdn.example:8443/a/b.ts", "t=1"));
        assertEquals("http://[::1]:80/x", ProxyGuard.target(false, "[::1]:80/x", null));
        assertNull(ProxyGuard.target(true, "user@cdn.example/a", null));
        assertNull(ProxyGuard.target(true, "cdn.example%2f/a", null));
        assertNull(ProxyGuard.target(true, "", null));
        assertTrue(ProxyGuard.hopOk("http://cdn.example/x"));
        assertFalse(ProxyGuard.hopOk("ftp://cdn.example/x"));
        assertFalse(ProxyGuard.hopOk("https://u:p@cdn.example/x"));
        assertFalse(ProxyGuard.hopOk("https:///x"));
        assertFalse(ProxyGuard.hopOk("https://cdn.example:0/x"));
    }
}
