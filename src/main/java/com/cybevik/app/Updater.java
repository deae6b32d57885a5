/*
 * Checks a JSON feed for a newer build of this app, asks the user, downloads the package into the
 * cache and hands it to the system installer. check() fetches the feed on a background thread,
 * then returns to the UI thread, where offer() shows the prompt. download() streams the file
 * behind a progress dialog and calls install(). On Android O and later, install() may first send
 * the user to the install-permission screen; it saves the file path under "pending" so resume()
 * can finish the job when the user comes back.
 */
package com.cybevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Update‑in‑place: we read the newest version number from the CybeVik
 * feed, and if it's higher we show a friendly prompt. The app itself
 * downloads the installer and hands it to Android.
 *
 * Old downloads are cleared before each new one.
 */
final class Updater {

    /** One file hosts the feed; each school's app reads its own section. */
    static final String FEED = "https://www.cybevik.com.ng/downloads/android.json";

    /**
     * Every preference read and write in this class uses this private "updates" file, which holds
     * the last check time ("checked") and the waiting installer path ("pending").
     */
    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /** The version this phone is running. */
    static long installedCode(Context c) {
        try {
            android.content.pm.PackageInfo pi = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older releases expose the int
            // versionCode field. If the lookup throws, Long.MAX_VALUE makes every feed code look
            // older, so no update is offered.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return Long.MAX_VALUE; }
    }

    /**
     * Check quietly on launch (rate‑limited to twice a day) or, when
     * {@code manual}, right now — telling the parent outright when
     * they're already up to date.
     */
    static void check(final Activity a, final boolean manual) {
        long now = System.currentTimeMillis();
        // Automatic checks run at most once per 12 hours (12 × 3,600,000 ms = 43,200,000 ms). A
        // manual check always runs.
        if (!manual && now - prefs(a).getLong("checked", 0) < 12 * 3600_000L) return;

        new Thread(() -> {
            JSONObject mine = null;
            try {
                // The time parameter and setUseCaches(false) stop an intermediate cache from
                // serving a stale feed.
                HttpURLConnection h = (HttpURLConnection) new URL(FEED + "?t=" + now).openConnection();
                h.setConnectTimeout(10000);
                h.setReadTimeout(15000);
                h.setUseCaches(false);
                if (h.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject all = new JSONObject(read(h.getInputStream()));
                    // The feed is one object keyed by package name. optJSONObject gives null when
                    // this app has no entry, which later looks the same as a failed fetch.
                    mine = all.optJSONObject(a.getPackageName());
                }
                // The stamp is written after any response that did not throw, even a non-200 one,
                // so that also delays the next automatic check.
                prefs(a).edit().putLong("checked", now).apply();
            } catch (Exception ignored) {}

            final JSONObject file = mine;
            a.runOnUiThread(() -> {
                // The thread may finish after the activity has closed; the dialog and toast are
                // skipped then.
                if (a.isFinishing()) return;
                // An offer needs an entry, a code strictly above the installed one (12 > 11
                // offers, 11 > 11 does not) and a URL that passes safeUrl. A missing "code" reads
                // as 0.
                if (file != null && file.optLong("code") > installedCode(a)
                        && safeUrl(file.optString("url"))) {
                    offer(a, file);
                } else if (manual) {
                    Toast.makeText(a, file == null
                            ? "Could not check now. Try again with a connection."
                            : "You have the latest version (1.0.7).",
                            Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** Only ever install from CybeVik itself — never from a bad feed. */
    private static boolean safeUrl(String url) {
        Uri u = Uri.parse(url);
        String h = u.getHost() == null ? "" : u.getHost();
        // The scheme must be https. The host must match exactly or end with the dot-prefixed
        // domain, so a host that only ends with the same letters, without the dot, fails. An empty
        // URL has no scheme and fails.
        return "https".equals(u.getScheme())
                && (h.equals("cybevik.com.ng") || h.endsWith(".cybevik.com.ng"));
    }

    private static void offer(final Activity a, final JSONObject info) {
        // If the installed code is below "min_code", the dialog cannot be cancelled and has no
        // Later button. A missing min_code defaults to 0, so nothing is forced.
        boolean forced = installedCode(a) < info.optLong("min_code", 0);
        String notes = info.optString("notes", "").trim();
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("🎉 A new CybeVik app is ready")
                .setMessage("Version " + info.optString("version")
                        + " (you have 1.0.7)."
                        + (notes.isEmpty() ? "" : "\n\nWhat's new:\n" + notes)
                        + "\n\nYour schools and sign-ins stay as they are.")
                .setPositiveButton("Update now", (d, w) -> download(a, info))
                .setCancelable(!forced);
        if (!forced) b.setNegativeButton("Later", null);
        b.show();
    }

    /** Downloads with a progress bar; installs when ready. */
    private static void download(final Activity a, final JSONObject info) {
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView status = Ui.text(a, "Downloading…", 15, 0xFF78716C, false);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(a, 20);
        box.setPadding(p, p, p, 0);
        box.addView(status);
        box.addView(bar);
        final AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("Updating CybeVik").setView(box).setCancelable(false).show();

        new Thread(() -> {
            // The name carries the feed's code; for example, code 12 gives CybeVik-12.apk under
            // cache/updates.
            File out = new File(new File(a.getCacheDir(), "updates"),
                    "CybeVik-" + info.optLong("code") + ".apk");
            try {
                out.getParentFile().mkdirs();
                // clear out earlier downloads — they are just space
                for (File f : out.getParentFile().listFiles()) f.delete();

                HttpURLConnection h = (HttpURLConnection) new URL(info.getString("url")).openConnection();
                h.setConnectTimeout(15000);
                h.setReadTimeout(30000);
                // This is -1 when the server sends no length. Progress then stays at 0, and only
                // the minimum-size check applies.
                long total = h.getContentLengthLong();
                long done = 0;
                try (java.io.InputStream in = h.getInputStream();
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        // The sum is done in long to avoid overflow. For example, 4,000,000 of
                        // 8,000,000 bytes gives 50.
                        final int pct = total > 0 ? (int) (done * 100 / total) : 0;
                        a.runOnUiThread(() -> bar.setProgress(pct));
                    }
                }
                // Fewer than 10,000 bytes, or a count different from the announced length, counts
                // as a failure. The file is then deleted and never reaches the installer.
                if (done < 10000 || (total > 0 && done != total)) throw new Exception("incomplete");
                a.runOnUiThread(() -> { dlg.dismiss(); install(a, out); });
            } catch (Exception e) {
                out.delete();
                a.runOnUiThread(() -> {
                    dlg.dismiss();
                    new AlertDialog.Builder(a)
                        .setTitle("The download stopped")
                        .setMessage("Check your data or Wi-Fi and try again, or download the app from the CybeVik website.")
                        .setPositiveButton("Try again", (d, w) -> download(a, info))
                        .setNegativeButton("Open the website", (d, w) ->
                                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.optString("url")))))
                        .show();
                });
            }
        }).start();
    }

    /** Hands the downloaded file to Android's installer. */
    static void install(Activity a, File apk) {
        // canRequestPackageInstalls exists only from API 26; older releases skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(a)
                .setTitle("One-time permission")
                .setMessage("Android needs your OK for CybeVik to install its own updates."
                        + "\n\nOn the next screen, switch on \"Allow from this source\", then come back and tap Install.")
                .setPositiveButton("Continue", (d, w) -> {
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + a.getPackageName())));
                    // The path is stored so resume can carry on the install once the user returns
                    // from settings.
                    prefs(a).edit().putString("pending", apk.getAbsolutePath()).apply();
                })
                .setNegativeButton("Later", null)
                .show();
            return;
        }
        // Removing the path on the direct route keeps resume from opening the installer a second
        // time.
        prefs(a).edit().remove("pending").apply();
        // The installer reads the file through the content URI from PhotoProvider.uriFor, with a
        // read grant attached.
        a.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(PhotoProvider.uriFor(a, apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** After coming back from the permission screen, carry on. */
    static void resume(Activity a) {
        String p = prefs(a).getString("pending", null);
        if (p == null) return;
        File apk = new File(p);
        // If the file is gone, for example deleted by a later download, the stale path is dropped.
        if (!apk.exists()) { prefs(a).edit().remove("pending").apply(); return; }
        // If permission is still missing, nothing happens and the path stays stored for the next
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || a.getPackageManager().canRequestPackageInstalls()) install(a, apk);
    }

    static String read(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        // The stream is closed when the loop ends. The bytes are decoded as UTF-8 only after all
        // of them are collected, so a character split across two buffers is still decoded
        // correctly.
        try (in) {
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
        }
        return o.toString("UTF-8");
    }
}
