/*
 * Robolectric tests that start the shipped apps, via launcher(null), or the Binny's test apps
 * through AppHost and the shared API proxy. They check the main screen's tabs and its contact list
 * from the proxy, and that the GCM registration answer reaches the proxy's device list. They also
 * check that the tabs fragment serves the new activity after a recreation, and that the Binny's
 * main screen follows the position again after a pause.
 */
package com.solberen.android.easyapp.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.location.LocationServices;
import com.solberen.android.apps.lucydarling.GCMIntentService;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.EASettingsModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeCheckoutSummaryModuleFragment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.apiproxy.ApiProxyServer;

@RunWith(RobolectricTestRunner.class)
public class EAStartTest {

    @Test
    public void theSplashLeadsToTheMainScreenWithTheShippedAppsTabs() throws Exception {
        // A null root makes the splash read the apps shipped in the app's assets.
        Activity main = AppHost.start(AppHost.launcher(null));

        assertTrue(main instanceof EABaseMain);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout_widget);
        // more than five modules: four tabs and "More"
        assertEquals(5, tabs.getTabCount());
        assertEquals("Contact", tabs.getTabAt(0).getText());
        assertEquals("More", tabs.getTabAt(4).getText());
        // Toolbar item 1 is the one that opens settings in the recreation test below.
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(1));
        // the first tab shows the contact list from the API proxy
        final ListView list = (ListView) main.findViewById(R.id.fragment_list);
        // Waits until the contact list from the API proxy has three rows.
        assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));

        // the start registers the device with GCM, whose answer GCMIntentService hands to the API proxy
        final Application app = RuntimeEnvironment.getApplication();
        // The start asked for a GCM service; Robolectric does not run it, so the test does, with
        // that intent.
        Robolectric.buildService(GCMIntentService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final String version = EAUtils.getCurrentAppVersion(app);
        // the answer is handled on the service's thread, which sets the version last
        assertTrue(AppHost.await(() -> version.equals(EAUtils.getRegisteredAppVersion(app))));
        // The proxy accepted the registration, so the app marks itself registered on the server.
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        // The proxy files devices under their GCM registration id.
        Map<String, String> device = ApiProxyServer.startShared().getDevices().getDevice(GCMRegistrar.getRegistrationId(app));
        assertEquals("android", device.get("platform"));
        assertEquals(version, device.get("appVersion"));
    }

    @Test
    public void afterARecreationTheTabsFragmentOpensSettingsInTheNewActivity() throws Exception {
        EABaseMain main = (EABaseMain) AppHost.start(AppHost.launcher(null));
        // asking to remove a checkout summary that is not there leaves the screen as it is
        main.removeFragment(EAShopifyStoreNativeCheckoutSummaryModuleFragment.class.getName());
        shadowOf(Looper.getMainLooper()).idle();

        // the tabs' fragment outlives the recreation and serves the new activity
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The old fragment object now reports the recreated activity, so the same fragment was
        // kept and attached to it.
        AppCompatActivity again = (AppCompatActivity) tabs.getActivity();
        assertNotSame(main, again);
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(1), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 on the new activity's toolbar put the settings fragment in the main content slot.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof EASettingsModuleFragment);
    }

    @Test
    public void binnysMainFollowsTheLocationAgainAfterAPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A saved home store sends the Binny's start straight to the main screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("binnysHomeStoreId", 2).putString("binnysHomeStoreName", "Streeterville").commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        EABaseMain main = (EABaseMain) AppHost.start(AppHost.launcher(AppHost.resourceRoot("binnys")));

        // a dialog over the screen pauses it without stopping it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Only pause and resume are called, with no stop, as when a dialog covers the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
        Location moved = new Location("fused");
        moved.setLatitude(42.05);
        moved.setLongitude(-87.7);
        // A new position reported after the resume.
        LocationServices.FusedLocationApi.setMockLocation(null, moved);
        // The main screen takes up the new latitude, 42.05, so location updates resumed after the
        // pause.
        assertEquals(42.05, main.getUserLatitude(), 0.0001);
    }
}
