package com.solberen.android.easyapp.modules.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.fragments.EAWebViewClient;
import com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.menuitems.BinnysShoppingCartMenuItem;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EABinnysStoreModule;

import java.util.ArrayList;

/**
 * A Binny's store tab (module 93; wine, spirits, beer or extras). It shows the listing of its
 * category, the "Web Link" whose title is the tab's title, for the current store; the store's name
 * in the toolbar opens the store locator. A scanned barcode shows that product, and the cart leads
 * into checkout.
 */
public class EABinnysStoreModuleFragment extends EAUIFragment implements EAWdgetDataJsonResponseCallback {

    /** Camera permission request; the activity hands the result to the tabs, which call scanFromFragment. */
    public static final int PERMISSIONS_REQUEST_CAMERA = 98;
    /** The cart: a Gson array of the barcodes (UPC) of the products added from the listing. */
    public static final String PREF_CART = "binnysCartItems";
    /** The path of the listing's "add to cart" links, which the app keeps to itself. */
    private static final String CART_ADD_PATH = "/cart/add";

    private WebView mWebView;
    private EAProgressViewController mProgressViewController;
    private EABinnysStoreModule mStoreModule;
    /** A barcode scanned before the module's data came. */
    private String mProductCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressViewController = new EAProgressViewController(getActivity());
    }

    @Override
    public int getLayoutId() {
        return R.layout.child_webview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.fragment_list_webview);
        mWebView.setWebViewClient(getClient());
        callGetProductListingData();
        return view;
    }

    /**
     * Requests the module's data once; the listing follows in dataReceived.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mStoreModule == null) {
            String appID = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                    mViewControllerIdentifier, mModuleIdentifier, "EAAppID");
            mParentActivity.getNetworkingManager().requestDataAsString(getActivity(),
                    EAUtils.createUrl(getActivity(), appID, mModuleID),
                    "com.solberen.android.easyapp.modules.models." + mModuleClassName, this,
                    mModuleNetworkCacheEnabled, getUserVisibleHint());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mProgressViewController.hide();
    }

    /**
     * Keeps the module and shows the listing, or the product a scan asked for before the data came.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        if (!(widget instanceof EABinnysStoreModule)) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "The store could not be loaded.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        mStoreModule = (EABinnysStoreModule) widget;
        if (mProductCode != null) {
            showProduct(mProductCode);
        } else {
            callGetProductListingData();
        }
    }

    /**
     * Loads the listing of this tab's category for the current store.
     */
    public void callGetProductListingData() {
        if (mStoreModule == null || mWebView == null) {
            return;
        }
        mWebView.loadUrl(Uri.parse(mStoreModule.getCategoryUrl(mModuleTitle)).buildUpon()
                .appendQueryParameter("storeId", String.valueOf(getCurrentStoreId())).build().toString());
    }

    /**
     * Shows the product with this barcode at the current store (the store's search page).
     */
    public void showProduct(String productCode) {
        if (mStoreModule == null || mWebView == null) {
            mProductCode = productCode;
            return;
        }
        mProductCode = null;
        mWebView.loadUrl(Uri.parse(mStoreModule.getBaseUrl()).buildUpon()
                .appendQueryParameter("upc", productCode)
                .appendQueryParameter("storeId", String.valueOf(getCurrentStoreId())).build().toString());
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        resetStoreNameInToolbar();
    }

    /**
     * Puts the current store's name in the toolbar; a tap on it opens the store locator for this tab.
     */
    public void resetStoreNameInToolbar() {
        if (getActivity() == null) {
            return;
        }
        String storeName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("binnysCurrentStoreName", null);
        mParentActivity.setBinnysToolbarTitle(storeName);
        View.OnClickListener openLocator = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreLocator();
            }
        };
        for (int id : new int[]{R.id.toolbar_title, R.id.binnys_arrow}) {
            View view = getActivity().findViewById(id);
            if (view != null) {
                view.setOnClickListener(openLocator);
            }
        }
    }

    /**
     * The store locator, with this tab as its target: choosing a store there refreshes this tab.
     */
    public void openStoreLocator() {
        EABinnysStoreLocationModuleDialogFragment locator = EABinnysStoreLocationModuleDialogFragment.newInstance(new Bundle());
        locator.setTargetFragment(this, 1);
        locator.show(getFragmentManager(), "storelocations");
    }

    /**
     * The cart and the scan button.
     */
    @Override
    public void addOptionsMenuItems(Menu menu, int maxColor) {
        BinnysShoppingCartMenuItem cartItem = new BinnysShoppingCartMenuItem(
                (int) EAUtils.calculateLuminanceOfAColor(maxColor), getActivity(),
                new BinnysShoppingCartMenuItem.BinnysShoppingCartMenuItemListener(null, null, this) {
                    @Override
                    public void onClick(View v) {
                        openCheckout();
                    }
                }, menu);
        cartItem.setQuantity(getCart(getActivity()).size());
        addScanMenuItem(menu, this, new Runnable() {
            @Override
            public void run() {
                scanFromFragment();
            }
        });
    }

    /**
     * A signed-in account goes straight to the order's confirmation; anyone else chooses between
     * checking out as a guest and creating an account.
     */
    public void openCheckout() {
        if (getCart(getActivity()).isEmpty()) {
            Toast.makeText(getActivity(), "Your cart is empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getString("binnysAccountToken", null) != null) {
            EABinnysStoreCheckoutConfirmModuleDialogFragment.newInstance(new Bundle()).show(fm, "checkoutconfirm");
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Checkout")
                .setItems(new String[]{"Check out as a guest", "Create an account"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            EABinnysStoreCheckoutNameModuleDialogFragment.newInstance(new Bundle()).show(fm, "checkoutname");
                        } else {
                            EABinnysStoreCreateAccountFromCheckoutModuleDialogFragment.newInstance(new Bundle()).show(fm, "checkoutcreateaccount");
                        }
                    }
                })
                .show();
    }

    /**
     * Scans a barcode; the product is shown when the scanner answers (onActivityResult).
     */
    public void scanFromFragment() {
        IntentIntegrator.forSupportFragment(this).initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                showProduct(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The listing's "add to cart" links add the product to the cart; other links behave as in
     * every web view.
     */
    private EAWebViewClient getClient() {
        return new EAWebViewClient(getFragmentPath(), (AppCompatActivity) getActivity(), mProgressViewController, mWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri.getPath() != null && uri.getPath().endsWith(CART_ADD_PATH)) {
                    addToCart(uri.getQueryParameter("upc"));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    private void addToCart(String productCode) {
        if (productCode == null || productCode.length() == 0) {
            return;
        }
        ArrayList<String> cart = getCart(getActivity());
        cart.add(productCode);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString(PREF_CART, new Gson().toJson(cart)).apply();
        Toast.makeText(getActivity(), "Added to your cart.", Toast.LENGTH_SHORT).show();
        getActivity().supportInvalidateOptionsMenu();
    }

    private int getCurrentStoreId() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("binnysCurrentStoreId", -1);
    }

    /**
     * The barcodes in the cart, oldest first.
     */
    public static ArrayList<String> getCart(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CART, "");
        if (json.length() == 0) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    /**
     * A "Scan" button: it scans at once when the camera may be used, and otherwise asks for it
     * (request 98, whose answer comes back to the tab through the activity).
     */
    static void addScanMenuItem(Menu menu, final EAUIFragment tab, final Runnable scan) {
        MenuItem scanItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Scan");
        scanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        scanItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (ContextCompat.checkSelfPermission(tab.getActivity(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    scan.run();
                } else {
                    ActivityCompat.requestPermissions(tab.getActivity(),
                            new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                }
                return true;
            }
        });
    }
}
