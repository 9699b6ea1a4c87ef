/*
 * Stand-in for libVLC's native engine (org.videolan.libvlc 3.6.0), which cannot load on this
 * machine and calls System.exit when it fails to. Robolectric shadow: loading the native libraries
 * does nothing, so the real LibVLC constructor runs with its native calls as no-ops. Registered for
 * every test in robolectric.properties, with ShadowMediaPlayer and ShadowEqualizer.
 */
package com.brilatia.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.videolan.libvlc.LibVLC", isInAndroidSdk = false)
public class ShadowLibVLC {
    @Implementation
    public static void loadLibraries() { }
}
