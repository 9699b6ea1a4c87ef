/*
 * Robolectric tests that drive PlayerActivity the way the page does. Each test calls play() on the
 * page's bridge and then builds the player from the intent it started. It then acts through bridge
 * commands, key events, Back presses and taps. Results are checked in two places: on the engine
 * shadow that ShadowMediaPlayer.last points to, and in the JSON events the activity sends back to
 * the page as scripts. ShadowMediaPlayer.last and nextLength are static, so each test reads last
 * right after player(). It sets nextLength before the play() it should affect.
 */
package com.brilatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.brilatia.stubs.ShadowEqualizer;
import com.brilatia.stubs.ShadowMediaPlayer;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * A key-down with repeat count zero, as a single press of a remote key sends it.
     */
    private static KeyEvent down(int code) { return new KeyEvent(KeyEvent.ACTION_DOWN, code); }

    /**
     * The decor view is searched rather than the content view, so bars, panels and overlays are
     * all found by text.
     */
    private static View root(PlayerActivity p) { return p.getWindow().getDecorView(); }

    /**
     * Starts at 30 000 ms. The closed event later reports 30 of the engine's 600 s, in seconds.
     */
    @Test public void streamPlaysThenBackClosesWithPosition() throws Exception {
        Page page = new Page();
        page.bridge.play("https://cdn.example/film.m3u8", "Le film", 30_000);
        PlayerActivity p = page.player();
        page.await("'player'", "\"type\":\"playing\"");
        // Points to the engine made by this player; a later play() would replace it.
        ShadowMediaPlayer vlc = ShadowMediaPlayer.last;
        assertEquals("https://cdn.example/film.m3u8", vlc.media.getUri().toString());
        // The 999 ms delta accepts any time within the same second.
        assertEquals(30_000, vlc.getTime(), 999);
        assertTrue(Page.shows(root(p), "Le film"));

        p.onBackPressed();                       // the bar goes first
        assertFalse(p.isFinishing());
        // The second Back, with the bar already hidden, is the one that finishes.
        p.onBackPressed();
        assertTrue(p.isFinishing());
        // The position and length arrive as "30/600", with the slash escaped as \/ inside the
        // script text.
        page.await("\"type\":\"closed\"", "\"value\":\"30\\/600\"");
    }

    @Test public void missingUrlEndsUnsupported() throws Exception {
        Page page = new Page();
        // A null URL must end the player with an unsupported event instead of trying to play.
        page.bridge.play(null, "Rien", 0);
        PlayerActivity p = page.player();
        page.await("\"type\":\"unsupported\"");
        assertTrue(p.isFinishing());
    }

    /**
     * Sets the fit, picture, sound, speed, audio and subtitle modes through the bridge. After
     * stop, it checks that a new player starts with the saved modes.
     */
    @Test public void controlsActOnTheEngineAndModesComeBack() throws Exception {
        Page page = new Page();
        page.bridge.play("https://cdn.example/a.mp4", "A", 0);
        PlayerActivity p = page.player();
        ShadowMediaPlayer vlc = ShadowMediaPlayer.last;
        page.bridge.player("fit", 2);
        page.bridge.player("pic", 2);
        page.bridge.player("snd", 2);
        page.bridge.player("speed", 0);
        page.bridge.player("audio", 0);
        page.bridge.player("subs", 0);
        // The commands post their work to the main looper, so it is drained before the engine
        // shadow is read.
        Page.idle();
        assertNotNull(vlc.aspect);                                  // stretched to the view
        // The equalizer is a real libVLC object, so its shadow is extracted to read the pre-amp
        // and band values.
        ShadowEqualizer eq = Shadow.extract(vlc.equalizer);
        assertEquals(-5f, eq.preAmp, 0f);
        assertEquals(5f, eq.amps[0], 0f);
        assertEquals(1.25f, vlc.rate, 0f);
        assertEquals(2, vlc.audioTrack);
        assertEquals(3, vlc.spuTrack);
        page.await("\"type\":\"speed\"", "\"value\":\"1\"");
        // tap() climbs from the label to its first clickable ancestor, so the row's own button is
        // clicked.
        Page.tap(root(p), "Réglages");                              // the bar's button opens the panel
        Page.tap(root(p), "Mode image");                            // whose rows act too
        page.await("\"type\":\"pic\"", "\"value\":\"3\"");
        assertEquals(1f, p.getWindow().getAttributes().screenBrightness, 0f);   // "Sport" is bright

        page.bridge.player("stop", 0);
        Page.idle();
        assertTrue(p.isFinishing());
        // A fresh engine replaces ShadowMediaPlayer.last. Brightness and equalizer are restored at
        // once, the aspect only later.
        page.bridge.play("https://cdn.example/b.mp4", "B", 0);
        PlayerActivity next = page.player();
        ShadowMediaPlayer vlc2 = ShadowMediaPlayer.last;
        assertEquals(1f, next.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(-5f, ((ShadowEqualizer) Shadow.extract(vlc2.equalizer)).preAmp, 0f);
        Page.idleFor(700);                                          // the saved format comes in after 700 ms
        assertNotNull(vlc2.aspect);
        // pref() reads the value kept from the first player's "fit" command.
        assertEquals(2, PlayerActivity.pref(next, "fit"));
    }

    @Test public void remoteKeysSeekJumpAndPeel() throws Exception {
        Page page = new Page();
        page.bridge.play("https://cdn.example/a.mp4", "A", 60_000);
        PlayerActivity p = page.player();
        ShadowMediaPlayer vlc = ShadowMediaPlayer.last;

        p.onBackPressed();                                          // the bar, focused, would take the arrows
        // An arrow press is queued for 500 ms before it seeks, so several presses can add up.
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, down(KeyEvent.KEYCODE_DPAD_RIGHT));
        Page.idle();
        assertEquals(60_000, vlc.getTime(), 999);                  // queued, not yet sought
        Page.idleFor(500);
        // One right press moved 60 s to 70 s, a 10 s step.
        assertEquals(70_000, vlc.getTime(), 999);

        // A digit jumps to that tenth of the length: 5 × 600 s / 10 = 300 s.
        p.onKeyDown(KeyEvent.KEYCODE_5, down(KeyEvent.KEYCODE_5));
        assertEquals(300_000, vlc.getTime(), 999);                  // half of 600 s

        // MENU opens the settings panel, so Back now has three layers to peel: panel, bar, player.
        p.onKeyDown(KeyEvent.KEYCODE_MENU, down(KeyEvent.KEYCODE_MENU));
        assertTrue(Page.shows(root(p), "Réglages"));
        p.onBackPressed();                                          // panel → bar
        assertFalse(p.isFinishing());
        p.onBackPressed();                                          // bar hidden
        assertFalse(p.isFinishing());
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test public void railOpensWithDownAndOkPicksAnotherItem() throws Exception {
        Page page = new Page();
        // The rail arrives as JSON: rows with a label and items as name and id pairs, plus the
        // current row and item. The second row is empty on purpose.
        page.bridge.rail("{\"rows\":[{\"l\":\"Chaînes\",\"i\":[[\"Une\",\"1\"],[\"Deux\",\"2\"]]},"
                + "{\"l\":\"Vide\",\"i\":[]}],\"cur\":[0,0]}");
        page.bridge.play("https://cdn.example/live", "Une", 0);
        PlayerActivity p = page.player();
        p.onBackPressed();                                          // the focused bar would take the arrows
        // The first down opens the rail on the current row, and the second moves to the empty row.
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down(KeyEvent.KEYCODE_DPAD_DOWN));
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(Page.shows(root(p), "Vide   0 · catégorie 2 / 2"));
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down(KeyEvent.KEYCODE_DPAD_CENTER));
        // scripts() idles first, so a pick posted by the centre key would already be recorded.
        assertFalse(page.scripts().toString().contains("\"type\":\"pick\""));  // an empty row picks nothing
        // Down from the last row wraps to the first, as the "catégorie 1 / 2" label shows.
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(Page.shows(root(p), "Chaînes   1 / 2 · catégorie 1 / 2"));
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, down(KeyEvent.KEYCODE_DPAD_RIGHT));
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down(KeyEvent.KEYCODE_DPAD_CENTER));
        // The pick reports row 0, item 1, the item moved to with the right arrow.
        page.await("\"type\":\"pick\"", "\"value\":\"0\\/1\"");
    }

    @Test public void darkScreenShowsTheFrenchDateAndAKeyWakesIt() throws Exception {
        Page page = new Page();
        page.bridge.play("https://cdn.example/a.mp4", "A", 0);
        PlayerActivity p = page.player();
        page.bridge.player("dark", 1);
        page.await("\"type\":\"dark\"", "\"value\":\"1\"");
        // The expected text comes from darkDay() with the same current Calendar, so the check does
        // not depend on the day it runs.
        assertTrue(Page.shows(root(p), PlayerActivity.darkDay(Calendar.getInstance())));
        assertTrue(ShadowMediaPlayer.last.playing);                 // the sound goes on
        Page.idleFor(700);
        long now = SystemClock.uptimeMillis();
        // The event carries the current uptime, and a key-up on the centre key is enough to leave
        // the dark screen.
        p.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        page.await("\"type\":\"dark\"", "\"value\":\"0\"");
    }

    @Test public void pageCommandsReachTheOpenPlayerAndSettingsWithoutOne() throws Exception {
        Page page = new Page();
        // remember() clamps or resets out-of-range values. A dim of 150 is stored as 100, a
        // picture mode of 7 falls back to 0, and a sound mode of 4 is kept.
        page.bridge.remember("dim", 150);
        assertEquals(100, page.bridge.pref("dim"));
        page.bridge.remember("pic", 7);
        assertEquals(0, page.bridge.pref("pic"));
        page.bridge.remember("snd", 4);
        assertEquals(4, page.bridge.pref("snd"));

        page.bridge.play("https://cdn.example/a.mp4", "A", 0);
        PlayerActivity p = page.player();
        // A seek to 700 s past a 600 s length lands on 599 s. The pos event reports
        // position/length/1.
        page.bridge.player("seek", 700);
        page.await("\"type\":\"pos\"", "\"value\":\"599\\/600\\/1\"");
        assertEquals(599_000, ShadowMediaPlayer.last.getTime(), 999);
        page.bridge.player("stop", 0);
        Page.idle();
        assertTrue(p.isFinishing());
    }

    @Test public void errorsRetryWithBackoffThenBreak() throws Exception {
        Page page = new Page();
        page.bridge.play("https://cdn.example/a.mp4", "A", 0);
        PlayerActivity p = page.player();
        // Each error schedules a retry i seconds later: 1 s, then 2 s, then 3 s. At one
        // millisecond short of the delay the engine is still stopped; the last millisecond
        // restarts it.
        for (int i = 1; i <= 3; i++) {
            // fire() delivers a libVLC event to the listener the activity set on the engine.
            ShadowMediaPlayer.last.fire(MediaPlayer.Event.EncounteredError);
            Page.idle();
            assertFalse(p.isFinishing());
            Page.idleFor(i * 1000L - 1);                           // backoff grows by one second a try
            assertFalse(ShadowMediaPlayer.last.playing);
            Page.idleFor(1);
        }
        // A fourth error, after three retries, ends the player with a broken event.
        ShadowMediaPlayer.last.fire(MediaPlayer.Event.EncounteredError);
        page.await("\"type\":\"broken\"");
        assertTrue(p.isFinishing());
    }

    @Test public void liveReconnectsWhereOnDemandEnds() throws Exception {
        Page page = new Page();
        // A length of zero makes the next engine look live. It must be set before play(), because
        // the engine is made there.
        ShadowMediaPlayer.nextLength = 0;
        page.bridge.play("https://cdn.example/live", "Direct", 0);
        PlayerActivity live = page.player();
        ShadowMediaPlayer.last.fire(MediaPlayer.Event.EndReached);
        Page.idle();
        assertFalse(live.isFinishing());                             // a live cut reconnects
        assertTrue(Page.shows(root(live), "Le direct a coupé · reconnexion…"));
        // On a live stream a seek is ignored, so no pos event reaches the page.
        page.bridge.player("seek", 30);
        Page.idle();
        assertFalse(page.scripts().toString().contains("\"pos\""));   // no seeking on live

        page.bridge.play("https://cdn.example/film", "Film", 0);
        PlayerActivity vod = page.player();
        ShadowMediaPlayer.last.fire(MediaPlayer.Event.EndReached);
        page.await("\"type\":\"ended\"");
        assertTrue(vod.isFinishing());
    }

    @Test public void timesShowHoursOnlyWhenThereAreAndSeeksStayInside() throws Exception {
        Page page = new Page();
        // 3 725 000 ms is 3725 s, shown as 1:02:05. The 90 000 ms start shows as 01:30, without an
        // hours field.
        ShadowMediaPlayer.nextLength = 3_725_000;
        page.bridge.play("https://cdn.example/long", "Long", 90_000);
        PlayerActivity p = page.player();
        Page.idleFor(500);
        assertTrue(Page.shows(root(p), "01:30 / 1:02:05"));

        p.onBackPressed();
        // A repeat count of 40 marks the key as held, so one step is 300 s. From 90 s that step
        // would go below zero and is clamped to 0.
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, 40));                    // held: 300 s steps
        Page.idleFor(500);
        assertEquals(0, ShadowMediaPlayer.last.getTime(), 999);
        // A negative seek from the start also stays at 0.
        page.bridge.player("seek", -5);
        Page.idle();
        assertEquals(0, ShadowMediaPlayer.last.getTime(), 999);
    }
}
