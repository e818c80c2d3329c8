package com.solberen.android.easyapp.modules.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.fragments.EAWebViewClient;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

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
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        }
        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mUrl = getArguments().getString("urlkey");
        mWebViewTitle = getArguments().getString("webviewTitle");

        setupActionBar(view);

        WebView webView = (WebView) view.findViewById(R.id.connect_detail_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new EAWebViewClient(mFragmentPath, (AppCompatActivity) getActivity(),
                new EAProgressViewController(getActivity()), webView));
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
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);

        int navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));
        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(mWebViewTitle);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbar.getHeight();
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
