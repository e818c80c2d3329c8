package com.solberen.android.easyapp.modules.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

/**
 * This class is used to load and display a web page that is relevant to whichever module item the user
 * has clicked.  It implements the EAOnBackOnHomeButtonListener interface so that it can handle back button
 * and home button presses.
 * @see com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener
 */
public class EAMavnModuleWebViewFragment extends EAUIFragment
        implements EAOnBackOnHomeButtonListener{
    /**
     * The WebView is set in onCreateView and used from onStart on, so the view must be created
     * before the fragment starts.
     */
    private WebView mWebView;
    protected EAObject mWebViewData;
    private EAProgressViewController mProgressViewController;
    public static final String EA_FRAGMENT_CAME_FROM_FACEBOOK_IDENTIFIER = "cameFromFacebook";
    private boolean mCameFromFacebook;


    /**
     * This method is called when the activity is created.  Used to initialize fragment data.
     * @param savedInstanceState If the fragment is being recreated from a previous save state, this is the state data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCameFromFacebook = false;
        // Requires a "data" argument; the saved state then replaces it on recreation.
        mWebViewData = (EAObject) getArguments().getParcelable("data");
        if(savedInstanceState != null){
            // After a recreation, the saved item and the Facebook flag override the arguments and
            // the reset above.
            mWebViewData = (EAObject) savedInstanceState.getParcelable("data");
            mCameFromFacebook = savedInstanceState.getBoolean(EA_FRAGMENT_CAME_FROM_FACEBOOK_IDENTIFIER);
        }
    }

    /**
     * This method is called when the fragment's view is created.  It loads the view into the fragment.
     * @param inflater the LayoutInflater for the inflating the view.
     * @param container the container for the the view's container.
     * @param savedInstanceState If the fragment is being recreated from a previous save state, this is the state data.
     * @return the completely loaded inflated fragment view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mWebView = (WebView) rootView.findViewById(R.id.fragment_list_webview);
        mProgressViewController = new EAProgressViewController(getActivity());

        return rootView;
    }

    /**
     * This method is called when the activity is started.  Used to configure the web view and load the
     * module item's page when the web view has none yet.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onStart(){
        super.onStart();
        // set specific setting for the web page prior to loading
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed for the page itself and for the HTMLOUT bridge registered below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebViewClient(new mavnWebClient());
        // The name "HTMLOUT" must match the window.HTMLOUT call injected in onPageFinished.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        // The object description holds the page URL to load, and it is also the base page compared
        // against in onPageFinished. It is loaded only into a new web view, so a start after the
        // user left for the dialer or maps keeps the page they were on.
        if (mWebView.getUrl() == null)
            mWebView.loadUrl(mWebViewData.getObjectDescription());
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the WebView still handle the touch; the focus request lets
                // its input fields take keyboard input.
                v.performClick();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * This method is called before the activity is destroyed.  Used to save fragment data states so they can be
     * reloaded at a later time.
     * @param outState Use this to store data needed for later retrieval.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("data", mWebViewData);
        outState.putBoolean(EA_FRAGMENT_CAME_FROM_FACEBOOK_IDENTIFIER, mCameFromFacebook);
    }

    /**
     * This method is called to determine the layout for this fragment.
     * @return The layout resource id for the layout.
     */
    @Override
    public int getLayoutId(){
        return R.layout.child_webview;
    }

    /**
     * This method is called whenever the app's back button is pressed.
     * If there is a page that can go backwards in WebView history, then that operation will be returned to the previous HTML page.
     * @return boolean indicating whether this method handled the back action or not.
     */
    @Override
    public boolean onBackButtonPressed(){
        boolean handled;

        // Back steps through the WebView history first, and only when that history is empty does
        // the parent handle it.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }
        else {
            handled = false;
        }

        return handled;
    }

    /**
     * This method is called to determine the behavior that will happen when the home button is pressed.  The
     * fragment does not handle the home button itself.
     * @return boolean indicating whether the fragment handled the home button operation (true), or whether the fragment's
     * parent performed the operation (false).
     */
    @Override
    public boolean onHomeButtonPressed(){
        return false;

    }

    /**
     * This class is used to resolve URLs in the WebView.
     *
     */
    private class mavnWebClient extends WebViewClient {
        /**
         * This method is called when the page starts loading within the WebView.  The progress indicator is
         * started in this method.
         * @param view the WebView that is loading
         * @param url the URL being loaded
         * @param favicon the favicon of the page
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            mProgressViewController.show();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            mProgressViewController.hide();
            //this section deals with returning from social login through back buttons

            //if the page url contains facebook.com
            if(url.contains("facebook.com")) {
                //register that the user is coming from facebook
                mCameFromFacebook = true;

                //passes the body html of the page to the HTMLOUT interface
                mWebView.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementsByTagName('body')[0].innerHTML);");
            }

            //check if the user came from facebook and has returned to the base page of this fragment
            if (mCameFromFacebook && url.equalsIgnoreCase(mWebViewData.getObjectDescription())) {
                mCameFromFacebook = false;
                //alert user to return to launch page.
                Toast toast = Toast.makeText(getActivity(), "Please press Facebook Login button to complete login process.", Toast.LENGTH_LONG);
                toast.show();
            }

        }

        /**
         * This method opens telephone links in the dialer and Google Maps links in the Maps app when available.
         * @param view the WebView that is loading the URL
         * @param url the URL to be loaded
         * @return true if the URL was handled here, false to let the WebView load it
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean handled;

            // If the URL contains a telephone number
            if( url.contains("tel:") ) {
                if (EAUtils.isIntentAvailable(getActivity(), Intent.ACTION_DIAL)) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(dialIntent);
                    handled = true;
                }
                else {
                    handled = false;
                }
            }
            else if(url.contains("maps.google.com")) {
                // If Google Maps is installed, have it show up in the map
                if(EAUtils.isIntentAvailable(getActivity(), Intent.ACTION_SEND) && EAUtils.isGoogleMapsInstalled(getActivity()) ) {
                    Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    googleMapsIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                    startActivity(googleMapsIntent);
                    handled = true;
                }
                else {
                    handled = false;
                }
            }
            else {
                handled = false;
            }

            return handled;
        }
    }

    class MyJavaScriptInterface
    {
        @JavascriptInterface
        public void showHTML(String html)
        {
            // An empty body is taken to mean the Facebook step produced no page, so the base URL
            // is loaded again.
            if (html.equals("")) {
                mWebView.loadUrl(mWebViewData.getObjectDescription());
            }
        }
    }


}
