package com.solberen.android.easyapp.modules.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.analytics.ecommerce.Product;
import com.solberen.android.easyapp.R;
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

/**
 * Test host for store screens until the main screen comes into the build: it shows one fragment
 * with the shipped app (2674) as its virtual app and keeps the fragment loads and e-commerce events
 * it is sent.
 */
public class StoreTestHost extends AppCompatActivity implements EABaseActivityInterface {

    public final ArrayList<String> loadedFragments = new ArrayList<>();
    public final ArrayList<Bundle> loadedParams = new ArrayList<>();
    public final ArrayList<Object[]> ecommerceEvents = new ArrayList<>();
    private EAVirtualApp mVirtualApp;
    private EANetworkingManager mNetworkingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        try {
            mVirtualApp = new EAVirtualApp(EAAssetManager.getTextAsString(this, null, "apps/2674/config.json"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mNetworkingManager = new EANetworkingManager(this);
    }

    /** Shows fragment with args, built as the main screen builds its tabs. */
    public <T extends Fragment> T show(T fragment, Bundle args) {
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The tab arguments the shipped app gives the module with this id. */
    public Bundle moduleArguments(String moduleID) {
        for (Bundle bundle : mVirtualApp.getBundleArray()) {
            if (moduleID.equals(bundle.getString("moduleID"))) {
                return bundle;
            }
        }
        return null;
    }

    @Override public void loadFragment(EAUIFragment newFragment, String newFragmentTag, String previousFragmentTag, Bundle params, int enterAnimation, int exitAnimation, boolean slideTitle) {
        loadedFragments.add(newFragmentTag);
        loadedParams.add(params);
    }
    @Override public void sendECommerceTrackingEvent(String action, EAStore store) { ecommerceEvents.add(new Object[]{action, store}); }
    @Override public EAVirtualApp getCurrentVirtualApp() { return mVirtualApp; }
    @Override public EANetworkingManager getNetworkingManager() { return mNetworkingManager; }
    @Override public String getPhysicalAppID() { return "2674"; }
    @Override public String getRootResourceDirectory() { return null; }
    @Override public void loadDialogFragment(EAUIDialogFragment newFragment, String newFragmentTag, String previousFragmentTag, Bundle params, int enterAnimation, int exitAnimation, boolean slideTitle) {}
    @Override public void removeFragment(String tag) {}
    @Override public double getUserLatitude() { return 0; }
    @Override public double getUserLongitude() { return 0; }
    @Override public EAAssetManager getAssetManager() { return null; }
    @Override public EANotificationManager getNotificationManager() { return null; }
    @Override public void loadSettingsFragment(Bundle params) {}
    @Override public ArrayList<Bundle> getModuleBundles() { return null; }
    @Override public void setActionBarLogo(String newTitle) {}
    @Override public void setActionBarBackgroundColor(int newHexColor) {}
    @Override public void setActionBarTitleColor(int newHexColor) {}
    @Override public void setActionBarTitleFont(String fontName) {}
    @Override public void setToolbarTitle(String title) {}
    @Override public void setBinnysToolbarTitle(String title) {}
    @Override public void setToolbarLogo(Drawable logoDrawable) {}
    @Override public void hideToolbarLogo() {}
    @Override public void hideToolbarTitle() {}
    @Override public void homeButtonHideArrow() {}
    @Override public void homeButtonShowArrow() {}
    @Override public void goToReceipt() {}
    @Override public void removeHamburgerMenuItem(boolean hidden) {}
    @Override public void goHomeFromReceipt() {}
    @Override public void sendDetailedEcommerceTrackingEvent(ArrayList<Product> products) {}
    @Override public void sendTrackerScreen(String screenName) {}
    @Override public DrawerLayout getDrawerLayout() { return null; }
    @Override public void selectDrawerItem(MenuItem item) {}
}
