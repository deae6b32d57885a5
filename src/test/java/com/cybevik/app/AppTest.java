package com.cybevik.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the app's tests share: the stand-in site, the launch, and waiting for worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    Site site;

    @Before public void serve() throws Exception { site = new Site(tmp.newFolder()); }

    @After public void close() { site.stop(); }

    SharedPreferences prefs(String name) { return app.getSharedPreferences(name, 0); }

    /** Launches MainActivity, notifications allowed and the quiet update check done, so neither interferes. */
    ActivityController<MainActivity> launch() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs("updates").edit().putLong("checked", System.currentTimeMillis()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the app's worker threads have brought the expected result. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
