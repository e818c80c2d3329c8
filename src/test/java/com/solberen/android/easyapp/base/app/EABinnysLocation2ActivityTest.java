package com.solberen.android.easyapp.base.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.apiproxy.ApiProxyServer;

@RunWith(RobolectricTestRunner.class)
public class EABinnysLocation2ActivityTest {

    @Test
    public void aTappedStoreBecomesTheHomeStoreAndTheMainScreenStarts() throws Exception {
        ApiProxyServer.startShared();
        // a root folder with bootstrap.json and apps/2669 (the assets hold only app 2674)
        String root = new File(getClass().getResource("/binnys/bootstrap.json").getPath()).getParent() + File.separator;
        Bundle virtualApp = new Bundle();
        virtualApp.putBoolean("mAllowBack", false);
        virtualApp.putParcelable("mVirtualApp", new EAVirtualApp(EAAssetManager.getTextAsString(
                RuntimeEnvironment.getApplication(), root, "apps/2669/config.json")));
        virtualApp.putString("mParentAppID", "2669");
        virtualApp.putString("mParentAppName", "Binny's");
        virtualApp.putString("rootDirectoryPath", root);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EABinnysLocation2Activity.class)
                .putExtra("virtualAppBundle", virtualApp).putExtra("latitude", 41.9).putExtra("longitude", -87.65);
        EABinnysLocation2Activity activity = Robolectric.buildActivity(EABinnysLocation2Activity.class, intent).setup().get();

        ListView stores = (ListView) activity.findViewById(R.id.locations_list_view);
        for (int i = 0; i < 1000 && (stores.getAdapter() == null || stores.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the 7 nearest of the 10 stores, and the "show all" footer
        assertEquals(8, stores.getAdapter().getCount());

        // a quick tap on the second nearest store
        View row = stores.getAdapter().getView(1, null, stores);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(2, prefs.getInt("binnysHomeStoreId", -1));
        assertEquals("Streeterville", prefs.getString("binnysHomeStoreName", null));
        assertEquals("60611", prefs.getString("binnysHomeStoreZip", null));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.solberen.android.easyapp.base.app.EABaseMain", main.getComponent().getClassName());
        // the app and the root folder it came from go on to the main screen
        Bundle forMain = main.getBundleExtra("virtualAppBundle");
        assertEquals("2669", ((EAVirtualApp) forMain.getParcelable("mVirtualApp")).getVirtualAppID());
        assertEquals(root, forMain.getString("rootDirectoryPath"));
    }
}
