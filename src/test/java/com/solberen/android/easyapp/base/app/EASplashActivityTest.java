/*
 * Tests of how the splash chooses and starts an app from root folders built in a temporary folder.
 * apps() copies the shipped app 2674 under new ids, bootstrap() writes bootstrap.json, and
 * splash() starts the splash on that root. launchedAfterCountdown() lets three seconds pass and
 * reads the app id from the intent for the main screen. The cases cover the virtual layout, where
 * the app listed first is the hidden physical one and the others fill bands, a tap on a band, the
 * countdown, and roots with no bootstrap, an empty bootstrap or no apps.
 */
package com.solberen.android.easyapp.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EASplashActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Copies of the shipped app under root/apps, one per id; returns the id listed first. */
    private static String apps(File root, String... ids) throws Exception {
        // A relative path, resolved against the working directory; under Maven that is the
        // module's root.
        File shipped = new File("src/main/assets/apps/2674");
        String config = new String(Files.readAllBytes(new File(shipped, "config.json").toPath()), "UTF-8");
        for (String id : ids) {
            File app = new File(root, "apps/" + id);
            app.mkdirs();
            for (String image : new String[] {"Default100.png", "logo1024.png", "background.png"}) {
                Files.copy(new File(shipped, image).toPath(), new File(app, image).toPath());
            }
            // Rewriting the id and display name gives each copy its own identity while keeping the
            // shipped config otherwise unchanged.
            Files.write(new File(app, "config.json").toPath(), config.replace("\"2674\"", "\"" + id + "\"")
                    .replace("\"Easy App\"", "\"App " + id + "\"").getBytes("UTF-8"));
        }
        // File.list promises no order, so the first id is read back from the listing instead of
        // being taken from ids.
        return new File(root, "apps").list()[0];
    }

    private static void bootstrap(File root, String json) throws Exception {
        Files.write(new File(root, "bootstrap.json").toPath(), json.getBytes("UTF-8"));
    }

    private static EASplashActivity splash(File root) {
        return Robolectric.buildActivity(EASplashActivity.class, AppHost.launcher(root + File.separator)).setup().get();
    }

    /** The id of the app the splash started the main screen with, once its countdown has run out. */
    private static String launchedAfterCountdown(EASplashActivity splash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent main = shadowOf(splash).getNextStartedActivity();
        // The chosen app travels as the parcelable mVirtualApp inside the intent's
        // virtualAppBundle.
        return ((EAVirtualApp) main.getBundleExtra("virtualAppBundle").getParcelable("mVirtualApp")).getVirtualAppID();
    }

    @Test
    public void aTapOnTheLowerBandLaunchesTheAppDrawnThere() throws Exception {
        // three copies of the shipped app; the one listed first is the physical app, hidden in
        // the virtual layout
        String physical = apps(folder.getRoot(), "101", "102", "103");
        bootstrap(folder.getRoot(), "{\"physicalAppId\": \"" + physical + "\", \"appLayout\": \"virtual\"}");

        EASplashActivity splash = splash(folder.getRoot());
        // The displayed band ids are in a private field, so reflection reads them.
        Field displayed = EASplashActivity.class.getDeclaredField("mVirtualAppDisplayIDs");
        displayed.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<String> bands = (List<String>) displayed.get(splash);
        // Three apps minus the hidden physical one leaves two bands.
        assertEquals(2, bands.size());

        // Three quarters of the display height falls in the lower band; on a 640-pixel-high
        // display that is y = 480.
        int y = splash.getWindowManager().getDefaultDisplay().getHeight() * 3 / 4;
        long now = SystemClock.uptimeMillis();
        splash.findViewById(R.id.splash_background)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));

        Intent main = shadowOf(splash).getNextStartedActivity();
        Bundle app = main.getBundleExtra("virtualAppBundle");
        // Index 1 is the lower band, so the tap started the app drawn there.
        assertEquals(bands.get(1), ((EAVirtualApp) app.getParcelable("mVirtualApp")).getVirtualAppID());
        // An app started by a tap allows going back, and the splash stays open beneath it.
        assertTrue(app.getBoolean("mAllowBack"));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void theCountdownLaunchesTheOnlyDisplayedAppNotTheHiddenParentListedFirst() throws Exception {
        String physical = apps(folder.getRoot(), "101", "102");
        bootstrap(folder.getRoot(), "{\"physicalAppId\": \"" + physical + "\", \"appLayout\": \"virtual\"}");

        // With two copies, the countdown must start whichever one is not the physical app.
        assertEquals(physical.equals("101") ? "102" : "101", launchedAfterCountdown(splash(folder.getRoot())));
    }

    @Test
    public void aBootstrapWithoutLayoutAndIdOrNoBootstrapFallsBackToTheGeneratedScreenAndNoAppsToABlankOne() throws Exception {
        // no layout and no physical app id: the physical layout, every app shown
        File bare = folder.newFolder("bare");
        // An empty bootstrap object gives neither a layout nor a physical id.
        apps(bare, "101");
        bootstrap(bare, "{}");
        EASplashActivity splash = splash(bare);
        // A BitmapDrawable background shows the splash built its own screen from the app's images.
        assertTrue(splash.findViewById(R.id.splash_background).getBackground() instanceof BitmapDrawable);
        assertEquals("101", launchedAfterCountdown(splash));

        // no bootstrap.json at all
        File none = folder.newFolder("none");
        apps(none, "101");
        // A root with an app but no bootstrap.json still starts that app after the countdown.
        assertEquals("101", launchedAfterCountdown(splash(none)));

        // no apps folder: nothing to show or start, even on a tap
        File empty = folder.newFolder("empty");
        // The bootstrap names app 101, but the root has no apps folder.
        bootstrap(empty, "{\"physicalAppId\": \"101\", \"appLayout\": \"physical\"}");
        splash = splash(empty);
        long now = SystemClock.uptimeMillis();
        splash.findViewById(R.id.splash_background)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Neither the tap nor the countdown may start an activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
