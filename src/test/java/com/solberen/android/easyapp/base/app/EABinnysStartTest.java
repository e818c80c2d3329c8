/*
 * Robolectric tests of the first start of app 2669 from the "binnys" test resources. With no home
 * store saved, the splash leads to a location screen, then to a nearby-stores list; the store
 * tapped there is saved in the default shared preferences and opens the main screen with store
 * tabs. Helpers set a fused mock position and grant coarse location, capture the onboarding intent
 * a splash asks for, and switch the shared API proxy's store-locations route between failing and
 * serving. A test that fails that route restores it in a finally block, because the route stays on
 * the shared proxy for later tests.
 */
package com.solberen.android.easyapp.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.apiproxy.ApiProxyServer;
import stubs.apiproxy.StoreServerRoutes;

@RunWith(RobolectricTestRunner.class)
public class EABinnysStartTest {

    /**
     * Gives each test its own root folders; JUnit deletes them after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Sets the device's position (null for none) and allows the app to read it. */
    private static void locateAt(Location here) {
        // The permission is granted before the position is set, so the app may read it as soon as
        // it asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A null position leaves the app with none to read, which keeps the onboarding waiting.
        LocationServices.FusedLocationApi.setMockLocation(null, here);
    }

    /**
     * The test position; ordered by distance from it, the stores put Streeterville second.
     */
    private static Location chicago() {
        Location here = new Location("fused");
        here.setLatitude(41.9);
        here.setLongitude(-87.65);
        return here;
    }

    /** The intent with which the splash of app 2669 (no home store yet) starts the onboarding. */
    private static Intent onboarding() {
        // setup() creates, starts and resumes the splash in one step.
        Activity splash = Robolectric.buildActivity(EASplashActivity.class,
                AppHost.launcher(AppHost.resourceRoot("binnys"))).setup().get();
        // Three seconds let the splash's countdown run out, after which it has asked for the
        // onboarding activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only the intent is returned, not a started activity, so callers can edit its bundle or
        // drive the lifecycle step by step.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Makes the store server answer nothing under locations/ (404) until restoreStoreLocations. */
    public static void failStoreLocations() throws IOException {
        // A handler that returns null makes the proxy answer 404 for every path under locations/.
        ApiProxyServer.startShared().addRoute(StoreServerRoutes.PREFIX + "locations/", (method, path, query, body) -> null);
    }

    public static void restoreStoreLocations() throws IOException {
        ApiProxyServer server = ApiProxyServer.startShared();
        // Puts back the normal handler, which serves the stores from the data file in the server's
        // data folder.
        server.addRoute(StoreServerRoutes.PREFIX + "locations/",
                new StoreServerRoutes(new File(server.getDataFolder(), StoreServerRoutes.DATA_FILE)));
    }

    @Test
    public void theFirstStartAsksForAHomeStoreNearbyThenShowsTheStoreTabs() throws Exception {
        // The position is set before the start, so the onboarding finds it at once and moves on
        // without input.
        locateAt(chicago());

        // no home store yet: the splash leads to the onboarding, which moves on with the position
        Activity onboarding = AppHost.start(AppHost.launcher(AppHost.resourceRoot("binnys")));
        assertTrue(onboarding instanceof EABinnysLocationActivity);
        Activity nearby = AppHost.next(onboarding);
        assertTrue(nearby instanceof EABinnysLocation2Activity);

        final ListView stores = (ListView) nearby.findViewById(R.id.locations_list_view);
        // the 7 nearest of the 10 stores, and the "show all" footer
        assertTrue(AppHost.await(() -> stores.getAdapter() != null && stores.getAdapter().getCount() == 8));
        // a quick tap on the second nearest store
        View row = stores.getAdapter().getView(1, null, stores);
        // Down and up share one timestamp, so the row sees a tap and not a long press.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(nearby);
        // Row 1 is Streeterville, store id 2; the tap saves both id and name as the home store.
        assertEquals(2, prefs.getInt("binnysHomeStoreId", -1));
        assertEquals("Streeterville", prefs.getString("binnysHomeStoreName", null));
        // Saving the home store also asked for the main screen, which AppHost now starts.
        Activity main = AppHost.next(nearby);
        assertTrue(main instanceof EABaseMain);
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content)
                instanceof EABinnysFragment);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout_widget);
        // Seven store tabs; index 0 is "wine" and index 4 is "account".
        assertEquals(7, tabs.getTabCount());
        assertEquals("wine", tabs.getTabAt(0).getText());
        assertEquals("account", tabs.getTabAt(4).getText());
        assertNotNull(main.findViewById(R.id.nvView));
    }

    @Test
    public void theOnboardingMovesOnWithAPositionFoundWhileItWasInTheBackground() throws Exception {
        // Starts without a position, so the onboarding has nothing to move on with.
        locateAt(null);
        ActivityController<EABinnysLocationActivity> onboarding =
                Robolectric.buildActivity(EABinnysLocationActivity.class, onboarding()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // a keyboard action other than search or done, with no key event, does nothing
        ((TextView) onboarding.get().findViewById(R.id.binnys_location_search)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // No activity was requested: the keyboard action was ignored and no position had arrived.
        assertNull(shadowOf(onboarding.get()).getNextStartedActivity());

        // Sends the onboarding to the background; the position appears only while it is stopped.
        onboarding.pause().stop();
        locateAt(chicago());
        // Brought back to the front, the onboarding finds the position and starts the nearby list
        // with it.
        onboarding.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent nearby = shadowOf(onboarding.get()).getNextStartedActivity();
        assertEquals(EABinnysLocation2Activity.class.getName(), nearby.getComponent().getClassName());
        // The latitude passed on is the Chicago one, to within 1e-9.
        assertEquals(41.9, nearby.getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void theOnboardingTakesABootstrapWithoutALayoutAndStopsWhereTheAppsCannotBeRead() throws Exception {
        locateAt(chicago());
        // The onboarding intent carries a virtualAppBundle whose rootDirectoryPath is pointed
        // below at hand-made roots.
        Intent intent = onboarding();
        File shipped = new File(AppHost.resourceRoot("binnys"));
        File noLayout = folder.newFolder("nolayout");
        // A bootstrap that names the physical app but gives no appLayout.
        Files.write(new File(noLayout, "bootstrap.json").toPath(), "{\"physicalAppId\": \"2669\"}".getBytes("UTF-8"));
        Files.copy(new File(shipped, "apps/2669/config.json").toPath(),
                new File(folder.newFolder("nolayout", "apps", "2669"), "config.json").toPath());
        intent.getBundleExtra("virtualAppBundle").putString("rootDirectoryPath", noLayout + File.separator);
        Activity onboarding = Robolectric.buildActivity(EABinnysLocationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent nearby = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(EABinnysLocation2Activity.class.getName(), nearby.getComponent().getClassName());
        // The nearby list accepts the intent built from this root and does not finish in onCreate.
        assertFalse(Robolectric.buildActivity(EABinnysLocation2Activity.class, nearby).create().get().isFinishing());

        // no apps folder; an apps folder without bootstrap.json
        File noApps = folder.newFolder("noapps");
        // The noApps root holds a bootstrap but no apps folder.
        Files.copy(new File(shipped, "bootstrap.json").toPath(), new File(noApps, "bootstrap.json").toPath());
        // After this, noLayout has an apps folder but no bootstrap.json.
        assertTrue(new File(noLayout, "bootstrap.json").delete());
        // For both broken roots the onboarding finishes in onCreate and shows a non-empty toast;
        // the root's name labels any failure.
        for (File root : new File[] {noApps, noLayout}) {
            intent.getBundleExtra("virtualAppBundle").putString("rootDirectoryPath", root + File.separator);
            onboarding = Robolectric.buildActivity(EABinnysLocationActivity.class, intent).create().get();
            assertTrue(root.getName(), onboarding.isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().length() > 0);
        }
    }

    @Test
    public void theNearbyStoresKeepThePositionWhenRecreatedAndListASearchUnderOneFooter() throws Exception {
        locateAt(chicago());
        Activity onboarding = AppHost.start(AppHost.launcher(AppHost.resourceRoot("binnys")));
        // The nearby list is built from the intent the onboarding asked for, so it gets the
        // position that intent carries.
        ActivityController<EABinnysLocation2Activity> nearby = Robolectric.buildActivity(
                EABinnysLocation2Activity.class, shadowOf(onboarding).getNextStartedActivity()).setup();
        // rotated: the stores nearest the position, Streeterville second
        nearby.recreate();
        final ListView stores = (ListView) nearby.get().findViewById(R.id.locations_list_view);
        // Eight rows: the seven nearest stores and the "show all" footer.
        assertTrue(AppHost.await(() -> stores.getAdapter() != null && stores.getAdapter().getCount() == 8));
        assertEquals("Streeterville", ((TextView) stores.getAdapter().getView(1, null, stores)
                .findViewById(R.id.store_name)).getText().toString());

        // a keyboard action other than search or done, with no key event, does nothing
        TextView search = (TextView) nearby.get().findViewById(R.id.binnys_location_search);
        // IME_ACTION_NEXT with no key event must neither search nor move on.
        search.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // one store found and one "show all" footer
        search.setText("Evanston");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the search result replaces the nearby list; it then holds one store and the
        // footer, two rows.
        assertTrue(AppHost.await(() -> stores.getAdapter().getCount() < 8));
        assertEquals(2, stores.getAdapter().getCount());

        // coming back when the store server fails, the loading view closes
        failStoreLocations();
        try {
            // Coming back to the front reloads the stores and shows a loading dialog while the
            // request runs.
            nearby.pause().resume();
            final Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // The dialog must close even though the server answered 404.
            assertTrue(AppHost.await(() -> !loading.isShowing()));
        } finally {
            // Runs even when an assertion fails, so later tests get a working store server.
            restoreStoreLocations();
        }
    }

    @Test
    public void theStoreTabsStartWithoutMessagesAndAboutModulesAndComeBackFromSavedState() throws Exception {
        File root = folder.newFolder("nomessages");
        File shipped = new File(AppHost.resourceRoot("binnys"));
        Files.copy(new File(shipped, "bootstrap.json").toPath(), new File(root, "bootstrap.json").toPath());
        File app = folder.newFolder("nomessages", "apps", "2669");
        Files.copy(new File(shipped, "apps/2669/background.png").toPath(), new File(app, "background.png").toPath());
        String config = new String(Files.readAllBytes(new File(shipped, "apps/2669/config.json").toPath()), "UTF-8");
        // The regex matches only the AboutUs and Messages module entries, in exactly this spacing,
        // and $1 keeps everything up to the flag so only true becomes false.
        Files.write(new File(app, "config.json").toPath(), config.replaceAll(
                "(\"EAModuleClassName\": \"EA(AboutUs|Messages)Module\",\\s*\"EAModuleEnabled\": )true", "$1false").getBytes("UTF-8"));
        // A saved home store lets the splash go straight to the main screen and skip the
        // onboarding.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("binnysHomeStoreId", 2).putString("binnysHomeStoreName", "Streeterville").commit();
        locateAt(chicago());

        Activity main = AppHost.start(AppHost.launcher(root + File.separator));
        // The tab count stays seven with the Messages and About modules disabled.
        assertEquals(7, ((TabLayout) main.findViewById(R.id.tablayout_widget)).getTabCount());
        // after the process was ended, the screen comes back from its saved state
        Bundle state = new Bundle();
        // Saves the screen's state as the system does before the process is ended.
        new Instrumentation().callActivityOnSaveInstanceState(main, state);
        // Builds a fresh EABaseMain from the same intent with that saved state, as after a restart
        // of the process.
        Activity restored = Robolectric.buildActivity(EABaseMain.class, main.getIntent()).setup(state).get();
        assertEquals(7, ((TabLayout) restored.findViewById(R.id.tablayout_widget)).getTabCount());
    }
}
