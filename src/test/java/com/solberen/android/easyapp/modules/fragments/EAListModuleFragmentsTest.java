package com.solberen.android.easyapp.modules.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EALocationFinderItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.apiproxy.ApiProxyServer;

/**
 * The shipped app's list modules, loaded from the API proxy stand-in's module data.
 */
@RunWith(RobolectricTestRunner.class)
public class EAListModuleFragmentsTest {

    private ModuleHostActivity mHost;

    @Before
    public void setUp() throws Exception {
        ApiProxyServer.startShared();
        mHost = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
    }

    private static List<String> names(List<? extends EAObject> objects) {
        ArrayList<String> names = new ArrayList<>();
        for (EAObject object : objects) {
            names.add(object.getObjectName());
        }
        return names;
    }

    private static List<String> rows(ListView list) {
        ArrayList<EAObject> objects = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            objects.add((EAObject) list.getAdapter().getItem(i));
        }
        return names(objects);
    }

    @Test
    public void locationRowsDrillIntoTheTreeLeavesOpenTheirPageAndBackAndHomeClimbOut() throws Exception {
        EALocationFinderModuleFragment fragment = (EALocationFinderModuleFragment)
                mHost.showModule(new EALocationFinderModuleFragment(), "EALocationFinderModule");
        ListView list = ModuleHostActivity.awaitList(fragment);

        assertEquals(Arrays.asList("Stores", "Markets"), rows(list));
        // the map gets the located items under the level shown, depth-first
        assertEquals(Arrays.asList("Pearl District", "Salem Market", "Vancouver Mall", "Saturday Market"),
                names(fragment.getMapMarkerObjects()));

        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Oregon", "Washington"), rows(list));
        assertTrue(mHost.arrowShown);
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Vancouver Mall"), rows(list));
        assertEquals("Locations/Stores/Washington", fragment.getFragmentPath());

        list.performItemClick(null, 0, 0);
        assertEquals(EALocationFinderModuleWebViewFragment.class.getName(), mHost.loadedFragments.get(0));
        Bundle leafArgs = mHost.loadedParams.get(0);
        assertEquals("Locations/Stores/Washington/Vancouver Mall", leafArgs.getString("fragmentPath"));
        assertEquals(45.6556, leafArgs.<EALocationFinderItem>getParcelable("data").getLatitude(), 0);

        assertTrue(fragment.onBackButtonPressed());
        assertEquals(Arrays.asList("Oregon", "Washington"), rows(list));
        assertEquals("Locations/Stores", fragment.getFragmentPath());
        list.performItemClick(null, 0, 0);

        assertTrue(fragment.onHomeButtonPressed());
        assertEquals(Arrays.asList("Stores", "Markets"), rows(list));
        assertEquals("Locations", fragment.getFragmentPath());
        assertFalse(mHost.arrowShown);
        // at the root, back and home are left to the host
        assertFalse(fragment.onBackButtonPressed());
        assertFalse(fragment.onHomeButtonPressed());
    }

    @Test
    public void aWaitingPushMessageOpensItsMessageInsteadOfTheList() throws Exception {
        mHost.getNotificationManager().putMessage("4", "267442");

        mHost.showModule(new EAMessagesModuleFragment(), "EAMessagesModule");
        ModuleHostActivity.await(() -> !mHost.loadedFragments.isEmpty());

        assertEquals(EAMessagesModuleWebViewFragment.class.getName(), mHost.loadedFragments.get(0));
        assertEquals("Pop-up stall this weekend",
                mHost.loadedParams.get(0).<EAObject>getParcelable("data").getObjectName());
        assertTrue(mHost.getNotificationManager().getMessagesForModule("4").isEmpty());
    }
}
