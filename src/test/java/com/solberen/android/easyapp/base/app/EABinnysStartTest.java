package com.solberen.android.easyapp.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.location.LocationServices;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EABinnysStartTest {

    @Test
    public void theFirstStartAsksForAHomeStoreNearbyThenShowsTheStoreTabs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("fused");
        here.setLatitude(41.9);
        here.setLongitude(-87.65);
        LocationServices.FusedLocationApi.setMockLocation(null, here);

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
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(nearby);
        assertEquals(2, prefs.getInt("binnysHomeStoreId", -1));
        assertEquals("Streeterville", prefs.getString("binnysHomeStoreName", null));
        Activity main = AppHost.next(nearby);
        assertTrue(main instanceof EABaseMain);
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content)
                instanceof EABinnysFragment);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout_widget);
        assertEquals(7, tabs.getTabCount());
        assertEquals("wine", tabs.getTabAt(0).getText());
        assertEquals("account", tabs.getTabAt(4).getText());
        assertNotNull(main.findViewById(R.id.nvView));
    }
}
