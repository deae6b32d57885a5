/*
 * Exercises the update flow against files served by Site. The flow reads a JSON feed keyed by
 * package name, whose entry for this app gives code, min_code, version, notes and url, and fetches
 * the file at that url. The tests cover which entries get offered, the twelve-hour gap of the
 * quiet launch check, and handing the download to the installer through PhotoProvider. They also
 * cover a download that is too short and the install-permission detour, which parks the file under
 * "pending" until a later resume. The helpers click through the dialogs and use until() to wait
 * for worker threads.
 */
package com.cybevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdaterTest extends AppTest {

    /**
     * APK is host plus path in the form that Site.put takes; URL is the https address the feed
     * advertises, which Site routes to its local server.
     */
    static final String APK = "dl.cybevik.com.ng/CybeVik.apk", URL = "https://" + APK;
    static final String COULD_NOT = "Could not check now. Try again with a connection.";
    /**
     * This is where a download of code 200 should land: the updates folder of the cache, named by
     * version code.
     */
    final File saved = new File(app.getCacheDir(), "updates/CybeVik-200.apk");

    void feed(String entry) throws Exception {
        // An entry for another package with a higher code comes first, so an offer proves that
        // only this app's key is read.
        site.put("www.cybevik.com.ng/downloads/android.json",
                ("{\"com.other.app\":{\"code\":999},\"com.cybevik.app\":" + entry + "}").getBytes());
    }

    static String entry(long code, long minCode, String url) {
        return "{\"code\":" + code + ",\"min_code\":" + minCode + ",\"version\":\"2.0\","
                + "\"notes\":\"Faster alerts\",\"url\":\"" + url + "\"}";
    }

    /** Taps "Check for updates" and waits for the answer: the offer, or null and a toast. */
    static AlertDialog check(MainActivity a) throws Exception {
        // Resetting both shadows makes the wait below see only this click's answer, not an earlier
        // toast or dialog.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        a.update.performClick();
        // A toast means nothing was offered or the check failed, and a dialog is the offer; either
        // one ends the wait.
        until(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Offers version 2.0 (code 200) and taps "Update now"; waits for the dialog that follows. */
    AlertDialog updateNow(MainActivity a) throws Exception {
        feed(entry(200, 0, URL));
        AlertDialog offer = check(a);
        // After the reset, shown lists only the dialogs opened from "Update now".
        ShadowDialog.reset();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The first dialog is the "Updating" one, and waiting for it to close waits for the
        // download; a second dialog, if any, is the outcome, and null means the installer was
        // opened directly.
        until(() -> !shown.isEmpty() && !shown.get(0).isShowing());
        assertEquals("Updating CybeVik", shadowOf((AlertDialog) shown.get(0)).getTitle().toString());
        return shown.size() > 1 ? (AlertDialog) shown.get(1) : null;
    }

    @Test public void manualCheckOffersOnlyNewerVersionsFromTheSite() throws Exception {
        MainActivity a = launch().get();

        feed(entry(200, 0, URL));
        AlertDialog d = check(a);
        String message = shadowOf(d).getMessage().toString();
        assertTrue(message, message.startsWith("Version 2.0 (you have 1.0.7).") && message.contains("Faster alerts"));
        assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(d).isCancelable());
        d.dismiss();

        // Below min_code the offer can't be put off.
        feed(entry(200, 150, URL));
        d = check(a);
        assertFalse(shadowOf(d).isCancelable());
        // With min_code above the installed code, "Later" is still on the dialog but hidden, and
        // the dialog cannot be cancelled.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        d.dismiss();

        // None of these is offered: a code no higher than the installed one, a plain http url, and
        // an https host that only starts like the real one. Each gets the "latest version" toast.
        for (String notOffered : new String[] { entry(107, 0, URL),
                entry(200, 0, "http://" + APK), entry(200, 0, "https://cybevik.com.ng.example.net/a.apk") }) {
            feed(notOffered);
            assertNull(notOffered, check(a));
            assertEquals("You have the latest version (1.0.7).", ShadowToast.getTextOfLatestToast());
        }

        // A null entry and a missing feed (404) both count as failures with the COULD_NOT toast,
        // unlike the case where nothing is newer.
        feed("null");
        assertNull(check(a));
        assertEquals(COULD_NOT, ShadowToast.getTextOfLatestToast());
        new File(site.root, "www.cybevik.com.ng/downloads/android.json").delete();
        assertNull(check(a));
        assertEquals(COULD_NOT, ShadowToast.getTextOfLatestToast());
    }

    @Test public void launchCheckWaitsTwelveHoursThenOffers() throws Exception {
        feed(entry(200, 0, URL));
        // A stamp from 11 hours ago is inside the twelve-hour gap, so the launch check must not
        // run and the stamp must stay unchanged.
        long hour = 3600_000L, stamp = System.currentTimeMillis() - 11 * hour;
        prefs("updates").edit().putLong("checked", stamp).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The sleep gives any worker thread time to finish, and until(() -> true) idles the looper
        // once so that a late dialog would appear.
        Thread.sleep(500);
        until(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(stamp, prefs("updates").getLong("checked", 0));

        // At 13 hours the check runs, offers, and restamps with the current time, which is about
        // stamp + 11 hours and so passes the stamp + 2 hours test.
        prefs("updates").edit().putLong("checked", System.currentTimeMillis() - 13 * hour).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(prefs("updates").getLong("checked", 0) > stamp + 2 * hour);
    }

    @Test public void updateNowReplacesOldDownloadAndOpensInstaller() throws Exception {
        // 20000 bytes of 7s are served, so the file read back through the provider can be compared
        // byte for byte.
        byte[] apk = new byte[20000];
        Arrays.fill(apk, (byte) 7);
        site.put(APK, apk);
        // An older download with code 150 is left in the folder; the new update must delete it.
        File old = new File(app.getCacheDir(), "updates/CybeVik-150.apk");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // With installs already allowed, the flow skips the permission dialog and goes straight to
        // the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = launch().get();

        assertNull(updateNow(a));
        assertFalse(old.exists());
        assertTrue(saved.isFile());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The authority is the package name plus ".photos", as uriFor builds it; the read-grant
        // flag is needed because the provider is not exported.
        assertEquals("com.cybevik.app.photos", i.getData().getAuthority());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test public void shortDownloadIsDeletedAndOffersTryAgain() throws Exception {
        // Only 5000 bytes are served here, against 20000 elsewhere; the app must treat this as a
        // stopped download, delete the partial file and start no installer.
        site.put(APK, new byte[5000]);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = launch().get();

        AlertDialog d = updateNow(a);
        assertEquals("The download stopped", shadowOf(d).getTitle().toString());
        assertEquals("Try again", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Open the website", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(saved.exists());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void installAsksPermissionThenResumes() throws Exception {
        // Installs are not allowed yet, so "Update now" leads to the "One-time permission" dialog.
        site.put(APK, new byte[20000]);
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();

        AlertDialog d = updateNow(a);
        assertEquals("One-time permission", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.cybevik.app", settings.getDataString());
        String apk = saved.getAbsolutePath();
        // The downloaded path is kept under "pending" before the app leaves for settings, so a
        // later resume can pick it up.
        assertEquals(apk, prefs("updates").getString("pending", null));

        // Back without the permission: kept for later.
        c.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(apk, prefs("updates").getString("pending", null));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted, the next resume opens the installer and clears
        // "pending".
        c.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(prefs("updates").getString("pending", null));

        // A pending file that is gone is dropped.
        prefs("updates").edit().putString("pending", apk + ".gone").commit();
        c.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(prefs("updates").getString("pending", null));
    }
}
