package com.solberen.android.easyapp.base.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.util.ArrayList;

/**
 * A screen that shows one page in a web view. A leaf gets its object in the "data" argument; a
 * module tab requests its module data when it starts and shows its first child. What is loaded
 * is determineDataToLoadFromObject of that object: a URL, or HTML when the fragment was made to
 * show HTML.
 */
public abstract class EAWebViewFragment extends EAUIFragment implements EAWdgetDataJsonResponseCallback {

    protected WebView mWebView;
    protected EAObject mWebViewData;
    protected EAProgressViewController mProgressViewController;

    /** True: the object becomes HTML shown in the page; false: it gives the URL to load. */
    private final boolean mHtmlContent;
    /**
     * The one-argument constructor turns zoom on.
     */
    private final boolean mZoomEnabled;
    /**
     * False while the current web view has shown nothing yet; onStart loads only then.
     */
    private boolean mLoaded = false;

    public EAWebViewFragment(boolean htmlContent) {
        this(htmlContent, true);
    }

    public EAWebViewFragment(boolean htmlContent, boolean zoomEnabled) {
        mHtmlContent = htmlContent;
        mZoomEnabled = zoomEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressViewController = new EAProgressViewController(getActivity());
        // When neither the saved state nor the arguments hold an object, onStart requests the
        // module data.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null && state.containsKey(PARCEL_DATA)) {
            mWebViewData = state.getParcelable(PARCEL_DATA);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.child_webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.fragment_list_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(mZoomEnabled);
        settings.setBuiltInZoomControls(mZoomEnabled);
        mWebView.setWebViewClient(getClient());
        // A newly made web view is empty, so onStart must load again even if an earlier view had
        // loaded.
        mLoaded = false;
        return view;
    }

    /**
     * Shows the object this screen was given, or requests the module's data.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Returning from stop with the same view does not reload the page or request the data
        // again.
        if (mLoaded) {
            return;
        }
        if (mWebViewData != null) {
            loadWebViewFromDataObject();
        } else {
            String appID = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                    mViewControllerIdentifier, mModuleIdentifier, "EAAppID");
            // The model class name is the models package plus the module class name. The reply
            // arrives in dataReceived.
            mParentActivity.getNetworkingManager().requestDataAsString(getActivity(),
                    EAUtils.createUrl(getActivity(), appID, mModuleID),
                    "com.solberen.android.easyapp.modules.models." + mModuleClassName, this,
                    mModuleNetworkCacheEnabled, getUserVisibleHint());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mProgressViewController != null) {
            mProgressViewController.hide();
        }
    }

    /**
     * Shows the widget's first child; a widget that could not be read gives a message.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        ArrayList<?> children = widget == null ? null : widget.getChildren();
        if (children == null || children.isEmpty()) {
            // Without an activity the fragment is detached, so only the toast is skipped.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "The content could not be loaded.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Only the first child is shown; the cast needs the children to be EAObjects.
        mWebViewData = (EAObject) children.get(0);
        loadWebViewFromDataObject();
    }

    protected void loadWebViewFromDataObject() {
        // Nothing is loaded and mLoaded stays false, so the next onStart tries again.
        if (mWebView == null || mWebViewData == null) {
            return;
        }
        mLoaded = true;
        String data = determineDataToLoadFromObject(mWebViewData);
        if (mHtmlContent) {
            // The base URL lets relative links such as style.css resolve against the virtual app's
            // assets.
            mWebView.loadDataWithBaseURL(EAAssetManager.getWebViewBaseURL(
                    mParentActivity.getCurrentVirtualApp().getVirtualAppID()), data, "text/html", "UTF-8", null);
        } else {
            mWebView.loadUrl(data);
        }
    }

    /**
     * What the web view shows for the object; by default its description, a URL.
     */
    public String determineDataToLoadFromObject(EAObject dataObject) {
        return dataObject.getObjectDescription();
    }

    public EAWebViewClient getClient() {
        // Call only after mWebView is set. The cast needs the activity to be an AppCompatActivity.
        return new EAWebViewClient(getFragmentPath(), (AppCompatActivity) getActivity(), mProgressViewController, mWebView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null. containsKey is then true and mWebViewData reads back null, so
        // onStart requests the data again.
        outState.putParcelable(PARCEL_DATA, mWebViewData);
    }
}
