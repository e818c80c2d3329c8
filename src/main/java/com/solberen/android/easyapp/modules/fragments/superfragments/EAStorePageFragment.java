package com.solberen.android.easyapp.modules.fragments.superfragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.webkit.WebView;

import com.solberen.android.easyapp.base.fragments.EAWebViewClient;
import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.fragments.helpers.EAOrderTrackingProcessors;
import com.solberen.android.easyapp.base.menuitems.ShoppingCartMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.fragments.EABigcommerceStoreCartModuleFragment;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

/**
 * A page of a store's web site opened from a store tab (product, cart or search results). It
 * shows the URL passed in the argument its subclass names, runs the store's JavaScript format on
 * every page it finishes, and reports a placed order once: when a finished page is one the
 * order-tracking processors recognise, the amount goes to the activity's e-commerce tracking with
 * the store's currency data. The cart data it was given is what its cart menu item passes on.
 */
public abstract class EAStorePageFragment extends EAWebViewFragment implements ShoppingCartMenuItem.ShoppingCartMenuItemListener.ShoppingCartMenuItemClickHandler {

    protected String mCartUrl;
    protected String mJavaScriptFormat;
    protected EAOrderTrackingProcessors mOrderTrackingProcessors;
    protected EAStore mStore;
    private final String mPageUrlArgument;
    private String mReportedOrderUrl;

    /**
     * pageUrlArgument is the argument key under which the page URL is found, not the URL itself.
     */
    protected EAStorePageFragment(String pageUrlArgument) {
        super(false);
        mPageUrlArgument = pageUrlArgument;
    }

    /**
     * Assumes the fragment was created with arguments: getArguments() returning null here throws a
     * NullPointerException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Same key addCartMenuItem hands to the cart menu item, so the cart page reads its URL the
        // way this one does.
        mCartUrl = args.getString("mCartUrl");
        mJavaScriptFormat = args.getString(ShoppingCartMenuItem.PARCEL_JAVASCRIPT_FORMAT);
        mOrderTrackingProcessors = args.getParcelable("EAOrderTrackingProcessors");
        mStore = args.getParcelable("storeApiStuff");
        // The page is shown as the web view's object (its description is the URL), so the base
        // loads it on start instead of requesting the module's data, and keeps it on recreation.
        if (mWebViewData == null) {
            mWebViewData = new EAObject();
            mWebViewData.setObjectDescription(args.getString(mPageUrlArgument));
        }
    }

    /**
     * Whether a link tapped in the page opens somewhere else instead of in this page; by default
     * every link stays.
     */
    protected boolean openElsewhere(String url) {
        return false;
    }

    @Override
    public EAWebViewClient getClient() {
        return new EAWebViewClient(getFragmentPath(), (AppCompatActivity) getActivity(), mProgressViewController, mWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The base client decides first; because of the short-circuit, a URL it already
                // takes over never reaches openElsewhere.
                return super.shouldOverrideUrlLoading(view, url) || openElsewhere(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Null or empty formats are skipped, so a bare "javascript:" URL is never loaded.
                if (mJavaScriptFormat != null && mJavaScriptFormat.length() > 0) {
                    view.loadUrl("javascript:" + mJavaScriptFormat);
                }
                // A confirmation page finishing again (reload, redirect) is the same order.
                if (mOrderTrackingProcessors != null && mOrderTrackingProcessors.isOrderPlaced(url)
                        && !url.equals(mReportedOrderUrl)) {
                    // Only the last reported URL is remembered: confirmations A, B, then A again
                    // report A twice.
                    mReportedOrderUrl = url;
                    mParentActivity.sendECommerceTrackingEvent(mOrderTrackingProcessors.getOrderAmount(url), mStore);
                }
            }
        };
    }

    /**
     * Adds the web cart item, which opens the cart page with this page's cart data.
     */
    protected void addCartMenuItem(Menu menu, int calculatedNavigationBarColor) {
        // The cart opens as an EABigcommerceStoreCartModuleFragment. This fragment is passed
        // twice, the second time as the click handler whose getters give the cart data below.
        new ShoppingCartMenuItem(calculatedNavigationBarColor, getActivity(),
                new ShoppingCartMenuItem.ShoppingCartMenuItemListener(this, EABigcommerceStoreCartModuleFragment.class, "mCartUrl", this), menu);
    }

    /**
     * The module arguments for a page or dialog opened from this one, with pathSuffix added to the
     * fragment path.
     */
    protected Bundle moduleArguments(String pathSuffix) {
        // Example: path "/shop" with suffix "/cart" gives "/shop/cart". Without a path the key is
        // left out, so the concatenation never yields "null/cart".
        Bundle args = new Bundle();
        if (mFragmentPath != null)
            args.putString("fragmentPath", mFragmentPath + pathSuffix);
        args.putString("moduleClassName", mModuleClassName);
        args.putString("moduleIdentifier", mModuleIdentifier);
        args.putString("moduleID", mModuleID);
        args.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        args.putString("moduleTitle", mModuleTitle);
        return args;
    }

    @Override
    public String getCartUrl() {
        return mCartUrl;
    }

    @Override
    public String getJavaScriptFormat() {
        return mJavaScriptFormat;
    }

    @Override
    public EAOrderTrackingProcessors getOrderTrackingProcessors() {
        return mOrderTrackingProcessors;
    }

    @Override
    public EAStore getStore() {
        return mStore;
    }
}
