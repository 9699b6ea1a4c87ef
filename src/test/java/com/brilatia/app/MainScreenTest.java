/*
 * Drives MainActivity under Robolectric to check that the portal loads with JavaScript on and the
 * bridge in place, that portal pages stay in the WebView, and that any other link leaves as an
 * ACTION_VIEW intent.
 */
package com.brilatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test public void portalLoadsWithTheBridgeAndUntrustedLinksLeave() {
        Page page = new Page();
        assertEquals("https://media-portal.example/", shadowOf(page.web).getLastLoadedUrl());
        assertNotNull(page.bridge);
        assertTrue(page.web.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadowOf(page.web).getWebViewClient();
        // False means the WebView itself loads this portal page.
        assertFalse(client.shouldOverrideUrlLoading(page.web, "https://media-portal.example/films"));
        // True keeps the WebView from loading the link; it is handed to another app as the intent
        // checked next.
        assertTrue(client.shouldOverrideUrlLoading(page.web, "https://elsewhere.example/x"));
        Intent out = shadowOf(page.act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        // The intent carries the link unchanged as its data.
        assertEquals("https://elsewhere.example/x", out.getDataString());
        // The proxy's own path is not a page to navigate to.
        assertTrue(client.shouldOverrideUrlLoading(page.web, "https://media-portal.example/api/app/cdn.example/a"));
    }
}
