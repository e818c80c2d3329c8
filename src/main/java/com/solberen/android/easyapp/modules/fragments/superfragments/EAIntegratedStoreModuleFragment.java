/*
 * Shows an integrated store as a web page and routes taps on its links to native screens. It also
 * adds a toolbar search with a full-screen autocomplete popup and a cart button. dataReceived
 * copies the store settings from the widget, and for widget type "61" with advanced checkout it
 * builds a Buy SDK client. setCartUrl fills the cart URL, script format and store record from an
 * asynchronous proxy response, and these values are then handed to every fragment opened from
 * here. shouldOverrideUrlLoading keeps store and search pages inside the web view and opens other
 * links as detail fragments, or as native product sheets when advanced checkout is on. Typing in
 * the popup starts getAutosuggestions tasks, whose results rebuild the suggestion list. The static
 * presentUrl is shared by all instances and suppresses repeated handling of the same URL.
 */
package com.solberen.android.easyapp.modules.fragments.superfragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.fragments.EAWebViewClient;
import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.fragments.helpers.EAOrderTrackingProcessors;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.menuitems.EANativeCartMenuItem;
import com.solberen.android.easyapp.base.menuitems.ShoppingCartMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.EABigcommerceStoreCartModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EABigcommerceStoreDetailModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EASearchModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeCartModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeProductModuleFragment;
import com.solberen.android.easyapp.modules.models.EAIntegratedStoreModule;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.Shop;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as its own click handler for both cart menu item kinds, so the web cart and the native
 * cart can each call back into this fragment.
 */
public class EAIntegratedStoreModuleFragment extends EAWebViewFragment implements ShoppingCartMenuItem.ShoppingCartMenuItemListener.ShoppingCartMenuItemClickHandler, EANativeCartMenuItem.EANativeCartMenuItemListener.EANativeCartMenuItemClickHandler {

    /**
     * Opens the cart fragment class with the cart URL passed under the PARCEL_CART_URL key; it is
     * used only when advanced checkout is off.
     */
    private ShoppingCartMenuItem.ShoppingCartMenuItemListener shoppingCartMenuItemListener = new ShoppingCartMenuItem.ShoppingCartMenuItemListener(this, EABigcommerceStoreCartModuleFragment.class, PARCEL_CART_URL, this);
    /**
     * Overrides onClick so that a tap shows the native cart dialog instead of the fragment class
     * given to the constructor.
     */
    private EANativeCartMenuItem.EANativeCartMenuItemListener nativeShoppingCartMenuItemListener = new EANativeCartMenuItem.EANativeCartMenuItemListener(this, EABigcommerceStoreCartModuleFragment.class, this) {
        @Override
        public void onClick(View v) {
            // Opens the native cart sheet instead of the web cart fragment.
            viewNativeCart();
        }
    };
    /**
     * Static, so every instance of this fragment shares it. It holds the URL last taken over by
     * the web client. It is reset to " " after each page finishes and to "" after a product sheet
     * opens, so the next tap on any real link is not mistaken for a repeat.
     */
    static String presentUrl = "";
    private EAWidget widget;
    private String mStoreType;
    /**
     * Base store URL. Links containing it stay inside the web view; while it is still "" every URL
     * contains it, so nothing is redirected before dataReceived runs.
     */
    private String moduleWebViewEndpointUrl = "";
    private String shopImageUrl;
    /**
     * An empty value means the cart details have not been fetched yet; setCartUrl sends its
     * request only in that case.
     */
    private String mCartUrl = "";
    private EAOrderTrackingProcessors mOrderTrackingProcessors;
    private String searchUrl = "";
    /**
     * Script format taken from the proxy store record and passed on to the detail and search
     * fragments.
     */
    private String mJavascriptFormat = "";
    private ShoppingCartMenuItem shoppingCartMenuItem;
    private EANativeCartMenuItem cartMenuItem;
    /**
     * Kept so the autocomplete URL can be built after dataReceived without holding on to the
     * widget.
     */
    private int applicationID;
    private SearchView searchView;
    private EditText searchText;
    private ImageView closeButton;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one side alone loses that
     * value on recreation.
     */
    private static final String PARCEL_STORE_BASE_API_URL = "mBaseStoreApi",
            PARCEL_SEARCH_URL = "mSearchUrl",
            PARCEL_CART_URL = "mCartUrl";

    private LayoutInflater layoutInflater;
    private PopupWindow popupWindow;
    private ListView autocompleteListView;
    private AutocompleteItemAdapter autocompleteItemAdapter;
    private View view;
    /**
     * Only the suggestions the server returned. Pressing search uses the first entry of this list.
     */
    private List<String> realAutosuggestions = new ArrayList<String>();
    /**
     * The same suggestions plus blank padding entries. The popup list adapter displays this list.
     */
    private List<String> autosuggestions = new ArrayList<String>();

    /**
     * Set only by the one-argument constructor and not saved in instance state, so an instance the
     * framework recreates through the no-argument constructor has null here.
     */
    private String mStoreName = null;
    private EAStore mStore = null;

    /**
     * Replaced with a fresh controller for each product lookup. The product callbacks,
     * launchProductDetailsActivity, viewNativeCart and onStop hide it.
     */
    EAProgressViewController mProductProgressViewController;

    /**
     * Null until fetchShop succeeds; it is sent to other fragments as Gson JSON, which is "null"
     * while unset.
     */
    private Shop buyShop;
    private BuyClient buyClient;
    /**
     * Decides between the native cart and product path and the web cart path. It is set only for
     * widget type "61".
     */
    private boolean isAdvancedCheckout = false;
    /**
     * Buy SDK credentials, filled only when advanced checkout is on and passed to the search
     * fragment in that case.
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String CHANNEL_ID;
    private String APP_ID;

    /**
     * Remain 0 until onCreateView reads them from the app settings. They color the error dialog
     * and the fake toolbar in the popup.
     */
    private int navbarButtonColor = 0, navbarTintColor = 0;


    /**
     * The constructor the framework uses when it recreates the fragment; the store name stays null
     * on this path.
     */
    public EAIntegratedStoreModuleFragment() {
        super(false);
    }

    /**
     * A constructor with arguments would normally trigger the ValidFragment lint check, which the
     * annotation suppresses. Only this path sets the store name.
     */
    @SuppressLint("ValidFragment")
    public EAIntegratedStoreModuleFragment(String storeName) {
        super(false);
        mStoreName = storeName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values saved in onSaveInstanceState. With them in place, setCartUrl sees a
        // non-empty cart URL and skips the network request.
        if (savedInstanceState != null) {
            moduleWebViewEndpointUrl = savedInstanceState.getString(PARCEL_STORE_BASE_API_URL);
            searchUrl = savedInstanceState.getString(PARCEL_SEARCH_URL);
            mCartUrl = savedInstanceState.getString(PARCEL_CART_URL);
            mJavascriptFormat = savedInstanceState.getString("mJavaScriptFormat");
            mOrderTrackingProcessors = savedInstanceState.getParcelable("EAOrderTrackingProcessors");
            mStore = savedInstanceState.getParcelable("storeApiStuff");
        }

        // Saves the store name in the default preferences under "mStoreName". Passing null to
        // putString removes that key instead.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mStoreName", mStoreName);
        editor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates mWebView here, so this call must come before the settings changes
        // below.
        view = super.onCreateView(inflater, container, savedInstanceState);
        //adjusting user-agent
        String userAgent = mWebView.getSettings().getUserAgentString() + "; Storefront";
        mWebView.getSettings().setUserAgentString(userAgent);
        //preventing the webview from being able to zoom
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setUseWideViewPort(false);
        // Both colors come from the current virtual app settings and are later used in the product
        // error dialog and the search popup.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the store urls and state
        super.onSaveInstanceState(outState);
        // Keys and order mirror the restore block in onCreate.
        outState.putString(PARCEL_STORE_BASE_API_URL, moduleWebViewEndpointUrl);
        outState.putString(PARCEL_SEARCH_URL, searchUrl);
        outState.putString(PARCEL_CART_URL, mCartUrl);
        outState.putString("mJavaScriptFormat", mJavascriptFormat);
        outState.putParcelable("EAOrderTrackingProcessors", mOrderTrackingProcessors);
        outState.putParcelable("storeApiStuff", mStore);
    }

    @Override
    public void dataReceived(EAWidget eaWidget) {
        // A null widget is ignored completely, and the base class is not told either.
        if (eaWidget != null) {
            widget = eaWidget;
            // The widget is cast to the integrated store model for each field read; another widget
            // type would throw ClassCastException here.
            moduleWebViewEndpointUrl = ((EAIntegratedStoreModule) widget).getBaseUrl();
            searchUrl = ((EAIntegratedStoreModule) widget).getSearchUrl();
            shopImageUrl = ((EAIntegratedStoreModule) widget).getShopImageUrl();
            applicationID = widget.getApplicationID();
            mStoreType = widget.getWidgetTypeID();
            // Only widget type "61" can switch on advanced checkout. For every other type the Buy
            // SDK fields stay null and the web cart is used.
            if (mStoreType.equals("61")) {
                isAdvancedCheckout = ((EAIntegratedStoreModule) widget).getAdvancedCheckoutStatus();
                if (isAdvancedCheckout) {
                    // Rebuilds the options menu so addOptionsMenuItems runs again and shows the
                    // native cart item instead of the web one.
                    getActivity().supportInvalidateOptionsMenu(); //update cart
                    // The shop domain is the configured shop name with ".myshopify.com" appended,
                    // so "acme" becomes "acme.myshopify.com".
                    SHOP_BASE = ((EAIntegratedStoreModule) widget).getShop() + ".myshopify.com";
                    API_KEY = ((EAIntegratedStoreModule) widget).getApiKey();
                    CHANNEL_ID = ((EAIntegratedStoreModule) widget).getChannelId();
                    APP_ID = ((EAIntegratedStoreModule) widget).getAppId();
                    // Must run after the four credential fields above are set, because the client
                    // builder reads them.
                    initializeBuyClient();
                }
            }
            try {
                // Proxy store URL format: base + "/2/app/<app id>/module/<module id>/store/<store
                // name>". For example, app 7, module 12 and store "main" give
                // ".../2/app/7/module/12/store/main".
                setCartUrl(EAUtils.getBaseAPIProxyUrl(getActivity()) + "/2/app/" + widget.getApplicationID() + "/module/" + mModuleID + "/store/" + mStoreName);
            } catch (FailedToResolveSolberenUrlException e) {
                // the cart url stays unset when the proxy url cannot be resolved
            }
            // The widget config holds the processors as a JSON string, which is cast and parsed
            // here. Without the key, the current value (possibly one restored from saved state) is
            // kept.
            if (widget.getWidget_type_config().containsKey("EAOrderTrackingProcessors")) {
                mOrderTrackingProcessors = EAOrderTrackingProcessors.buildOrderTrackingProcessorsFromJson((String) widget.getWidget_type_config().get("EAOrderTrackingProcessors"));
            }
            // Called last so that the URLs and store type set above are already in place when the
            // base class handles the widget.
            super.dataReceived(widget);
        }
    }

    @Override
    public String determineDataToLoadFromObject(EAObject dataObject) {
        // The data object is ignored; the URL comes only from the base endpoint. For the "Shop"
        // icon, String.replace swaps every "store" for "categories", so ".../store/main" becomes
        // ".../categories/main". A URL with "store" in more than one place has each of them
        // changed.
        StringBuffer url = new StringBuffer();
        if (mModuleIcon.equals("Shop")) {
            url.append(moduleWebViewEndpointUrl.replace("store", "categories"));
        } else {
            url.append(moduleWebViewEndpointUrl);
        }

        return url.toString();
    }

    /**
     * Opens a product or page URL as a detail fragment. It passes on the cart URL, script format,
     * order tracking processors and store record, so the new fragment does not need to fetch them
     * again.
     */
    private void loadStoreDetailFragment(String url) {
        //Loading store detail fragment
        Bundle args = new Bundle();
        args.putString("mProductDetailUrl", url);
        args.putString("mCartUrl", mCartUrl);
        args.putString("mJavaScriptFormat", mJavascriptFormat);
        args.putParcelable("EAOrderTrackingProcessors", mOrderTrackingProcessors);
        args.putParcelable("storeApiStuff", mStore);
        // The fragment path is extended only when one exists; otherwise the key is left out of the
        // arguments.
        if (mFragmentPath != null)
            args.putString("fragmentPath", mFragmentPath + "/EAStoreHTML5ViewController");
        args.putString("moduleClassName", mModuleClassName);
        args.putString("moduleIdentifier", mModuleIdentifier);
        args.putString("moduleID", mModuleID);
        args.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        args.putString("moduleTitle", mModuleTitle);
        mParentActivity.loadFragment(this, EABigcommerceStoreDetailModuleFragment.class.getName(), null, args, 0, 0, true);
    }

    /**
     * Hides the keyboard before switching fragments, then opens the search module on the results
     * page for searchString.
     */
    private void loadSearchFragment(String searchString) {
        closeKeyboard();
        //Loading search result view in search module fragment
        String searchResultsPage = searchUrl + "&query=" + searchString;
        Bundle args = new Bundle();
        args.putString("urlkey", searchResultsPage);
        args.putString("fragmentPath", mFragmentPath + "/leafUrl");
        args.putString("moduleClassName", mModuleClassName);
        args.putString("moduleIdentifier", mModuleIdentifier);
        args.putString("moduleID", mModuleID);
        args.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        args.putString("moduleTitle", mModuleTitle);
        args.putParcelable("EAOrderTrackingProcessors", mOrderTrackingProcessors);
        args.putString("mCartUrl", mCartUrl);
        args.putString("mJavaScriptFormat", mJavascriptFormat);
        args.putString("mStoreName", mStoreName);
        // The shop is serialized with Gson. It is the string "null" when advanced checkout is off
        // or fetchShop has not finished.
        args.putString("shop", new Gson().toJson(buyShop).toString());
        args.putBoolean("isAdvancedCheckout", isAdvancedCheckout);
        // The Buy SDK credentials are passed only in advanced mode; the search fragment gets just
        // the flag otherwise.
        if (isAdvancedCheckout) {
            args.putString("apiKey", API_KEY);
            args.putString("channelId", CHANNEL_ID);
            args.putString("shopBase", SHOP_BASE);
        }
        mParentActivity.loadFragment(this, EASearchModuleFragment.class.getName(), null, args, 0, 0, true);
    }

    @Override
    public EAWebViewClient getClient() {
        // The client decides, link by link, whether the web view loads the page itself or another
        // screen opens.
        return new EAWebViewClient(getFragmentPath(), (AppCompatActivity) getActivity(), mProgressViewController, mWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The base class's return value is ignored; result alone decides. Returning true
                // makes the web view skip the load, and false lets it proceed.
                super.shouldOverrideUrlLoading(view, url);
                boolean result = true;
                // A URL equal to presentUrl is swallowed, since result stays true, so a repeated
                // callback for the same link does not open a second screen.
                if (!presentUrl.equals(url)) {
                    // In advanced mode, a link carrying "pid=" starts a native product lookup.
                    // presentUrl is not changed here; only a successful lookup sets it.
                    if (isAdvancedCheckout && url.contains("pid=")) {
                        mProductProgressViewController = mProgressViewController;
                        // The fragment's own progress controller is replaced by a new one, shown
                        // only for the product lookup, and that new one is what the product
                        // callbacks and onStop hide.
                        mProductProgressViewController = new EAProgressViewController(EAIntegratedStoreModuleFragment.this.getActivity());
                        // The new controller is shown before the asynchronous lookup starts; the
                        // product callbacks or onStop close it.
                        mProductProgressViewController.setText("Loading");
                        mProductProgressViewController.show();
                        getProductIdFromProductUrl(url);
                    }
                    else {
                        // Recorded before routing so a second callback for this URL, arriving
                        // before onPageFinished, is swallowed by the check above.
                        presentUrl = url;
                        // URLs under the store endpoint or the search URL load in place. For
                        // example, with endpoint ".../store/main", the link
                        // ".../store/main?page=2" returns false and stays in the web view.
                        if (url.indexOf(moduleWebViewEndpointUrl) > -1)
                            result = false;
                        else if (url.indexOf(searchUrl) > -1)
                            result = false;
                        else {
                            // Any other link opens as a detail fragment, and true keeps the
                            // current page from navigating.
                            loadStoreDetailFragment(url);
                        }
                    }
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reads the tab pager adapter from the activity to learn whether a store tab is
                // present, which picks one of the page scripts below.
                ViewPager vp = (ViewPager) EAIntegratedStoreModuleFragment.this.getActivity().findViewById(R.id.tablayout_viewpager);
                EABaseFragment.TabLayoutPagerAdapter adapter = (EABaseFragment.TabLayoutPagerAdapter) vp.getAdapter();
                // Each script runs once the page's DOM is ready and removes the page's own search
                // control. The store case also rebuilds the page header.
                if (adapter.hasStore()) {
                    if (mModuleIcon.equals("Shop")) {
                        if (shopImageUrl != null && shopImageUrl.length() > 0) {
                            // The shop image URL is placed directly into an img tag that goes
                            // before the category list. The element before the image's parent is
                            // then removed and the parent's top margin set to 0.
                            view.loadUrl("javascript:($(document).ready(function () {" +
                                    "$(\".glyphicon-search\").parent().remove(); " +
                                    "$(\".glyphicon-home\").parent().parent().parent().remove(); " +
                                    "$(\".category-select > .list-unstyled\").before('<img id=\"shopImage\" style=\"width: 100%\" src=\"" + shopImageUrl + "\" />'); " +
                                    "$(\"#shopImage\").parent().prev().remove(); " +
                                    "$(\"#shopImage\").parent().css(\"margin-top\", \"0\"); " +
                                    "}))()");
                        } else {
                            // The sibling removal and margin change are done first, because the
                            // last statement removes the ancestor that holds .glyphicon-home.
                            // After that, the earlier selectors would match nothing.
                            view.loadUrl("javascript:($(document).ready(function () {" +
                                    "$(\".glyphicon-search\").parent().remove(); " +
                                    "$(\".glyphicon-home\").parent().parent().parent().parent().parent().prev().remove(); " +
                                    "$(\".glyphicon-home\").parent().parent().parent().parent().parent().css(\"margin-top\", \"0\"); " +
                                    "$(\".glyphicon-home\").parent().parent().parent().remove(); " +
                                    "}))()");
                        }
                    } else
                        view.loadUrl("javascript:($(document).ready(function () {" +
                                "$(\".glyphicon-search\").parent().remove(); " +
                                "$(\"div.store-home\").css(\"margin-top\", \"0\"); " +
                                "$(\"div.store-home\").parent().prev().hide(); " +
                                "$(\"span.fa.fa-chevron-circle-left\").parent().parent().click(function() {window.location = \"" + moduleWebViewEndpointUrl + "\"});" +
                                "}))()");
                } else {
                    // Without a store tab, only the page's search control is removed.
                    view.loadUrl("javascript:($(document).ready(function () {" +
                            "$(\".glyphicon-search\").parent().remove();" +
                            "}))()");
                }
                // Set to a single space instead of the last URL, so a later tap on that same link
                // is handled again and not swallowed.
                presentUrl = " ";
            }
        };
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int calculatedNavigationBarColor) {
        // Adds the toolbar search view and a cart item. The base class's items are added first.
        super.addOptionsMenuItems(menu, calculatedNavigationBarColor);
        //Searchview initialization
        getActivity().getMenuInflater().inflate(R.menu.search_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();

        //changing width of the searchview
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The search view may take at most 70% of the screen width; for example, 1080 px gives 756
        // px.
        int width = metrics.widthPixels;
        int maxWidth = (int) (width * 0.7);
        searchView.setMaxWidth(maxWidth);

        // The text field inside the AppCompat search view, found by the AppCompat id. Its look and
        // listeners are changed directly below.
        searchText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchText.setBackgroundColor(Color.WHITE);
        searchText.setHint("Search");
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // setIconified(false) opens the field straight away, and clearFocus keeps the keyboard
        // closed until the user taps it.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.clearFocus();

        // The close button starts hidden and is shown only while the field has focus.
        closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // A luminance of 130 or less counts as a dark bar, and the close button then gets a white
        // background.
        if (EAUtils.calculateLuminanceOfAColor(calculatedNavigationBarColor) <= 130)
            closeButton.setBackgroundColor(Color.WHITE);
        // On a white bar the field is grey so it stands out.
        if (calculatedNavigationBarColor == Color.WHITE) {
            searchText.setBackgroundColor(Color.parseColor("#E2E2E2"));
        }
        // Clears the text, dismisses the suggestion popup and hides the keyboard. The field is
        // looked up again through the activity by id.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("close button clicked 1");
                EditText et = (EditText) getActivity().findViewById(R.id.search_src_text);
                searchView.clearFocus();
                v.setVisibility(View.GONE);
                if (et.getText() != null && et.getText().toString().length() > 0)
                    et.setText("");
                if (popupWindow != null && popupWindow.isShowing())
                    popupWindow.dismiss();
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        closeButton.setVisibility(View.GONE);

        // Each touch focuses the field, and each press (ACTION_DOWN) opens the popup with the
        // "nosearch" marker, which skips the network and shows only blank rows. Returning false
        // lets the normal touch handling, such as cursor and keyboard, go on.
        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchText.requestFocus();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new getAutosuggestions().execute("nosearch");
                }
                return false;
            }
        });

        // Links the close button's visibility to the field's focus.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }
            }
        });
        //END Searchview initialization

        mParentActivity.hideToolbarLogo();
        mParentActivity.hideToolbarTitle();

        // The native cart badge shows the total quantity of all line items in the shared cart; for
        // example, lines of 2 and 3 show 5. Without advanced checkout the web cart item is built
        // instead.
        if (isAdvancedCheckout) {
            cartMenuItem = new EANativeCartMenuItem(calculatedNavigationBarColor, getActivity(), nativeShoppingCartMenuItemListener, menu);
            int qty = 0;
            for (LineItem li : EAShopifyStoreModule.nativeShopifyCart.getLineItems()) {
                qty += li.getQuantity();
            }
            cartMenuItem.setQuantity(qty);
        } else {
            shoppingCartMenuItem = new ShoppingCartMenuItem(calculatedNavigationBarColor, getActivity(), shoppingCartMenuItemListener, menu);
        }
    }

    /**
     * Hides the soft keyboard from whichever view currently has focus. Nothing happens when no
     * view has focus.
     */
    private void closeKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The getters below return values that setCartUrl's response may still be filling in, so they
     * can be empty or null if called early.
     */
    @Override
    public String getCartUrl() {
        return mCartUrl;
    }

    @Override
    public String getJavaScriptFormat() {
        return mJavascriptFormat;
    }

    @Override
    public EAOrderTrackingProcessors getOrderTrackingProcessors() {
        return mOrderTrackingProcessors;
    }

    @Override
    public EAStore getStore() {
        return mStore;
    }

    /**
     * Requests the store record only while the cart URL is empty, so a value restored from saved
     * state or already fetched prevents a second request. The response arrives asynchronously.
     */
    private void setCartUrl(String storeUrl) {
        if (mCartUrl.length() == 0) {
            EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
                @Override
                public void receivedPostResponseAsString(String response) {
                    EAStore store = null;
                    //Create a new ObjectMapper
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Fields in the response that EAStore does not declare are ignored, instead of
                    // failing the whole parse.
                    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    try {
                        //Pull out the data
                        store = objectMapper.readValue(response, EAStore.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A failed parse leaves store null, and the three fields keep their previous
                    // values. A successful parse updates all three together.
                    if (store != null) {
                        mCartUrl = store.getCartUrl();
                        mJavascriptFormat = store.getJavascript();
                        mStore = store;
                    }
                }
            }, storeUrl);
        }
    }

    /**
     * The store name is also used as the client's application name. The credentials must already
     * be set by dataReceived.
     */
    private void initializeBuyClient() {
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId(APP_ID)
                .applicationName(mStoreName)
                .build();

        // The shop is fetched as soon as the client exists, so it is ready when a search or
        // product sheet needs it.
        fetchShop();
    }

    /**
     * Asynchronous. On failure the error body is only logged and buyShop stays null.
     */
    private void fetchShop() {
        buyClient.getShop(new Callback<Shop>() {
            @Override
            public void success(Shop shop) {
                buyShop = shop;
            }

            @Override
            public void failure(BuyClientError error) {
                System.out.println("fetchShop: " + error.getRetrofitErrorBody());
            }
        });
    }

    private Map<String, String> splitQuery(String url) {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        // Everything after the first "?" is split on "&", and each pair on its first "=". Example:
        // "a/b?pid=42&x=1" gives {pid=42, x=1}. Without a "?" the whole URL is parsed as the
        // query. A LinkedHashMap keeps pair order, and a repeated key keeps its last value. A
        // pair without "=" is skipped.
        String[] pairs = url.substring(url.indexOf("?") + 1).split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // Keys and values are kept as they appear in the URL without decoding, so "q=a%20b"
            // maps q to "a%20b".
            if (idx > -1)
                query_pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
        }
        return query_pairs;
    }

    private void getProductIdFromProductUrl(String url) {
        Map<String, String> queryParameters = splitQuery(url);
        String pid = queryParameters.get("pid");
        // A missing or non-numeric pid is taken as a failed lookup: the progress dialog shown by
        // the caller is closed and nothing opens. The lookup itself is asynchronous, so the
        // dialog stays up until success or failure hides it.
        long productId;
        try {
            // Long.parseLong also throws NumberFormatException for a null argument, which is how a
            // missing pid reaches the catch.
            productId = Long.parseLong(pid);
        } catch (NumberFormatException e) {
            mProductProgressViewController.dismissDialog();
            return;
        }
        // The callbacks run later; either one ends the progress indicator started in
        // shouldOverrideUrlLoading.
        buyClient.getProduct(productId, new Callback<Product>() {
            @Override
            public void success(Product product) {
                if (product != null) {
                    // Records the product link so repeated callbacks for it are swallowed.
                    // launchProductDetailsActivity clears it again once the sheet is shown.
                    presentUrl = url;
                    launchProductDetailsActivity(product);
                } else { //no product is returned when the url is invalid
                    // An unknown product shows a one-button dialog from the custom layout: the
                    // negative button is hidden, and the title and OK button use the navigation
                    // bar colors.
                    Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog);
                    TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                    title.setText(R.string.store);
                    title.setBackgroundColor(navbarTintColor);
                    title.setTextColor(navbarButtonColor);
                    TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                    text.setText(R.string.productCantLoad);
                    Button dialogButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                    dialogButton.setVisibility(View.GONE);
                    Button posButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                    posButton.setText(R.string.OK);
                    posButton.setBackgroundColor(navbarTintColor);
                    posButton.setTextColor(navbarButtonColor);
                    posButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The window is resized after show() to 80% of the screen width, for example
                    // 864 px on a 1080 px screen, while its height wraps the content.
                    Window window = dialog.getWindow();
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    int windowWidth = (int) (metrics.widthPixels * 0.8);
                    if (window != null) {
                        window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                    // Hides the lookup indicator and also dismisses the dialog of the fragment's
                    // base progress controller.
                    if (mProductProgressViewController != null && mProductProgressViewController.isVisible()) {
                        mProductProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }
                }
            }

            @Override
            public void failure(BuyClientError error) {
                System.out.println("getProductIdFromProductUrl: " + error.getRetrofitErrorBody());
                if (mProductProgressViewController != null && mProductProgressViewController.isVisible()) {
                    mProductProgressViewController.hide();
                    mProductProgressViewController.dismissDialog();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mProductProgressViewController != null && mProductProgressViewController.isVisible()) {
            mProductProgressViewController.hide();
            mProductProgressViewController.dismissDialog();
        }
    }

    /**
     * Shows the native product sheet as a dialog fragment that targets the tab host with request
     * code 1, then hides the progress indicator and resets presentUrl.
     */
    public void launchProductDetailsActivity(Product product) {
        // Starts the native product sheet. The product and shop go as Gson JSON strings that the
        // sheet has to turn back into objects.
        mParentActivity.homeButtonHideArrow();
        Bundle bundle = new Bundle();
        if (mFragmentPath != null)
            bundle.putString("fragmentPath", mFragmentPath + "/pdp");
        bundle.putString("moduleClassName", mModuleClassName);
        bundle.putString("moduleIdentifier", mModuleIdentifier);
        bundle.putString("moduleID", mModuleID);
        bundle.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        bundle.putString("moduleTitle", mModuleTitle);
        bundle.putString("product", new Gson().toJson(product).toString());
        bundle.putString("shop", new Gson().toJson(buyShop).toString());
        bundle.putString("storeName", mStoreName);
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final EAShopifyStoreNativeProductModuleFragment productModuleFragment = EAShopifyStoreNativeProductModuleFragment.newInstance(bundle);
        productModuleFragment.setTargetFragment(getParentFragment(), 1);
        productModuleFragment.show(fm, "product");
        // The indicator from the lookup is closed once the sheet has been asked to show.
        if (mProductProgressViewController != null && mProductProgressViewController.isVisible()) {
            mProductProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
        // Cleared so that tapping the same product link again starts a new lookup.
        presentUrl = "";
    }

    /**
     * Shows the native cart as a dialog fragment that targets the tab host with request code 1.
     */
    public void viewNativeCart() {
        // Builds the same module arguments as the product sheet, but without product or shop data;
        // the cart sheet gets the store name.
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        if (mFragmentPath != null)
            bundle.putString("fragmentPath", mFragmentPath + "/cart");
        bundle.putString("moduleClassName", mModuleClassName);
        bundle.putString("moduleIdentifier", mModuleIdentifier);
        bundle.putString("moduleID", mModuleID);
        bundle.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        bundle.putString("moduleTitle", mModuleTitle);
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final EAShopifyStoreNativeCartModuleFragment cartModuleFragment = EAShopifyStoreNativeCartModuleFragment.newInstance(bundle);
        cartModuleFragment.setTargetFragment(getParentFragment(), 1);
        cartModuleFragment.show(fm, "cart");
        // Opening the cart also closes any product lookup indicator still on screen.
        if (mProductProgressViewController != null && mProductProgressViewController.isVisible()) {
            mProductProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    /**
     * Fetches autocomplete suggestions and then builds or refreshes the suggestion popup. The
     * single parameter is either a full request URL or the "nosearch" marker, which skips the
     * network and yields only blank rows.
     */
    private class getAutosuggestions extends AsyncTask<String, String, String> {
        private HttpURLConnection urlConnection;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            //takes a search endpoint and returns its response
            StringBuilder result = new StringBuilder();
            // The marker is passed through unchanged so onPostExecute can recognize it.
            if (!params[0].equals("nosearch")) {
                try {
                    URL url = new URL(params[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // A response other than 200 leaves the result empty. A thrown exception leaves
                    // whatever was read so far, usually nothing.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null)
                            result.append(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // An empty or malformed URL fails before any connection is opened.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                // An empty string, like other non-JSON text, makes new JSONArray in onPostExecute
                // throw. The handler then stops after clearing the lists, and the popup is not
                // updated.
                return result.toString();
            } else
                return params[0];
        }

        @Override
        protected void onPostExecute(String response_string) {
            try {
                JSONArray resultsJson;
                // The replacement text is not valid JSON either, so a null response also ends in
                // the JSONException handler.
                if (response_string == null)
                    response_string = "THERE WAS AN ERROR";
                // Both lists are cleared before parsing, so a failed parse leaves them empty.
                autosuggestions.clear();
                realAutosuggestions.clear();

                //BEGIN create array of autosuggestions padded to at least 20 items while keeping the real suggestions
                if (!response_string.equals("nosearch")) {
                    resultsJson = new JSONArray(response_string);
                    for (int i = 0; i < resultsJson.length(); i++) {
                        autosuggestions.add(resultsJson.getString(i)); //suggestions shown in the list, padded below
                        realAutosuggestions.add(resultsJson.getString(i)); //actual suggestions
                    }
                }
                if (autosuggestions.size() < 20) {
                    // The loop starts at size - 1 and runs through 19, so it adds 21 - size
                    // entries and the list always ends at 21 rows. For example, 0 suggestions
                    // gives 21 blank rows, and 5 suggestions plus 16 blanks also gives 21.
                    for (int i = autosuggestions.size() - 1; i < 20; i++) //pads the list with empty entries
                        autosuggestions.add("");
                }
                //END create autosuggestions

                //BEGIN creation of popup styling
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new container is inflated on every call. When the popup is already showing,
                // this container is never displayed, and the visible list is refreshed through the
                // shared adapter below.
                ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.popup_window, null);
                // The real toolbar's height is read so the fake toolbar in the popup can match it.
                int toolbarHeight = ((Toolbar) getActivity().findViewById(R.id.toolbar)).getHeight();

                // The popup is built and wired up only when none is showing. It covers the whole
                // screen, can receive the keyboard, and is centered over this fragment's view.
                if (popupWindow == null || !popupWindow.isShowing()) {
                    popupWindow = new PopupWindow(container, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                    popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    popupWindow.setAnimationStyle(android.R.style.Animation);
                    popupWindow.setFocusable(true);
                    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                    popupWindow.update();

                    //Styling of fake toolbar (top right icons)
                    RelativeLayout fakeToolbar = (RelativeLayout) container.findViewById(R.id.fake_toolbar);
                    fakeToolbar.setBackgroundColor(navbarTintColor);
                    LinearLayout.LayoutParams ePrams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
                    ePrams.height = toolbarHeight;
                    fakeToolbar.setLayoutParams(ePrams);

                    //Alter buttons color based on navbar color
                    ImageView fakeCart = (ImageView) container.findViewById(R.id.fake_cart);
                    ImageView fakeSettings = (ImageView) container.findViewById(R.id.fake_settings);
                    // The same luminance limit of 130 as the real toolbar. Dark bars get the white
                    // overflow icon and the "_dark" cart image.
                    if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
                        fakeCart.setImageResource(R.drawable.icon_shoppingcart_dark);
                        fakeSettings.setImageResource(R.drawable.ic_more_vert_white_24dp);
                    } else {
                        fakeCart.setImageResource(R.drawable.icon_shoppingcart_light);
                        fakeSettings.setImageResource(R.drawable.ic_more_vert_black_24dp);
                    }

                    // Closes the popup and keyboard, then opens the native cart or triggers the
                    // web cart item, depending on checkout mode. The web cart item exists only
                    // when advanced checkout is off.
                    fakeCart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchView.clearFocus();
                            popupWindow.dismiss();
                            View view1 = getActivity().getCurrentFocus();
                            if (view1 != null) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                            }
                            if (isAdvancedCheckout) {
                                viewNativeCart();
                            } else {
                                shoppingCartMenuItemListener.onMenuItemClick(shoppingCartMenuItem.getItem());
                            }
                        }
                    });

                    //Same styling and functionality as actual searchview
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    int width = metrics.widthPixels;
                    int maxWidth = (int) (width * 0.7);
                    final SearchView fakeSearchView = (SearchView) container.findViewById(R.id.fake_searchview);
                    fakeSearchView.setMaxWidth(maxWidth);
                    final EditText eFake = (EditText) fakeSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
                    eFake.setBackgroundColor(Color.WHITE);
                    eFake.setHint("Search");
                    eFake.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    fakeSearchView.setIconifiedByDefault(true);
                    fakeSearchView.setIconified(false);
                    fakeSearchView.clearFocus();
                    final ImageView fakeCloseButton = (ImageView) fakeSearchView.findViewById(R.id.search_close_btn);
                    if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130)
                        fakeCloseButton.setBackgroundColor(Color.WHITE);
                    if (navbarTintColor == Color.WHITE) {
                        eFake.setBackgroundColor(Color.parseColor("#E2E2E2"));
                    }

                    // Closing from the popup also hides the real toolbar's close button, which
                    // would otherwise stay visible.
                    fakeCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            System.out.println("close button clicked 2");
                            searchView.clearFocus(); //clears the focus of the toolbar search widget
                            closeButton.setVisibility(View.GONE); //hides the toolbar close button directly
                            popupWindow.dismiss();
                            View view1 = getActivity().getCurrentFocus();
                            if (view1 != null) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                            }
                        }
                    });

                    // Touching the popup field reruns the marker task. Because the popup is
                    // already showing, this only refreshes the list with blank rows.
                    eFake.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            eFake.requestFocus();
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                new getAutosuggestions().execute("nosearch");
                            }
                            return false;
                        }
                    });

                    eFake.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                        }
                    });

                    // Checking actionId first means event is read only when it is neither search
                    // nor done, since for those actions event can be null. With text typed and at
                    // least one real suggestion, the search uses the first suggestion, not the
                    // typed text; for example, "sho" with ["shoes", "shorts"] searches "shoes".
                    // Otherwise the popup closes and the toolbar field is cleared.
                    eFake.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            String currText = eFake.getText().toString();
                            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                                    (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                if (currText.trim().length() > 0 && realAutosuggestions.size() > 0) {
                                    searchView.clearFocus();
                                    popupWindow.dismiss();
                                    View view = getActivity().getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                    loadSearchFragment(realAutosuggestions.get(0));
                                }
                                else {
                                    searchView.clearFocus();
                                    popupWindow.dismiss();
                                    View view = getActivity().getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                    searchText.setText("");
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                    eFake.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each change sends a new request. The text is percent-encoded first,
                            // so "red shoes" becomes "red%20shoes", and it is used as the prefix
                            // with a limit of 20.
                            String currentSearchString = Uri.encode(s.toString());
                            if (currentSearchString != null && currentSearchString.trim().length() > 0) {
                                String searchString = "";
                                try {
                                    // The path has the same app, module and store layout as the
                                    // cart URL, with "/products/autocomplete" added.
                                    searchString = EAUtils.getBaseAPIProxyUrl(getContext()) + "/2/app/" + applicationID + "/module/" + mModuleID + "/store/" + mStoreName + "/products/autocomplete?limit=20&prefix=" + currentSearchString;
                                } catch (FailedToResolveSolberenUrlException e) {
                                    // If the proxy URL cannot be resolved, searchString stays "".
                                    // The background task then fails to build a URL and ends with
                                    // an empty, unparsable result.
                                    System.out.println(e.toString());
                                }
                                System.out.println("searchString is " + searchString);
                                new getAutosuggestions().execute(searchString);
                            }
                            else if (currentSearchString != null && currentSearchString.trim().length() == 0 && searchText.hasFocus()) {
                                new getAutosuggestions().execute("nosearch");
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // Dismissing the popup in any way also removes focus from the toolbar field
                    // and hides the keyboard.
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            searchText.clearFocus();
                            closeKeyboard();
                        }
                    });

                    //END creation of popup styling

                }

                // Consume touches on the popup container
                container.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                //BEGIN creation of listview styling
                autocompleteListView = (ListView) container.findViewById(R.id.autocomplete_list_view);

                // The adapter is created once over autosuggestions. Later calls only notify it,
                // because the list it displays was cleared and refilled above.
                if (autocompleteItemAdapter == null) {
                    autocompleteItemAdapter = new AutocompleteItemAdapter(getContext(), autosuggestions);
                } else {
                    autocompleteItemAdapter.notifyDataSetChanged();
                }

                autocompleteListView.setAdapter(autocompleteItemAdapter);

                // set list view height based on its items
                int totalHeight = 0;
                // The list is made exactly as tall as its rows: each row is inflated fresh and
                // measured, and the dividers between rows are added. For example, 21 rows of 48 px
                // with 1 px dividers give 1008 + 20 = 1028 px.
                for (int i = 0; i < autocompleteItemAdapter.getCount(); i++) {
                    View listItem = autocompleteItemAdapter.getView(i, null, autocompleteListView);
                    listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
                ViewGroup.LayoutParams pars = autocompleteListView.getLayoutParams();
                pars.height = totalHeight + (autocompleteListView.getDividerHeight() * (autocompleteItemAdapter.getCount() - 1));
                autocompleteListView.setLayoutParams(pars);
                autocompleteListView.requestLayout();
                //END creation of listview styling
            } catch (JSONException e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * The layout resource is 0 because getView inflates its own row layout and never uses
     * ArrayAdapter's default.
     */
    private class AutocompleteItemAdapter extends ArrayAdapter<String> {
        public AutocompleteItemAdapter(Context context, List<String> autosuggestions) {
            super(context, 0, autosuggestions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = convertView;
            if (listItemView == null) {
                // A row is inflated only when no recycled view is supplied.
                listItemView = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_list_item, null);
            }

            final String autosuggestion = getItem(position);

            if (autosuggestion != null) {
                TextView autocompleteName = (TextView) listItemView.findViewById(R.id.autocomplete_list_item_name);
                if (autocompleteName != null) {
                    // Long suggestions are cut to a single line ending in an ellipsis.
                    autocompleteName.setLines(1);
                    autocompleteName.setEllipsize(TextUtils.TruncateAt.END);
                    autocompleteName.setText(autosuggestion);
                    // Tapping a suggestion closes the popup and keyboard and then searches for
                    // exactly that suggestion.
                    autocompleteName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchView.clearFocus();
                            popupWindow.dismiss();
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            loadSearchFragment(autosuggestion);
                        }
                    });
                }
            }
            return listItemView;
        }
    }
}
