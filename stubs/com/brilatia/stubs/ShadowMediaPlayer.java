/*
 * Stand-in for libVLC's native media player (org.videolan.libvlc.MediaPlayer): plain state in place
 * of decoding. A media set and played gives a Playing event on the main thread; the position runs
 * with the (Robolectric) clock while playing, at the chosen rate, up to the length; seeking, pause,
 * volume, tracks, equalizer, aspect ratio and scale are kept as values. EndReached, errors and
 * buffering come only when a test asks through fire().
 */
package com.brilatia.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowMediaPlayer {
    /** The player built last, as VlcVideo keeps its own private. */
    public static volatile ShadowMediaPlayer last;
    /** Length given to the next player built, then back to ten minutes; 0 plays like live. */
    public static long nextLength = 600_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer.EventListener listener;
    public IMedia media;
    public boolean playing, released;
    public long length;
    private long base, since;
    public float rate = 1f, scale;
    public int volume = 100;
    public String aspect;
    public Object equalizer;
    public MediaPlayer.TrackDescription[] audioTracks = {
            track(-1, "Désactiver"), track(1, "Track 1 - [Français]"), track(2, "Track 2 - [English]")};
    public MediaPlayer.TrackDescription[] spuTracks = {
            track(-1, "Désactiver"), track(3, "Track 1 - [Français]")};
    public int audioTrack = 1, spuTrack = -1;
    public IMedia.VideoTrack video = new IMedia.VideoTrack("h264", "h264", 0, 0, 0, 0, 0,
            "", "", 1080, 1920, 1, 1, 25, 1, 0, 0);
    public final Vout vout = new Vout();

    public static MediaPlayer.TrackDescription track(int id, String name) {
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackDescription.class,
                ClassParameter.from(int.class, id), ClassParameter.from(String.class, name));
    }

    @Implementation
    protected void __constructor__(ILibVLC lib) {
        length = nextLength;
        nextLength = 600_000;
        last = this;
    }

    @Implementation
    protected void setEventListener(MediaPlayer.EventListener l) { listener = l; }

    @Implementation
    protected IVLCVout getVLCVout() { return vout; }

    @Implementation
    protected void setMedia(IMedia m) { media = m; base = 0; playing = false; }

    @Implementation
    protected void play() {
        if (media == null || playing) return;
        since = SystemClock.uptimeMillis();
        playing = true;
        fire(MediaPlayer.Event.Playing);
    }

    @Implementation
    protected void pause() {
        base = getTime();
        playing = false;
        fire(MediaPlayer.Event.Paused);
    }

    @Implementation
    protected void stop() { playing = false; base = 0; }

    @Implementation
    protected boolean isPlaying() { return playing; }

    /**
     * Seekability here follows only the stub's length (0 for the live-like case), not the media as
     * libVLC reports it.
     */
    @Implementation
    protected boolean isSeekable() { return length > 0; }

    @Implementation
    protected long getLength() { return length; }

    @Implementation
    public long getTime() {
        // Position comes from the Robolectric clock, not decoding: base 1000 ms plus 2000 ms of
        // uptime at rate 1.5 gives 4000, held at the length. Reaching the length neither stops
        // play nor sends EndReached, which libVLC sends on its own.
        long t = base + (playing ? (long) ((SystemClock.uptimeMillis() - since) * rate) : 0);
        return length > 0 ? Math.min(t, length) : t;
    }

    @Implementation
    protected long setTime(long ms) {
        base = Math.max(0, ms);
        since = SystemClock.uptimeMillis();
        return base;
    }

    @Implementation
    protected void setRate(float r) { base = getTime(); since = SystemClock.uptimeMillis(); rate = r; }

    @Implementation
    protected int setVolume(int v) { volume = v; return 0; }

    @Implementation
    protected MediaPlayer.TrackDescription[] getAudioTracks() { return audioTracks; }

    @Implementation
    protected MediaPlayer.TrackDescription[] getSpuTracks() { return spuTracks; }

    @Implementation
    protected int getAudioTrack() { return audioTrack; }

    @Implementation
    protected int getSpuTrack() { return spuTrack; }

    @Implementation
    protected boolean setAudioTrack(int id) {
        if (!has(audioTracks, id)) return false;
        audioTrack = id;
        return true;
    }

    @Implementation
    protected boolean setSpuTrack(int id) {
        if (!has(spuTracks, id)) return false;
        spuTrack = id;
        return true;
    }

    private static boolean has(MediaPlayer.TrackDescription[] list, int id) {
        for (MediaPlayer.TrackDescription t : list) if (t.id == id) return true;
        return false;
    }

    @Implementation
    protected boolean setEqualizer(MediaPlayer.Equalizer eq) { equalizer = eq; return true; }

    @Implementation
    protected void setAspectRatio(String a) { aspect = a; }

    @Implementation
    protected void setScale(float s) { scale = s; }

    @Implementation
    protected IMedia.VideoTrack getCurrentVideoTrack() { return video; }

    @Implementation
    protected void onReleaseNative() { released = true; playing = false; }

    /** Sends an event to the player's listener on the main thread, as libVLC does. */
    public void fire(int type) { fire(type, 0f); }

    public void fire(int type, float buffering) {
        if (type == MediaPlayer.Event.EndReached || type == MediaPlayer.Event.EncounteredError) {
            base = getTime();
            playing = false;
        }
        final MediaPlayer.Event e = ReflectionHelpers.callConstructor(MediaPlayer.Event.class,
                ClassParameter.from(int.class, type), ClassParameter.from(float.class, buffering));
        main.post(new Runnable() { @Override public void run() {
            MediaPlayer.EventListener l = listener;
            if (l != null && !released) l.onEvent(e);
        } });
    }

    /** The video output: views attached and the window size, nothing drawn. */
    public static final class Vout implements IVLCVout {
        public boolean attached;
        public int width, height;
        @Override public void setVideoView(SurfaceView v) { }
        @Override public void setVideoView(TextureView v) { }
        @Override public void setVideoSurface(Surface s, SurfaceHolder h) { }
        @Override public void setVideoSurface(android.graphics.SurfaceTexture t) { }
        @Override public void setSubtitlesView(SurfaceView v) { }
        @Override public void setSubtitlesView(TextureView v) { }
        @Override public void setSubtitlesSurface(Surface s, SurfaceHolder h) { }
        @Override public void setSubtitlesSurface(android.graphics.SurfaceTexture t) { }
        /**
         * Views given to this output are ignored, and attaching only sets a flag, so nothing is
         * drawn, unlike libVLC's output, which renders into the attached surface.
         */
        @Override public void attachViews(OnNewVideoLayoutListener l) { attached = true; }
        @Override public void attachViews() { attached = true; }
        @Override public void detachViews() { attached = false; }
        @Override public boolean areViewsAttached() { return attached; }
        @Override public void addCallback(Callback c) { }
        @Override public void removeCallback(Callback c) { }
        @Override public void sendMouseEvent(int action, int button, int x, int y) { }
        @Override public void setWindowSize(int w, int h) { width = w; height = h; }
    }
}
