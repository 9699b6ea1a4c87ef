/*
 * Runs a stream in a full-screen or picture-in-picture player. onCreate stacks the video,
 * overlays, control bar, settings panel, rail and a black clock curtain into one FrameLayout;
 * open() reads url, title and start from the intent, and load() hands them to VlcVideo with
 * callbacks that drive retries and the bar. Touch, remote keys and command() all feed the same
 * handlers, and every outcome is reported as a type/value string through tell() to the static
 * listener. All timers run on the single main-thread Handler `ui`; each Runnable is removed before
 * it is reposted so at most one copy is pending, and onDestroy drops them all.
 */
package com.brilatia.app;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Lestha Player — le lecteur maison, en plein écran ou en image-dans-l'image.
 * <p/>
 * Le décodage passe par VlcVideo ; les réglages d'image, de son et de format
 * sont mémorisés dans les préférences.
 */
public class PlayerActivity extends Activity {

    /** Reçoit les évènements du lecteur. */
    interface Listener { void onPlayer(String type, String value); }

    /**
     * Static so it outlives any one activity instance; tell() copies it into a local before the
     * null check, so a reset between the check and the call cannot cause a null dereference.
     */
    static volatile Listener listener;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
     * newer player's registration is never wiped by an older one's teardown.
     */
    static volatile PlayerActivity current;
    /** Données JSON du rail ; vide s'il n'y en a pas. */
    static volatile String railJson = "";

    /**
     * Indexed by `speed`, which the speed button cycles modulo the length; index 0 is normal
     * speed, and open() resets the index to 0 for every new stream.
     */
    private static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f, 0.75f};
    /**
     * Indexed by `fit`; that index is persisted under "fit", passed to video.setFit and shown as
     * the label on the OSD and in the panel.
     */
    private static final String[] FITS =
            {"Adapté à l’écran", "Plein écran", "Étiré"};
    /**
     * PICS and SOUNDS both have five entries, and remember() relies on that when it clamps "snd"
     * against PICS.length.
     */
    static final String[] PICS =
            {"Standard", "Éclatant", "Cinéma", "Sport", "Confort des yeux"};
    static final String[] SOUNDS =
            {"Standard", "Voix claire", "Cinéma", "Musique", "Nuit"};

    /** Voile teinté posé sur l'image selon le mode (0 : aucun). */
    private static final int[] TINTS =
            {0, 0, 0x26140A00, 0, 0x24FF9F43};

    /* ── écran éteint : jours et mois en français ─────────────────────── */
    private static final String[] DAYS = {"dimanche", "lundi", "mardi", "mercredi",
            "jeudi", "vendredi", "samedi"};
    /**
     * MONTHS is indexed directly by Calendar.MONTH, which counts from 0 for January. DAYS uses
     * DAY_OF_WEEK - 1 because that field counts from 1 for Sunday.
     */
    private static final String[] MONTHS = {"janvier", "février", "mars", "avril",
            "mai", "juin", "juillet", "août", "septembre", "octobre", "novembre",
            "décembre"};

    /** Paliers d'avance/recul selon la durée de l'appui sur les flèches. */
    private static final int[] STEPS = {10, 10, 30, 30, 60, 60, 120, 300};

    private VlcVideo video;
    private View tint;
    private View dimVeil;
    /**
     * The panel, bar and osd are created once in onCreate and reused for every stream opened
     * through onNewIntent.
     */
    private LesthaPanel panel;
    private LesthaBar bar;
    private LesthaOsd osd;
    /** Le rideau noir de l'écran éteint, placé au-dessus de tout. */
    private FrameLayout dark;
    private TextView darkClock, darkDate, darkHint;
    private LinearLayout darkBox;
    /**
     * A value of -1 means no minute has been drawn yet. darkTick uses it to place the box and fade
     * it in rather than slide it, and setDark resets it every time the curtain goes up.
     */
    private int darkMinute = -1;

    private String url;
    private String title = "";
    private TextView label;
    /**
     * This is the uptime at which the curtain appeared. Touch and key releases within 600 ms of it
     * are ignored, so the release of the press that turned the screen off does not turn it
     * straight back on.
     */
    private long darkAt;

    /**
     * started is set by the prepared callback and is not cleared by load(), so it stays true
     * across reconnections. userPaused suspends frozen-frame detection. reconnecting keeps the
     * retry message on screen through buffering. ended stops retries and timers, and it tells
     * onDestroy that an end has already been reported. muted is the player-only mute.
     */
    private boolean started, userPaused, reconnecting, ended, muted;
    /**
     * tries counts reconnections since the last calm stretch. stuck counts consecutive 2 s ticks
     * without progress. lastPos is the last position in ms that was seen to advance, and retry()
     * uses it as the resume point.
     */
    private int tries, stuck, lastPos, pic, snd, fit, speed;
    private boolean live;
    /**
     * This mirrors onPictureInPictureModeChanged. While it is true, showBar, showPanel and
     * openRail all do nothing.
     */
    private boolean inPip;

    private LesthaRail rail;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * say() schedules this only when it is given a positive delay; messages shown with 0 stay
     * until they are replaced or cleared.
     */
    private final Runnable hide = new Runnable() { @Override public void run() {
        label.setVisibility(View.GONE); } };
    /**
     * This is posted 30 s after every successful prepare and re-armed on each one. After a long
     * enough stretch without a new prepare, a later drop starts again with a 1 s backoff and the
     * full retry budget.
     */
    private final Runnable calm = new Runnable() { @Override public void run() {
            /* flux stable depuis un bon moment : on oublie les essais */
            tries = 0; reconnecting = false; } };
    /**
     * It is posted 900 ms after buffering starts and cancelled when buffering stops, so short
     * stalls never flash the loading label.
     */
    private final Runnable loading = new Runnable() {
        @Override public void run() { if (!ended) say("Chargement…", 0); } };
    /**
     * The bar hides only while the video plays or before the first prepare. While the user is
     * paused after starting, it checks again every 6 s, so the bar stays up for the whole pause.
     */
    private final Runnable hideBar = new Runnable() { @Override public void run() {
        if (video.isPlaying() || !started) bar.setVisibility(View.GONE);
        else ui.postDelayed(this, 6000); } };
    /**
     * This refreshes the bar every 500 ms and stops rescheduling itself once the bar is hidden;
     * showBar restarts it only when the bar changes from hidden to visible.
     */
    private final Runnable tickBar = new Runnable() { @Override public void run() {
        if (bar.getVisibility() == View.VISIBLE) { fillBar(); ui.postDelayed(this, 500); } } };
    /** Horloge de l'écran éteint, relue toutes les 10 s. */
    private final Runnable darkTick = new Runnable() { @Override public void run() {
        // Once the curtain is hidden the tick returns without reposting, which ends the loop;
        // setDark also removes it explicitly.
        if (!darkShown()) return;
        Calendar c = Calendar.getInstance();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The first tick can run before the curtain has been laid out, when its width and height
        // are still 0, so the display size is used instead.
        int w = dark.getWidth() > 0 ? dark.getWidth() : dm.widthPixels;
        int h = dark.getHeight() > 0 ? dark.getHeight() : dm.heightPixels;
        /* le chiffre géant choisit ses pixels tout seul, selon l'écran réel */
        float hour = Math.min(h * 0.26f, w * 0.20f);
        // The hour size is the smaller of 26% of the height and 20% of the width. On a 1920×1080
        // view that is min(280.8, 384) = 280.8 px, which gives a date at about 47.7 px and a hint
        // at about 28.1 px; the 14 px and 12 px floors only matter on very small views.
        darkClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, hour);
        darkDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(14f, hour * 0.17f));
        darkHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(12f, hour * 0.10f));
        int min = c.get(Calendar.MINUTE);
        // HOUR_OF_DAY gives a 24-hour clock, and both fields are zero-padded, for example 07:05.
        darkClock.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), min));
        darkDate.setText(darkDay(c));
        // The tick runs every 10 s, so the box moves at most 10 s after the minute changes.
        if (min != darkMinute) {                       // chaque minute, la boîte se déplace
            boolean first = darkMinute < 0;
            darkMinute = min;
            // The offsets are drawn uniformly within ±15% of the width and ±12% of the height
            // around the centre. With w = 1920, x falls in [-288, 288).
            float x = (float) ((Math.random() - 0.5) * w * 0.3);
            float y = (float) ((Math.random() - 0.5) * h * 0.24);
            // On the first draw the box jumps to its spot and fades in over 900 ms. Later minutes
            // slide it over 4 s, with its alpha left at 1.
            if (first) { darkBox.setTranslationX(x); darkBox.setTranslationY(y);
                         darkBox.setAlpha(0f); darkBox.animate().alpha(1f).setDuration(900); }
            else darkBox.animate().translationX(x).translationY(y).setDuration(4000);
        }
        ui.postDelayed(this, 10000);
    } };
    /** Surveille la progression pour détecter les images figées. */
    private final Runnable track = new Runnable() { @Override public void run() {
        // Frozen-frame detection needs 6 ticks of 2 s with no advance, about 12 s, before it calls
        // retry. A position of 0 also counts as no progress, so a stream that never moves off the
        // start is caught too.
        if (started && !userPaused) {
            int pos = video.getCurrentPosition();
            if (pos > 0 && pos != lastPos) { lastPos = pos; stuck = 0; }
            else if (++stuck >= 6) { stuck = 0; retry("Image figée · reconnexion…"); }
        }
        // tellPos(-1) reads the live position and returns early when the duration is ≤ 0, so live
        // streams send no "pos" events.
        if (started) tellPos(-1);
        // The loop runs until ended. onResume removes any pending copy before posting, so
        // returning to the activity never runs two loops.
        if (!ended) ui.postDelayed(this, 2000);
    } };
    /**
     * This closes the rail after 9 s without a key; openRail and every rail key re-arm it.
     */
    private final Runnable railHide = new Runnable() { @Override public void run() {
        rail.close(); } };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_KEEP_SCREEN_ON stops the device from sleeping during playback. setDark only lowers
        // the brightness and never clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Children draw in the order they are added: video, tint, dimVeil, label, bar, panel,
        // rail, dark, then osd. setDark calls bringToFront so the curtain also covers the osd.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        video = new VlcVideo(this);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT,
                Gravity.CENTER));

        tint = new View(this);
        root.addView(tint, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        /* voile d'assombrissement logiciel */
        dimVeil = new View(this);
        // The alpha of this black veil is set by applyDim; it is fully opaque only in its colour,
        // never at the level applyDim allows.
        dimVeil.setBackgroundColor(0xFF000000);
        root.addView(dimVeil, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        label = new TextView(this);
        label.setTextColor(0xFFE9EFFB);
        label.setTextSize(20);
        label.setPadding(44, 22, 44, 22);
        GradientDrawable bub = new GradientDrawable();
        bub.setColor(0xE0070B16);
        // The corner radius and the margins below are given in dp and multiplied by the display
        // density, so they keep the same physical size on any screen.
        bub.setCornerRadius(20 * getResources().getDisplayMetrics().density);
        bub.setStroke(3, 0x802DD4BF);
        label.setBackground(bub);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.topMargin = (int) (28 * getResources().getDisplayMetrics().density);
        root.addView(label, lp);

        bar = new LesthaBar(this);
        // The bar and the panel share barAction, so a button id such as "fit" does the same thing
        // whichever of the two it comes from.
        bar.setListener(new LesthaBar.Listener() {
            @Override public void onAction(String id) { barAction(id); }
        });
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        bar.setVisibility(View.GONE);

        panel = new LesthaPanel(this);
        panel.setListener(new LesthaBar.Listener() {
            @Override public void onAction(String id) { barAction(id); }
        });
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        pp.setMargins(pad, pad, pad, pad);
        root.addView(panel, pp);
        panel.setVisibility(View.GONE);

        rail = new LesthaRail(this);
        rail.setListener(new LesthaRail.Listener() {
            // A pick only marks the entry as current and reports "cat/idx", for example "2/5";
            // this class does not change the stream here.
            @Override public void onPick(int cat, int idx) {
                rail.setCurrent(cat, idx);
                tell("pick", cat + "/" + idx);
            }
            // Leaving the rail brings the bar back for 6 s with focus on its main control.
            @Override public void onLeave() { showBar(6000); bar.focusMain(); }
        });
        root.addView(rail, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                Gravity.BOTTOM));
        rail.setVisibility(View.GONE);

        /* l'écran éteint : une horloge sur fond noir */
        dark = new FrameLayout(this);
        dark.setBackgroundColor(0xFF000000);
        darkBox = new LinearLayout(this);
        darkBox.setOrientation(LinearLayout.VERTICAL);
        darkBox.setGravity(Gravity.CENTER_HORIZONTAL);
        // The typefaces are looked up by family name.
        Typeface thin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
        darkClock = new TextView(this);
        darkClock.setTextColor(0x8CC9D3E0);
        darkClock.setTypeface(thin);
        darkClock.setIncludeFontPadding(false);
        darkClock.setGravity(Gravity.CENTER);
        darkClock.setSingleLine(true);
        darkBox.addView(darkClock, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        darkDate = new TextView(this);
        darkDate.setTextColor(0x598FA0B4);
        darkDate.setTypeface(light);
        darkDate.setGravity(Gravity.CENTER);
        darkDate.setLetterSpacing(0.08f);
        darkDate.setSingleLine(true);
        darkBox.addView(darkDate, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        View rule = new View(this);
        rule.setBackgroundColor(0x662DD4BF);
        // The divider is 48 dp wide and at least 2 px tall, so it stays visible on low-density
        // screens where 2 dp rounds down.
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                (int) (48 * getResources().getDisplayMetrics().density),
                Math.max(2, (int) (2 * getResources().getDisplayMetrics().density)));
        rl.topMargin = rl.bottomMargin = (int) (18 * getResources().getDisplayMetrics().density);
        darkBox.addView(rule, rl);
        darkHint = new TextView(this);
        darkHint.setText("Le son continue · une touche pour rallumer");
        darkHint.setTextColor(0x40FFFFFF);
        darkHint.setTypeface(light);
        darkHint.setGravity(Gravity.CENTER);
        darkHint.setLetterSpacing(0.04f);
        darkHint.setSingleLine(true);
        darkBox.addView(darkHint, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        dark.addView(darkBox, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.CENTER));
        // The curtain starts hidden; darkShown() checks only its visibility.
        dark.setVisibility(View.GONE);
        root.addView(dark, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The OSD is added last so it sits above everything, including the curtain until setDark
        // brings the curtain forward.
        osd = new LesthaOsd(this);
        FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
        op.rightMargin = op.topMargin = (int) (26 * getResources().getDisplayMetrics().density);
        root.addView(osd, op);

        setContentView(root);
        // pic and snd are read once per activity, while fit is read again in open() for every
        // stream.
        pic = pref(this, "pic");
        snd = pref(this, "snd");
        applyPic();
        applyDim();
        // current is assigned before open(), so the instance can already be reached through it
        // while the first stream loads.
        current = this;
        open(getIntent());
    }

    /**
     * setIntent makes getIntent() return the new request. open() then restarts playback with the
     * new url in this same activity.
     */
    @Override protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        setIntent(it);
        open(it);
    }

    /**
     * open() resets the per-stream state: retry count, resume position, the started, ended and
     * userPaused flags, any queued seek, the stored format and the speed index. It then closes
     * any panel or rail left over from the previous stream.
     */
    private void open(Intent it) {
        url = it.getStringExtra("url");
        tries = 0; lastPos = 0; started = false; ended = false; userPaused = false;
        // A seek queued on the previous stream must not land on this one.
        ui.removeCallbacks(commitSeek); pendingSeek = -1;
        String given = it.getStringExtra("title");
        title = given == null ? "" : given;
        fit = pref(this, "fit"); speed = 0;
        if (panelShown()) hidePanel();
        hideRail();
        bar.setTitle(title);
        bar.setLive(false);
        // The raw title extra is passed on, so a missing title is null and load() shows no
        // "connecting" label.
        load(it.getIntExtra("start", 0), given);
        showBar(5000);
    }

    /* ── lecture ──────────────────────────────────────────────────────── */

    private void load(int start, String labelTitle) {
        // retry() calls load with a null title, so its own reason message stays on screen instead
        // of being replaced.
        if (labelTitle != null) say("Connexion à « " + labelTitle + " »…", 0);
        // stuck is reset so the frozen-frame count starts fresh for the new connection.
        stuck = 0;
        String ua = null;
        // If the default user agent cannot be read, ua stays null and is passed as it is.
        try { ua = WebSettings.getDefaultUserAgent(this); } catch (Exception ignored) { }

        video.open(url, ua, start, new VlcVideo.Callbacks() {
            @Override public void prepared() {
                started = true;
                // A stream counts as live when its duration is ≤ 0 at prepare time. That choice
                // sets the retry budget, the resume point and whether seek and speed controls are
                // shown.
                live = video.getDuration() <= 0;
                bar.setLive(live);
                /* pistes, vitesse et son seulement avec le moteur complet ;
                   pas de vitesse ni de saut en direct */
                bar.showButton("audio", video.rich());
                bar.showButton("subs", video.rich());
                bar.showButton("speed", video.rich() && !live);
                bar.showButton("back10", !live);
                bar.showButton("fwd10", !live);
                bar.showButton("snd", video.rich());
                // The saved sound mode is applied again on every prepare, including after a
                // reconnection.
                video.setSound(snd);
                /* le format mémorisé s'applique peu après le démarrage */
                ui.postDelayed(new Runnable() { @Override public void run() {
                    if (!ended && fit > 0) video.setFit(fit); } }, 700);
                // calm is re-armed so that tries only returns to 0 after a prepare that has not
                // been followed by another within 30 s.
                ui.removeCallbacks(calm);
                ui.postDelayed(calm, 30000);
                // This clears the connecting or reconnecting label as soon as frames arrive.
                say(null, 0);
                tell("playing", "");
            }
            @Override public void completion() {
                // A live stream that completes is treated as a dropped connection and reconnects,
                // so only on-demand streams report "ended".
                if (live) { retry("Le direct a coupé · reconnexion…"); return; }
                ended = true;
                tell("ended", "");
                finish();
            }
            @Override public void error(String msg) {
                // An error before the first prepare is reported as "unsupported" at once. After
                // that, live streams get up to 12 reconnections and on-demand streams 3. For
                // on-demand, tries rises 1, 2, 3 through retry(), and the fourth error ends with
                // "broken".
                if (started && tries < (live ? 12 : 3)) {
                    retry("Connexion interrompue · reprise automatique…");
                    return;
                }
                tell(started ? "broken" : "unsupported", msg);
                ended = true;
                finish();
            }
            // The loading timer is cancelled first, so only the latest buffering state decides
            // what happens. The label is cleared when buffering stops, except during a
            // reconnection.
            @Override public void buffering(boolean on) {
                ui.removeCallbacks(loading);
                if (on) ui.postDelayed(loading, 900);
                else if (label.getVisibility() == View.VISIBLE && !reconnecting)
                    say(null, 0);
            }
        });
    }

    /** Reprise automatique : on retombe au bon endroit après une coupure. */
    private void retry(final String reason) {
        // Once ended is set, for example after finish(), any late error or frozen tick is ignored.
        if (ended) return;
        // This cap of 30 applies to every path into retry(), including frozen frames and live
        // cuts, which do not check the 12/3 budget in error().
        if (++tries > 30) { tell("broken", "retry"); ended = true; finish(); return; }
        reconnecting = true;
        // A live stream always reconnects from its edge. An on-demand stream resumes at the later
        // of the last advancing position and the current one.
        final int resume = live ? 0 : Math.max(lastPos, video.getCurrentPosition());
        say(reason, 0);
        ui.postDelayed(new Runnable() { @Override public void run() {
            // The backoff is tries × 1 s, capped at 8 s: 1 s, 2 s, … 8 s, 8 s. It is skipped if
            // the player has ended while waiting.
            if (!ended) load(resume, null); } }, Math.min(8000, tries * 1000L));
    }

    /**
     * Any pending auto-hide is cancelled first, so an older timer cannot cut a new message short.
     * A null text hides the label, and ms 0 leaves it up until the next say().
     */
    private void say(String text, int ms) {
        ui.removeCallbacks(hide);
        if (text == null) { label.setVisibility(View.GONE); return; }
        label.setText(text);
        label.setVisibility(View.VISIBLE);
        if (ms > 0) ui.postDelayed(hide, ms);
    }

    private boolean barShown() { return bar.getVisibility() == View.VISIBLE; }

    /**
     * showBar enforces a minimum of 3 s. tickBar is started only on the change from hidden to
     * visible, so repeated calls only push back the hide time.
     */
    private void showBar(int ms) {
        if (inPip) return;
        fillBar();
        if (!barShown()) {
            bar.setVisibility(View.VISIBLE);
            ui.removeCallbacks(tickBar);
            ui.post(tickBar);
        }
        ui.removeCallbacks(hideBar);
        ui.postDelayed(hideBar, Math.max(ms, 3000));
    }

    private void hideBarNow() {
        ui.removeCallbacks(hideBar);
        bar.setVisibility(View.GONE);
    }

    /**
     * pendingSeek takes priority over the current position, so the bar previews where a queued
     * seek will land. If a call throws, the bar falls back to 0 values. For example, pos 90 000
     * with dur 3 600 000 gives progress 0.025 and "01:30 / 1:00:00".
     */
    private void fillBar() {
        int dur = 0, pos = 0;
        try { dur = video.getDuration(); pos = pendingSeek >= 0 ? pendingSeek : video.getCurrentPosition(); }
        catch (Exception ignored) { }
        // Before the first prepare the bar shows the playing state, so the button offers pause
        // while the stream loads.
        bar.setPlaying(!started || video.isPlaying());
        if (dur > 0) {
            bar.setProgress((float) pos / dur);
            bar.setTime(clock(pos) + " / " + clock(dur));
        } else { bar.setProgress(-1f); bar.setTime(started ? clock(pos) : "Chargement…"); }
    }

    private void barAction(String id) {
        // Every action first extends the bar to 6 s. Actions that call showBar again, such as
        // toggle or a seek, replace that hide delay with their own.
        showBar(6000);
        if ("toggle".equals(id)) { command("toggle", 0); }
        else if ("back10".equals(id)) { seekBy(-10000); }
        else if ("fwd10".equals(id)) { seekBy(10000); }
        else if ("prev".equals(id)) { tell("prev", ""); }
        else if ("next".equals(id)) { tell("next", ""); }
        else if ("audio".equals(id) || "subs".equals(id)) {
            cycleTrack("audio".equals(id));
        }
        else if ("fit".equals(id)) {
            // The format cycles 0 → 1 → 2 → 0, is saved, and is reported because notify is true.
            setFit((fit + 1) % FITS.length, true);
        }
        else if ("speed".equals(id)) {
            // For example, index 3 (2×) goes to 4 (0.75×) and then wraps to 0 (1×). Only the index
            // is reported, not the rate.
            speed = (speed + 1) % SPEEDS.length;
            video.setRate(SPEEDS[speed]);
            say(null, 0);
            if (osd != null) osd.show("speed", "Vitesse", -1, speedName());
            tell("speed", String.valueOf(speed));
        }
        else if ("pic".equals(id)) {
            setPic((pic + 1) % PICS.length, true);
        }
        else if ("snd".equals(id)) {
            setSnd((snd + 1) % SOUNDS.length, true);
        }
        else if ("more".equals(id)) { showPanel(); }
        else if ("panel-close".equals(id)) { hidePanel(); }
        else if ("close".equals(id)) { closePlayer(); }
        else if ("dark".equals(id)) { setDark(true); }
        else if ("info".equals(id)) {
            // The info message shows the title, the player's stream details when there are any,
            // and the engine line, for 6 s.
            String s = video.infos();
            say(title + (s.length() > 0 ? "\n" + s : "")
                + "\nLecteur Lestha · "
                + (video.rich() ? "moteur de VLC, décodage par la TV"
                                : "lecteur du système"), 6000);
        }
    }

    /* ── réglages mémorisés ───────────────────────────────────────────── */

    private void applyPic() {
        // Modes 1 and 3 force full window brightness and the others give control back to the
        // system. This is also what undoes the 0.01 brightness set by setDark.
        tint.setBackgroundColor(TINTS[pic]);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        boolean bright = pic == 1 || pic == 3;
        p.screenBrightness = bright ? 1f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(p);
    }

    /**
     * Any stored value outside 20–100 counts as 100, no dimming, and that includes 0 when the key
     * has never been saved.
     */
    private static int dimLevel(Context context) {
        int d = pref(context, "dim");
        return d < 20 || d > 100 ? 100 : d;
    }

    private void applyDim() {
        int d = dimLevel(this);
        // For example, a level of 60 gives the veil alpha 0.4. At 100 the veil is removed from
        // layout instead of being drawn transparent.
        dimVeil.setAlpha((100 - d) / 100f);
        dimVeil.setVisibility(d >= 100 ? View.GONE : View.VISIBLE);
    }

    /**
     * clamp maps any out-of-range value to 0 rather than to the nearest bound, so 7 becomes mode
     * 0. notify is false for external commands, so a request is not echoed back as a "pic" event.
     */
    private void setPic(int v, boolean notify) {
        pic = clamp(v, PICS.length); save(this, "pic", pic);
        applyPic(); say(null, 0);
        if (osd != null) osd.show("pic", "Mode image", -1, PICS[pic]);
        if (notify) tell("pic", String.valueOf(pic));
        refreshPanel();
    }

    /**
     * The mode is stored and passed on even when the engine is not rich, but the OSD then shows
     * the original-sound label instead of the mode name.
     */
    private void setSnd(int v, boolean notify) {
        snd = clamp(v, SOUNDS.length); save(this, "snd", snd);
        video.setSound(snd); say(null, 0);
        if (osd != null) osd.show("snd", "Mode son", -1,
                video.rich() ? SOUNDS[snd] : "Son d’origine");
        if (notify) tell("snd", String.valueOf(snd));
        refreshPanel();
    }

    /**
     * The format is applied to the video at once, unlike the 700 ms delayed apply that open()
     * relies on after prepare.
     */
    private void setFit(int v, boolean notify) {
        fit = clamp(v, FITS.length); save(this, "fit", fit);
        video.setFit(fit); say(null, 0);
        if (osd != null) osd.show("fit", "Format", -1, FITS[fit]);
        if (notify) tell("fit", String.valueOf(fit));
        refreshPanel();
    }

    /**
     * For example, 1.25 gives "×1,25" with a French decimal comma, and 2 gives "×2".
     */
    private String speedName() {
        float s = SPEEDS[speed];
        int whole = (int) s;
        return "×" + (s == whole ? String.valueOf(whole) : String.valueOf(s).replace('.', ','));
    }

    /**
     * The preferences file is opened through the application context, so static callers need no
     * activity.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("lecteur", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as 0, which is the default mode, format and position in every table here.
     */
    static int pref(Context context, String key) { return prefs(context).getInt(key, 0); }

    /**
     * apply() writes asynchronously, so a read right after a save sees the new value in memory.
     */
    private static void save(Context context, String key, int v) {
        prefs(context).edit().putInt(key, v).apply();
    }

    /** Enregistre un réglage d'image, de son, de format ou d'assombrissement. */
    static void remember(Context context, String key, double value) {
        // pic, snd and fit are clamped like the setters, so out-of-range values become 0, while
        // dim is pulled to the nearest bound: 150 becomes 100 and 5 becomes 20. Other keys are
        // ignored. Only the stored value changes; command("dim") calls applyDim afterwards.
        if ("pic".equals(key) || "snd".equals(key) || "fit".equals(key))
            save(context, key, clamp((int) value, "fit".equals(key) ? FITS.length : PICS.length));
        else if ("dim".equals(key))
            /* assombrissement borné entre 20 et 100 % */
            save(context, key, Math.max(20, Math.min(100, (int) value)));
    }

    /**
     * The upper bound is exclusive, so len itself maps to 0.
     */
    private static int clamp(int v, int len) { return v < 0 || v >= len ? 0 : v; }

    private boolean panelShown() { return panel.getVisibility() == View.VISIBLE; }

    /**
     * Against a compact bar the panel spans the full width; otherwise it is 420 dp wide in the
     * bottom-end corner. The bar is hidden while the panel is open.
     */
    private void showPanel() {
        if (inPip) return;
        refreshPanel();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        /* barre compacte : panneau sur toute la largeur */
        lp.width = bar.isCompact() ? MATCH_PARENT
                 : (int) (420 * getResources().getDisplayMetrics().density);
        panel.setLayoutParams(lp);
        hideBarNow();
        panel.setVisibility(View.VISIBLE);
        panel.focusFirst();
    }

    /**
     * Closing the panel always brings the bar back for 5 s with focus. setDark calls hidePanel
     * before hideBarNow, so that bar is hidden again at once.
     */
    private void hidePanel() {
        panel.setVisibility(View.GONE);
        showBar(5000);
        bar.focusMain();
    }

    /**
     * This returns early while the panel does not exist yet. Row values are rebuilt from the
     * current indexes each time, and rows the engine cannot serve are hidden.
     */
    private void refreshPanel() {
        if (panel == null) return;
        boolean rich = video.rich();
        panel.setValue("pic", PICS[pic]);
        panel.setValue("snd", rich ? SOUNDS[snd] : "Son d’origine");
        panel.setValue("fit", FITS[fit]);
        panel.setValue("speed", speedName());
        panel.setValue("audio", trackName(true));
        panel.setValue("subs", trackName(false));
        panel.setValue("info", "");
        panel.setValue("dark", "Le son continue");
        panel.showRow("snd", rich);
        panel.showRow("speed", rich && !live);
        panel.showRow("audio", rich);
        panel.showRow("subs", rich);
        /* précédent/suivant ne figurent dans le panneau qu'avec la barre compacte */
        boolean compact = bar.isCompact();
        panel.showRow("prev", compact);
        panel.showRow("next", compact);
    }

    /**
     * Each track is an [id, name] pair, and id "-1" stands for no track. When no id matches the
     * current one, several audio tracks give "", a single one gives "Une seule", and subtitles
     * give "Aucun".
     */
    private String trackName(boolean audio) {
        String[][] tracks = video.tracks(audio);
        int now = video.track(audio);
        for (String[] t : tracks) {
            if (String.valueOf(now).equals(t[0]))
                return "-1".equals(t[0]) ? "Aucun" : clean(t[1]);
        }
        return audio ? (tracks.length > 1 ? "" : "Une seule") : "Aucun";
    }

    /**
     * The leading "Track n" or "Piste n" prefix, with an optional dash, is removed first, then any
     * square brackets. For example, "Track 1 - [English]" becomes "English".
     */
    private static String clean(String s) {
        return s.replaceAll("^(Track|Piste)\\s*\\d+\\s*-?\\s*", "")
                .replaceAll("[\\[\\]]", "").trim();
    }

    private void cycleTrack(boolean audio) {
        String[][] tracks = video.tracks(audio);
        if (tracks.length == 0) {
            say(audio ? "Piste audio : une seule" : "Sous-titres : aucun dans ce flux", 2500);
            return;
        }
        // If the current id is not in the list, at stays 0 and the next pick is index 1.
        int now = video.track(audio), at = 0;
        for (int i = 0; i < tracks.length; i++)
            if (String.valueOf(now).equals(tracks[i][0])) at = i;
        // For example, with tracks [-1, 1, 2] and audio id 2 at index 2, next wraps to 0, which is
        // "-1", and moves on to index 1. Audio never lands on "none" unless it is the only entry.
        int next = (at + 1) % tracks.length;
        /* en audio, on saute l'entrée « aucune piste » */
        if (audio && tracks.length > 1 && "-1".equals(tracks[next][0]))
            next = (next + 1) % tracks.length;
        // The id is parsed as an int, so each track id must be a numeric string.
        video.setTrack(audio, Integer.parseInt(tracks[next][0]));
        // When cleaning leaves an empty name, the message falls back to the 1-based position, for
        // example "Piste audio : 2".
        String shown = "-1".equals(tracks[next][0]) ? "Aucun" : clean(tracks[next][1]);
        say((audio ? "Piste audio : " : "Sous-titres : ") + (shown.length() > 0 ? shown
                : String.valueOf(next + 1)), 2500);
        refreshPanel();
    }

    /* ── entrées ──────────────────────────────────────────────────────── */

    @Override public boolean onTouchEvent(MotionEvent event) {
        /* écran éteint : n'importe quel relevé le rallume */
        if (darkShown()) {
            /* le relevé du geste qui vient d'éteindre est ignoré */
            if (event.getAction() == MotionEvent.ACTION_UP
                    && SystemClock.uptimeMillis() - darkAt > 600) setDark(false);
            return true;
        }
        // Each tap peels one layer: an open rail closes; otherwise an open panel closes, which
        // brings the bar back; a visible bar hides; and with nothing shown the bar appears for 5
        // s. Every event is consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (rail.shown()) { hideRail(); return true; }
            if (panelShown()) hidePanel();
            else if (barShown()) hideBarNow();
            else showBar(5000);
        }
        return true;
    }

    /** Position, durée (en secondes) et état de lecture, envoyés à l'écouteur. */
    private void tellPos(int knownMs) {
        // For example, 95 500 ms of 3 600 000 while playing sends "95/3600/1". knownMs lets a
        // caller report the target it has just sought to instead of reading the position back.
        int dur = video.getDuration();
        if (dur <= 0) return;
        int pos = knownMs >= 0 ? knownMs : video.getCurrentPosition();
        tell("pos", (pos / 1000) + "/" + (dur / 1000) + "/" + (video.isPlaying() ? "1" : "0"));
    }

    private static void tell(String type, String value) {
        Listener l = listener;
        if (l != null) l.onPlayer(type, value);
    }

    /**
     * The hour part appears only from one hour up: 3 725 000 ms gives "1:02:05", 65 000 gives
     * "01:05", and negative values show "00:00".
     */
    private String clock(int ms) {
        int s = Math.max(0, ms / 1000);
        return (s / 3600 > 0 ? (s / 3600) + ":" : "")
                + String.format("%02d:%02d", (s / 60) % 60, s % 60);
    }

    /** Les ordres reçus de l'extérieur et de la barre : une seule porte d'entrée. */
    void command(String op, double value) {
        // The bar, the remote keys and outside callers all come through here, so pause, play and
        // mute keep one set of side effects.
        if ("toggle".equals(op)) {
            if (video.isPlaying()) { video.pause(); userPaused = true; }
            else { video.start(); userPaused = false; }
            say(null, 0); showBar(4000); flashPlay();
        } else if ("play".equals(op)) {
            video.start(); userPaused = false; say(null, 0); showBar(3000); flashPlay();
        } else if ("pause".equals(op)) {
            video.pause(); userPaused = true; say(null, 0); showBar(4000); flashPlay();
        } else if ("seek".equals(op) && video.getDuration() > 0) {
            // The value is in seconds and is clamped to [0, duration - 1 s]; with a 600 000 ms
            // duration, 700 seeks to 599 000. This seek is immediate rather than queued like
            // seekBy.
            int ms = (int) Math.max(0, Math.min(video.getDuration() - 1000, value * 1000));
            video.seekTo(ms); showBar(3000); tellPos(ms);
        } else if ("seekBy".equals(op)) {
            seekBy((int) (value * 1000));
        } else if ("volume".equals(op)) {
            // Only the sign of the value matters, and any non-positive value lowers the volume by
            // one step.
            changeVolume(value > 0 ? 1 : -1);
        } else if ("mute".equals(op)) {
            changeVolume(0);
        } else if ("stop".equals(op)) {
            // Setting ended here means onDestroy sends no "closed" event for this stop.
            ended = true; finish();
        } else if ("pic".equals(op)) setPic((int) value, false);
        else if ("snd".equals(op)) setSnd((int) value, false);
        else if ("fit".equals(op)) setFit((int) value, false);
        else if ("dim".equals(op)) { remember(this, op, value); applyDim(); }
        else if ("audio".equals(op) || "subs".equals(op)) {
            // These are routed through barAction, whose showBar(6000) replaces the 4 s just set.
            showBar(4000); barAction(op);
        } else if ("speed".equals(op) || "info".equals(op)) {
            showBar(4000); barAction(op);
        } else if ("menu".equals(op)) {
            // The menu command toggles the panel; when it opens it, keyFocus puts focus on the
            // panel's first item.
            if (panelShown()) hidePanel(); else { showPanel(); keyFocus(); }
        } else if ("dark".equals(op)) {
            // A negative value toggles the curtain, a positive one turns it on, and zero turns it
            // off.
            setDark(value < 0 ? !darkShown() : value > 0);
        } else if ("key".equals(op)) pressKey((int) value);
    }

    /** Simule une touche du D-pad (1 à 5) ou Retour (6). */
    private void pressKey(int key) {
        // The codes 1–6 map to D-pad and Back key codes; any other value does nothing.
        final int code;
        switch (key) {
            case 1: code = KeyEvent.KEYCODE_DPAD_UP;     break;
            case 2: code = KeyEvent.KEYCODE_DPAD_DOWN;   break;
            case 3: code = KeyEvent.KEYCODE_DPAD_LEFT;   break;
            case 4: code = KeyEvent.KEYCODE_DPAD_RIGHT;  break;
            case 5: code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case 6: code = KeyEvent.KEYCODE_BACK;        break;
            default: code = 0;
        }
        if (code == 0) return;
        if (code == KeyEvent.KEYCODE_BACK) {
            /* Retour rallume l'écran éteint, sinon agit comme d'habitude */
            if (darkShown()) setDark(false);
            else onBackPressed();
            return;
        }
        // When the curtain is up, the synthetic release below wakes it through dispatchKeyEvent,
        // provided 600 ms have passed, and nothing else is done with the key.
        boolean hadDark = darkShown();
        /* si le focus est égaré hors du panneau ou de la barre, on le
           récupère avant de jouer du D-pad */
        final LinearLayout group = panelShown() ? panel
                : (barShown() && bar.hasFocusInside() ? bar : null);
        // The bar counts as a group only when it already holds focus. If focus has strayed outside
        // the group, this press only brings focus back and is not dispatched.
        if (group != null && !inside(getCurrentFocus(), group)) {
            keyFocus(); return;
        }
        /* une vraie frappe : le composant prend le vrai focus et devient actif */
        if (group != null) {
            View focused = getCurrentFocus();
            // requestFocusFromTouch takes the window out of touch mode, so the focused control
            // shows its focus and reacts to the key.
            if (focused != null && focused.isInTouchMode()) focused.requestFocusFromTouch();
        }
        long now = SystemClock.uptimeMillis();
        // The key is dispatched as a down then an up 40 ms later, through this class's
        // dispatchKeyEvent, so curtain, volume and onKeyDown rules all apply. used comes only from
        // the down event.
        boolean used = dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        dispatchKeyEvent(new KeyEvent(now, now + 40, KeyEvent.ACTION_UP, code, 0));
        if (hadDark) return;
        /* flèche non consommée : on déplace le focus nous-mêmes dans le groupe */
        if (group != null && !used && code != KeyEvent.KEYCODE_DPAD_CENTER) {
            // When an arrow is not consumed, focus is moved by focusSearch in that direction, and
            // the move is kept only if the target lies inside the same group.
            View from = getCurrentFocus();
            int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            View to = from == null ? null : from.focusSearch(dir);
            if (to != null && inside(to, group)) to.requestFocusFromTouch();
        }
        /* le focus reste dans le panneau ou la barre visible */
        if ((panelShown() || barShown())
                && !inside(getCurrentFocus(), panelShown() ? panel : bar)) keyFocus();
    }

    /**
     * This walks up the parent chain until it reaches the group or runs out of View parents. A
     * null view returns false.
     */
    private static boolean inside(View v, View group) {
        while (v != null) {
            if (v == group) return true;
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /** Rend le focus à quelque chose : le panneau l'emporte, puis la barre. */
    private void keyFocus() {
        // The panel's first item wins over the bar's main control, and nothing happens when the
        // target is not visible.
        View target = panelShown() ? panel.first() : barShown() ? bar.main() : null;
        if (target != null && target.getVisibility() == View.VISIBLE)
            target.requestFocusFromTouch();
    }

    /**
     * Volume du flux musique de l'appareil ; la coupure (step 0) ne touche
     * que la vidéo.
     */
    private void changeVolume(int step) {
        // Step 0 toggles only the player mute and leaves the system volume alone. Any other step
        // clears that mute, unmutes a system-muted music stream on API 23+, then raises or lowers
        // by one step. Flag 0 shows no system volume UI, because showVolume draws its own.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (step == 0) muted = !muted;
        else {
            muted = false;
            /* un flux coupé au niveau système est d'abord réactivé */
            try {
                if (Build.VERSION.SDK_INT >= 23 && am.isStreamMute(AudioManager.STREAM_MUSIC))
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } catch (Exception ignored) { }
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    step > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        }
        video.setMuted(muted);
        showVolume();
    }

    /**
     * The OSD is skipped while the curtain is up, but the "volume" event is then not sent either.
     * The max is at least 1 to avoid dividing by zero; for example, cur 7 of 15 gives 47 %, sent
     * as "47", or as "0:m" when muted.
     */
    private void showVolume() {
        if (darkShown() || osd == null) return;
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        boolean mute = muted || cur == 0;
        int pct = Math.round(100f * cur / max);
        if (mute) osd.show("mute", "Son coupé", 0f, "0 %");
        else osd.show("audio", "Volume", (float) cur / max, pct + " %");
        tell("volume", (mute ? 0 : pct) + (mute ? ":m" : ""));
    }

    /**
     * The icon shows play unless the user has paused and the video is not playing, so a stream
     * that is buffering after a play request still shows play.
     */
    private void flashPlay() {
        if (osd == null || darkShown()) return;
        boolean play = video.isPlaying() || !userPaused;
        osd.show(play ? "play" : "pause", play ? "Lecture" : "Pause", -1, "");
    }

    private boolean darkShown() { return dark != null && dark.getVisibility() == View.VISIBLE; }

    /** La date en français, quelle que soit la langue du système : « samedi 18 juillet ». */
    static String darkDay(Calendar c) {
        // The names come from the fixed French tables whatever the system locale is.
        return DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + c.get(Calendar.DAY_OF_MONTH) + " "
                + MONTHS[c.get(Calendar.MONTH)];
    }

    /** Écran éteint : rideau noir et luminosité au minimum, le son continue. */
    private void setDark(boolean on) {
        // Calls that ask for the current state return at once, so repeated "dark" commands send no
        // duplicate events.
        if (on == darkShown()) return;
        if (on) {
            // Every overlay is cleared first so the curtain hides nothing that would still react
            // to keys.
            hidePanel();
            hideBarNow();
            hideRail();
            say(null, 0);
            if (osd != null) osd.hideNow();
            darkAt = SystemClock.uptimeMillis();   // le relevé qui suit ne rallume pas
            dark.setVisibility(View.VISIBLE);
            dark.bringToFront();                  // au-dessus de barre et panneau
            // This makes the first tick place and fade in the box instead of sliding it from where
            // the last session left it.
            darkMinute = -1;
            ui.removeCallbacks(darkTick);
            ui.post(darkTick);
            /* un ÉCRAN noir, pas une vidéo éteinte : le son est intact */
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // 0.01 overrides the window brightness only; turning the curtain off calls applyPic to
            // restore the brightness the picture mode sets.
            p.screenBrightness = 0.01f;
            getWindow().setAttributes(p);
        } else {
            dark.setVisibility(View.GONE);
            ui.removeCallbacks(darkTick);
            applyPic();
            say("Image rallumée", 1500);
        }
        // The listener gets "1" or "0" on every real change, whichever path caused it.
        tell("dark", on ? "1" : "0");
    }

    @Override protected void onResume() {
        super.onResume();
        // The frozen-frame loop is restarted after a removal, so there is exactly one loop. The
        // PiP parameters are refreshed so the aspect ratio and auto-enter reflect the current
        // stream.
        ui.removeCallbacks(track);
        ui.post(track);
        if (pipOk()) try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) { }
    }

    /* ── télécommande physique ───────────────────────────────────────── */

    private void hideRail() {
        // The auto-close timer is cancelled along with the rail, so it cannot fire later on a rail
        // that is already closed.
        ui.removeCallbacks(railHide);
        if (rail != null) rail.close();
    }

    /** Ouvre le rail depuis le bas, s'il y a des données utilisables. */
    private boolean openRail() {
        // This returns false when in PiP, with no data, or when the rail rejects the data or finds
        // it unusable. The DOWN key then falls back to showing the bar.
        if (inPip || railJson.length() == 0) return false;
        if (!rail.setData(railJson) || !rail.usable()) return false;
        hideBarNow();
        rail.open();
        ui.removeCallbacks(railHide);
        ui.postDelayed(railHide, 9000);
        return true;
    }

    /** Le rail peut arriver ou changer pendant la lecture : on rafraîchit à chaud. */
    void setRail(String json) {
        // Null becomes "". The data is pushed only into an open rail; a closed one reads railJson
        // when openRail next runs.
        railJson = json != null ? json : "";
        if (rail != null && rail.shown()) rail.setData(railJson);
    }

    /** Traduit une touche en ordre pour le rail ; vide si elle ne le concerne pas. */
    private static String railKey(int keyCode) {
        // Only arrows and the three enter keys are translated; an empty result tells onKeyDown to
        // handle the key normally.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:     return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:   return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:   return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:  return "right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "ok";
            default: return "";
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent ev) {
        /* rail ouvert : il a la priorité */
        if (rail.shown()) {
            String k = railKey(keyCode);
            if (k.length() > 0) {
                rail.key(k);
                if (rail.shown()) {
                    ui.removeCallbacks(railHide);
                    ui.postDelayed(railHide, 9000);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) { hideRail(); return true; }
        }
        /* la barre a-t-elle le focus ? */
        boolean inBar = barShown() && bar.hasFocusInside();
        // While the panel is open, every key except Menu gets default handling, which moves focus
        // between panel rows.
        if (panelShown()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) { hidePanel(); return true; }
            return super.onKeyDown(keyCode, ev);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command("toggle", 0); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                /* dans la barre, le bouton focalisé agit ; sinon on montre la barre */
                if (inBar) return super.onKeyDown(keyCode, ev);
                showBar(6000); bar.focusMain(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:    command("play", 0); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:   command("pause", 0); return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:    tell("next", ""); return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:tell("prev", ""); return true;
            /* dans la barre, les flèches déplacent le focus ; sinon elles sautent */
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (inBar) return super.onKeyDown(keyCode, ev);
                // The repeat count of a held key sets the step size through seekStep.
                seekStep(1, ev.getRepeatCount()); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (inBar) return super.onKeyDown(keyCode, ev);
                seekStep(-1, ev.getRepeatCount()); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seekStep(1, ev.getRepeatCount()); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:       seekStep(-1, ev.getRepeatCount()); return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (inBar) return super.onKeyDown(keyCode, ev);
                // Down opens the rail when it has usable data; otherwise Up and Down both just
                // show the bar.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && openRail()) return true;
                showBar(6000); bar.focusMain(); return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:    tell("next", ""); return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:  tell("prev", ""); return true;
            case KeyEvent.KEYCODE_MENU:          showPanel(); return true;
            case KeyEvent.KEYCODE_INFO:          showBar(6000); bar.focusMain(); return true;
            default:
                /* touches chiffres : saut à 0–90 % de la durée */
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    // Digit keys jump to a tenth of the duration each: 0 jumps to the start and 5
                    // to half the duration.
                    seekPct((keyCode - KeyEvent.KEYCODE_0) * 10);
                    return true;
                }
                return super.onKeyDown(keyCode, ev);
        }
    }

    /* ── image-dans-l'image ──────────────────────────────────────────── */

    private boolean pipOk() {
        // Picture-in-picture needs API 26 and the device feature, and every PiP call checks both
        // through this method.
        return Build.VERSION.SDK_INT >= 26
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * The ratio falls back to 16:9 until the video view has a size, and it is clamped to 0.42–2.38
     * so the platform accepts it; a 1920×800 view (2.4) becomes 238:100. On API 31+ auto-enter is
     * on only between the first prepare and the end.
     */
    private PictureInPictureParams pipParams() {
        int w = 16, h = 9;
        try { if (video.getWidth() > 0 && video.getHeight() > 0) {
            w = video.getWidth(); h = video.getHeight(); } } catch (Exception ignored) { }
        double r = (double) w / Math.max(1, h);
        Rational ratio;
        if (r > 2.38) ratio = new Rational(238, 100);
        else if (r < 0.42) ratio = new Rational(42, 100);
        else ratio = new Rational(w, h);
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(ratio);
        if (Build.VERSION.SDK_INT >= 31)
            b.setAutoEnterEnabled(started && !ended);
        return b.build();
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Before API 31 the window enters PiP manually when the user leaves during playback; from
        // 31 the auto-enter flag in pipParams does this instead.
        if (pipOk() && started && !ended && video.isPlaying() && Build.VERSION.SDK_INT < 31) {
            try { enterPictureInPictureMode(pipParams()); } catch (Exception ignored) { }
        }
    }

    @Override public void onPictureInPictureModeChanged(boolean in, Configuration newConfig) {
        super.onPictureInPictureModeChanged(in, newConfig);
        // Entering PiP hides the overlays and turns the curtain off, since the small window has no
        // room for controls.
        inPip = in;
        if (in) {
            if (darkShown()) setDark(false);
            bar.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            panel.setVisibility(View.GONE);
            hideRail();
        }
    }

    @Override protected void onStop() {
        /* fenêtre flottante fermée : on arrête le lecteur */
        if (inPip && !ended) {
            // A stop while in PiP means the floating window was dismissed. Its position and
            // duration are reported like closePlayer's, and ended stops onDestroy from sending an
            // empty "closed".
            ended = true;
            tell("closed", video.getCurrentPosition() / 1000 + "/"
                    + Math.max(0, video.getDuration() / 1000));
            finish();
        }
        super.onStop();
    }

    @Override public void onBackPressed() {
        // Back peels one layer per press, in this order: curtain, rail, panel, bar. Only the press
        // after that closes the player.
        if (darkShown()) { setDark(false); return; }
        if (rail.shown()) { hideRail(); return; }
        if (panelShown()) { hidePanel(); return; }
        if (barShown()) { hideBarNow(); return; }
        closePlayer();
    }

    private void closePlayer() {
        // For example, 754 s into a one-hour stream sends "754/3600"; live durations are ≤ 0 and
        // report 0.
        ended = true;
        /* position et durée en secondes, pour la reprise */
        tell("closed", (video.getCurrentPosition() / 1000) + "/"
                + Math.max(0, video.getDuration() / 1000));
        finish();
    }

    /** Saut en attente, appliqué 500 ms après le dernier appui. */
    private int pendingSeek = -1;
    /**
     * This runs only after 500 ms without a further seekBy, so a burst of presses produces a
     * single real seek.
     */
    private final Runnable commitSeek = new Runnable() { @Override public void run() {
        if (pendingSeek >= 0) { video.seekTo(pendingSeek); pendingSeek = -1; } } };

    /**
     * Each press adds to the pending target rather than the current position, so three quick +10 s
     * presses from 60 s make one seek to 90 s. Live streams (duration ≤ 0) ignore seeks, and
     * targets stay within [0, duration - 1 s].
     */
    private void seekBy(int delta) {
        int dur = video.getDuration();
        if (dur <= 0) return;
        int base = pendingSeek >= 0 ? pendingSeek : video.getCurrentPosition();
        pendingSeek = Math.max(0, Math.min(dur - 1000, base + delta));
        say((delta > 0 ? "▶▶  " : "◀◀  ") + clock(pendingSeek), 1500);
        showBar(3000);
        ui.removeCallbacks(commitSeek);
        ui.postDelayed(commitSeek, 500);
    }

    /** Maintenir la flèche accélère le saut (10 s → 5 min). */
    private void seekStep(int dir, int repeat) {
        // The repeat count is divided by 4 to pick a step. Repeats 0–7 give 10 s, 8–15 give 30 s,
        // 16–23 give 60 s, 24–27 give 120 s, and 28 or more give 300 s.
        int step = STEPS[Math.min(STEPS.length - 1, repeat / 4)];
        seekBy(dir * step * 1000);
    }

    private void seekPct(int pct) {
        int dur = video.getDuration();
        if (dur <= 0) return;
        // The long cast prevents overflow: a 3 600 000 ms duration at 90% would pass
        // Integer.MAX_VALUE before the division.
        int target = (int) ((long) dur * pct / 100);
        // A direct jump drops any queued relative seek so that it cannot land afterwards.
        ui.removeCallbacks(commitSeek);
        pendingSeek = -1;
        video.seekTo(target);
        showBar(3000);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        /* touche mute : coupure de la vidéo seulement. Écran éteint : seules
           les touches de volume passent, toute autre touche le rallume. */
        if (darkShown()) {
            // While the curtain is up, mute toggles the player and the volume keys reach the
            // system with the curtain left on. Every other key is swallowed, and its release wakes
            // the screen once 600 ms have passed.
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_VOLUME_MUTE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    changeVolume(0);
                return true;
            }
            if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)
                return super.dispatchKeyEvent(event);
            if (event.getAction() == KeyEvent.ACTION_UP
                    && SystemClock.uptimeMillis() - darkAt > 600) setDark(false);
            return true;
        }
        // Any key press while the bar is visible keeps it up for another 6 s.
        if (event.getAction() == KeyEvent.ACTION_DOWN && barShown()) showBar(6000);
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Only the first down event counts, so holding the mute key toggles once rather than
            // flickering.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                changeVolume(0);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP
                && (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Releasing a volume key also clears the player mute, so a raised level is audible at
            // once. The OSD refresh is posted 60 ms later, after the key has been passed on for
            // default handling.
            if (muted) { muted = false; video.setMuted(false); }
            ui.postDelayed(new Runnable() { @Override public void run() {
                showVolume(); } }, 60);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onDestroy() {
        if (current == this) current = null;
        // An empty "closed" event is sent only when no end was reported before, for example when
        // the system destroys the activity.
        if (!ended) tell("closed", "");
        // Clearing every pending callback stops all timer loops before the video is released, so
        // none of them touches a released player.
        ui.removeCallbacksAndMessages(null);
        video.release();
        super.onDestroy();
    }

}
