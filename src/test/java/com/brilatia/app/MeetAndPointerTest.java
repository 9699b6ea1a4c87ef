/*
 * Checks that the meeting service holds a CPU wake lock and one Wi-Fi lock from its start until
 * STOP and keeps none when going to the foreground fails, and that bridge calls show, move and
 * press the PointerView over the WebView.
 */
package com.brilatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeetAndPointerTest {

    private static int wifiLocks(Context c) {
        // Counts the Wi-Fi locks still held, as reported by the shadow WifiManager of the
        // application context.
        return shadowOf((WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test public void meetingHoldsItsLocksUntilStopped() {
        Page page = new Page();
        page.bridge.meetStart();
        Intent start = shadowOf(page.act).getNextStartedService();
        assertEquals(MeetService.class.getName(), start.getComponent().getClassName());
        // The bridge only starts an intent, so the test builds the service with that same intent
        // and runs its first start command.
        ServiceController<MeetService> sc = Robolectric.buildService(MeetService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertNotNull(n);
        // Tapping the notification leads back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        assertEquals(1, wifiLocks(page.act));
        assertTrue(MeetService.running);

        page.bridge.meetStop();
        Intent stop = shadowOf(page.act).getNextStartedService();
        assertEquals(MeetService.STOP, stop.getAction());
        // The STOP intent is given as a second start command, which must release both locks, clear
        // running and stop the service.
        sc.withIntent(stop).startCommand(0, 2);
        assertFalse(cpu.isHeld());
        assertEquals(0, wifiLocks(page.act));
        assertFalse(MeetService.running);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test public void refusedForegroundKeepsNoLock() {
        ServiceController<MeetService> sc = Robolectric.buildService(MeetService.class).create();
        shadowOf(sc.get()).setThrowInStartForeground(new IllegalStateException("refusé"));
        // Clearing wake locks first means a null latest lock proves the service took none after
        // the failed foreground start.
        ShadowPowerManager.clearWakeLocks();
        sc.startCommand(0, 1);
        assertEquals(null, ShadowPowerManager.getLatestWakeLock());
        assertEquals(0, wifiLocks(sc.get()));
        assertFalse(MeetService.running);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test public void pageMovesAndPressesThePointer() {
        Page page = new Page();
        // The pointer is the second child of the WebView's parent, added after the WebView in
        // onCreate.
        PointerView pointer = (PointerView) ((ViewGroup) page.web.getParent()).getChildAt(1);
        assertEquals(View.GONE, pointer.getVisibility());
        page.bridge.pointerMove(120, 80);
        page.bridge.pointerPress(true);
        // Bridge calls only post to the main looper, so the test idles it before looking at the
        // view.
        Page.idle();
        assertEquals(View.VISIBLE, pointer.getVisibility());
        assertEquals(120f, pointer.x, 0f);
        assertEquals(80f, pointer.y, 0f);
        assertTrue((Boolean) ReflectionHelpers.getField(pointer, "pressed"));
    }
}
