/*
 * Shows a specials page in a web view with zoom and wide-viewport layout turned off. dataReceived
 * reads a base URL and an optional "Custom Javascript" attribute from the widget before the base
 * class takes the widget. The URL to load is made by putting the app ID in the first "%@" of the
 * base URL and the module ID in every remaining one. The base URL is saved with the instance
 * state, and the script is passed to loadUrl each time a page finishes loading.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solberen.android.easyapp.base.fragments.EAWebViewClient;
import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.models.EAAttribute;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EASpecialsModuleItem;

public class EASpecialsModuleFragment extends EAWebViewFragment {

    private String mSpecialsUrl = "";

    /**
     * Bundle key under which mSpecialsUrl is saved and restored.
     */
    private String PARCEL_SPECIALS_URL = "specials";
    /**
     * Stays empty when no attribute is named "Custom Javascript"; an empty value means nothing
     * extra is loaded after a page.
     */
    private String mJavascriptFormat = "";

    public EASpecialsModuleFragment() {
        super(false, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // We have to call the web view once before the setSupportZoom gets called
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setUseWideViewPort(false);
        return view;
    }

    @Override
    public void dataReceived(@Nullable EAWidget widget) {
        mSpecialsUrl = (String) widget.getWidget_type_config().get("EASpecialsBaseUrl");
        // Every trait and attribute is checked, so when several match, the last one found wins.
        for (EATrait trait : widget.getTraits()) {
            for (EAAttribute attribute : trait.getAttributes()) {
                if (attribute.getAttributeName().equals("Custom Javascript")) {
                    mJavascriptFormat = attribute.getAttributeValue();
                }
            }
        }
        // Called after both fields are set, so the superclass call runs with them in place.
        super.dataReceived(widget);
    }

    @Override
    public String determineDataToLoadFromObject(EAObject dataObject) {
        EASpecialsModuleItem item = (EASpecialsModuleItem) dataObject;
        // A base of "a/%@/b/%@" becomes "a/<app ID>/b/%@" and then "a/<app ID>/b/<module ID>"; the
        // data object does not change the result.
        String url = mSpecialsUrl.replaceFirst("%@", mParentActivity.getPhysicalAppID());
        return url.replace("%@", mModuleID);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the URL is restored; mJavascriptFormat starts empty again until dataReceived runs.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PARCEL_SPECIALS_URL)) {
                mSpecialsUrl = savedInstanceState.getString(PARCEL_SPECIALS_URL);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PARCEL_SPECIALS_URL, mSpecialsUrl);
    }

    @Override
    public EAWebViewClient getClient() {
        // Wraps the standard client so the custom script also runs after each finished page.
        return new EAWebViewClient(getFragmentPath(), (AppCompatActivity)getActivity(), mProgressViewController, mWebView){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String javascript = mJavascriptFormat;
                // A null or empty value skips the call.
                if (javascript != null && javascript.length() > 0) {
                    view.loadUrl(mJavascriptFormat);
                }
            }
        };
    }
}
