package com.solberen.android.easyapp.modules.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host the Binny's screens need, for tests: the main screen's layout (toolbar, title), a small
 * app 2669 read from the root folder in the test resources, the application's managers, a position
 * in Chicago, and a record of the toolbar title it was given.
 */
public class BinnysHostActivity extends AppCompatActivity implements EABaseActivityInterface {

    String binnysToolbarTitle;

    private EAVirtualApp mVirtualApp;
    private final EANotificationManager mNotificationManager = new EANotificationManager(this);

    /** The root folder holding bootstrap.json and apps/2669/ (config and background image). */
    static String rootFolder() {
        return new File(BinnysHostActivity.class.getResource("/binnys/bootstrap.json").getPath()).getParent() + File.separator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lo_main);
    }

    /** Adds a tab fragment with the arguments the Binny's tab host gives it. */
    <T extends EAUIFragment> T showTab(T fragment, String moduleClassName, String moduleID, String title) {
        Bundle args = new Bundle();
        args.putString("moduleClassName", moduleClassName);
        args.putString("moduleIdentifier", moduleClassName + moduleID + "0");
        args.putString("moduleID", moduleID);
        args.putString("moduleTitle", title);
        args.putString("fragmentPath", "Binnys");
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment).commitNow();
        return fragment;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override
    public EAVirtualApp getCurrentVirtualApp() {
        if (mVirtualApp == null) {
            try {
                mVirtualApp = new EAVirtualApp(EAAssetManager.getTextAsString(this, rootFolder(), "apps/2669/config.json"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return mVirtualApp;
    }

    @Override
    public String getRootResourceDirectory() { return rootFolder(); }
    @Override
    public String getPhysicalAppID() { return "2669"; }
    @Override
    public double getUserLatitude() { return 41.9; }
    @Override
    public double getUserLongitude() { return -87.65; }
    @Override
    public void setBinnysToolbarTitle(String title) { binnysToolbarTitle = title; }
    @Override
    public EAAssetManager getAssetManager() { return ((EABaseApplication) getApplication()).getAssetManager(); }
    @Override
    public EANetworkingManager getNetworkingManager() { return ((EABaseApplication) getApplication()).getNetworkingManager(); }
    @Override
    public EANotificationManager getNotificationManager() { return mNotificationManager; }
    @Override
    public ArrayList<Bundle> getModuleBundles() { return getCurrentVirtualApp().getBundleArray(); }

    @Override public void loadFragment(EAUIFragment newFragment, String newFragmentTag, String previousFragmentTag, Bundle params, int enterAnimation, int exitAnimation, boolean slideTitle) { }
    @Override public void loadDialogFragment(EAUIDialogFragment newFragment, String newFragmentTag, String previousFragmentTag, Bundle params, int enterAnimation, int exitAnimation, boolean slideTitle) { }
    @Override public void removeFragment(String tag) { }
    @Override public void loadSettingsFragment(Bundle params) { }
    @Override public void setActionBarLogo(String newTitle) { }
    @Override public void setActionBarBackgroundColor(int newHexColor) { }
    @Override public void setActionBarTitleColor(int newHexColor) { }
    @Override public void setActionBarTitleFont(String fontName) { }
    @Override public void setToolbarTitle(String title) { }
    @Override public void setToolbarLogo(Drawable logoDrawable) { }
    @Override public void hideToolbarLogo() { }
    @Override public void hideToolbarTitle() { }
    @Override public void homeButtonHideArrow() { }
    @Override public void homeButtonShowArrow() { }
    @Override public void goToReceipt() { }
    @Override public void removeHamburgerMenuItem(boolean hidden) { }
    @Override public void goHomeFromReceipt() { }
    @Override public void sendDetailedEcommerceTrackingEvent(ArrayList<Product> products) { }
    @Override public void sendECommerceTrackingEvent(String action, EAStore store) { }
    @Override public void sendTrackerScreen(String screenName) { }
    @Override public DrawerLayout getDrawerLayout() { return null; }
    @Override public void selectDrawerItem(MenuItem item) { }
}
