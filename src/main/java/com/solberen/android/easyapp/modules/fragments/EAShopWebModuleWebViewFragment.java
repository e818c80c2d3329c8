/*
 * Shows shop web content in a web view, loading the description string of the given data object
 * and keeping every followed link inside the same WebView through its own client. getClient hands
 * the base fragment a ShopWebViewClient built from this fragment's path, activity, progress
 * controller and WebView.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.solberen.android.easyapp.base.fragments.EAWebViewClient;
import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.models.EAObject;

public class EAShopWebModuleWebViewFragment extends EAWebViewFragment
{
    /////////////////////////////////////////////////////////////
    // Constructor
    //
    /////////////////////////////////////////////////////
    public EAShopWebModuleWebViewFragment() {super(false);}


    /////////////////////////////////////////////////////////////
    // onSaveInstanceState
    //
    /////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState) {super.onSaveInstanceState(outState);}

    /////////////////////////////////////////////////////////////
    // determineDataToLoadFromObject
    //
    /////////////////////////////////////////////////////
    @Override
    public String determineDataToLoadFromObject(EAObject dataObject)
    {
        // The string that the base fragment loads is the object's description, not a separate URL
        // field.
        return dataObject.getObjectDescription();
    }

    /////////////////////////////////////////////////////////////
    // getClient
    //
    /////////////////////////////////////////////////////
    @Override
    public EAWebViewClient getClient()
    {
        // A new client is created on each call, sharing this fragment's progress controller and
        // WebView.
        return new ShopWebViewClient(getFragmentPath(), (AppCompatActivity)getActivity(), mProgressViewController, mWebView);
    }

    /**
     * Inner class rather than static, so it can be created with the fragment's fields.
     */
    class ShopWebViewClient extends EAWebViewClient
    {
        ShopWebViewClient(String fragmentPath, AppCompatActivity activity, EAProgressViewController progressViewController, WebView webView)
        {
            super(fragmentPath, activity, progressViewController, webView);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The base class's decision is ignored: its side effects run, but the URL is always
            // loaded in this same view.
            super.shouldOverrideUrlLoading(view, url);
            view.loadUrl(url);
            // Returning true tells the WebView that the load was handled here, so the system never
            // hands the link to a browser.
            return true;
        }
    }


}
