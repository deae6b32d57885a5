/*
 * Drives MainActivity under Robolectric. The first test skips launch() so that it can see the
 * permission request, the switch state, the watcher start and the silent launch update check. The
 * second test checks that Add refuses an empty field, then stores, lists and watches a trimmed
 * address.
 */
package com.cybevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test public void launchShowsControlsChecksQuietlyAndStartsWatcher() throws Exception {
        Alerts.add(app, "https://school.example");
        // The activity is built directly rather than through launch(), so the permission is not
        // pre-granted and no update stamp exists; this makes both the request and the quiet check
        // visible.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(a.update.isShown() && a.add.isShown() && a.battery.isShown() && a.instant.isChecked());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission()
                .requestedPermissions[0]);
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(Watch.class.getName(), watch.getComponent().getClassName());
        // The feed isn't there, so the quiet check says nothing, but its answer is stamped.
        until(() -> prefs("updates").getLong("checked", 0) > 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void addSchoolListsItAndStartsWatcher() throws Exception {
        MainActivity a = launch().get();

        a.add.performClick();
        assertEquals("Type the school's web address first.", ShadowToast.getTextOfLatestToast());
        assertTrue(Alerts.schools(app).isEmpty());
        // No started service shows that the empty click returned before Watch.start.
        assertNull(shadowOf(app).getNextStartedService());

        // The spaces on both sides test the trim, and the set and the list row must hold the bare
        // address.
        a.address.setText(" https://school.example ");
        a.add.performClick();
        assertEquals(Set.of("https://school.example"), Alerts.schools(app));
        assertEquals("https://school.example", ((TextView) a.schools.getChildAt(0)).getText().toString());
        assertEquals(Watch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
