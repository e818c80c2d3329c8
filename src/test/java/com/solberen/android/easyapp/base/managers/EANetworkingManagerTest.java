/*
 * Exercises the networking manager against the shared local API proxy on port 18089 under
 * Robolectric. The first test makes a string request whose JSON becomes a store module handed to a
 * callback. The second makes an image request that replaces a cached bitmap when caching is off,
 * and the third uses the progress controller with no context. Results arrive through callbacks run
 * on the main looper, so each asynchronous check polls before asserting, with the local await
 * helper or AppHost.await.
 */
package com.solberen.android.easyapp.base.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EABinnysStoreModule;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.apiproxy.ApiProxyServer;

@RunWith(RobolectricTestRunner.class)
public class EANetworkingManagerTest {

    /** Runs the main looper until the callback has been given a value, for at most 10 s. */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Each pass idles the main looper so posted callbacks run, then sleeps 10 ms; 1000 passes
        // give the roughly 10 s bound, after which the still-null value is returned and the
        // caller's assertNotNull fails.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void requestDataAsStringHandsTheBuiltWidgetToItsCallback() throws Exception {
        // The proxy must be up before the request, since the URLs it is asked for point at
        // localhost:18089.
        ApiProxyServer.startShared();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EANetworkingManager manager = new EANetworkingManager(activity);
        String url = EAUtils.createUrl(activity, "2669", "93");
        AtomicReference<EAWidget> received = new AtomicReference<>();

        // received::set is the callback, so the widget lands in the AtomicReference that await
        // polls; the class name given is the type the result is cast to below.
        manager.requestDataAsString(activity, url, EABinnysStoreModule.class.getName(),
                received::set, true, true);

        EABinnysStoreModule store = (EABinnysStoreModule) await(received);
        assertNotNull(store);
        // updateData built one child per trait, the trait's URL as its description
        ArrayList<? extends EAObject> children = (ArrayList<? extends EAObject>) store.getChildren();
        assertEquals(6, children.size());
        assertEquals("http://localhost:18089/store-server/catalog/wine", children.get(0).getObjectDescription());
        assertEquals("http://localhost:18089/store-server/catalog/beer", store.getCategoryUrl("beer"));
        assertEquals("http://localhost:18089/store-server", store.getApiUrl());
        // the body is kept in the JSON cache under the key after "module"
        assertNotNull(manager.getJSONMemoryCache().get(manager.getJSONKey(url)));
    }

    @Test
    public void theImageCacheCountsKilobytesAndIsPassedOverWhenCachingIsOff() throws Exception {
        ApiProxyServer.startShared();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EANetworkingManager manager = new EANetworkingManager(activity);
        String url = "http://localhost:18089/images/shop.png";
        Bitmap stale = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        manager.getImageMemoryCache().put(EANetworkingManager.getImageKey(url), stale);
        // The cache counts kilobytes: a 64 by 64 ARGB_8888 bitmap takes 64 × 64 × 4 = 16384 bytes,
        // which is 16.
        assertEquals(16, manager.getImageMemoryCache().size());

        // caching off: the image is downloaded again and replaces the cached one
        ImageView view = new ImageView(activity);
        manager.requestDataAsImage(activity, url, view, false);
        // Waits until the entry under the same key is no longer the stale bitmap, which shows the
        // download replaced it.
        AppHost.await(() -> manager.getImageMemoryCache().get(EANetworkingManager.getImageKey(url)) != stale);
        assertNotSame(stale, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void aProgressControllerWithoutAContextShowsAndHidesNothing() {
        // With a null context, show, hide and dismissDialog must run without throwing and leave
        // nothing visible.
        EAProgressViewController progress = new EAProgressViewController(null);
        progress.show();
        progress.hide();
        assertFalse(progress.isVisible());
        progress.dismissDialog();
    }
}
