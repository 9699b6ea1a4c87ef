/*
 * Test helper: MainActivity started as the launcher starts it, the bridge object the page sees,
 * and every script the page received, kept in order by a recording WebView shadow (Robolectric's
 * own keeps only the last one).
 */
package com.brilatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

final class Page {

    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final ActivityController<MainActivity> ctl;
    final MainActivity act;
    final WebView web;
    final MainActivity.Bridge bridge;

    Page() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        web = (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Lestha");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    List<String> scripts() {
        idle();
        return ((Recorder) Shadow.extract(web)).scripts;
    }

    /** The first script received that holds every part, waiting up to 15 s for other threads. */
    String await(String... parts) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            for (String s : scripts()) {
                boolean all = true;
                for (String p : parts) all &= s.contains(p);
                if (all) return s;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the page never got " + String.join(" + ", parts) + " in " + scripts());
    }

    /** Waits up to 15 s for something another thread does. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        if (!done.getAsBoolean()) throw new AssertionError("not done in time");
    }

    /** The player that the last play() asked for, started from its intent. */
    PlayerActivity player() {
        Intent it = shadowOf(act).getNextStartedActivity();
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, it).setup().get();
        idle();
        return p;
    }

    /** Whether a visible view under root shows this text. */
    static boolean shows(View root, String text) { return find(root, text) != null; }

    /** Clicks the control that shows this text, as a finger would. */
    static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** The visible text view under v that shows this text, or null. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }
}
