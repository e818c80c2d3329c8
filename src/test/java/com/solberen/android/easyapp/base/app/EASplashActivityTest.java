package com.solberen.android.easyapp.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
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

    @Test
    public void aTapOnTheLowerBandLaunchesTheAppDrawnThere() throws Exception {
        // three copies of the shipped app; the one listed first is the physical app, hidden in
        // the virtual layout
        File shipped = new File("src/main/assets/apps/2674");
        String config = new String(Files.readAllBytes(new File(shipped, "config.json").toPath()), "UTF-8");
        for (String id : new String[] {"101", "102", "103"}) {
            File app = folder.newFolder("apps", id);
            for (String image : new String[] {"Default100.png", "logo1024.png", "background.png"}) {
                Files.copy(new File(shipped, image).toPath(), new File(app, image).toPath());
            }
            Files.write(new File(app, "config.json").toPath(), config.replace("\"2674\"", "\"" + id + "\"")
                    .replace("\"Easy App\"", "\"App " + id + "\"").getBytes("UTF-8"));
        }
        String physical = new File(folder.getRoot(), "apps").list()[0];
        Files.write(new File(folder.getRoot(), "bootstrap.json").toPath(),
                ("{\"physicalAppId\": \"" + physical + "\", \"appLayout\": \"virtual\"}").getBytes("UTF-8"));

        EASplashActivity splash = Robolectric.buildActivity(EASplashActivity.class,
                AppHost.launcher(folder.getRoot() + File.separator)).setup().get();
        Field displayed = EASplashActivity.class.getDeclaredField("mVirtualAppDisplayIDs");
        displayed.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<String> bands = (List<String>) displayed.get(splash);
        assertEquals(2, bands.size());

        int y = splash.getWindowManager().getDefaultDisplay().getHeight() * 3 / 4;
        long now = SystemClock.uptimeMillis();
        splash.findViewById(R.id.splash_background)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));

        Intent main = shadowOf(splash).getNextStartedActivity();
        Bundle app = main.getBundleExtra("virtualAppBundle");
        assertEquals(bands.get(1), ((EAVirtualApp) app.getParcelable("mVirtualApp")).getVirtualAppID());
        assertTrue(app.getBoolean("mAllowBack"));
        assertFalse(splash.isFinishing());
    }
}
