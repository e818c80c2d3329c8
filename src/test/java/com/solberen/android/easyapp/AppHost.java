package com.solberen.android.easyapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solberen.android.easyapp.base.app.EASplashActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.apiproxy.ApiProxyServer;

/**
 * The host's part in tests, as Launch does it: starts the launcher, runs the clock and starts the
 * activities the app asks for.
 */
public final class AppHost {

    private AppHost() {
    }

    /** The launcher intent, reading the apps from root (ending in "/") when it is not null. */
    public static Intent launcher(String root) {
        // An explicit component, so next() treats it as an activity of this app.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EASplashActivity.class);
        if (root != null) {
            intent.putExtra("rootDirectoryPath", root);
        }
        return intent;
    }

    /** The test resource folder of that name, as a root directory path. */
    public static String resourceRoot(String name) {
        // Finds the folder through its bootstrap.json, so a resource folder without that file
        // cannot be named here.
        return new File(AppHost.class.getResource("/" + name + "/bootstrap.json").getPath()).getParent() + File.separator;
    }

    /**
     * A copy in folder of the test resource folder of that name, with oldText in its apps'
     * config.json replaced by newText; returns the copy as a root directory path.
     */
    public static String editedResourceRoot(String name, Path folder, String oldText, String newText) throws IOException {
        Path from = Paths.get(resourceRoot(name));
        try (Stream<Path> files = Files.walk(from)) {
            // The stream is cast to Iterable so the loop body may throw IOException, which a
            // lambda could not.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Resolving the relative path as a string, not as a Path, lets folder lie on
                // another file system than the resources.
                Path to = folder.resolve(from.relativize(file).toString());
                Files.createDirectories(to.getParent());
                byte[] bytes = Files.readAllBytes(file);
                // Path.endsWith matches whole name elements, so only files named exactly
                // config.json are edited, every occurrence of oldText in them; all other files are
                // copied byte for byte.
                Files.write(to, file.endsWith("config.json") ? new String(bytes, UTF_8).replace(oldText, newText).getBytes(UTF_8) : bytes);
            }
        }
        // Ends in the separator, as the rootDirectoryPath extra expects.
        return folder + File.separator;
    }

    /**
     * Starts the splash with the intent, lets its countdown run out and starts the activity it
     * asks for; returns that activity.
     */
    public static Activity start(Intent launcher) throws Exception {
        ApiProxyServer.startShared();
        Activity splash = launch(EASplashActivity.class, launcher);
        // Advances the main looper's clock by 3 s, past the splash countdown, without waiting that
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(splash);
    }

    /**
     * Starts the next activity of this app that from asked to start, or returns null when it asked
     * for none; requests to other apps (no component, e.g. the permission dialog) are passed over.
     */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Requests without a component go to other apps and are skipped; the loop stops at the
        // first one for this app or when none is left.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = launch(cls, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Creates the activity and, unless it finished in onCreate (the system then destroys it
     * without starting it), starts, resumes and shows it.
     */
    private static Activity launch(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            // postCreate gets no saved state, as for a fresh start.
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, 10 s in all; the real sleep lets work on other threads,
        // such as network answers, reach the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a condition that became true in the last round still counts.
        return condition.getAsBoolean();
    }
}
