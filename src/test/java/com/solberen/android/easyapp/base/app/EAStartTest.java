package com.solberen.android.easyapp.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.solberen.android.apps.lucydarling.GCMIntentService;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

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
        Activity main = AppHost.start(AppHost.launcher(null));

        assertTrue(main instanceof EABaseMain);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout_widget);
        // more than five modules: four tabs and "More"
        assertEquals(5, tabs.getTabCount());
        assertEquals("Contact", tabs.getTabAt(0).getText());
        assertEquals("More", tabs.getTabAt(4).getText());
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(1));
        // the first tab shows the contact list from the API proxy
        final ListView list = (ListView) main.findViewById(R.id.fragment_list);
        assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));

        // the start registers the device with GCM, whose answer GCMIntentService hands to the API proxy
        final Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(GCMIntentService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final String version = EAUtils.getCurrentAppVersion(app);
        // the answer is handled on the service's thread, which sets the version last
        assertTrue(AppHost.await(() -> version.equals(EAUtils.getRegisteredAppVersion(app))));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        Map<String, String> device = ApiProxyServer.startShared().getDevices().getDevice(GCMRegistrar.getRegistrationId(app));
        assertEquals("android", device.get("platform"));
        assertEquals(version, device.get("appVersion"));
    }
}
