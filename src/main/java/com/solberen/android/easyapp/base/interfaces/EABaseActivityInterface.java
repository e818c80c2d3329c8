package com.solberen.android.easyapp.base.interfaces;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.managers.EANotificationManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;
import com.google.android.gms.analytics.ecommerce.Product;

import java.util.ArrayList;

/**
 * Host activity contract that fragments use for navigation, toolbar and drawer control, location,
 * analytics tracking and shared managers.
 */
public interface EABaseActivityInterface {

    /**
     * Retrieves the root resource directory for the app as a String
     * @return A String representing the path of the resource directory for the virtual app.
     */
    String getRootResourceDirectory();

    /**
     * Gets the curent virtual app
     * @return An EAVirtualApp object for the current active app
     */
    EAVirtualApp getCurrentVirtualApp();

    /**
     * Loads a fragment and sets the container view for it.
     */
    void loadFragment(EAUIFragment sender, String fragmentClassName, String toCloseFragmentClassName, Bundle params, int enterAnimation, int exitAnimation, boolean addToBackStack);

    /**
     * Loads a dialog as a Fragment
     */
    void loadDialogFragment(EAUIDialogFragment sender, String fragmentClassName, String toCloseFragmentClassName, Bundle params, int enterAnimation, int exitAnimation, boolean addToBackStack);

    /**
     * Removes the fragment from the current fragments container
     */
    void removeFragment(String tag);

    /**
     * Gets the user's current latitude
     */
    double getUserLatitude();

    /**
     * Gets the user's current longitude
     */
    double getUserLongitude();

    /**
     * Gets the AssetManager specifically tracking this apps assets
     * @return The EAAssetManager tracking this app
     */
    EAAssetManager getAssetManager();

    /**
     * Gets the physical app ID specific to this app
     * @return Returns the physical app ID as a String
     */
    String getPhysicalAppID();

    /**
     * Gets the NotificationManager for Notifications services required for this app
     * @return The EANotificationManager object that manages notification services for this app
     */
    EANotificationManager getNotificationManager();

    /**
     * Loads the settings provided by the params bundle
     * @param params Parameters bundled for the settings fragment
     */
    void loadSettingsFragment(Bundle params);

    /**
     * returns the bundles for all the modules of this app
     */
    ArrayList<Bundle> getModuleBundles();

    /**
     * Sets the logo for the app action bar
     */
    void setActionBarLogo(String logoFilepath);

    /**
     * Sets the background color of the action bar for the app
     */
    void setActionBarBackgroundColor(int newHexColor);

    /**
     * Sets the color for the app title in the action bar
     */
    void setActionBarTitleColor(int newHexColor);

    /**
     * Sets the font name for the app action bar title.
     */
    void setActionBarTitleFont(String fontName);

    /**
     * Sets the text shown as the toolbar title.
     */
    void setToolbarTitle(String title);

    void setBinnysToolbarTitle(String title);

    /**
     * Replaces the toolbar logo with the given drawable.
     */
    void setToolbarLogo(Drawable logoDrawable);

    void hideToolbarLogo();

    /**
     * Sets the title to hidden in the app action bar
     */
    void hideToolbarTitle();

    /**
     * Hides the back arrow on the home button; homeButtonShowArrow restores it.
     */
    void homeButtonHideArrow();

    void homeButtonShowArrow();

    void goToReceipt();

    /**
     * The flag selects whether the hamburger menu item is hidden.
     */
    void removeHamburgerMenuItem(boolean hidden);

    void goHomeFromReceipt();

    EANetworkingManager getNetworkingManager();

    /**
     * Reports a detailed e-commerce tracking event for the given list of products.
     */
    void sendDetailedEcommerceTrackingEvent(ArrayList<Product> products);

    void sendECommerceTrackingEvent(String transactionAmount, EAStore store);

    void sendTrackerScreen(String screenName);

    DrawerLayout getDrawerLayout();

    void selectDrawerItem(MenuItem item);
}
