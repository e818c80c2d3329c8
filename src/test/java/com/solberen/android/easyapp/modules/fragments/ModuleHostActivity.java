package com.solberen.android.easyapp.modules.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.gms.analytics.ecommerce.Product;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseApplication;
import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.managers.EANotificationManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host the module screens need, for tests: the shipped app 2674 from the assets, the
 * application's managers, and a record of the fragments it was asked to open and of the home arrow.
 */
public class ModuleHostActivity extends AppCompatActivity implements EABaseActivityInterface {

    final ArrayList<String> loadedFragments = new ArrayList<>();
    final ArrayList<Bundle> loadedParams = new ArrayList<>();
    boolean arrowShown;

    private EAVirtualApp mVirtualApp;
    private final EANotificationManager mNotificationManager = new EANotificationManager(this);

    /** Adds the tab fragment of the shipped app's module with that class name. */
    EAUIFragment showModule(EAUIFragment fragment, String moduleClassName) {
        for (Bundle bundle : getModuleBundles()) {
            if (moduleClassName.equals(bundle.getString("moduleClassName"))) {
                fragment.setArguments(bundle);
            }
        }
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The fragment's list once its data has arrived. */
    static ListView awaitList(EAUIFragment fragment) throws InterruptedException {
        final ListView list = (ListView) fragment.getView().findViewById(R.id.fragment_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    @Override
    public EAVirtualApp getCurrentVirtualApp() {
        if (mVirtualApp == null) {
            try {
                mVirtualApp = new EAVirtualApp(EAAssetManager.getTextAsString(this, null, "apps/2674/config.json"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return mVirtualApp;
    }

    @Override
    public void loadFragment(EAUIFragment sender, String fragmentClassName, String previousFragmentTag, Bundle params, int enterAnimation, int exitAnimation, boolean slideTitle) {
        loadedFragments.add(fragmentClassName);
        loadedParams.add(params);
    }

    @Override
    public String getRootResourceDirectory() { return null; }
    @Override
    public EAAssetManager getAssetManager() { return ((EABaseApplication) getApplication()).getAssetManager(); }
    @Override
    public EANetworkingManager getNetworkingManager() { return ((EABaseApplication) getApplication()).getNetworkingManager(); }
    @Override
    public EANotificationManager getNotificationManager() { return mNotificationManager; }
    @Override
    public String getPhysicalAppID() { return "2674"; }
    @Override
    public ArrayList<Bundle> getModuleBundles() { return getCurrentVirtualApp().getBundleArray(); }
    @Override
    public void homeButtonHideArrow() { arrowShown = false; }
    @Override
    public void homeButtonShowArrow() { arrowShown = true; }

    @Override public void loadDialogFragment(EAUIDialogFragment newFragment, String newFragmentTag, String previousFragmentTag, Bundle params, int enterAnimation, int exitAnimation, boolean slideTitle) { }
    @Override public void removeFragment(String tag) { }
    @Override public double getUserLatitude() { return 0; }
    @Override public double getUserLongitude() { return 0; }
    @Override public void loadSettingsFragment(Bundle params) { }
    @Override public void setActionBarLogo(String newTitle) { }
    @Override public void setActionBarBackgroundColor(int newHexColor) { }
    @Override public void setActionBarTitleColor(int newHexColor) { }
    @Override public void setActionBarTitleFont(String fontName) { }
    @Override public void setToolbarTitle(String title) { }
    @Override public void setBinnysToolbarTitle(String title) { }
    @Override public void setToolbarLogo(Drawable logoDrawable) { }
    @Override public void hideToolbarLogo() { }
    @Override public void hideToolbarTitle() { }
    @Override public void goToReceipt() { }
    @Override public void removeHamburgerMenuItem(boolean hidden) { }
    @Override public void goHomeFromReceipt() { }
    @Override public void sendDetailedEcommerceTrackingEvent(ArrayList<Product> products) { }
    @Override public void sendECommerceTrackingEvent(String action, EAStore store) { }
    @Override public void sendTrackerScreen(String screenName) { }
    @Override public DrawerLayout getDrawerLayout() { return null; }
    @Override public void selectDrawerItem(MenuItem item) { }
}
