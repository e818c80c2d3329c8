/*
 * Sets up the Shopify store screen on top of the shared integrated store fragment: it applies the
 * navigation bar color, hides the home arrow and sets a logo path derived from a module setting.
 * It then loads the saved promo code and cart from the default shared preferences into static
 * fields of EAShopifyStoreModule, so they are restored each time the view is created. The
 * lifecycle overrides only pass through to the base class.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.fragments.superfragments.EAIntegratedStoreModuleFragment;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.google.gson.Gson;
import com.shopify.buy.model.Cart;

public class EAShopifyStoreModuleFragment extends EAIntegratedStoreModuleFragment
{
    /////////////////////////////////////////////////////
    // Constructor
    //
    /////////////////////////////////////////////////////
    public EAShopifyStoreModuleFragment()
    {
        // The base store fragment receives the store type string "shopify".
        super("shopify");
    }

    /////////////////////////////////////////////////////
    // onCreateView
    //
    /////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        //Set the action bar color
        int abBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EANavigationBarTintColor"));
        mParentActivity.setActionBarBackgroundColor(abBackgroundColor);

        mParentActivity.homeButtonHideArrow();

        //Set the logo
        String logoImageName = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EANavigationBarTitleView");
        // The logo name from the setting is placed under a fixed prefix folder path.
        logoImageName = "apps/<va>/"+logoImageName;
        // With a setting "logo.png" the path becomes "apps/<va>/logo1024.png"; a name with no '.'
        // (or no setting) gets "1024" at its end.
        int periodPosition = logoImageName.indexOf('.');
        // indexOf finds the first period, so "my.logo.png" becomes "apps/<va>/my1024.logo.png".
        if (periodPosition < 0) {
            // With no period, the position is the length, so the second substring is empty and
            // "1024" is appended at the end.
            periodPosition = logoImageName.length();
        }
        logoImageName = logoImageName.substring(0,periodPosition) + "1024" + logoImageName.substring(periodPosition);
        mParentActivity.setActionBarLogo(logoImageName);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        //Set the promo code
        String savedShopifyPromoCode = settings.getString("nativeShopifyPromoCode", null);
        if(savedShopifyPromoCode != null)
        {
            // A missing stored code leaves the static promo code as it was, rather than clearing
            // it.
            EAShopifyStoreModule.promoCode = savedShopifyPromoCode;
        }
        //Set the current shopify cart to the retrieved shopify cart
        Gson gson = new Gson();
        String json = settings.getString("nativeShopifyCart", null);
        if(json != null)
        {
            // The stored JSON is deserialized with Gson on each view creation, replacing whatever
            // cart the static field held in memory.
            EAShopifyStoreModule.nativeShopifyCart = gson.fromJson(json, Cart.class);
        }
        else
        {
            // Without a saved cart, a fresh empty Cart is used.
            EAShopifyStoreModule.nativeShopifyCart = new Cart();
        }

        return view;
    }

    /////////////////////////////////////////////////////
    // onPause
    //
    /////////////////////////////////////////////////////
    @Override
    public void onPause()
    {
        // Only delegates to the base class, so the cart is not written back to preferences here.
        super.onPause();
    }

    /////////////////////////////////////////////////////
    // onResume
    //
    /////////////////////////////////////////////////////
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /////////////////////////////////////////////////////
    // onDestroy
    //
    /////////////////////////////////////////////////////
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
