/*
 * Shows the shopping cart as a full-screen dialog and keeps a server-side checkout in step with
 * the cart held in EAShopifyStoreModule.nativeShopifyCart. onCreateView reads the colours, builds
 * the views and turns the shared cart into a local Checkout. When module data reports advanced
 * checkout, dataReceived stores the store settings and initializeBuyClient creates the checkout on
 * the server; setupCartItems then fetches each product's first image, and populateCartLineItems
 * builds the list and calls setupTotals. The quantity buttons and the promo field change the
 * shared cart or the discount, save the cart as JSON in the default SharedPreferences, and send an
 * update whose result redraws the cart, lowering an item's quantity and retrying when the server
 * reports too little stock. Policy links and the checkout button open further dialog fragments.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeCartModule;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.CartLineItem;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.Product;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart screen built on the base list dialog fragment. Most of its state is filled in stages: first
 * onCreateView, then dataReceived, then the network callbacks. Methods that touch buyClient or the
 * server copy of mCheckout therefore depend on the create call having been started first.
 */
public class EAShopifyStoreNativeCartModuleFragment extends EASingleSectionListViewDialogFragment {
    /**
     * Set only on the advanced-checkout path. setupCartItems compares it with one fixed id to
     * choose the empty-cart layout.
     */
    private int applicationId;
    /**
     * Starts as a Checkout built locally from the shared cart in onCreateView. It is replaced by
     * the server's copy after each successful create or update. checkout() passes its token on to
     * the billing screen.
     */
    private Checkout mCheckout;
    /**
     * Stays null until dataReceived sees advanced checkout. Each call to initializeBuyClient
     * replaces it with a new client. setupCartItems, setDiscount and modifyCheckout all send their
     * requests through it.
     */
    private BuyClient buyClient;
    private View view;
    private Button checkoutButton;
    private String mStoreName = null;
    /**
     * Built in dataReceived by appending ".myshopify.com" to the configured shop name; for a shop
     * named "demo" the domain is "demo.myshopify.com".
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    private String privacyPolicyUrl;
    private String returnPolicyUrl;
    private String tosUrl;
    /**
     * Maps a cart position to that product's first image URL, or to null. It is cleared before
     * each round of product lookups. The adapter reads it by row position when it starts an image
     * download.
     */
    private TreeMap<Integer, String> cartLineItemsImages = new TreeMap<>();
    /**
     * Shared by every button in this fragment and its dialogs. A click that comes less than 1000
     * ms after the last accepted click on any of them is ignored: after an accepted click at 5000
     * ms, a click at 5600 ms does nothing and one at 6100 ms goes through.
     */
    private long mLastClickTime;
    /**
     * A new controller is created each time a request starts. Every path that ends a request,
     * whether by success, failure or an empty cart, hides and dismisses it.
     */
    private EAProgressViewController mProgressViewController;
    /**
     * These three colours stay 0 until onCreateView reads them from the app settings. They tint
     * the toolbar, the checkout button and the dialog buttons.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    /**
     * Holds the one toast this fragment shows. Each new message first cancels the previous toast,
     * so messages replace each other instead of queueing.
     */
    private Toast mToast;

    @Override
    public void onStart() {
        // The module ID and class name are assigned before super.onStart(), so they are already in
        // place while the base class runs its start logic.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeCartModule";
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate(), so the base class already sees the override when it creates
        // the fragment.
        mAlwaysShowHomeArrowOverride = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        // The colours are read first because setupCartActionBar and configureCheckoutButton, both
        // called below, use them.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        styleFragment(view);
        setupCartActionBar();
        getActivity().supportInvalidateOptionsMenu();

        // The arguments give the store name, used as the client's application name. A Checkout is
        // built from the shared cart only when arguments exist; without them mCheckout stays null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mStoreName = bundle.getString("storeName");
            mCheckout = new Checkout(EAShopifyStoreModule.nativeShopifyCart);
        }

        final EditText promoInput = (EditText) view.findViewById(R.id.promo_code);
        promoInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Whenever the promo field gains focus, a centred toast tells the user that the code is
        // applied with the Return key.
        promoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    String msg = "Press Return to commit code";
                    if (mToast != null) { mToast.cancel(); }
                    mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                    mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    mToast.show();
                }
            }
        });
        promoInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    EditText promoCode = (EditText) view.findViewById(R.id.promo_code);
                    String promoText = promoCode.getText().toString();
                    // The field is cleared right after the request is sent, before the server
                    // answers. If the code is rejected, the user sees the toast with the field
                    // already empty.
                    if (promoText.trim().length() > 0) {
                        setDiscount(promoText, true);
                        promoInput.setText("");
                    }
                    handled = true;
                }
                return handled;
            }
        });

        configureCheckoutButton();
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);


        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            // Without this, the dialog window would wrap its content instead of covering the whole
            // screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;  // apply animations
        }
        return dialog;
    }

    /**
     * Pass a bundle carrying "storeName". Any non-null bundle makes onCreateView build the local
     * Checkout from the shared cart.
     */
    public static EAShopifyStoreNativeCartModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeCartModuleFragment frag = new EAShopifyStoreNativeCartModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void dataReceived(EAWidget dataObject) {
        if (dataObject != null) {
            // Store credentials and policy URLs are read, and the progress view is shown, only for
            // advanced checkout. Otherwise no BuyClient is created and nothing loads.
            boolean isAdvancedCheckout = ((EAShopifyStoreNativeCartModule) dataObject).getAdvancedCheckoutStatus();

            if (isAdvancedCheckout) {
                mProgressViewController = new EAProgressViewController(getActivity());
                mProgressViewController.setText("Updating cart contents");
                mProgressViewController.show();

                // These are read only here, so the rest of the checkout flow sees null settings
                // until advanced-checkout data has arrived.
                applicationId = dataObject.getApplicationID();
                SHOP_BASE = ((EAShopifyStoreNativeCartModule) dataObject).getShop() + ".myshopify.com";
                API_KEY = ((EAShopifyStoreNativeCartModule) dataObject).getApiKey();
                APP_ID = ((EAShopifyStoreNativeCartModule) dataObject).getAppId();
                privacyPolicyUrl = ((EAShopifyStoreNativeCartModule) dataObject).getPrivacyPolicy();
                returnPolicyUrl = ((EAShopifyStoreNativeCartModule) dataObject).getReturnPolicy();
                tosUrl = ((EAShopifyStoreNativeCartModule) dataObject).getTermsAndConditions();
                initializeBuyClient();
            }
        }
    }

    /**
     * Builds a new client from the stored settings and asks the server to create a checkout from
     * mCheckout. On success the server's checkout replaces the local one, and the cart and policy
     * links are drawn. On failure the error body is searched for a stock shortage. This runs from
     * dataReceived and again after each stock correction below, so the whole create step is
     * retried with the reduced quantity.
     */
    private void initializeBuyClient() {
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId(APP_ID)
                .applicationName(mStoreName)
                .build();

        buyClient.createCheckout(mCheckout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                setupCartItems();
                setupPolicies();
            }

            @Override
            public void failure(BuyClientError error) {
                // The progress view is closed before anything else, so the user is not left
                // waiting if the error can't be parsed.
                if(mProgressViewController != null){
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                }
                String message = "There was an error";
                // When there is no error body, the fallback text is not JSON. Parsing it throws,
                // the exception is only logged, and no dialog follows.
                if (error.getRetrofitErrorBody() != null) {
                    message = error.getRetrofitErrorBody();
                }
                String code = "";
                int remaining = -1;
                int lineItemNo = -1;

                Log.e("ERROR", message);

                // The expected body is errors.checkout.line_items: an array in cart order, with
                // null for valid items. Each non-null entry holds a "quantity" value; getString
                // returns its JSON text, which is parsed again as an array of {code,
                // options.remaining}. The loops keep the last faulty item and its last error. For
                // example, [null, {quantity:[{code:"not_enough_in_stock",
                // options:{remaining:2}}]}] gives lineItemNo 1, remaining 2.
                try {
                    JSONArray lineItems = new JSONObject(message)
                            .getJSONObject("errors")
                            .getJSONObject("checkout")
                            .getJSONArray("line_items");

                    for (int i = 0; i < lineItems.length(); i++) {
                        if (!lineItems.isNull(i)) {
                            lineItemNo = i;
                            JSONArray quantityArray = new JSONArray(lineItems.getJSONObject(i).getString("quantity"));
                            for (int j = 0; j < quantityArray.length(); j++) {
                                code = quantityArray.getJSONObject(j).getString("code");
                                remaining = quantityArray.getJSONObject(j).getJSONObject("options").getInt("remaining");
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }

                // The anonymous click listener below can only capture final copies of these
                // values.
                final String code1 = code;
                final int remaining1 = remaining;
                final int lineItemNo1 = lineItemNo;

                // A dialog appears only when both the item index and the remaining count were
                // found. Otherwise the failure ends with the progress view hidden and nothing else
                // shown.
                if (lineItemNo1 != -1 && remaining1 != -1) {
                    // The server's error index is applied directly to the shared cart, which
                    // relies on both lists being in the same order.
                    final CartLineItem itemToChange = EAShopifyStoreModule.nativeShopifyCart.getLineItems().get(lineItemNo1);

                    String itemTitle = itemToChange.getVariant().getTitle();
                    String productTitle = itemToChange.getVariant().getProductTitle();

                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog);

                    TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                    title.setText(R.string.store);
                    title.setBackgroundColor(navbarTintColor);
                    title.setTextColor(navbarButtonColor);
                    TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                    text.setText("Your cart item " + productTitle + " - " + itemTitle + " has only " + remaining1 + " in stock. Updating cart...");
                    Button negButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                    negButton.setVisibility(View.GONE);

                    Button posButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                    posButton.setText(R.string.OK);
                    posButton.setBackgroundColor(navbarTintColor);
                    posButton.setTextColor(navbarButtonColor);

                    posButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            dialog.dismiss();

                            // Only the "not_enough_in_stock" code changes the cart; any other code
                            // just closes the dialog. The item's quantity is set to what remains
                            // and saved. Then a fresh local Checkout is built and the create is
                            // retried. For example, an item at 5 with remaining 2 becomes 2 before
                            // the retry.
                            if (code1.equals("not_enough_in_stock")) {
                                EAShopifyStoreModule.nativeShopifyCart.setVariantQuantity(EAShopifyStoreModule.nativeShopifyCart.getProductVariant(itemToChange), remaining1);

                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor=settings.edit();

                                Gson gson = new Gson();
                                String json = gson.toJson(EAShopifyStoreModule.nativeShopifyCart);
                                editor.putString("nativeShopifyCart", json);

                                editor.apply();

                                mCheckout = new Checkout(EAShopifyStoreModule.nativeShopifyCart);

                                mProgressViewController = new EAProgressViewController(getActivity());
                                mProgressViewController.setText("Updating cart contents");
                                mProgressViewController.show();

                                initializeBuyClient();
                            }
                        }
                    });
                    dialog.show();
                    Window window = dialog.getWindow();
                    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    // The dialog is sized to 80% of the screen width, truncated; on a 1080 px wide
                    // display it is 864 px wide.
                    int windowWidth = (int) (metrics.widthPixels * 0.80);

                    if (window != null) {
                        window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                }
            }
        });
    }

    /**
     * Shows a link for each policy whose URL is non-empty. The inner container holds a row of two
     * links and is cleared on each call. A single policy goes in the outer container on its own.
     * With all three, privacy and return share the inner row and terms goes in the outer
     * container.
     */
    private void setupPolicies() {
        LinearLayout policiesContainer = (LinearLayout) view.findViewById(R.id.policies_container);
        LinearLayout innerPoliciesContainer = (LinearLayout) view.findViewById(R.id.inner_policies_container);
        innerPoliciesContainer.removeAllViews();

        TextView returnTextView = new TextView(getActivity());
        TextView privacyTextView = new TextView(getActivity());
        TextView tosTextView = new TextView(getActivity());
        // All three views are created, but text is given only to those whose URL is present. Empty
        // text is how the placement step below tells which policies exist.
        int numPolicies = 0;

        if (returnPolicyUrl != null && returnPolicyUrl.length() > 0) {
            ++numPolicies;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            returnTextView.setLayoutParams(params);
            returnTextView.setTextColor(Color.parseColor("#696969"));
            returnTextView.setTextSize(16);
            returnTextView.setPadding(15,0,15,15);
            returnTextView.setPaintFlags(returnTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            returnTextView.setText(getString(R.string.returnPolicyLink));
            returnTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    openReturnPolicyUrl();
                }
            });
        }

        if (privacyPolicyUrl != null && privacyPolicyUrl.length() > 0) {
            ++numPolicies;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            privacyTextView.setLayoutParams(params);
            privacyTextView.setTextColor(Color.parseColor("#696969"));
            privacyTextView.setTextSize(16);
            privacyTextView.setPadding(15,0,15,15);
            privacyTextView.setPaintFlags(privacyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            privacyTextView.setText(getString(R.string.privacyPolicyLink));
            privacyTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    openPrivacyPolicyUrl();
                }
            });
        }

        if (tosUrl != null && tosUrl.length() > 0) {
            ++numPolicies;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tosTextView.setLayoutParams(params);
            tosTextView.setTextColor(Color.parseColor("#696969"));
            tosTextView.setTextSize(16);
            tosTextView.setPadding(15,0,15,15);
            tosTextView.setPaintFlags(tosTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tosTextView.setText(getString(R.string.termsConditionsLink));
            tosTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    openTosUrl();
                }
            });
        }

        // Placement is chosen from numPolicies and from which views have text. For example, with
        // return and terms URLs set, numPolicies is 2 and the privacy text is empty, so the inner
        // row gets return then terms.
        if (numPolicies == 1) {
            if (privacyTextView.getText().toString().length() > 0) {
                policiesContainer.addView(privacyTextView);
            }
            else if (returnTextView.getText().toString().length() > 0) {
                policiesContainer.addView(returnTextView);
            }
            else if (tosTextView.getText().toString().length() > 0) {
                policiesContainer.addView(tosTextView);
            }
        }
        else if (numPolicies == 2) {
            if (privacyTextView.getText().toString().length() == 0) {
                innerPoliciesContainer.addView(returnTextView);
                innerPoliciesContainer.addView(tosTextView);
            }
            else if (returnTextView.getText().toString().length() == 0) {
                innerPoliciesContainer.addView(privacyTextView);
                innerPoliciesContainer.addView(tosTextView);
            }
            else {
                innerPoliciesContainer.addView(returnTextView);
                innerPoliciesContainer.addView(privacyTextView);
            }
        }
        else if (numPolicies == 3) {
            innerPoliciesContainer.addView(privacyTextView);
            innerPoliciesContainer.addView(returnTextView);
            policiesContainer.addView(tosTextView);
        }
    }

    /**
     * For an empty cart, the empty state is shown and the progress view is closed here. Otherwise
     * the cart views are revealed and one product lookup is sent per line item. When each lookup
     * has answered, populateCartLineItems builds the list, and it closes the progress view.
     */
    private void setupCartItems() {
        TextView emptyCartMessage = (TextView) view.findViewById(R.id.empty_cart_message);
        if (EAShopifyStoreModule.nativeShopifyCart.isEmpty()) {
            if(applicationId == 2674) { // this app shows an empty-cart image instead of the totals
                LinearLayout cartBottomPart = (LinearLayout) view.findViewById(R.id.cart_bottom_part);
                ScrollView cartScrollView = (ScrollView) view.findViewById(R.id.cartScrollView);
                ImageView lucyDarlingEmpty = (ImageView) view.findViewById(R.id.lucydarling_empty);
                cartBottomPart.setVisibility(View.GONE);
                cartScrollView.setVisibility(View.GONE);
                lucyDarlingEmpty.setVisibility(View.VISIBLE);
                lucyDarlingEmpty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
            else {
                // checkoutButton is already set here because configureCheckoutButton runs in
                // onCreateView.
                checkoutButton.setVisibility(View.GONE);

                LinearLayout cartBottomPart = (LinearLayout) view.findViewById(R.id.cart_bottom_part);
                ScrollView cartScrollView = (ScrollView) view.findViewById(R.id.cartScrollView);
                cartBottomPart.setVisibility(View.VISIBLE);
                cartScrollView.setVisibility(View.VISIBLE);

                TextView cartSubtotal = (TextView) view.findViewById(R.id.cart_subtotal);
                TextView cartGrandTotal = (TextView) view.findViewById(R.id.cart_grand_total);

                RelativeLayout cartTotalContainer = (RelativeLayout) view.findViewById(R.id.cart_total_container);
                ListView cartLineItemsListView = (ListView) view.findViewById(R.id.cart_line_items_list_view);

                // The amounts are reset to the default text, so an emptied cart does not keep
                // showing the last totals.
                cartSubtotal.setText(getResources().getString(R.string.defaultTotalAmountInDollars));
                cartGrandTotal.setText(getResources().getString(R.string.defaultTotalAmountInDollars));
                emptyCartMessage.setVisibility(View.VISIBLE);
                cartTotalContainer.setVisibility(View.GONE);
                cartLineItemsListView.setVisibility(View.GONE);
            }

            if(mProgressViewController != null){
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
        }
        else {
            LinearLayout cartBottomPart = (LinearLayout) view.findViewById(R.id.cart_bottom_part);
            ScrollView cartScrollView = (ScrollView) view.findViewById(R.id.cartScrollView);
            cartBottomPart.setVisibility(View.VISIBLE);
            cartScrollView.setVisibility(View.VISIBLE);
            checkoutButton.setVisibility(View.VISIBLE);
            emptyCartMessage.setVisibility(View.GONE);
            // Clearing the map is needed because completion is detected by comparing its size with
            // the cart size. Entries left from an earlier round could otherwise trigger the list
            // build too early.
            cartLineItemsImages.clear();
            for (int i = 0; i < EAShopifyStoreModule.nativeShopifyCart.getSize(); i++) {
                final CartLineItem item = EAShopifyStoreModule.nativeShopifyCart.getLineItems().get(i);
                final int count = i;
                buyClient.getProduct(item.getVariant().getProductId(), new Callback<Product>() {
                    @Override
                    public void success(Product product) {
                        // The map is keyed by cart position, so callbacks that finish out of order
                        // still land in the right slot. The list is built only once every line
                        // item has an entry; a product without images gets a null URL.
                        cartLineItemsImages.put(count, product.getFirstImageUrl());
                        if (cartLineItemsImages.size() == (EAShopifyStoreModule.nativeShopifyCart.getSize())) {
                            populateCartLineItems();
                        }
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        Log.e("ERROR", "From setupCartItems: " + error.getRetrofitErrorBody());
                        // A failed lookup leaves its row without an image, as for a product that
                        // has none.
                        cartLineItemsImages.put(count, null);
                        if (cartLineItemsImages.size() == (EAShopifyStoreModule.nativeShopifyCart.getSize())) {
                            populateCartLineItems();
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides the keyboard, puts the code and a fixed email on mCheckout, and sends an update. On
     * success, the server's checkout is kept, and the code is stored both in the static promoCode
     * and in preferences under "nativeShopifyPromoCode", which lets later updates and totals
     * reapply it. A rejected code only resets the local code and shows a toast.
     */
    private void setDiscount(final String promoText, final boolean showDiscountMessage) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        mCheckout.setDiscountCode(promoText);
        mCheckout.setEmail("fake@fake.com");

        buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;

                EAShopifyStoreModule.promoCode = promoText;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor=settings.edit();
                editor.putString("nativeShopifyPromoCode", promoText);
                editor.apply();

                setDiscountTotal(promoText, showDiscountMessage);
            }

            @Override
            public void failure(BuyClientError error) {
                Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                mCheckout.setDiscountCode("");
                String msg = "Invalid Promo Code";
                if (mToast != null) { mToast.cancel(); }
                mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                mToast.show();
            }
        });
    }

    /**
     * This runs only after a successful update and expects the returned checkout to carry a
     * discount. The toast shows the server's amount string as it is, and setupTotals then redraws
     * the amounts with the discount row.
     */
    private void setDiscountTotal(final String promoText, final boolean showDiscountMessage) {
        String discountAmount = mCheckout.getDiscount().getAmount();

        if (showDiscountMessage) {
            String msg = "Code applied successfully! Taking $" + discountAmount + " from the total";
            if (mToast != null) { mToast.cancel(); }
            mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            mToast.show();
        }
        ((EditText) view.findViewById(R.id.promo_code)).setText("");
        TextView cartDiscountText = (TextView) view.findViewById(R.id.cart_discount_text);

        cartDiscountText.setText("DISCOUNT (" + promoText + ")");
        setupTotals();
    }

    /**
     * The pixel count is densityDpi / 160 times dp, truncated to an int. For 10 dp at 420 dpi that
     * is 2.625 × 10 = 26.25, which gives 26 px.
     */
    public int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (metrics.densityDpi / 160f * dp);
        return px;
    }

    /**
     * Gives the button a background with 10 dp rounded corners in the navigation-bar button
     * colour. When that colour is pure white, the table cell background colour is used instead. A
     * click is debounced, hides the keyboard if any view has focus, and then opens billing.
     */
    private void configureCheckoutButton() {
        checkoutButton = (Button) view.findViewById(R.id.checkout_button);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(convertDpToPixel(10, getContext()));
        gd.setColor(navbarButtonColor);

        if (navbarButtonColor == Color.parseColor("#ffffff")) {
            gd.setColor(tableCellBackgroundColor);
        }
        checkoutButton.setBackground(gd);

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                View currView = getActivity().getCurrentFocus();
                if (currView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                checkout();
            }
        });
    }

    /**
     * Opens the billing-address dialog with the store name, the checkout token and the module
     * identifier. The token is the one on mCheckout at that moment, which is the server's only
     * after a create or update has succeeded.
     */
    private void checkout() {
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("moduleIdentifier", mModuleIdentifier);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeBillingAddressModuleFragment billingAddressModuleFragment = EAShopifyStoreNativeBillingAddressModuleFragment.newInstance(bundle);
        billingAddressModuleFragment.setTargetFragment(EAShopifyStoreNativeCartModuleFragment.this, 1);
        billingAddressModuleFragment.show(fm, "billing");
    }

    /**
     * The cart total is computed locally as the sum of price × quantity over the checkout's line
     * items. Subtotal and grand total come from the server. All three are rounded to two places
     * with half-even rounding; for example, a price of "19.99" at quantity 3 shows as $59.97.
     */
    private void setupTotals() {
        RelativeLayout cartTotalContainer = (RelativeLayout) view.findViewById(R.id.cart_total_container);
        TextView cartTotal = (TextView) view.findViewById(R.id.cart_carttotal);
        TextView subTotal = (TextView) view.findViewById(R.id.cart_subtotal);
        TextView grandTotal = (TextView) view.findViewById(R.id.cart_grand_total);
        RelativeLayout discountContainer = (RelativeLayout) view.findViewById(R.id.discount_container);

        double cta = 0;
        for (LineItem item : mCheckout.getLineItems()) {
            cta += Double.parseDouble(item.getPrice()) * item.getQuantity();
        }
        BigDecimal cartTotalAmount = new BigDecimal(cta).setScale(2, RoundingMode.HALF_EVEN);
        BigDecimal subTotalAmount = new BigDecimal(mCheckout.getSubtotalPrice()).setScale(2, RoundingMode.HALF_EVEN);
        BigDecimal grandTotalAmount = new BigDecimal(mCheckout.getTotalPrice()).setScale(2, RoundingMode.HALF_EVEN);

        cartTotal.setText("$" + cartTotalAmount);
        subTotal.setText("$" + subTotalAmount);
        grandTotal.setText("$" + grandTotalAmount);

        // If the server returned a discount, its row is shown. Otherwise a stored promo code is
        // reapplied silently; when that update succeeds, setDiscountTotal calls back into this
        // method with the discount present. If it is rejected, the failure path shows a toast and
        // does not call this method again, so there is no loop.
        if (mCheckout.getDiscount() != null) {
            BigDecimal discountAmount = new BigDecimal(mCheckout.getDiscount().getAmount()).setScale(2, RoundingMode.HALF_EVEN);
            TextView cartDiscount = (TextView) view.findViewById(R.id.cart_discount);
            cartDiscount.setText("-$" + discountAmount);

            discountContainer.setVisibility(View.VISIBLE);
            cartTotalContainer.setVisibility(View.VISIBLE);
        }
        else if (EAShopifyStoreModule.promoCode.length() > 0) {
            setDiscount(EAShopifyStoreModule.promoCode, false);
        }
        else {
            discountContainer.setVisibility(View.GONE);
        }

        // For a non-empty cart, this is the only place the totals box is hidden: one line item and
        // no discount. With more items it keeps whatever visibility it had before.
        if (EAShopifyStoreModule.nativeShopifyCart.getLineItems().size() == 1 && mCheckout.getDiscount() == null) {
            cartTotalContainer.setVisibility(View.GONE);
        }

        // Focus is moved to the dummy layout, away from whichever view held it after the refresh.
        LinearLayout dummy = (LinearLayout) view.findViewById(R.id.dummy);
        dummy.requestFocus();
    }

    /**
     * Binds the adapter straight to the shared cart's line-item list. It then fixes the ListView
     * height to the sum of its measured rows plus the dividers between them, so every row is laid
     * out at once. Three 200 px rows with 2 px dividers give 600 + 2 × 2 = 604 px.
     */
    private void populateCartLineItems() {
        ListView lv = (ListView) view.findViewById(R.id.cart_line_items_list_view);

        CartLineItemAdapter clia = new CartLineItemAdapter(getContext(), R.layout.view_cart_line_item, EAShopifyStoreModule.nativeShopifyCart.getLineItems());
        lv.setAdapter(clia);

        int totalHeight = 0;
        for (int i = 0; i < clia.getCount(); i++) {
            // Measuring calls getView for each row, so each call also starts an image download for
            // that row.
            View listItem = clia.getView(i, null, (ViewGroup) view.findViewById(R.id.cart_line_items_list_view));
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams pars = lv.getLayoutParams();
        pars.height = totalHeight + (lv.getDividerHeight() * (clia.getCount() - 1));
        lv.setLayoutParams(pars);
        lv.requestLayout();

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.cartScrollView);
        scrollView.smoothScrollTo(0,0);

        // The totals are drawn before the progress view closes, which makes this the end of a
        // successful refresh.
        setupTotals();

        if(mProgressViewController != null){
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    /**
     * Builds each row of the cart list from a CartLineItem. It fills in the title, options, price
     * and quantity, starts the image download, and wires the plus and minus controls. Those
     * controls change the shared cart and push the change through modifyCheckout.
     */
    private class CartLineItemAdapter extends ArrayAdapter<CartLineItem> {
        public CartLineItemAdapter(Context context, int resource,
                                   List<CartLineItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused as it is. Only a missing row is inflated from
            // view_cart_line_item.
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.view_cart_line_item, null);
            }

            final CartLineItem p = getItem(position);

            if (p != null) {
                TextView itemTitle = (TextView) v.findViewById(R.id.cart_line_item_title);
                TextView itemOptions = (TextView) v.findViewById(R.id.cart_line_item_options);
                TextView itemPrice = (TextView) v.findViewById(R.id.cart_line_item_price);
                TextView itemQuantity = (TextView) v.findViewById(R.id.cart_line_item_qty);
                ImageView itemImage = (ImageView) v.findViewById(R.id.cart_line_item_image);
                TextView itemPlus = (TextView) v.findViewById(R.id.cart_line_item_plus);
                TextView itemMinus = (TextView) v.findViewById(R.id.cart_line_item_minus);

                if (itemTitle != null) {
                    // The title is limited to two lines and ends with an ellipsis when it is
                    // longer.
                    itemTitle.setLines(2);
                    itemTitle.setEllipsize(TextUtils.TruncateAt.END);
                    itemTitle.setText(p.getVariant().getProductTitle());
                }

                if (itemOptions != null) {
                    // A variant titled "Default Title" has its options line hidden. Any other
                    // variant title is shown as the option text.
                    if (!p.getVariant().getTitle().equals("Default Title")) {
                        itemOptions.setText(p.getVariant().getTitle());
                    }
                    else {
                        itemOptions.setVisibility(View.GONE);
                    }
                }

                if (itemPrice != null) {
                    itemPrice.setText("$" + p.getPrice());
                }

                if (itemQuantity != null) {
                    itemQuantity.setText(Long.toString(p.getQuantity()));
                }

                if (itemImage != null) {
                    // The URL is looked up by row position in cartLineItemsImages. Running on the
                    // thread-pool executor lets rows download in parallel instead of one after
                    // another on AsyncTask's serial default. A null URL makes downloadBitmap
                    // return null, which leaves the image unchanged.
                    ImageDownloaderTask imageTask = new ImageDownloaderTask(itemImage);
                    imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cartLineItemsImages.get(position));
                }

                if (itemPlus != null) {
                    itemPlus.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            // The current quantity is read from the row's views: the second child
                            // of the plus button's parent is the quantity container, and its
                            // second child is the quantity text. Changing the row layout changes
                            // these indexes.
                            LinearLayout parentLayout = (LinearLayout) v.getParent();
                            LinearLayout qtyViewContainer = (LinearLayout) parentLayout.getChildAt(1);
                            TextView qtyView = (TextView) qtyViewContainer.getChildAt(1);

                            String qtyString = qtyView.getText().toString();
                            // The shown quantity plus one is written to the shared cart and saved
                            // as JSON before modifyCheckout sends it. A row showing "2" becomes 3.
                            int qty = Integer.parseInt(qtyString);
                            qty++;

                            EAShopifyStoreModule.nativeShopifyCart.setVariantQuantity(p.getVariant(), qty);

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor=settings.edit();

                            Gson gson = new Gson();
                            String json = gson.toJson(EAShopifyStoreModule.nativeShopifyCart);
                            editor.putString("nativeShopifyCart", json);

                            editor.apply();

                            modifyCheckout();
                        }
                    });
                }

                if (itemMinus != null) {
                    itemMinus.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            LinearLayout parentLayout = (LinearLayout) v.getParent();
                            LinearLayout qtyViewContainer = (LinearLayout) parentLayout.getChildAt(1);
                            TextView qtyView = (TextView) qtyViewContainer.getChildAt(1);

                            String qtyString = qtyView.getText().toString();
                            int qty = Integer.parseInt(qtyString);

                            // Above 1, the quantity drops by one and is sent like an increase. At
                            // 1, a confirmation dialog decides whether the item is removed.
                            if (qty > 1) {
                                qty--;
                                EAShopifyStoreModule.nativeShopifyCart.setVariantQuantity(p.getVariant(), qty);

                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor=settings.edit();

                                Gson gson = new Gson();
                                String json = gson.toJson(EAShopifyStoreModule.nativeShopifyCart);
                                editor.putString("nativeShopifyCart", json);

                                editor.apply();

                                modifyCheckout();
                            }
                            else {
                                final Dialog dialog = new Dialog(getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.custom_dialog);

                                TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                                title.setText(R.string.store);
                                title.setBackgroundColor(navbarTintColor);
                                title.setTextColor(navbarButtonColor);
                                TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                                text.setText(R.string.removeFromCart);

                                Button negButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                                negButton.setText(R.string.cancel);
                                negButton.setBackgroundColor(navbarTintColor);
                                negButton.setTextColor(navbarButtonColor);

                                negButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                            return;
                                        }
                                        mLastClickTime = SystemClock.elapsedRealtime();
                                        dialog.dismiss();
                                    }
                                });

                                Button posButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                                posButton.setText(R.string.remove);
                                posButton.setBackgroundColor(navbarTintColor);
                                posButton.setTextColor(navbarButtonColor);

                                posButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                            return;
                                        }
                                        mLastClickTime = SystemClock.elapsedRealtime();
                                        dialog.dismiss();

                                        // Confirming calls decrementVariant on the shared cart and
                                        // saves the result. If no line items remain, the adapter
                                        // is told its data changed before the server update is
                                        // sent.
                                        EAShopifyStoreModule.nativeShopifyCart.decrementVariant(p.getVariant());

                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        SharedPreferences.Editor editor=settings.edit();

                                        Gson gson = new Gson();
                                        String json = gson.toJson(EAShopifyStoreModule.nativeShopifyCart);
                                        editor.putString("nativeShopifyCart", json);

                                        editor.apply();

                                        if (EAShopifyStoreModule.nativeShopifyCart.getSize() == 0) {
                                            notifyDataSetChanged();
                                        }

                                        // When this update succeeds, setupCartItems runs again and
                                        // switches to the empty-cart state if the cart is now
                                        // empty.
                                        modifyCheckout();
                                    }
                                });
                                dialog.show();
                                Window window = dialog.getWindow();
                                Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                DisplayMetrics metrics = new DisplayMetrics();
                                display.getMetrics(metrics);
                                int windowWidth = (int) (metrics.widthPixels * 0.80);

                                if (window != null) {
                                    window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                                }
                            }
                        }
                    });
                }
            }
            return v;
        }
    }

    /**
     * Downloads one row image off the main thread. The ImageView is held only through a weak
     * reference, so a pending download does not keep the view alive. In onPostExecute the bitmap
     * is set only if the view still exists, the task wasn't cancelled, and the download produced a
     * bitmap; otherwise the image is left as it was.
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public ImageDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Opens the URL, decodes the full image and scales it to fit a 500 px box. Any exception,
     * including a null or malformed URL or a read error, is logged and turned into a null result.
     */
    private Bitmap downloadBitmap(String s) {
        try {
            URL url = new URL(s);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(url.openStream(), null, options);
            if (bitmap != null) {
                bitmap = scaleBitmap(bitmap, 500, true);
            }
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception e) {
            Log.w("ImageDownloader", "Error downloading image from " + s);
        }

        return null;
    }

    /**
     * The same ratio is applied to both sides, so the aspect ratio is kept and the larger side
     * becomes maxImageSize. A 1000×750 image with a limit of 500 gets ratio min(0.5, 0.667) = 0.5
     * and becomes 500×375. A 250×100 image gets ratio min(2, 5) = 2 and is enlarged to 500×200.
     */
    public static Bitmap scaleBitmap(Bitmap realImage, float maxImageSize, boolean filter) {

        float ratio = Math.min(maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());

        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);

        return newBitmap;
    }

    /**
     * Opens the return policy in the module detail dialog, passing the module's identity and a
     * fragment path ending in "/leafUrl". The privacy and terms openers below differ from this one
     * only in the URL, the webview title and the fragment tag.
     */
    private void openReturnPolicyUrl() {
        Bundle args = new Bundle();
        args.putString("urlkey", returnPolicyUrl);
        args.putString("fragmentPath", mFragmentPath + "/leafUrl");
        args.putString("moduleClassName", mModuleClassName);
        args.putString("moduleIdentifier", mModuleIdentifier);
        args.putString("moduleID", mModuleID);
        args.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        args.putString("moduleTitle", mModuleTitle);
        args.putString("webviewTitle", "Return Policy");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAConnectModuleDetailDialogFragment connectModuleDetailDialogFragment = EAConnectModuleDetailDialogFragment.newInstance(args);
        connectModuleDetailDialogFragment.setTargetFragment(EAShopifyStoreNativeCartModuleFragment.this, 1);
        connectModuleDetailDialogFragment.show(fm, "return");
    }

    private void openPrivacyPolicyUrl() {
        Bundle args = new Bundle();
        args.putString("urlkey", privacyPolicyUrl);
        args.putString("fragmentPath", mFragmentPath + "/leafUrl");
        args.putString("moduleClassName", mModuleClassName);
        args.putString("moduleIdentifier", mModuleIdentifier);
        args.putString("moduleID", mModuleID);
        args.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        args.putString("moduleTitle", mModuleTitle);
        args.putString("webviewTitle", "Privacy Policy");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAConnectModuleDetailDialogFragment connectModuleDetailDialogFragment = EAConnectModuleDetailDialogFragment.newInstance(args);
        connectModuleDetailDialogFragment.setTargetFragment(EAShopifyStoreNativeCartModuleFragment.this, 1);
        connectModuleDetailDialogFragment.show(fm, "privacy");
    }

    private void openTosUrl() {
        Bundle args = new Bundle();
        args.putString("urlkey", tosUrl);
        args.putString("fragmentPath", mFragmentPath + "/leafUrl");
        args.putString("moduleClassName", mModuleClassName);
        args.putString("moduleIdentifier", mModuleIdentifier);
        args.putString("moduleID", mModuleID);
        args.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        args.putString("moduleTitle", mModuleTitle);
        args.putString("webviewTitle", "Terms & Conditions");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAConnectModuleDetailDialogFragment connectModuleDetailDialogFragment = EAConnectModuleDetailDialogFragment.newInstance(args);
        connectModuleDetailDialogFragment.setTargetFragment(EAShopifyStoreNativeCartModuleFragment.this, 1);
        connectModuleDetailDialogFragment.show(fm, "tos");
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_cart;
    }

    /**
     * Draws the dialog's own toolbar. A white tint colour gets a bottom-border drawable instead of
     * a plain white fill. The height is copied from the activity's toolbar. The back arrow is
     * white when the tint's luminance is at most 130 and black above that, so it contrasts with
     * the bar.
     */
    private void setupCartActionBar() {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);

        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);

        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(this.mViewControllerIdentifier, this.mModuleIdentifier, "UITextAttributeTextColor"));
        if (navbarTintColor == Color.parseColor("#ffffff")) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        }
        else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutCart));

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();

        LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130.0) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        }
        else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        // Going back is debounced. It refreshes the options menu of the target fragment's activity
        // and asks every product fragment in the manager to adjust its cart quantity before this
        // dialog closes. A target fragment must have been set, because getTargetFragment() is used
        // without a check.
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                getTargetFragment().getActivity().supportInvalidateOptionsMenu();
                List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof EAShopifyStoreNativeProductModuleFragment) {
                        EAShopifyStoreNativeProductModuleFragment dialogFragment = (EAShopifyStoreNativeProductModuleFragment) fragment;
                        dialogFragment.adjustCartQuantity();
                    }
                }
                dismiss();
            }
        });
    }

    /**
     * Pushes the shared cart to the server as the checkout's line items, keeping a discount in
     * place. On success, setupCartItems redraws the cart. On failure with a body, the body is
     * searched for a stock shortage as in initializeBuyClient, but the retry goes through this
     * method instead of creating a new checkout. Without a body, the user gets a network error
     * message.
     */
    private void modifyCheckout() {
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Updating cart contents");
        mProgressViewController.show();

        String discountCode = "";
        if (mCheckout.getDiscount() != null) {
            discountCode = mCheckout.getDiscount().getCode();
        }

        mCheckout.setLineItems(EAShopifyStoreModule.nativeShopifyCart);

        // The discount the server already applied wins over the stored promo code. For example, a
        // checkout discount of "SAVE10" is sent even if promoCode holds another code. With
        // neither, no code is set.
        if (discountCode.length() > 0) {
            mCheckout.setDiscountCode(discountCode);
        }
        else if (EAShopifyStoreModule.promoCode.length() > 0) {
            mCheckout.setDiscountCode(EAShopifyStoreModule.promoCode);
        }

        buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                setupCartItems();
            }

            @Override
            public void failure(BuyClientError error) {
                if (error.getRetrofitErrorBody() != null) {
                    String message = error.getRetrofitErrorBody();
                    String code = "";
                    int remaining = -1;
                    int lineItemNo = -1;

                    Log.e("ERROR", message);

                    try {
                        JSONArray lineItems = new JSONObject(message)
                                .getJSONObject("errors")
                                .getJSONObject("checkout")
                                .getJSONArray("line_items");

                        for (int i = 0; i < lineItems.length(); i++) {
                            if (!lineItems.isNull(i)) {
                                lineItemNo = i;
                                JSONArray quantityArray = new JSONArray(lineItems.getJSONObject(i).getString("quantity"));
                                for (int j = 0; j < quantityArray.length(); j++) {
                                    code = quantityArray.getJSONObject(j).getString("code");
                                    remaining = quantityArray.getJSONObject(j).getJSONObject("options").getInt("remaining");
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        Log.e("ERROR", e.toString());
                    }

                    final String code1 = code;
                    final int remaining1 = remaining;
                    final int lineItemNo1 = lineItemNo;

                    // The stock dialog is shown only when both the item index and the remaining
                    // count were parsed. It is shown before the progress view below is closed.
                    if (lineItemNo1 != -1 && remaining1 != -1) {
                        final CartLineItem itemToChange = EAShopifyStoreModule.nativeShopifyCart.getLineItems().get(lineItemNo1);

                        String productTitle = itemToChange.getVariant().getProductTitle();
                        String itemTitle = itemToChange.getVariant().getTitle();

                        final Dialog dialog = new Dialog(getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog);

                        TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                        title.setText(R.string.store);
                        title.setBackgroundColor(navbarTintColor);
                        title.setTextColor(navbarButtonColor);
                        TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                        text.setText("Your cart item " + productTitle + " - " + itemTitle + " has only " + remaining1 + " in stock. Updating cart...");
                        Button negButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                        negButton.setVisibility(View.GONE);

                        Button posButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                        posButton.setText(R.string.OK);
                        posButton.setBackgroundColor(navbarTintColor);
                        posButton.setTextColor(navbarButtonColor);

                        posButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                dialog.dismiss();

                                // Only a "not_enough_in_stock" code lowers the item to the
                                // remaining count, saves the cart and sends the update again. Any
                                // other code just closes the dialog.
                                if (code1.equals("not_enough_in_stock")) {
                                    EAShopifyStoreModule.nativeShopifyCart.setVariantQuantity(EAShopifyStoreModule.nativeShopifyCart.getProductVariant(itemToChange), remaining1);

                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor editor=settings.edit();

                                    Gson gson = new Gson();
                                    String json = gson.toJson(EAShopifyStoreModule.nativeShopifyCart);
                                    editor.putString("nativeShopifyCart", json);

                                    editor.apply();
                                    modifyCheckout();
                                }
                            }
                        });
                        dialog.show();
                        Window window = dialog.getWindow();
                        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        int windowWidth = (int) (metrics.widthPixels * 0.80);

                        if (window != null) {
                            window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                    }

                    // The progress view is closed whether or not a stock dialog was shown, so a
                    // body that can't be parsed still ends the wait.
                    if(mProgressViewController != null){
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }
                }
                else {
                    Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                    // Without an error body (e.g. no connection) the progress view is hidden and
                    // the user is told.
                    if(mProgressViewController != null){
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }
                    handleNetworkingException("Failed to update the cart.");
                }
            }
        });
    }
}
