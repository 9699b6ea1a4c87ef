/*
 * Stand-in for the one part of Android's Network that Robolectric leaves out: openConnection,
 * which on a device opens the URL over that network. Here the JVM's own connection does it, so
 * the app's LAN path (TvrNet.http) runs as on a phone on Wi-Fi.
 */
package com.brilatia.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowLanNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
}
