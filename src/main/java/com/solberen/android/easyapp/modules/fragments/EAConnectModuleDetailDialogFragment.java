/*
 * Shows a web page full-screen under a fake toolbar whose back arrow closes the dialog.
 * newInstance stores the caller's bundle as the fragment's arguments. onCreateView then reads the
 * "urlkey" and "webviewTitle" arguments, styles the toolbar through EAFullScreenDialogs with the
 * app's navigation-bar colours, and loads the page in a WebView with JavaScript on. onCreateDialog
 * supplies the white, full-screen window that holds the view.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.fragments.EAWebViewClient;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

/**
 * A full-screen page showing the web page of the "urlkey" argument, under a bar titled with the
 * "webviewTitle" argument whose back arrow closes it.
 */
public class EAConnectModuleDetailDialogFragment extends EAUIDialogFragment {

    private String mUrl;
    private String mWebViewTitle;

    public static EAConnectModuleDetailDialogFragment newInstance(Bundle b) {
        EAConnectModuleDetailDialogFragment frag = new EAConnectModuleDetailDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return EAFullScreenDialogs.create(getActivity(), Color.WHITE, R.style.BinnysPopupAnimation2);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view from the base class must contain connect_detail_webview and the fake toolbar's
        // views, or the lookups below return null and the calls on them throw.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // getArguments must be non-null here, so the fragment has to be made with newInstance and
        // a bundle.
        mUrl = getArguments().getString("urlkey");
        mWebViewTitle = getArguments().getString("webviewTitle");

        setupActionBar(view);

        WebView webView = (WebView) view.findViewById(R.id.connect_detail_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new EAWebViewClient(mFragmentPath, (AppCompatActivity) getActivity(),
                new EAProgressViewController(getActivity()), webView));
        // A missing "urlkey" leaves the WebView empty instead of failing.
        if (mUrl != null) {
            webView.loadUrl(mUrl);
        }
        return view;
    }

    @Override
    public int getLayoutId() {
        return R.layout.connect_module_detail;
    }

    private void setupActionBar(View view) {
        // The bar colour is the app-wide setting (null view-controller and module ids), while the
        // title colour is looked up under this module's own identifiers.
        int navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));
        EAFullScreenDialogs.styleFakeToolbar(view, getActivity(), navbarTintColor, fontColor, mWebViewTitle);

        view.findViewById(R.id.fake_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
