package com.solberen.android.easyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the command-line start of the app under Robolectric, its host here. Surefire's
 * default includes skip it; run it with
 *   mvn -q test -Dtest=Launch [-Droot=<folder>/] [-Dqualifiers=w411dp-h891dp-xxhdpi] [-Dscreenshot=out.png]
 * Through AppHost it starts the API proxy stand-in and the launcher activity, lets the splash's
 * countdown run out and starts each activity the app asks to start (the host's part); then it
 * prints the last activity's view tree and writes a PNG of its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Without -Dqualifiers, a 360 x 640 dp screen at xhdpi.
        String qualifiers = System.getProperty("qualifiers", "w360dp-h640dp-xhdpi");
        RuntimeEnvironment.setQualifiers(qualifiers);
        String rootFolder = System.getProperty("root");
        // An empty -Droot= counts as none, so the app reads its packaged apps.
        Activity activity = AppHost.start(AppHost.launcher(rootFolder == null || rootFolder.isEmpty() ? null : rootFolder));
        System.out.println("== started " + activity.getClass().getName());
        settle();
        // Each pass asks the activity started last; the chain ends when it asks for no further
        // activity.
        for (Activity next = AppHost.next(activity); next != null; next = AppHost.next(activity)) {
            activity = next;
            System.out.println("== started " + activity.getClass().getName());
            settle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " [" + qualifiers + "] " + root.getWidth() + "x" + root.getHeight());
        dump(root, "");

        // Without -Dscreenshot, target/screenshots/<activity class>.png.
        File out = new File(System.getProperty("screenshot", "target/screenshots/" + activity.getClass().getSimpleName() + ".png"));
        // The absolute form gives a bare name like out.png a parent folder to create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        // Bitmap.createBitmap throws on a width or height of 0, so the decor view must have been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless; the quality value of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    /** Lets the network answers arrive for 2 s. */
    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms, 2 s of real time, with the main looper run after each.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Prints one line per view, indented two spaces per level: class, id, size, whether hidden and
     * any text.
     */
    private static void dump(View v, String indent) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                // Ids without an entry name in the resources are printed in hex.
                line.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        line.append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        if (!v.isShown()) {
            line.append(" (hidden)");
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /** For running outside Surefire, e.g. `java -cp <test classpath> ...Launch`. */
    public static void main(String[] args) {
        // Exit code 0 when the run succeeded, 1 otherwise.
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }
}
