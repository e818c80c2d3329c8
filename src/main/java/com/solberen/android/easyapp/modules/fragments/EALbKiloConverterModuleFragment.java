package com.solberen.android.easyapp.modules.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 *This class handles displaying a WebView pointed to the Weight Converter Widget.
 */
public class EALbKiloConverterModuleFragment extends EAWebViewFragment{
    /**
     * Holds the root view returned by the parent so onCreateView can return it after setting up
     * the WebView.
     */
    private View view;
    /**
     * An empty string, not null, so determineDataToLoadFromObject can call replace on it before
     * any data has arrived.
     */
    private String mConverterUrl = "";
    /**
     * Bundle key used to carry the converter URL across state saves.
     */
    private static final String CONVERTER_URL = "lbtokiloconverterurl";

    /**
     * The EALbKiloConverterModuleFragment class constructor.
     */
    public EALbKiloConverterModuleFragment(){

        // Invoke the super constructor to indicate we will be supplying the full web page URL
        super(false,false);
    }

    /**
     * This method is called when the data has been received from the API and is ready to be displayed.
     * It generates the URL, loads the web view, and also modifies the toolbar layout to suit the module.
     * @param widgetObject the data received from the API in the form of a EAWidget
     */
    @Override
    public void dataReceived(EAWidget widgetObject) {
        // The tab layout belongs to the activity and may be missing, so it is changed only if it
        // is found.
        TabLayout layout = (TabLayout)getActivity().findViewById(R.id.tablayout_widget);
        if(layout != null) {
            layout.setTabGravity(TabLayout.GRAVITY_CENTER);
            // The second setTabGravity call replaces the first, so the tabs end up using
            // GRAVITY_FILL.
            layout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        // Read the converter base URL from the widget configuration
        mConverterUrl = (String)widgetObject.getWidget_type_config().get("EALbtokiloBaseUrl");
        // The converter URL comes from the widget config rather than the data object, so an empty
        // EAObject is enough to drive the load.
        mWebViewData = new EAObject();
        loadWebViewFromDataObject();
    }

    /**
     * This method is called to load the data in the web view as a URL.
     */
    @Override
    protected void loadWebViewFromDataObject(){
        // Bypass the URL formatting, use the full web page URL and just change the physical and module IDs
        String url = determineDataToLoadFromObject(mWebViewData);
        mWebView.loadUrl(url);
        // Adjust-pan keeps the converter's input fields visible above the soft keyboard instead of
        // resizing the page.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * This method determines the exact URL that will be loaded in the Fragment's WebView.
     * @param dataObject The original data object.
     * @return The URL that will be loaded in the WebView.
     */
    @Override
    public String determineDataToLoadFromObject(EAObject dataObject){
        String url = mConverterUrl;
        // The first "%@" is the physical app ID and every remaining one is the module ID;
        // "a/%@/m/%@" becomes "a/<app>/m/<module>".
        url = url.replaceFirst("%@",mParentActivity.getPhysicalAppID());
        url = url.replace("%@",mModuleID);
        return url;
    }

    /**
     * This method is called when the activity is created.  Used to initialize fragment data.
     * @param savedInstanceState If the fragment is being recreated from a previous save state, this is the state data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The URL is restored because dataReceived may not run again after the fragment is
            // recreated.
            if(savedInstanceState.containsKey(CONVERTER_URL)) {
                mConverterUrl = savedInstanceState.getString(CONVERTER_URL);
            }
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
        view = super.onCreateView(inflater, container, savedInstanceState);
        // This client has to be installed before restoreState reloads pages, so that the margin
        // script and progress indicator apply.
        mWebView.setWebViewClient(new EALbKiloConverterModuleFragment.WebViewClient());

        if(savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }


        //Disable the zooming in of the view
        mWebView.getSettings().setSupportZoom(false);
        // Zoom and the wide viewport are switched off so the page keeps the device width and does
        // not scale.
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setUseWideViewPort(false);

        return view;
    }

    /**
     * This method is called when the activity is started.  Used to set the action bar display to have a back
     * arrow home icon.
     */
    @Override
    public void onStart(){
        super.onStart();
        mParentActivity.homeButtonShowArrow();
    }

    /**
     * This method is called before the activity is destroyed.  Used to save fragment data states so they can be
     * reloaded at a later time.
     * @param outState Use this to store data needed for later retrieval.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URL is saved before the WebView state, so it is kept even if saveState throws.
        outState.putString(CONVERTER_URL, mConverterUrl);
        try {
            // Any failure while saving the WebView state is ignored, and the rest of the bundle is
            // kept.
            mWebView.saveState(outState);
        } catch(Exception e) {
            // no state to be saved
        }
    }

    /**
     * This method is called when the module is swiped into view.  It sets the home button to show a back arrow.
     */
    @Override
    public void onPageSelected(){
        super.onPageSelected();
        mParentActivity.homeButtonShowArrow();
    }

    /**
     * This class is used to resolve URLs in the WebView.
     *
     */
    private class WebViewClient extends android.webkit.WebViewClient {
        /**
         * This method is called when the page is finished loading within the WebView.  It adjusts the page margins
         * to the screen height and hides the progress indicator.
         * @param view the WebView that finished loading
         * @param url the URL of the loaded page
         */
        @Override
        public void onPageFinished(WebView view, String url){

            // Read the screen dimensions to choose the page margins
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            //the default css
            String js_hideTitle = "javascript:($(document).ready(function () {" +
                    "$(\"div.lbtokiloTitle\").css(\"margin-top\", \"0\");})" +
                    ")()";

            //screens less than 750 pixels high
            if( metrics.heightPixels < 750) {
                // Under 750 px the title and body margins are tightened. Exactly 750 px, and 1500
                // px or more, fall through to the default script.
                js_hideTitle = "javascript:($(document).ready(function () {" +
                        "$(\"div.view-controller-body\").css(\"margin-top\", \"1em\"); " +
                        "$(\"div.lbtokiloTitle\").css(\"margin-top\", \"0\"); " +
                        "$(\"div.lbtokiloTitle\").css(\"margin-bottom\", \"0.5em\");})" +
                        ")()";
            } else if ( metrics.heightPixels > 750 && metrics.heightPixels < 1500) {
                js_hideTitle = "javascript:($(document).ready(function () {" +
                        "$(\"div.lbtokiloTitle\").css(\"margin-top\", \"0\"); " +
                        "$(\"div.lbtokiloTitle\").css(\"margin-bottom\", \"1em\");" +
                        "})" +
                        ")()";
            }

            // execute the java script above
            view.loadUrl(js_hideTitle);



            // The progress indicator is hidden after the margin script has been injected.
            mProgressViewController.hide();
        }
        /**
         * This method is called when the page starts loading within the WebView.  The progress indicator is
         * started in this method.
         * @param view the WebView that is loading
         * @param url the URL being loaded
         * @param favicon the favicon of the page
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressViewController.show();

        }

    }

}
