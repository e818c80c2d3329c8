/*
 * Shows a store's search results and decides, link by link, where a tapped link opens. onCreate
 * strips the query from the "urlkey" address and reads the store name and the advanced-checkout
 * flag. It builds a Shopify BuyClient only when that flag is set, and asks the API proxy for the
 * store record when the base class has none. openElsewhere keeps links under the results address
 * in this page and sends the others to the native product sheet or to the store detail fragment.
 * addOptionsMenuItems adds either the web cart or a native cart item whose badge totals the shared
 * native Shopify cart.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.menuitems.EANativeCartMenuItem;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.superfragments.EAStorePageFragment;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.Product;

import java.io.IOException;

/**
 * A store's search-results page ("urlkey"), opened from a store tab's search box. Further searches
 * stay in this page; any other link opens the product page, or with Shopify advanced checkout a
 * link carrying "pid=" opens the native product sheet. The toolbar offers the web or the native
 * cart, like the store tab.
 */
public class EASearchModuleFragment extends EAStorePageFragment implements EANativeCartMenuItem.EANativeCartMenuItemListener.EANativeCartMenuItemClickHandler {

    private String mSearchPageAddress;
    private String mStoreName;
    private boolean mAdvancedCheckout;
    private BuyClient mBuyClient;

    public EASearchModuleFragment() {
        super("urlkey");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The results page's address without its query: results for another query are the same page.
        mSearchPageAddress = args.getString("urlkey").split("\\?")[0];
        mStoreName = args.getString("mStoreName");
        mAdvancedCheckout = args.getBoolean("isAdvancedCheckout");
        // Without advanced checkout mBuyClient stays null; it is used only on the
        // advanced-checkout paths below.
        if (mAdvancedCheckout) {
            // The store tab passes the channel id as the Shopify app id of this client.
            mBuyClient = new BuyClientBuilder()
                    .shopDomain(args.getString("shopBase"))
                    .apiKey(args.getString("apiKey"))
                    .appId(args.getString("channelId"))
                    .applicationName(mStoreName)
                    .build();
        }
        // The store tab passes no store record; the cart page needs it to report an order.
        if (mStore == null) {
            lookUpStore();
        }
    }

    private void lookUpStore() {
        // The app id comes from this module's settings. The request path joins it with the module
        // id and the store name; for example app "12", module "7" and store "shop" give base +
        // "/2/app/12/module/7/store/shop".
        String appID = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EAAppID");
        try {
            EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
                @Override
                public void receivedPostResponseAsString(String response) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Unknown JSON properties are ignored, so only the fields EAStore declares are
                    // filled. A parse failure is only printed and leaves mStore unchanged.
                    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    try {
                        mStore = objectMapper.readValue(response, EAStore.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, EAUtils.getBaseAPIProxyUrl(getActivity()) + "/2/app/" + appID + "/module/" + mModuleID + "/store/" + mStoreName);
        } catch (FailedToResolveSolberenUrlException e) {
            // the store stays unknown when the proxy url cannot be resolved
        }
    }

    @Override
    protected boolean openElsewhere(String url) {
        // Links under the results address, such as a new search or another results page, stay in
        // this page.
        if (url.startsWith(mSearchPageAddress)) {
            return false;
        }
        // The pid query parameter must be a number. For example "...?pid=123" opens product 123,
        // while a non-numeric value makes parseLong throw NumberFormatException.
        if (mAdvancedCheckout && url.contains("pid=")) {
            showNativeProduct(Long.parseLong(Uri.parse(url).getQueryParameter("pid")));
        } else {
            // Every other link opens the store detail fragment. That fragment gets the product url
            // along with the cart url, JavaScript format, order-tracking processors and store
            // record this page holds; the store record may still be null if the lookup has not
            // filled it.
            Bundle args = moduleArguments("/EAStoreHTML5ViewController");
            args.putString("mProductDetailUrl", url);
            args.putString("mCartUrl", mCartUrl);
            args.putString("mJavaScriptFormat", mJavaScriptFormat);
            args.putParcelable("EAOrderTrackingProcessors", mOrderTrackingProcessors);
            args.putParcelable("storeApiStuff", mStore);
            mParentActivity.loadFragment(this, EABigcommerceStoreDetailModuleFragment.class.getName(), null, args, 0, 0, true);
        }
        // Both branches report the link as handled outside this page.
        return true;
    }

    private void showNativeProduct(long productId) {
        mBuyClient.getProduct(productId, new Callback<Product>() {
            @Override
            public void success(Product product) {
                // A null product shows the same toast as a failed request.
                if (product == null) {
                    Toast.makeText(getActivity(), R.string.productCantLoad, Toast.LENGTH_LONG).show();
                    return;
                }
                Bundle bundle = moduleArguments("/pdp");
                // The product travels as Gson JSON; "shop" is copied from this fragment's own
                // arguments.
                bundle.putString("product", new Gson().toJson(product));
                bundle.putString("shop", getArguments().getString("shop"));
                bundle.putString("storeName", mStoreName);
                EAShopifyStoreNativeProductModuleFragment productModuleFragment = EAShopifyStoreNativeProductModuleFragment.newInstance(bundle);
                // Making this page the target fragment, with request code 1, gives the product
                // sheet a way back to it.
                productModuleFragment.setTargetFragment(EASearchModuleFragment.this, 1);
                productModuleFragment.show(getActivity().getSupportFragmentManager(), "product");
            }

            @Override
            public void failure(BuyClientError error) {
                Toast.makeText(getActivity(), R.string.productCantLoad, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int calculatedNavigationBarColor) {
        super.addOptionsMenuItems(menu, calculatedNavigationBarColor);
        // Without advanced checkout, only the web cart item is added after the base items.
        if (!mAdvancedCheckout) {
            addCartMenuItem(menu, calculatedNavigationBarColor);
            return;
        }
        EANativeCartMenuItem cartMenuItem = new EANativeCartMenuItem(calculatedNavigationBarColor, getActivity(),
                new EANativeCartMenuItem.EANativeCartMenuItemListener(this, EABigcommerceStoreCartModuleFragment.class, this) {
                    @Override
                    public void onClick(View v) {
                        viewNativeCart();
                    }
                }, menu);
        // The badge counts units, not lines: two lines with quantities 2 and 3 show 5. The static
        // nativeShopifyCart must be non-null here.
        int qty = 0;
        for (LineItem li : EAShopifyStoreModule.nativeShopifyCart.getLineItems()) {
            qty += li.getQuantity();
        }
        cartMenuItem.setQuantity(qty);
    }

    private void viewNativeCart() {
        Bundle bundle = moduleArguments("/cart");
        bundle.putString("storeName", mStoreName);
        EAShopifyStoreNativeCartModuleFragment cartModuleFragment = EAShopifyStoreNativeCartModuleFragment.newInstance(bundle);
        // As with the product sheet, the cart dialog gets this page as its target with request
        // code 1.
        cartModuleFragment.setTargetFragment(this, 1);
        cartModuleFragment.show(getActivity().getSupportFragmentManager(), "cart");
    }
}
