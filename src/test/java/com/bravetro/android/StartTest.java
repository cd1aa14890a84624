/*
 * Boots the app the way Android does, against a local backend, and checks the first-run screen.
 * The launcher resolved from the manifest must be DispatchActivity. The screen's visible texts
 * must be the app name, "Start free trial" and "Log in", and the remote config must have been
 * requested and loaded. The main looper is pumped until the config arrives; then the texts are
 * written to start.txt and the rendered screen to start.png.
 */
package com.bravetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetro.android.activities.DispatchActivity;
import com.velrolio.sdk.smb.BraveTroClient;
import com.webroot.mobile.wifisecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import localbackend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, as Android does it: the backend stand-in on the loopback address, the
 * manifest's application, then its LAUNCHER activity. Prints the texts on screen and writes the
 * screen to start.png in the build folder (target/ by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the server choose a free port, and getBaseUrl carries that port into the
        // client's base-URL property, which is set before init runs.
        backend = BackendServer.start(0, null);
        System.setProperty(BraveTroClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        BraveTroClient.getInstance().init();
        // Cleared so that a config left by an earlier test cannot end the wait below early.
        AppSettings.config = null;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void firstRunShowsTheChoiceScreenAndLoadsTheConfig() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is resolved from the manifest rather than named, so the assertion
        // fails if the manifest points at a different activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(DispatchActivity.class, launcher);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // At most 100 rounds of 50 ms, about 5 s in total. The backend answers on its own thread,
        // and idling the looper lets the work that reply posts to the main thread run.
        for (int i = 0; i < 100 && AppSettings.getConfig() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        File buildDir = buildDir();
        StringBuilder out = new StringBuilder();
        for (String text : texts) {
            out.append(text).append('\n');
        }
        System.out.print(out);
        Files.writeString(new File(buildDir, "start.txt").toPath(), out);
        // In native graphics mode, draw produces real pixels. The bitmap takes the decor view's
        // laid-out size from setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(new File(buildDir, "start.png"))) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, png));
        }
        // The order follows the depth-first walk in collectTexts, so reordering the layout changes
        // the expected list.
        assertEquals(List.of(app.getString(R.string.app_name), "Start free trial", "Log in"), texts);
        assertTrue(backend.getReceived().toString().contains("GET /api/app/config"));
        assertTrue(AppSettings.getConfig() != null);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree, and empty TextViews are
        // dropped, so only text that is actually on screen is collected.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The build folder: where aapt wrote the resource package that Robolectric reads. */
    private static File buildDir() throws Exception {
        Properties config = new Properties();
        try (InputStream in = StartTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
