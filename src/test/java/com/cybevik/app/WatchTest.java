/*
 * Checks the background watcher and the alert checks it drives. The switch must start and stop the
 * Watch service and its alarm. The service must keep a quiet foreground notification, hold a
 * wakelock while it checks, and schedule its next tick. Each new alert must ring once across
 * several schools, and a failing school must be skipped. The battery button must either ask for
 * unrestricted running or open the app's settings.
 */
package com.cybevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

public class WatchTest extends AppTest {

    /**
     * Robolectric backs these managers, and the tests read what the app did to them through
     * shadowOf.
     */
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    void assertWatchStarted() {
        assertEquals(Watch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The titles and texts of the alerts rung so far. */
    List<String> rung() {
        // Ongoing notifications are the watcher's own foreground notice, so filtering them out
        // leaves only alerts; sorting makes the order in which they rang irrelevant.
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) == 0)
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT))
                .sorted().collect(Collectors.toList());
    }

    @Test public void switchStopsAndStartsWatcher() throws Exception {
        Alerts.add(app, "https://school.example");
        MainActivity a = launch().get();
        assertWatchStarted();
        // Robolectric records the start request without running the service, so onStartCommand is
        // called by hand; after that exactly one alarm must be set.
        Robolectric.buildService(Watch.class).create().get().onStartCommand(new Intent(), 0, 1);
        assertEquals(1, alarms.getScheduledAlarms().size());

        a.instant.setChecked(false);
        assertFalse(Watch.on(app));
        assertEquals(Watch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Turning the switch off must both stop the service and cancel its alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        a.instant.setChecked(true);
        assertWatchStarted();

        // Alerts by Google's push need no watcher.
        prefs("alerts").edit().putBoolean("google", true).commit();
        // With "google" set, turning the switch back on must start no service.
        a.instant.setChecked(false);
        a.instant.setChecked(true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void serviceWatchesQuietlyAndSchedulesNextTick() throws Exception {
        site.put("school.example/alerts.json", "[{\"id\":1,\"title\":\"Closed\",\"text\":\"No school on Friday\"}]".getBytes());
        Alerts.add(app, "https://school.example");
        // With "every" at 30, the test expects the next tick 60 000 ms ahead; with the key removed
        // it expects 120 000 ms.
        prefs("alerts").edit().putLong("every", 30).commit();
        Watch w = Robolectric.buildService(Watch.class).create().get();

        assertEquals(Service.START_STICKY, w.onStartCommand(new Intent(), 0, 1));
        Notification n = shadowOf(w).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel(n.getChannelId()).getImportance());
        ShadowAlarmManager.ScheduledAlarm tick = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, tick.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60_000, tick.getTriggerAtMs());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The alert rings on a worker thread under a wakelock, so the wait also requires that the
        // lock is released.
        until(() -> rung().size() == 1 && !lock.isHeld());

        prefs("alerts").edit().remove("every").commit();
        w.onStartCommand(new Intent(), 0, 2);
        assertEquals(SystemClock.elapsedRealtime() + 120_000, alarms.getNextScheduledAlarm().getTriggerAtMs());

        // Switched off, it stops at its next start.
        prefs("alerts").edit().putBoolean("instant", false).commit();
        // With "instant" false, the next start returns START_NOT_STICKY and the service stops
        // itself.
        assertEquals(Service.START_NOT_STICKY, w.onStartCommand(new Intent(), 0, 3));
        assertTrue(shadowOf(w).isStoppedBySelf());

        prefs("alerts").edit().putBoolean("instant", true).commit();
        // With the switch on again, removing the task must ask for the watcher to start.
        w.onTaskRemoved(null);
        assertWatchStarted();
    }

    @Test public void eachNewAlertRingsOnceAndFailingSchoolsAreSkipped() throws Exception {
        // "bad address" cannot form a URL, and a.gone has no file, so it gets a 404 and check
        // returns early. b serves two alerts, and checkAll must still ring both of them.
        Alerts.add(app, "bad address");
        Alerts.add(app, "https://a.gone.example");
        Alerts.add(app, "https://b.school.example");
        site.put("b.school.example/alerts.json", ("[{\"id\":1,\"title\":\"Closed\",\"text\":\"No school on Friday\"},"
                + "{\"id\":2,\"title\":\"Trip\",\"text\":\"Bring a packed lunch\"}]").getBytes());

        Alerts.checkAll(app);
        assertEquals(List.of("Closed: No school on Friday", "Trip: Bring a packed lunch"), rung());
        // The second run rings nothing, because "seen:" for b is now 2 and both ids are at or
        // below it.
        Alerts.checkAll(app);
        assertEquals(2, rung().size());

        // The new list drops id 1 and adds id 3. Only id 3 is above seen, which is 2, so exactly
        // one new alert rings; its notification id comes from the hash of school#3, so it does not
        // replace the earlier ones.
        site.put("b.school.example/alerts.json", ("[{\"id\":2,\"title\":\"Trip\",\"text\":\"Bring a packed lunch\"},"
                + "{\"id\":3,\"title\":\"Sports day\",\"text\":\"Wear white\"}]").getBytes());
        Alerts.checkAll(app);
        assertEquals(List.of("Closed: No school on Friday", "Sports day: Wear white", "Trip: Bring a packed lunch"), rung());
    }

    @Test public void batteryButtonAsksOrOpensSettings() throws Exception {
        MainActivity a = launch().get();
        // The app is not yet ignoring battery optimisations, so the click asks for that; once it
        // is ignoring them, the same button opens the app's details settings.
        a.battery.performClick();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:com.cybevik.app", ask.getDataString());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.cybevik.app", true);
        a.battery.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
