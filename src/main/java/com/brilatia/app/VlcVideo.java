/*
 * Plays one URL at a time, either through a single shared libVLC engine or, when that engine
 * cannot be built, through Android's VideoView; the choice is made once in the constructor and
 * every later command branches on whether vlc is non-null. open stores the callbacks and a resume
 * position, and both backends then report prepared, buffering, completion and errors through the
 * same Callbacks. libVLC events go through onVlc, and failures from either backend are posted to
 * the main thread by fail. Tracks, rate, fit, equalizer and the info label act only on the libVLC
 * path and return empty or default values on the fallback. release sets gone so late events are
 * dropped, then frees the player.
 */
package com.brilatia.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Lecteur amélioré par libVLC : flux adaptatifs, pistes audio/sous-titres,
 * réseau robuste, égaliseur. Quand libVLC ne peut pas être initialisé
 * ({@link #available} = false), l'app retombe automatiquement sur le lecteur
 * Android ordinaire.
 */
class VlcVideo extends FrameLayout {

    /**
     * Events sent to the owner set by open; error always arrives through a post to the main-thread
     * handler, and buffering(true/false) brackets stalls after the first prepared.
     */
    interface Callbacks {
        void prepared();
        void completion();
        void error(String detail);
        void buffering(boolean on);
    }

    // Préréglages d'égaliseur 10 bandes. null = aucun.
    private static final float[][] EQ = {
            null,
            {-6, -4, -2, 1, 4, 5, 4, 1, 0, 0},
            {5, 4, 2, 0, 0, 1, 3, 4, 4, 3},
            {4, 3, 1, -1, -1, 1, 3, 4, 4, 4},
            {-8, -6, -3, 0, 3, 4, 2, 0, -2, -3}
    };

    /**
     * Shared by every instance and built lazily by engine, so several views reuse one engine.
     */
    private static org.videolan.libvlc.LibVLC lib;
    /**
     * Makes a failed build permanent: after one failure engine returns null without trying again.
     */
    private static boolean libFailed;

    /**
     * Bound to the main looper so fail delivers error callbacks on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SurfaceView surface;
    private org.videolan.libvlc.MediaPlayer vlc;
    private android.widget.VideoView system;
    private android.media.MediaPlayer sysMp;
    private Callbacks cb;
    /**
     * Set by release; onVlc and the posted error runnable check it so nothing reaches the owner
     * afterwards.
     */
    private boolean gone;
    private boolean muted;
    private int sound; // index dans EQ, 0 = aucun
    /**
     * Resume position applied once, when the backend first reports it is ready, and not when open
     * is called.
     */
    private long pendingStart; // reprise (ms)
    private boolean prepared;  // prêt (1re mise en lecture effectuée)

    VlcVideo(Context ctx) {
        super(ctx);
        setBackgroundColor(Color.BLACK);
        // A null result means libVLC is unusable, and this instance then permanently uses the
        // VideoView branch.
        org.videolan.libvlc.LibVLC l = engine(ctx);
        if (l != null) {
            surface = new SurfaceView(ctx);
            addView(surface, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            vlc = new org.videolan.libvlc.MediaPlayer(l);
            org.videolan.libvlc.interfaces.IVLCVout vo = vlc.getVLCVout();
            vo.setVideoView(surface);
            // The output must be attached after setVideoView, or libVLC has no surface to render
            // into.
            vo.attachViews();
            // Taille de la fenêtre vidéo suivie à chaque redimensionnement ;
            // remplir/étirer sont gérés à part (cf. setFit).
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // vlc is nulled by release while this listener stays registered, so late
                    // layouts must do nothing.
                    if (vlc == null) return;
                    int w = right - left, h = bottom - top;
                    // Zero sizes occur before the first real layout and are skipped.
                    if (w > 0 && h > 0) {
                        vlc.getVLCVout().setWindowSize(w, h);
                        // Every resize resets aspect ratio and scale to the default, so a fill or
                        // stretch chosen with setFit is lost and must be applied again after the
                        // layout change.
                        vlc.setAspectRatio(null);
                        vlc.setScale(0f);
                    }
                }
            });
            vlc.setEventListener(new org.videolan.libvlc.MediaPlayer.EventListener() {
                @Override public void onEvent(org.videolan.libvlc.MediaPlayer.Event e) {
                    onVlc(e);
                }
            });
        } else {
            system = new android.widget.VideoView(ctx);
            addView(system, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
        }
    }

    /** Singleton libVLC (un seul moteur pour l'app, réutilisable à chaque lecture). */
    static synchronized org.videolan.libvlc.LibVLC engine(Context ctx) {
        // Only the first successful call builds the engine; later calls return the same object, or
        // null for good after a failure.
        if (lib == null && !libFailed) {
            try {
                ArrayList<String> opts = new ArrayList<>();
                // Mise en cache réseau.
                opts.add("--network-caching=1500");
                opts.add("--live-caching=1500");
                opts.add("--http-reconnect");
                opts.add("--adaptive-logic=highest");
                opts.add("--audio-time-stretch");
                opts.add("--no-stats");
                opts.add("--no-lua");
                opts.add("-q");
                // Uses the application context so the shared engine does not hold on to the
                // Context passed by one view.
                lib = new org.videolan.libvlc.LibVLC(ctx.getApplicationContext(), opts);
            } catch (Throwable t) {
                // libVLC absent ou incompatible : les appelants basculent sur
                // le lecteur Android ordinaire.
                libFailed = true;
                lib = null;
            }
        }
        return lib;
    }

    /**
     * Calling this can itself trigger the one-time engine build.
     */
    static boolean available(Context ctx) { return engine(ctx) != null; }

    /** Moteur effectivement utilisé. */
    String engineName() { return vlc != null ? "vlc" : "system"; }

    /**
     * Ouvre une URL avec User-Agent éventuel et une position de reprise (ms).
     */
    void open(String url, String userAgent, int resumeMs, Callbacks c) {
        cb = c;
        // Reset for each open so the next first Playing event or onPrepared counts as ready again;
        // a negative resume such as -500 becomes 0, meaning no seek.
        prepared = false;
        pendingStart = Math.max(0, resumeMs);
        if (vlc != null) {
            try {
                org.videolan.libvlc.Media m =
                        new org.videolan.libvlc.Media(lib, android.net.Uri.parse(url));
                // Décodage matériel explicite.
                m.setHWDecoderEnabled(true, false);
                if (userAgent != null) m.addOption(":http-user-agent=" + userAgent);
                vlc.setMedia(m);
                // The local Media handle is released once it has been given to the player.
                m.release();
                // play returns immediately; readiness is reported later by the Playing event in
                // onVlc, which is also where the resume seek is done.
                vlc.play();
            } catch (Throwable t) {
                // Any failure while building or starting the media is reported as "vlc-open"
                // through the posted error path.
                fail("vlc-open");
            }
        } else {
            system.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mp) {
                    // Kept so applyMute can reach the fallback player, which exists only once
                    // preparation is done.
                    sysMp = mp;
                    // Applies a mute that was requested before preparation finished.
                    applyMute();
                    // Indicateur de mise en mémoire tampon sur le lecteur
                    // ordinaire aussi.
                    mp.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
                        @Override public boolean onInfo(android.media.MediaPlayer p, int what, int extra) {
                            if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                if (cb != null) cb.buffering(true);
                            } else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END
                                    || what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                if (cb != null) cb.buffering(false);
                            }
                            // Returning false reports the info as unhandled, so default handling
                            // still applies.
                            return false;
                        }
                    });
                    // Streams that cannot seek forward start from the beginning, and the resume
                    // position is ignored.
                    if (pendingStart > 0 && system.canSeekForward()) {
                        system.seekTo((int) pendingStart);
                    }
                    system.start();
                    // prepared is set only after start, just before the owner is told.
                    prepared = true;
                    if (cb != null) cb.prepared();
                }
            });
            system.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(android.media.MediaPlayer mp) {
                    if (cb != null) cb.completion();
                }
            });
            system.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                @Override public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                    fail(what + "/" + extra);
                    return true; // gérée (évite la boîte d'erreur du système)
                }
            });
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            if (userAgent != null) headers.put("User-Agent", userAgent);
            try {
                // Starts preparation asynchronously; onPrepared or onError follows later.
                system.setVideoURI(android.net.Uri.parse(url), headers);
            } catch (Exception e) {
                // The error detail is "uri"; for player errors it is "what/extra", for example
                // "1/-1004".
                fail("uri");
            }
        }
    }

    private void onVlc(org.videolan.libvlc.MediaPlayer.Event e) {
        // Drops events after release or before any open has set callbacks.
        if (gone || cb == null) return;
        switch (e.type) {
            case org.videolan.libvlc.MediaPlayer.Event.Playing:
                // Volume is set again on every Playing event, so a mute requested earlier also
                // holds after playback restarts.
                if (muted) applyMute();
                // The first Playing event after open does the resume seek, restores the equalizer
                // and reports prepared; later ones only clear buffering.
                if (!prepared) {
                    prepared = true;
                    if (pendingStart > 0 && vlc.isSeekable()) vlc.setTime(pendingStart);
                    // Réappliquer l'égaliseur choisi avant la lecture.
                    if (sound > 0) setSound(sound);
                    cb.prepared();
                }
                // Any Playing event ends a buffering stall.
                cb.buffering(false);
                break;
            case org.videolan.libvlc.MediaPlayer.Event.Buffering:
                // Ignored before prepared; after it, 45% sends buffering(true) and 100% sends
                // buffering(false).
                if (prepared) cb.buffering(e.getBuffering() < 100f);
                break;
            case org.videolan.libvlc.MediaPlayer.Event.EndReached:
                cb.completion();
                break;
            case org.videolan.libvlc.MediaPlayer.Event.EncounteredError:
                fail("vlc");
                break;
            default:
                break;
        }
    }

    private void fail(String detail) {
        // Posting moves the error onto the main thread; gone is checked when the runnable runs, so
        // an error queued just before release is dropped.
        ui.post(new Runnable() {
            @Override public void run() {
                if (!gone && cb != null) cb.error(detail);
            }
        });
    }

    // ---- Commandes miroir du lecteur ordinaire ----

    boolean isPlaying() {
        try {
            // Any exception from the backend reads as not playing.
            return vlc != null ? vlc.isPlaying() : system.isPlaying();
        } catch (Throwable t) {
            return false;
        }
    }

    void start() { if (vlc != null) vlc.play(); else system.start(); }

    void pause() {
        // On libVLC, pause is sent only while playing; the fallback always forwards it.
        if (vlc != null) { if (vlc.isPlaying()) vlc.pause(); } else system.pause();
    }

    int getDuration() {
        try {
            long d = vlc != null ? vlc.getLength() : system.getDuration();
            // An unknown or negative length gives 0, and a long above Integer.MAX_VALUE is capped;
            // for example -1 becomes 0.
            return d > 0 ? (int) Math.min(Integer.MAX_VALUE, d) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    int getCurrentPosition() {
        try {
            long p = vlc != null ? vlc.getTime() : system.getCurrentPosition();
            // Same clamping as getDuration: negative positions become 0.
            return p > 0 ? (int) Math.min(Integer.MAX_VALUE, p) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    void seekTo(int ms) {
        if (vlc != null) {
            // libVLC ignores the seek on streams that are not seekable; the fallback always
            // forwards it.
            if (vlc.isSeekable()) vlc.setTime(ms);
        } else {
            system.seekTo(ms);
        }
    }

    boolean canSeek() {
        try {
            // On libVLC a length of 0, as with many live streams, also means not seekable.
            return vlc != null
                    ? (vlc.isSeekable() && vlc.getLength() > 0)
                    : system.canSeekForward();
        } catch (Throwable t) {
            return false;
        }
    }

    /** true si libVLC (toutes les fonctions) ; false = repli sur le lecteur ordinaire. */
    boolean rich() { return vlc != null; }

    /** Pistes {id, nom} (audio ou sous-titres), tableau vide si indisponible. */
    String[][] tracks(boolean audio) {
        // The fallback has no track list, so it returns an empty array rather than null.
        if (vlc == null) return new String[0][];
        try {
            org.videolan.libvlc.MediaPlayer.TrackDescription[] desc =
                    audio ? vlc.getAudioTracks() : vlc.getSpuTracks();
            if (desc == null) return new String[0][];
            String[][] out = new String[desc.length][];
            for (int i = 0; i < desc.length; i++) {
                // Each entry is {id as a decimal string, name}, with a null name turned into "".
                out[i] = new String[]{ String.valueOf(desc[i].id),
                        desc[i].name == null ? "" : desc[i].name };
            }
            return out;
        } catch (Throwable t) {
            return new String[0][];
        }
    }

    int track(boolean audio) {
        try {
            // -1 is returned on the fallback or on any failure.
            return vlc == null ? -1 : (audio ? vlc.getAudioTrack() : vlc.getSpuTrack());
        } catch (Throwable t) {
            return -1;
        }
    }

    void setTrack(boolean audio, int id) {
        try {
            if (vlc == null) return;
            if (audio) vlc.setAudioTrack(id); else vlc.setSpuTrack(id);
        } catch (Throwable t) { /* piste indisponible */ }
    }

    /** Vitesse de lecture (libVLC uniquement). */
    void setRate(float r) {
        try {
            if (vlc != null) vlc.setRate(r);
        } catch (Throwable t) { /* refusé, ignoré */ }
    }

    /**
     * Cadrage de l'image dans la vue : 0 = normal (pas d'échelle),
     * 1 = remplir (max des deux axes, recadrage), 2 = étirer (aspect ratio
     * de la vue).
     */
    void setFit(int mode) {
        // Does nothing before the view has a measured size or on the fallback.
        if (vlc == null || getWidth() <= 0 || getHeight() <= 0) return;
        try {
            int vw = getWidth(), vh = getHeight();
            if (mode == 2) {
                // Étirer plein cadre : force l'aspect ratio de la surface.
                vlc.setAspectRatio(vw + ":" + vh);
                vlc.setScale(0f);
                return;
            }
            vlc.setAspectRatio(null);
            // Only mode 0 returns here; every value other than 0 and 2 continues to the fill
            // calculation.
            if (mode == 0) { vlc.setScale(0f); return; }
            org.videolan.libvlc.interfaces.IMedia.VideoTrack tr =
                    vlc.getCurrentVideoTrack();
            // Without known video dimensions, fill falls back to the default scale.
            if (tr == null || tr.width <= 0 || tr.height <= 0) {
                vlc.setScale(0f);
                return;
            }
            // Turns stored pixels into display width; for example 720×576 with SAR 16:15 gives aw
            // = 768 and ah = 576.
            float sar = (tr.sarNum > 0 && tr.sarDen > 0)
                    ? (float) tr.sarNum / tr.sarDen : 1f;
            float aw = tr.width * sar, ah = tr.height;
            // Remplir = échelle nécessaire pour couvrir les deux axes.
            vlc.setScale(Math.max(vw / aw, vh / ah));
        } catch (Throwable t) { /* sans objet */ }
    }

    void setMuted(boolean m) {
        muted = m;
        applyMute();
    }

    /**
     * Acts on whichever backend exists; before the fallback is prepared, sysMp is null, and
     * onPrepared applies the mute later.
     */
    private void applyMute() {
        try {
            if (vlc != null) vlc.setVolume(muted ? 0 : 100);
        } catch (Throwable t) { /* indisponible, ignoré */ }
        // Appliqué aussi sur le repli de lecteur ordinaire.
        try {
            if (sysMp != null) sysMp.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        } catch (Throwable t) { /* indisponible, ignoré */ }
    }

    /** Égaliseur : 0 = aucun, 1-4 = préréglages de EQ. */
    void setSound(int sound) {
        // An out-of-range index such as 7 or -1 is treated as 0, meaning no equalizer.
        if (sound < 0 || sound >= EQ.length) sound = 0;
        // Stored before the libVLC check so onVlc can apply it again at the first Playing event.
        this.sound = sound;
        if (vlc == null) return;
        try {
            if (EQ[sound] == null) { vlc.setEqualizer(null); return; }
            org.videolan.libvlc.MediaPlayer.Equalizer eq =
                    org.videolan.libvlc.MediaPlayer.Equalizer.create();
            // PRE is indexed like EQ, so both arrays must keep the same length and order.
            eq.setPreAmp(PRE[sound]);
            // Only as many bands are set as both the preset and the engine provide.
            int n = Math.min(EQ[sound].length,
                    org.videolan.libvlc.MediaPlayer.Equalizer.getBandCount());
            for (int i = 0; i < n; i++) eq.setAmp(i, EQ[sound][i]);
            vlc.setEqualizer(eq);
        } catch (Throwable t) { /* indisponible, ignoré */ }
    }
    /**
     * Pre-amplification in dB for each EQ preset, with the same index meaning.
     */
    private static final float[] PRE = {0, -3, -5, -4, -2};

    /** Résolution + images/s du flux en cours de lecture (libellé d'infos). */
    String infos() {
        try {
            org.videolan.libvlc.interfaces.IMedia.VideoTrack tr = vlc == null
                    ? null : vlc.getCurrentVideoTrack();
            // An empty string covers the fallback, audio-only media and unknown dimensions.
            if (tr == null || tr.width <= 0) return "";
            String fps = "";
            if (tr.frameRateDen > 0 && tr.frameRateNum > 0) {
                // For example 30000/1001 rounds to 30, giving a label like "1920×1080 · 30
                // images/s".
                fps = " · " + Math.round((float) tr.frameRateNum / tr.frameRateDen) + " images/s";
            }
            return tr.width + "×" + tr.height + fps;
        } catch (Throwable t) {
            return "";
        }
    }

    void release() {
        // Set first, so events and errors that were already posted are dropped.
        gone = true;
        if (vlc != null) {
            try {
                // The listener is removed before stop, so the stop sequence does not trigger
                // onVlc.
                vlc.setEventListener(null);
                vlc.stop();
                // Views are detached from the output before the player is released, reversing the
                // order used in the constructor.
                vlc.getVLCVout().detachViews();
                vlc.release();
            } catch (Throwable t) { /* ignoré */ }
            // After this the layout listener sees null and does nothing.
            vlc = null;
        } else if (system != null) {
            try { system.stopPlayback(); } catch (Throwable t) { /* ignoré */ }
        }
    }
}
