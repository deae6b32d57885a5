package com.cybevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The schools the parent follows and their alerts. Each school's site lists its alerts at
 * &lt;address&gt;/alerts.json; each alert rings once, as its own notification.
 */
final class Alerts {

    /** Audible, unlike the watcher's own quiet channel. */
    private static final String CHANNEL = "cybevik_alerts_v1";

    private static SharedPreferences prefs(Context c) {
        // The "alerts" prefs file, shared with Watch, holds "schools" (the addresses) and, per
        // school, "seen:" + address (the highest alert id already rung).
        return c.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    }

    static Set<String> schools(Context c) {
        // A sorted copy: the set that SharedPreferences returns must not be changed, and the
        // screen lists the schools in order.
        return new TreeSet<>(prefs(c).getStringSet("schools", new HashSet<>()));
    }

    static void add(Context c, String address) {
        Set<String> s = schools(c);
        s.add(address);
        prefs(c).edit().putStringSet("schools", s).apply();
    }

    static boolean any(Context c) { return !schools(c).isEmpty(); }

    /** True when the phone gets the alerts by Google's push instead, so no watcher is needed. */
    static boolean viaGoogle(Context c) { return prefs(c).getBoolean("google", false); }

    /** Looks at every school once; one that fails is skipped, and the others are still checked. */
    static void checkAll(Context c) {
        for (String school : schools(c)) {
            try { check(c, school); } catch (Exception ignored) {}
        }
    }

    private static void check(Context c, String school) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(school + "/alerts.json").openConnection();
        h.setConnectTimeout(10000);
        h.setReadTimeout(15000);
        h.setUseCaches(false);
        if (h.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        JSONArray list = new JSONArray(Updater.read(h.getInputStream()));
        long seen = prefs(c).getLong("seen:" + school, 0), top = seen;
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            long id = a.optLong("id");
            if (id <= seen) continue;
            ring(c, (school + "#" + id).hashCode(), a.optString("title"), a.optString("text"));
            top = Math.max(top, id);
        }
        prefs(c).edit().putLong("seen:" + school, top).apply();
    }

    private static void ring(Context c, int id, String title, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "School alerts",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL) // sound before API 26, where no channel gives it
                .setAutoCancel(true).setContentIntent(tap)
                .build());
    }
}
