/*
 * Stand-in for libVLC's native equalizer: ten bands whose pre-amplification and band gains are
 * kept as plain values, so a test can read what the player set.
 */
package com.brilatia.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.videolan.libvlc.MediaPlayer$Equalizer", isInAndroidSdk = false)
public class ShadowEqualizer {
    public float preAmp;
    public final float[] amps = new float[10];

    @Implementation
    public static int getBandCount() { return 10; }

    @Implementation
    public boolean setPreAmp(float v) { preAmp = v; return true; }

    @Implementation
    public boolean setAmp(int band, float v) {
        if (band < 0 || band >= amps.length) return false;
        amps[band] = v;
        return true;
    }
}
