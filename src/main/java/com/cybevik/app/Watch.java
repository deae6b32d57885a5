package com.cybevik.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * A quiet background watcher for school alerts.
 *
 * It runs as a foreground service, which shows one small, calm
 * notification, and checks for news on a repeating alarm until the
 * parent switches it off.
 *
 * The notification is deliberately unobtrusive (no sound, bottom of
 * the shade) and the parent can turn the whole thing off at any time.
 */
public class Watch extends Service {

    /**
     * A channel's settings are fixed once it is created, so changing them needs a new id.
     */
    private static final String CHANNEL = "cybevik_watch_v1";
    /**
     * One id is used for the notification, the tick alarm and the tap intent.
     */
    private static final int ID = 7102;

    /** On by default; the parent can turn it off. */
    static boolean on(Context c) {
        return c.getSharedPreferences("alerts", MODE_PRIVATE).getBoolean("instant", true);
    }

    static void setOn(Context c, boolean v) {
        c.getSharedPreferences("alerts", MODE_PRIVATE).edit().putBoolean("instant", v).apply();
        if (v) start(c); else stop(c);
    }

    /** How often to look, in seconds. Short = fast alerts, a little more battery. */
    static long every(Context c) {
        // The interval never drops below 60 seconds. The default is 120.
        return Math.max(60, c.getSharedPreferences("alerts", MODE_PRIVATE)
                .getLong("every", 120));
    }

    /** Start watching if there's anything to watch for. */
    static void start(Context c) {
        // The same three conditions are rechecked in onStartCommand.
        if (!on(c) || !Alerts.any(c) || Alerts.viaGoogle(c)) return;
        try {
            Intent i = new Intent(c, Watch.class);
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground. A refused start is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {}
    }

    /**
     * The tick alarm is cancelled too, or it would start the service again. tick() rebuilds a
     * matching PendingIntent, which is what cancel needs.
     */
    static void stop(Context c) {
        c.stopService(new Intent(c, Watch.class));
        ((AlarmManager) c.getSystemService(ALARM_SERVICE)).cancel(tick(c));
    }

    /** Is the app exempt from battery saving (so it can run on its own schedule)? */
    static boolean unrestricted(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** Ask to be let off battery optimisation; otherwise open the app's settings page. */
    static void askUnrestricted(Context c) {
        try {
            if (!unrestricted(c)) {
                c.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + c.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        } catch (Exception ignored) {
            // fall through to the app page
        }
        try {
            c.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + c.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}
    }

    private static PendingIntent tick(Context c) {
        // The "tick" action marks the alarm's intent. FLAG_IMMUTABLE is required from API 31.
        Intent i = new Intent(c, Watch.class).setAction("tick");
        return PendingIntent.getService(c, ID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null) {
            // MIN importance = no sound, no pop; stays tucked away.
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "Watching for school news", NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("Keeps instant alerts working when the app is closed. "
                    + "You can hide this line; alerts still come.");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every tick, so once the watcher is switched off it stops at the next alarm
        // instead of rescheduling.
        if (!on(this) || !Alerts.any(this) || Alerts.viaGoogle(this)) { stopSelf(); return START_NOT_STICKY; }

        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(this, ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Watching for school news")
                .setContentText("School alerts will ring here, even with the app closed")
                .setOngoing(true).setShowWhen(false).setContentIntent(tap)
                .build();

        try {
            // API 34 requires a foreground service type to be given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID, n);
            }
        } catch (Exception e) {
            // Android may refuse the foreground start — bow out quietly.
            stopSelf();
            return START_NOT_STICKY;
        }

        // A brief partial wake‑lock — just long enough to finish the check.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        final PowerManager.WakeLock lock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CybeVik:alerts");
        // The 60-second timeout frees the lock even if the check never returns.
        lock.acquire(60_000);
        new Thread(() -> {
            try { Alerts.checkAll(getApplicationContext()); }
            finally { if (lock.isHeld()) lock.release(); }
        }).start();

        // Schedule the next look, allowed to fire even while the phone idles.
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + every(this) * 1000L, tick(this));
        // setAndAllowWhileIdle fires only once, so each start schedules the next one. START_STICKY
        // asks Android to recreate the service if it is killed.
        return START_STICKY;
    }

    // Swiped away from recents — start again.
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Goes through start(), so the same conditions apply before restarting.
        start(getApplicationContext());
    }

    @Override public IBinder onBind(Intent intent) { return null; }

}
