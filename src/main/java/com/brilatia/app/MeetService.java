/*
 * Runs as a foreground service while a meeting is active. Each start request either tears
 * everything down, or promotes the service to the foreground and then takes a CPU wake lock and a
 * Wi-Fi lock once. stopAll is the single teardown path, used for stop requests, refused foreground
 * starts and destruction. It clears the running flag, releases and forgets both locks, removes the
 * notification and stops the service. The static running flag shows other code whether the service
 * is active.
 */
package com.brilatia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Service de premier plan qui garde la réunion en vie quand l'activité n'est plus
 * au premier plan :
 *  - notification permanente « Réunion en cours » (obligatoire pour un service de
 *    premier plan) ;
 *  - WakeLock partiel : le CPU reste réveillé ;
 *  - WifiLock (faible latence / haute performance) pour garder la connexion fluide.
 *
 * Une intention {@link #STOP} (ou une intention nulle) libère les verrous et arrête le service.
 */
public class MeetService extends Service {
  static final String STOP = "com.brilatia.app.STOP_MEET";
  private static final int NOTIF = 8;

  /**
   * volatile so that threads reading the flag see the latest write.
   */
  static volatile boolean running;

  private WifiManager.WifiLock wifi;
  private PowerManager.WakeLock cpu;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent also stops the service. Returning START_NOT_STICKY on every path keeps the
    // system from recreating the service on its own.
    if (intent == null || STOP.equals(intent.getAction())) {
      stopAll();
      return START_NOT_STICKY;
    }
    Notification notif = notification();
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        startForeground(NOTIF, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTIF, notif);
      }
    } catch (Exception e) {
      // Android peut refuser le premier plan : dans ce cas on ne garde pas les verrous.
      stopAll();
      return START_NOT_STICKY;
    }
    // Set only after the foreground start succeeded, so running never reports a service that lacks
    // its notification.
    running = true;
    try {
      // The null checks make repeated start requests keep the existing locks instead of creating
      // new ones. Because the locks are not reference-counted, a single release frees each one.
      if (cpu == null) {
        cpu = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "lestha:reunion");
        cpu.setReferenceCounted(false);
        // Plafond de 6 h : le verrou ne traîne jamais indéfiniment.
        cpu.acquire(6L * 60L * 60L * 1000L);
      }
      if (wifi == null) {
        WifiManager wm = (WifiManager) getApplicationContext()
            .getSystemService(WIFI_SERVICE);
        if (wm != null) {
          int mode = Build.VERSION.SDK_INT >= 29
              ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
              : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
          wifi = wm.createWifiLock(mode, "lestha:reunion");
          wifi.setReferenceCounted(false);
          wifi.acquire();
        }
      }
    } catch (Exception ignore) {}
    return START_NOT_STICKY;
  }

  private void stopAll() {
    running = false;
    try { if (cpu != null && cpu.isHeld()) cpu.release(); } catch (Exception ignore) {}
    try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Exception ignore) {}
    // Clearing the fields lets a later start create fresh locks.
    cpu = null;
    wifi = null;
    if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
    else stopForeground(true);
    stopSelf();
  }

  @Override public void onDestroy() {
    if (running) stopAll(); // filet : ne jamais laisser un verrou sans service
    super.onDestroy();
  }

  private Notification notification() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) {
      nm.createNotificationChannel(new NotificationChannel(
          "reunion", "Réunion en cours", NotificationManager.IMPORTANCE_LOW));
      b = new Notification.Builder(this, "reunion");
    } else {
      b = new Notification.Builder(this);
    }
    // Toucher la notif ramène l'activité principale au premier plan.
    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // FLAG_IMMUTABLE exists only from API 23; earlier versions pass no flag.
    int piFlags = Build.VERSION.SDK_INT >= 23
        ? PendingIntent.FLAG_IMMUTABLE
        : 0;
    PendingIntent pi = PendingIntent.getActivity(this, 3, open, piFlags);
    // setOngoing keeps the user from swiping the notification away while the service runs.
    return b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
        .setContentTitle("Réunion en cours")
        .setContentText("Touchez pour revenir à la réunion.")
        .setContentIntent(pi)
        .setOngoing(true)
        .build();
  }
}
