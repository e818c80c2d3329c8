/*
 * Loads one checkout by its token through a BuyClient and fills a full-screen dialog with the
 * cart, card, billing address, shipping address, shipping rate and totals, then completes the
 * order and opens a receipt. onCreateView reads the bundle arguments, dataReceived supplies the
 * store credentials, and initializeBuyClient fetches the checkout, whose success runs
 * configureViews to set up every section in turn. The shipping section either draws the totals at
 * once or first fetches rates and saves the cheapest, and configureTotalsView is where the loading
 * dialog normally closes. Edit sections open other dialog fragments with this one as target, and
 * updatePaymentStuff and updateBillingStuff rebuild the client and reload everything. All click
 * handlers share one timestamp, so any two accepted taps are at least 1000 ms apart.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeCheckoutSummaryModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ShippingRate;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 *  Checkout summary screen of the Native Checkout. Shows the cart, payment, billing, shipping and totals
 *  and lets the user complete the order.
 */
public class EAShopifyStoreNativeCheckoutSummaryModuleFragment extends EASingleSectionListViewDialogFragment {
    /**
     * Root of the inflated layout; every view lookup in this class goes through it, so no
     * configure method may run before onCreateView has set it.
     */
    private View view;

    /**
     * Created in onCreate before the superclass call; nothing in this class posts to it.
     */
    protected Handler pollingHandler;

    /**
     * Store name from the "storeName" argument; it becomes the BuyClient application name and is
     * forwarded to every fragment this screen opens.
     */
    private String mStoreName = null;
    /**
     * Latest copy of the checkout from the server, replaced on each successful fetch, update or
     * completion; it is null until the first fetch succeeds, and every configure method reads it.
     */
    private Checkout mCheckout;
    /**
     * Loading dialog shared by onResume, configureViews, configureTotalsView and the submit flow;
     * a new one is created only when the current one is missing or not visible.
     */
    private EAProgressViewController mProgressViewController;
    /**
     * Line items taken from mCheckout in configureViews; they drive the per-product image
     * requests, the item count and the shipping check.
     */
    private List<LineItem> lineItems;
    /**
     * Shared by every click handler in this class, so a tap anywhere is ignored if it comes within
     * 1000 ms of the last accepted tap anywhere, e.g. back accepted at 5000 ms, submit at 5600 ms
     * gives 600 < 1000 and is dropped.
     */
    private long mLastClickTime;
    /**
     * Image URL per line item, keyed by the item's index in lineItems; later loads overwrite the
     * same keys rather than clearing the map.
     */
    private TreeMap<Integer, String> cartLineItemsImages = new TreeMap<>();
    /**
     * Only configureViews assigns this and only ever to true, so once any loaded checkout needs
     * shipping it stays true for the life of the fragment.
     */
    private boolean shippingRequired = false;
    /**
     * Defaults to true and is replaced only when the arguments carry the key; false turns on the
     * check in configureShippingAddressView that treats a copy of the billing address as no
     * shipping address.
     */
    private boolean sameAsShipping = true;
    /**
     * Token of the checkout to fetch; set from the arguments and replaced by updatePaymentStuff
     * and updateBillingStuff before each reload.
     */
    private String checkoutToken;
    /**
     * This and the next two fields are filled from the module widget in dataReceived and are read
     * only by initializeBuyClient, so that method needs dataReceived to have run first.
     */
    private String API_KEY;
    private String SHOP_BASE;
    private String APP_ID;
    /**
     * Rebuilt on each initializeBuyClient call; all checkout, product, rate and completion
     * requests go through the current instance.
     */
    private BuyClient buyClient;
    /**
     * Customer token read from preferences; it is attached to the client only while unexpired but
     * is kept here either way.
     */
    private CustomerToken token;
    /**
     * This and the next two colors stay 0 until onCreateView resolves them from app settings; the
     * toolbar, dialogs and submit button all read them.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    /**
     * Last four card digits shown in the payment section, from the arguments or
     * updatePaymentStuff.
     */
    private String lastFour;
    /**
     * Card brand string compared exactly against a fixed set of lower-case names to pick the card
     * icon.
     */
    private String cardType;
    /**
     * Rebuilt by Gson from a JSON string argument; it is the payment handed to completeCheckout.
     */
    private PaymentToken paymentToken;
    /**
     * Most recent non-empty rate list from fetchShippingRates; setDefaultShippingType picks from
     * it.
     */
    private List<ShippingRate> theShippingRates;
    /**
     * Rate currently on the checkout, refreshed in configureShippingTypeView and after a
     * successful update in setDefaultShippingType.
     */
    private ShippingRate selectedShippingRate;

    /**
     * Both fields are assigned before super.onCreate, so they are already set during the base
     * class's own creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mAlwaysShowHomeArrowOverride = true;
        pollingHandler = new Handler();

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, resolves the three colors, styles the view and builds the in-layout
     * toolbar, then reads the arguments; the colors must come first because
     * setupCheckoutSummaryActionBar reads navbarTintColor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);

        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));
        styleFragment(view);

        // Configure the FAKE Action Bar
        setupCheckoutSummaryActionBar();

        // Missing string keys come back null; configurePaymentView calls equals on cardType, so
        // callers must supply "cardType".
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mStoreName = bundle.getString("storeName");
            checkoutToken = bundle.getString("checkoutToken");
            lastFour = bundle.getString("lastFour");
            cardType = bundle.getString("cardType");
            // The key check keeps the default of true when the argument is absent, since
            // getBoolean would otherwise yield false.
            if (bundle.containsKey("sameAsShipping")) {
                sameAsShipping = bundle.getBoolean("sameAsShipping");
            }
            // The payment token arrives as JSON and is rebuilt with Gson; without the key
            // paymentToken keeps its previous value.
            String jsonStringCC = bundle.getString("paymentToken");
            if (jsonStringCC !=null) {
                paymentToken = new Gson().fromJson(jsonStringCC, PaymentToken.class);
            }
        }

        // Keep the soft keyboard hidden on load
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return view;
    }

    /**
     * Builds a title-less dialog whose window fills the screen, with an empty full-size
     * RelativeLayout as placeholder content, a solid color background and the popup animation
     * style.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(layout);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // getWindow can return null, so the window settings are applied only when one exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }

        return dialog;
    }

    /**
     * Stores the bundle as fragment arguments, which the framework keeps across re-creation;
     * onCreateView reads its keys.
     */
    public static EAShopifyStoreNativeCheckoutSummaryModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeCheckoutSummaryModuleFragment frag = new EAShopifyStoreNativeCheckoutSummaryModuleFragment();
        frag.setArguments(b);
        return frag;

    }

    /**
     * The module ID and class name are set before super.onStart, so the base class already has
     * them when its own start logic runs.
     */
    @Override
    public void onStart() {
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeCheckoutSummaryModule";

        super.onStart();
    }

    @Override
    public void onResume() {
        // The keyboard is hidden again here because resuming can restore an earlier soft-input
        // state.
        super.onResume();

        // Keep the soft keyboard hidden on load
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Show a progress dialog while the view is being updated, unless one is already visible
        if (mProgressViewController == null || !mProgressViewController.isVisible()) {
            mProgressViewController = new EAProgressViewController(this.getActivity());
            mProgressViewController.setText("Updating view...");
            mProgressViewController.show();
        }
    }

    /**
     * Reads the advanced checkout flag and store credentials from the delivered widget; a null
     * widget changes nothing.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        if (widget != null) {
            // The client is created and the checkout loaded only when advanced checkout is on.
            // Otherwise mCheckout stays null, no view is configured and the progress dialog from
            // onResume is closed.
            boolean isAdvancedCheckout = ((EAShopifyStoreNativeCheckoutSummaryModule)widget).getAdvancedCheckoutStatus();
            if (isAdvancedCheckout) {
                // The shop name gets the ".myshopify.com" suffix, e.g. "acme" becomes
                // "acme.myshopify.com", which the builder takes as the shop domain.
                SHOP_BASE = ((EAShopifyStoreNativeCheckoutSummaryModule)widget).getShop() + ".myshopify.com";
                API_KEY = ((EAShopifyStoreNativeCheckoutSummaryModule)widget).getApiKey();
                APP_ID = ((EAShopifyStoreNativeCheckoutSummaryModule)widget).getAppId();

                initializeBuyClient();
            } else if (mProgressViewController != null) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
        }
    }

    /**
     * Needs SHOP_BASE, API_KEY, APP_ID and checkoutToken to be set; it builds a fresh client,
     * attaches an unexpired stored customer token, and fetches the checkout, whose success redraws
     * every section through configureViews.
     */
    private void initializeBuyClient() {
        // Create a new BuyClient
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId(APP_ID)
                .applicationName(mStoreName)
                .build();

        // Retrieve the stored customer token to associate the checkout with the logged in user
        token = getTokenFromSharedPreferences();
        // A token whose expiry is not strictly after now, including exactly now, is not attached,
        // so the checkout is fetched without a customer.
        if (token != null) {
            // Check if the token has expired
            Date expirationDate = token.getExpiresAt();
            Date date = new Date();
            if (expirationDate.compareTo(date) > 0) {
                // Associate the token with the buy client
                buyClient.setCustomerToken(token);
            }
        }

        // Retrieve the checkout for the current checkout token
        buyClient.getCheckout(checkoutToken, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                // mCheckout is replaced before configureViews because every configure method reads
                // the field, not the callback argument.
                mCheckout = checkout;
                configureViews();
            }

            @Override
            public void failure(BuyClientError error) {
                // A failed fetch closes the loading dialog here because configureTotalsView, which
                // normally closes it, is never reached.
                Log.e("ERROR", "From initializeBuyClient: " + error.getRetrofitErrorBody());
                if (mProgressViewController != null) {
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                }
                handleNetworkingException("Failed to retrieve data.");
            }
        });
    }

    /**
     * Inflated by onCreateView; all view IDs used in this class come from this layout and its
     * line-item row layout.
     */
    @Override
    public int getLayoutId() {
        return R.layout.checkout_summary;
    }

    /**
     * Returns no HTML; the screen is built from the inflated layout instead.
     */
    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    /**
     * Sets up the toolbar drawn inside the layout: background from the tint color, title text and
     * color, height copied from the activity toolbar, an arrow chosen for contrast, and a back
     * button that dismisses the dialog.
     */
    private void setupCheckoutSummaryActionBar() {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);

        // Unlike the three colors in onCreateView, the title color is read with this module's view
        // controller and module identifiers.
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));
        // A pure white tint gets the bordered-bottom drawable instead of a flat white fill; every
        // other tint fills the inner bar with that color.
        if (navbarTintColor == Color.WHITE)
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        else
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutCheckoutSummary));

        // Make the fakeToolbar the same height as the real toolbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        // Tints with luminance at or below 130 get the white arrow and brighter tints get the
        // black one.
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within 1000 ms of the last accepted tap on any control are ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Dismissing closes this dialog fragment and returns to whatever lies beneath it.
                dismiss();
            }
        });
    }

    /**
     * Order matters: shippingRequired must be known before the address and shipping-type sections,
     * and configureShippingTypeView is the step that reaches configureTotalsView, which closes the
     * loading dialog; the cart view fills in later on its own once product requests return.
     */
    private void configureViews() {
        // Show a progress dialog while the views are configured, unless one is already visible
        if (mProgressViewController == null || !mProgressViewController.isVisible()) {
            mProgressViewController = new EAProgressViewController(this.getActivity());
            mProgressViewController.setText("Updating view...");
            mProgressViewController.show();
        }

        // Called after each successful checkout fetch, so lineItems always matches the checkout
        // just loaded.
        lineItems = mCheckout.getLineItems();
        // The scan stops at the first item that needs shipping; one such item is enough to show
        // the shipping sections.
        for (LineItem lineItem : lineItems) {
            if (lineItem.isRequiresShipping()) {
                shippingRequired = true;
                break;
            }
        }

        // Returns at once; the cart rows are built later from the product callbacks.
        configureCartView();
        configurePaymentView();
        configureBillingAddressView();
        configureShippingAddressView();
        configureShippingTypeView();

        configureSubmitButton();
    }

    /**
     *  This method will create the line items that will be added to the Cart Overview section
     */
    private void configureCartView() {
        // In order to populate the cart with line items, we have to download the actual product so we have its image
        for (int i = 0; i < lineItems.size(); i++) {
            // One product request is sent per line item; the product ID string is parsed as a
            // long, so a non-numeric ID throws before any request is made.
            LineItem item = lineItems.get(i);
            // A final copy of the loop index lets each callback record its result under the item's
            // own position.
            final int count = i;
            buyClient.getProduct(Long.parseLong(item.getProductId()), new Callback<Product>() {
                @Override
                public void success(Product product) {
                    // The key is the line item's index, not arrival order; the TreeMap lets the
                    // adapter look up each row's image by position even when responses come back
                    // out of order. Only the first product image is used, null when it has none.
                    cartLineItemsImages.put(count, product.getFirstImageUrl());
                    // The list is built only once an entry has arrived for as many line items as
                    // the shared cart holds.
                    if (cartLineItemsImages.size() == EAShopifyStoreModule.nativeShopifyCart.getSize()) {
                        populateLineItems();
                    }
                }

                @Override
                public void failure(BuyClientError error) {
                    // The error body is logged before the row is marked as having no image.
                    Log.e("ERROR", "From configureCartView: " + error.getRetrofitErrorBody());
                    // A failed product fetch leaves its row without an image.
                    cartLineItemsImages.put(count, null);
                    // A failure counts toward the same completion check as a success, so one
                    // failed product still lets the list be built.
                    if (cartLineItemsImages.size() == EAShopifyStoreModule.nativeShopifyCart.getSize()) {
                        populateLineItems();
                    }
                }
            });
        }
    }


    /**
     * Runs after an entry is in for each line item; it wires the expand/collapse toggle, shows the
     * total quantity, binds the adapter, and sets the list's height to the sum of its rows so
     * every row shows at full height.
     */
    private void populateLineItems() {
        // Setup the actual action of the Cart Overview button, to open/close Cart Line Item view
        LinearLayout cartOverviewContainer = (LinearLayout) view.findViewById(R.id.cartOverviewContainer);
        // Each tap flips the item list between shown and gone and swaps the arrow to match.
        cartOverviewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Get a reference to the actual views that will be hidden or shown
                LinearLayout cartLineItems = (LinearLayout) view.findViewById(R.id.cartLineItems);
                ImageView cartOverviewArrow = (ImageView) view.findViewById(R.id.cartOverviewArrow);

                // If the list of line items is hidden, show it, otherwise, hide it
                if (cartLineItems.getVisibility() == View.GONE) {
                    cartLineItems.setVisibility(View.VISIBLE);
                    cartOverviewArrow.setImageResource(R.drawable.black_arrow_down);
                } else {
                    cartLineItems.setVisibility(View.GONE);
                    cartOverviewArrow.setImageResource(R.drawable.black_arrow_right);
                }
            }
        });

        // The count sums quantities, not rows, e.g. two rows with quantities 3 and 1 give "Cart
        // Overview (4)".
        int numCartItems = 0;
        for (LineItem li : lineItems)
            numCartItems += li.getQuantity();
        TextView cartOverview = (TextView) view.findViewById(R.id.cartOverview);
        cartOverview.setText("Cart Overview (" + numCartItems + ")");

        ListView lv = (ListView) view.findViewById(R.id.checkout_summary_items_list_view);
        // The adapter reads mCheckout's items directly and looks up images in cartLineItemsImages
        // by the same positions.
        CheckoutSummaryLineItemAdapter cslia = new CheckoutSummaryLineItemAdapter(this.getContext(), R.layout.checkout_summary_line_item, mCheckout.getLineItems());
        lv.setAdapter(cslia);

        // Each row is built through getView, which also starts that row's image download, and
        // measured with no limit; dividers are added between rows, e.g. three 120 px rows with a 2
        // px divider give 360 + 2 × 2 = 364 px.
        int totalHeight = 0;
        for (int i = 0; i < cslia.getCount(); i++) {
            View listItem = cslia.getView(i, null, (ViewGroup) view.findViewById(R.id.checkout_summary_items_list_view));
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams pars = lv.getLayoutParams();
        pars.height = totalHeight + (lv.getDividerHeight() * (cslia.getCount() - 1));
        lv.setLayoutParams(pars);
        lv.requestLayout();
    }

    /**
     * Fills each line-item row with title, variant, price, quantity and an image fetched in the
     * background by position.
     */
    private class CheckoutSummaryLineItemAdapter extends ArrayAdapter<LineItem> {
        private CheckoutSummaryLineItemAdapter(Context context, int resource, List<LineItem> items) {
            // The resource argument is not passed on; getView inflates the row layout itself.
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is and only its contents are replaced.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.checkout_summary_line_item, null);
            }

            // A null item leaves the row unfilled and returns it as it came.
            LineItem p = getItem(position);
            if (p != null) {
                TextView itemTitle = (TextView) v.findViewById(R.id.cart_line_item_title);
                TextView itemOptions = (TextView) v.findViewById(R.id.cart_line_item_options);
                TextView itemPrice = (TextView) v.findViewById(R.id.cart_line_item_price);
                TextView itemQuantity = (TextView) v.findViewById(R.id.cart_line_item_qty);
                ImageView itemImage = (ImageView) v.findViewById(R.id.cart_line_item_image);

                if (itemTitle != null) {
                    // Long titles are limited to two lines and cut with an ellipsis at the end.
                    itemTitle.setMaxLines(2);
                    itemTitle.setEllipsize(TextUtils.TruncateAt.END);
                    itemTitle.setText(p.getTitle());
                }
                if (itemOptions != null) {
                    itemOptions.setText(p.getVariantTitle());
                }
                // The price string is formatted through the currency string resource.
                if (itemPrice != null)
                    itemPrice.setText(getString(R.string.shopifyCurrency, p.getPrice()));
                if (itemQuantity != null)
                    itemQuantity.setText(Long.toString(p.getQuantity()));
                // Kick off a background task to get the image from its URL
                // If you're calling .getView() on this adapter for a ton of items, there are
                // much better ways to do this
                if (itemImage != null) {
                    // Each call starts its own download on the thread pool using the URL stored
                    // for this position; a missing or null URL makes downloadBitmap return null,
                    // so the row keeps its current image.
                    ImageDownloaderTask imageDownloaderTask = new ImageDownloaderTask(itemImage);
                    imageDownloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cartLineItemsImages.get(position));
                }
            }

            return v;
        }
    }

    /**
     * Configures the payment method view
     */
    private void configurePaymentView() {
        // Card digits and icon come from lastFour and cardType, not from the checkout, so they
        // change only through the arguments or updatePaymentStuff.
        TextView cardLastFourDigits = (TextView) view.findViewById((R.id.cardLastFourDigits));
        // The leading space separates the digits from the label text in front of them.
        cardLastFourDigits.setText(" " + lastFour);
        int creditCardImageId = 0;
        // Matching is exact and case-sensitive; a brand outside these six, e.g. "Visa", leaves the
        // ID at 0 and the layout's default image untouched.
        if (cardType.equals("visa"))
            creditCardImageId = R.drawable.bt_visa;
        else if (cardType.equals("mastercard"))
            creditCardImageId = R.drawable.bt_mastercard;
        else if (cardType.equals("discover"))
            creditCardImageId = R.drawable.bt_discover;
        else if (cardType.equals("amex"))
            creditCardImageId = R.drawable.bt_amex;
        else if (cardType.equals("dinersclub"))
            creditCardImageId = R.drawable.bt_diners;
        else if (cardType.equals("jcb"))
            creditCardImageId = R.drawable.bt_jcb;

        if (creditCardImageId != 0) {
            Drawable creditCardImage = ResourcesCompat.getDrawable(getResources(), creditCardImageId, null);
            ImageView cardImage = (ImageView) view.findViewById((R.id.checkoutSummaryCardImage));
            cardImage.setImageDrawable(creditCardImage);
        }

        // Tapping the payment section opens the credit card editor
        LinearLayout paymentContainer = (LinearLayout) view.findViewById(R.id.payment_container);
        // The container is clickable whether or not a card is known.
        paymentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                loadCreditCardToEdit();
            }
        });
    }

    /**
     * Configures the billing address view
     */
    private void configureBillingAddressView() {
        // With no billing address the text views keep their layout contents, but the section still
        // opens the billing editor when tapped.
        Address billingAddress = mCheckout.getBillingAddress();
        if (billingAddress != null) {
            TextView billingName = (TextView) view.findViewById(R.id.checkoutSummaryBillingName);
            TextView billingAddress1 = (TextView) view.findViewById(R.id.checkoutSummaryBillingAddress1);
            TextView billingAddress2 = (TextView) view.findViewById(R.id.checkoutSummaryBillingAddress2);
            TextView billingCity = (TextView) view.findViewById(R.id.checkoutSummaryBillingCity);
            TextView billingStateZip = (TextView) view.findViewById(R.id.checkoutSummaryBillingStateZip);
            TextView billingCountry = (TextView) view.findViewById(R.id.checkoutSummaryBillingCountry);
            TextView billingPhone = (TextView) view.findViewById(R.id.checkoutSummaryBillingPhone);
            TextView billingEmail = (TextView) view.findViewById(R.id.checkoutSummaryBillingEmail);

            // First and last name are joined with one space.
            billingName.setText(billingAddress.getFirstName() + " " + billingAddress.getLastName());
            billingAddress1.setText(billingAddress.getAddress1());
            // An empty or null second address line hides its row.
            if (TextUtils.isEmpty(billingAddress.getAddress2()))
                billingAddress2.setVisibility(View.GONE);
            else
                billingAddress2.setText(billingAddress.getAddress2());
            billingCity.setText(billingAddress.getCity());
            // Province code and zip are joined with ", ", e.g. "IL" and "60601" give "IL, 60601".
            billingStateZip.setText(billingAddress.getProvinceCode() + ", " + billingAddress.getZip());
            billingCountry.setText(billingAddress.getCountry());
            billingPhone.setText(billingAddress.getPhone());
            // The email comes from the checkout, not from the address.
            billingEmail.setText(mCheckout.getEmail());
        }

        LinearLayout billingAddressContainer = (LinearLayout) view.findViewById(R.id.billing_address_container);
        billingAddressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                loadBillingToEdit();
            }
        });
    }

    /**
     * Loads the EAShopifyStoreNativeBillingAddressModuleFragment in order for the user to edit the billing
     * address information.
     */
    private void loadBillingToEdit() {
        // The bundle repeats the store, checkout token and card details so the editor can reach
        // the same checkout; "fromCheckoutSummary" is passed as the string "true".
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("lastFour", lastFour);
        bundle.putString("cardType", cardType);
        bundle.putString("fromCheckoutSummary", "true");
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeBillingAddressModuleFragment billingAddressModuleFragment = EAShopifyStoreNativeBillingAddressModuleFragment.newInstance(bundle);
        // The target link gives the opened dialog a reference to this fragment with request code
        // 1; updateBillingStuff is the public entry here for reloading after a billing change.
        billingAddressModuleFragment.setTargetFragment(this, 1);
        billingAddressModuleFragment.show(fm, "edit billing");
    }

    /**
     * Loads the EAShopifyStoreNativeCreditCardModuleFragment in order for the user to edit the billing
     * credit card information.
     */
    private void loadCreditCardToEdit() {
        // Unlike the other editors, this bundle carries no card digits or type, since the card
        // itself is what gets edited.
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("fromCheckoutSummary", "true");
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeCreditCardModuleFragment creditCardModuleFragment = EAShopifyStoreNativeCreditCardModuleFragment.newInstance(bundle);
        // updatePaymentStuff is the public entry here for taking the new card details back and
        // reloading.
        creditCardModuleFragment.setTargetFragment(this, 1);
        creditCardModuleFragment.show(fm, "payment");
    }

    /**
     * Loads the EAShopifyStoreNativeShippingAddressModuleFragment in order for the user to edit the shipping
     * address information.
     */
    private void loadShippingAddressToEdit() {
        // Same keys as the billing editor, including "fromCheckoutSummary".
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("lastFour", lastFour);
        bundle.putString("cardType", cardType);
        bundle.putString("fromCheckoutSummary", "true");
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeShippingAddressModuleFragment shippingAddressModuleFragment = EAShopifyStoreNativeShippingAddressModuleFragment.newInstance(bundle);
        shippingAddressModuleFragment.setTargetFragment(this, 1);
        shippingAddressModuleFragment.show(fm, "shipping address");
    }

    /**
     * Loads the EAShopifyStoreNativeShippingMethodModuleFragment in order for the user to edit the shipping
     * type information.
     */
    private void loadShippingMethodToEdit() {
        // This bundle has no "fromCheckoutSummary" key, unlike the address and card editors.
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("lastFour", lastFour);
        bundle.putString("cardType", cardType);
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeShippingMethodModuleFragment shippingMethodModuleFragment = EAShopifyStoreNativeShippingMethodModuleFragment.newInstance(bundle);
        shippingMethodModuleFragment.setTargetFragment(this, 1);
        shippingMethodModuleFragment.show(fm, "shipping method");
    }

    /**
     * Configures the shipping address view.
     */
    private void configureShippingAddressView() {
        // Shows one of three states when shipping is needed: no address (red box), same as billing
        // (normal box with a short note), or a distinct address with full details; when no
        // shipping is needed the section is hidden.
        LinearLayout shippingAddressContainer = (LinearLayout) view.findViewById(R.id.shipping_address_container);
        if (shippingRequired) {
            TextView shippingAddress = (TextView) view.findViewById(R.id.shippingAddressText);
            // The background is set on the text view's grandparent, the box that holds the whole
            // section.
            LinearLayout theParent = (LinearLayout) shippingAddress.getParent().getParent();

            // Both addresses are compared field by field below, so the billing address is expected
            // whenever a shipping address is present.
            Address userShippingAddress = mCheckout.getShippingAddress();
            Address userBillingAddress = mCheckout.getBillingAddress();
            // Billing and shipping are compared field by field. When the user has said they differ
            // but every field matches, the shipping address is treated as unset, which forces a
            // new choice. A null field other than the second address line throws here.
            if (!sameAsShipping && userBillingAddress.getFirstName().equals(userShippingAddress.getFirstName())
                    && userBillingAddress.getLastName().equals(userShippingAddress.getLastName())
                    && userBillingAddress.getAddress1().equals(userShippingAddress.getAddress1())
                    && TextUtils.equals(userBillingAddress.getAddress2(), userShippingAddress.getAddress2())
                    && userBillingAddress.getCity().equals(userShippingAddress.getCity())
                    && userBillingAddress.getProvince().equals(userShippingAddress.getProvince())
                    && userBillingAddress.getZip().equals(userShippingAddress.getZip())
                    && userBillingAddress.getCountry().equals(userShippingAddress.getCountry())
                    && userBillingAddress.getPhone().equals(userShippingAddress.getPhone())) {
                userShippingAddress = null;
            }

            // Worked cases: sameAsShipping false and all fields equal gives null and the red box;
            // sameAsShipping true and all equal gives the "same as billing" note; any field
            // different shows full details.
            LinearLayout checkoutShippingAddressDetails = (LinearLayout) view.findViewById(R.id.checkoutShippingAddressDetails);
            if (userShippingAddress == null) {
                checkoutShippingAddressDetails.setVisibility(View.GONE);
                shippingAddress.setText(getString(R.string.noShippingAddressSelected2));
                theParent.setBackgroundResource(R.drawable.red_cart_totals_box);
            } else if (userShippingAddress != null) {
                // Any single differing field, including a second address line where one side is
                // null and the other is not, counts as a distinct shipping address.
                if (!userBillingAddress.getFirstName().equals(userShippingAddress.getFirstName())
                        || !userBillingAddress.getLastName().equals(userShippingAddress.getLastName())
                        || !userBillingAddress.getAddress1().equals(userShippingAddress.getAddress1())
                        || !TextUtils.equals(userBillingAddress.getAddress2(), userShippingAddress.getAddress2())
                        || !userBillingAddress.getCity().equals(userShippingAddress.getCity())
                        || !userBillingAddress.getProvince().equals(userShippingAddress.getProvince())
                        || !userBillingAddress.getZip().equals(userShippingAddress.getZip())
                        || !userBillingAddress.getCountry().equals(userShippingAddress.getCountry())
                        || !userBillingAddress.getPhone().equals(userShippingAddress.getPhone())) {

                    shippingAddress.setText(getString(R.string.shippingAddressSectionTitle));
                    checkoutShippingAddressDetails.setVisibility(View.VISIBLE);
                    TextView shippingName = (TextView) view.findViewById(R.id.checkoutSummaryShippingName);
                    TextView shippingAddress1 = (TextView) view.findViewById(R.id.checkoutSummaryShippingAddress1);
                    TextView shippingAddress2 = (TextView) view.findViewById(R.id.checkoutSummaryShippingAddress2);
                    TextView shippingCity = (TextView) view.findViewById(R.id.checkoutSummaryShippingCity);
                    TextView shippingStateZip = (TextView) view.findViewById(R.id.checkoutSummaryShippingStateZip);
                    TextView shippingCountry = (TextView) view.findViewById(R.id.checkoutSummaryShippingCountry);
                    TextView shippingPhone = (TextView) view.findViewById(R.id.checkoutSummaryShippingPhone);
                    TextView shippingEmail = (TextView) view.findViewById(R.id.checkoutSummaryShippingEmail);

                    // The detail fields are filled the same way as the billing ones, and an empty
                    // second line hides its row.
                    shippingName.setText(userShippingAddress.getFirstName() + " " + userShippingAddress.getLastName());
                    shippingAddress1.setText(userShippingAddress.getAddress1());
                    if (TextUtils.isEmpty(userShippingAddress.getAddress2()))
                        shippingAddress2.setVisibility(View.GONE);
                    else
                        shippingAddress2.setText(userShippingAddress.getAddress2());
                    shippingCity.setText(userShippingAddress.getCity());
                    shippingStateZip.setText(userShippingAddress.getProvinceCode() + ", " + userShippingAddress.getZip());
                    shippingCountry.setText(userShippingAddress.getCountry());
                    shippingPhone.setText(userShippingAddress.getPhone());
                    shippingEmail.setText(mCheckout.getEmail());
                } else {
                    // Identical addresses are summarised as one line and the detail block stays
                    // hidden.
                    shippingAddress.setText(getString(R.string.selectShippingAsBilling));
                    checkoutShippingAddressDetails.setVisibility(View.GONE);
                    theParent.setBackgroundResource(R.drawable.cart_totals_box);
                }
            }
            // The editor can be opened from every state of the section, including when no address
            // is set yet.
            shippingAddressContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    loadShippingAddressToEdit();
                }
            });
        } else {
            // Without any shipped item the whole section is hidden and has no click handler.
            shippingAddressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Every path through this method ends in configureTotalsView, either directly or after
     * fetchShippingRates and the checkout update, so the loading dialog always gets a chance to
     * close.
     */
    private void configureShippingTypeView() {
        // Setup the actual action of the Shipping Type button
        LinearLayout shippingMethodContainer = (LinearLayout) view.findViewById(R.id.shippingMethodContainer);
        if (shippingRequired) {
            // The handler reads mCheckout when tapped, so it acts on the checkout as last
            // reloaded, not as it was when wired.
            shippingMethodContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    if (mCheckout.getShippingAddress() != null) {
                        // The user has clicked the shipping type container, so we have to open EAShopifyStoreNativeShippingMethodModuleFragment
                        loadShippingMethodToEdit();
                    } else {
                        // No shipping address yet, so tell the user a shipping method can't be chosen
                        final Dialog dialog = new Dialog(getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog);
                        TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                        title.setText(R.string.store);
                        title.setBackgroundColor(navbarTintColor);
                        title.setTextColor(navbarButtonColor);
                        TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                        text.setText(getString(R.string.noShippingAddressSelectedError));
                        Button noButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                        noButton.setVisibility(View.GONE);
                        Button yesButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                        yesButton.setText(R.string.OK);
                        yesButton.setBackgroundColor(navbarTintColor);
                        yesButton.setTextColor(navbarButtonColor);
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();

                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        // The dialog is resized after show to 80% of the screen width, e.g. 1080
                        // px gives 864 px, with height wrapping its content.
                        Window window = dialog.getWindow();
                        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = windowManager.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        int windowWidth = (int) (metrics.widthPixels * 0.8);
                        if (window != null) {
                            window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                    }
                }
            });

            // Cached in the field so later code can read the rate as this checkout last reported
            // it.
            selectedShippingRate = mCheckout.getShippingRate();
            Address shippingAddress = mCheckout.getShippingAddress();
            // No Shipping address has been specified yet
            if (shippingAddress == null) {
                TextView checkoutSummaryShippingType = (TextView) view.findViewById(R.id.checkoutSummaryShippingType);
                checkoutSummaryShippingType.setText(getString(R.string.noShippingAddressSelected2));
                shippingMethodContainer.setBackgroundResource(R.drawable.red_cart_totals_box);
                // Totals are drawn without a rate, so the shipping line shows "$0.00".
                configureTotalsView();
            }
            // There is a shipping address but no shipping rate associated with the checkout
            else if (shippingAddress != null && selectedShippingRate == null) {
                // So, download the shipping rates and select the one with the lowest cost
                fetchShippingRates(mCheckout);
            }
            // Everything is normal, the shipping address is setup
            else {
                TextView checkoutSummaryShippingType = (TextView) view.findViewById(R.id.checkoutSummaryShippingType);
                // The rate title is prefixed with a fixed "Shipping: " label.
                checkoutSummaryShippingType.setText("Shipping: " + selectedShippingRate.getTitle());
                shippingMethodContainer.setBackgroundResource(R.drawable.cart_totals_box);
                configureTotalsView();
            }
        } else {
            shippingMethodContainer.setVisibility(View.GONE);
            // Configure the Cart Totals view
            configureTotalsView();
        }
    }

    /**
     *  Picks the fetched shipping rate with the lowest price and assigns it to the checkout.
     */
    private void setDefaultShippingType() {
        // With no fetched rates the checkout keeps no rate and nothing is drawn here.
        if (theShippingRates == null || theShippingRates.isEmpty())
            return;

        // A linear scan over prices parsed as doubles; on a tie the earlier rate stays, e.g.
        // "9.99", "4.50", "4.50" picks the second entry.
        ShippingRate lowestCostRate = theShippingRates.get(0);
        for (ShippingRate rate : theShippingRates) {
            double currentRate = Double.parseDouble(rate.getPrice());
            if (currentRate < Double.parseDouble(lowestCostRate.getPrice())) {
                lowestCostRate = rate;
            }
        }

        // The label changes before the server confirms the update, so on failure it names a rate
        // the checkout does not have.
        TextView checkoutSummaryShippingType = (TextView) view.findViewById(R.id.checkoutSummaryShippingType);
        checkoutSummaryShippingType.setText("Shipping: " + lowestCostRate.getTitle());
        // The rate is set on the local copy and then sent; success replaces mCheckout with the
        // server's copy so the totals include that rate.
        mCheckout.setShippingRate(lowestCostRate);
        buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                selectedShippingRate = mCheckout.getShippingRate();
                configureTotalsView();
            }

            @Override
            public void failure(BuyClientError error) {
                // A failed update closes the loading dialog here because configureTotalsView is
                // not reached on this path.
                Log.e("ERROR", "From setDefaultShippingType " + error.getRetrofitErrorBody());
                if (mProgressViewController != null) {
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                }
                handleNetworkingException("Failed to update the checkout.");
            }
        });
    }

    /**
     * This function configures the Cart Totals View
     */
    private void configureTotalsView() {
        // Draws cart total, subtotal, shipping, discount, tax and grand total from mCheckout,
        // shows or hides the optional rows, and closes the loading dialog.
        RelativeLayout cartTotalContainer = (RelativeLayout) view.findViewById(R.id.cart_total_container);
        View cartTotalDivider = view.findViewById(R.id.cart_total_divider);
        TextView cartTotal = (TextView) view.findViewById(R.id.cart_carttotal);
        TextView subTotal = (TextView) view.findViewById(R.id.cart_subtotal);
        TextView shippingTotal = (TextView) view.findViewById(R.id.cart_shipping);
        TextView taxTotal = (TextView) view.findViewById(R.id.cart_taxes);
        TextView grandTotal = (TextView) view.findViewById(R.id.cart_grand_total);

        RelativeLayout discountContainer = (RelativeLayout) view.findViewById(R.id.discount_container);
        RelativeLayout taxContainer = (RelativeLayout) view.findViewById(R.id.tax_container);

        View discountTotalDivider = view.findViewById(R.id.discount_total_divider);
        View taxTotalDivider = view.findViewById(R.id.taxes_total_divider);

        // The cart total is summed locally as price times quantity in doubles and then rounded
        // half-even to cents, e.g. 19.99 × 3 gives 59.97.
        double cta = 0;
        for (LineItem item : mCheckout.getLineItems())
            cta += Double.parseDouble(item.getPrice()) * item.getQuantity();
        BigDecimal cartTotalAmount = new BigDecimal(cta).setScale(2, RoundingMode.HALF_EVEN);
        // Subtotal, grand total and tax come straight from the checkout's price strings; a value
        // that is not numeric makes the BigDecimal constructor throw.
        BigDecimal subTotalAmount = new BigDecimal(mCheckout.getSubtotalPrice()).setScale(2, RoundingMode.HALF_EVEN);
        BigDecimal shippingAmount;
        // Without a rate the shipping line shows a fixed "$0.00" instead of going through the
        // currency resource.
        if (mCheckout.getShippingRate() != null) {
            shippingAmount = new BigDecimal(mCheckout.getShippingRate().getPrice()).setScale(2, RoundingMode.HALF_EVEN);
            shippingTotal.setText(getString(R.string.shopifyCurrency, shippingAmount));
        }
        else
            shippingTotal.setText("$0.00");
        final BigDecimal grandTotalAmount = new BigDecimal(mCheckout.getTotalPrice()).setScale(2, RoundingMode.HALF_EVEN);

        cartTotal.setText(getString(R.string.shopifyCurrency, cartTotalAmount));
        subTotal.setText(getString(R.string.shopifyCurrency, subTotalAmount));
        grandTotal.setText(getString(R.string.shopifyCurrency, grandTotalAmount));

        // A discount shows its code and amount with a "-$" prefix, and forces the cart total row
        // visible so the pre-discount figure is shown next to it.
        if (mCheckout.getDiscount() != null) {
            BigDecimal discountAmount = new BigDecimal(mCheckout.getDiscount().getAmount()).setScale(2, RoundingMode.HALF_EVEN);
            TextView cartDiscount = (TextView) view.findViewById(R.id.cart_discount);
            TextView cartDiscountText = (TextView) view.findViewById(R.id.cart_discount_text);
            cartDiscountText.setText("DISCOUNT (" + mCheckout.getDiscount().getCode() + ")");
            cartDiscount.setText("-$" + discountAmount);
            discountContainer.setVisibility(View.VISIBLE);
            discountTotalDivider.setVisibility(View.VISIBLE);
            cartTotalContainer.setVisibility(View.VISIBLE);
            cartTotalDivider.setVisibility(View.VISIBLE);
        } else {
            discountContainer.setVisibility(View.GONE);
            discountTotalDivider.setVisibility(View.GONE);
        }

        // If there is only ONE Line Item in the cart, do NOT show the Cart Total
        if (mCheckout.getLineItems().size() == 1 && mCheckout.getDiscount() == null) {
            cartTotalContainer.setVisibility(View.GONE);
            cartTotalDivider.setVisibility(View.GONE);
        }

        // Tax is parsed as a double only for the check; zero or a negative value hides the tax
        // row.
        double ta = Double.parseDouble(mCheckout.getTotalTax());
        if (ta > 0) {
            BigDecimal taxAmount = new BigDecimal(mCheckout.getTotalTax()).setScale(2, RoundingMode.HALF_EVEN);
            taxTotal.setText(getString(R.string.shopifyCurrency, taxAmount));
            taxContainer.setVisibility(View.VISIBLE);
            taxTotalDivider.setVisibility(View.VISIBLE);
        } else {
            taxContainer.setVisibility(View.GONE);
            taxTotalDivider.setVisibility(View.GONE);
        }

        // This is where the loading dialog started in onResume or configureViews ends on the
        // normal path.
        if (mProgressViewController != null && mProgressViewController.isVisible()) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    /**
     * Converts the dp measure specified into pixels
     */
    public int convertDpToPixel(float dp, Context context){
        // Pixels are dp times densityDpi / 160, truncated to an int, e.g. 10 dp at 480 dpi gives
        // 30 px.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    /**
     * Setups the action of the submit order button
     */
    private void configureSubmitButton() {
        // Setup the submit button
        Button submitOrderButton = (Button) view.findViewById(R.id.submit_order_button);
        // Just change the color of the button to match the store
        GradientDrawable gd = new GradientDrawable();
        // The button gets 10 dp rounded corners in the navbar button color, and a white button
        // color is replaced by the table cell background color.
        gd.setCornerRadius(convertDpToPixel(10, this.getContext()));
        gd.setColor(navbarButtonColor);
        if (navbarButtonColor == Color.WHITE)
            gd.setColor(tableCellBackgroundColor);
        submitOrderButton.setBackground(gd);
        submitOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the one-second debounce with every other control, so a tap right after
                // closing a dialog is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // When shipping is needed, an order without both a shipping address and a rate is
                // stopped here with an error dialog and the method returns before any request is
                // sent.
                if (shippingRequired && (mCheckout.getShippingAddress() == null || mCheckout.getShippingRate() == null)) {
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog);
                    TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                    title.setText(R.string.store);
                    title.setBackgroundColor(navbarTintColor);
                    title.setTextColor(navbarButtonColor);
                    TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                    text.setText(getString(R.string.incorrectInfoErrorMessage));
                    Button noButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                    noButton.setVisibility(View.GONE);
                    Button yesButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                    yesButton.setText(R.string.OK);
                    yesButton.setBackgroundColor(navbarTintColor);
                    yesButton.setTextColor(navbarButtonColor);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    Window window = dialog.getWindow();
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    // Same sizing as the other dialogs: 80% of the screen width, wrapping content.
                    int windowWidth = (int)(metrics.widthPixels*0.8);
                    if (window != null) {
                        window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                    }

                    return;
                }

                // Initialize the ProgressViewController as we wait for the checkout to complete
                mProgressViewController = new EAProgressViewController(getActivity());
                // The loading dialog is replaced unconditionally here, unlike the visibility
                // checks elsewhere.
                mProgressViewController.setText(getString(R.string.placingOrderMessage));
                mProgressViewController.show();

                // Submit the order for completion!
                if (mParentActivity.getPhysicalAppID().equals("2667")) {
                    // For the app whose physical app ID equals "2667", no completion request is
                    // sent; the loading dialog closes and the receipt is built from the checkout
                    // as already loaded.
                    if (mProgressViewController != null) {
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }

                    onCheckoutComplete();
                } else {
                    // Completion sends the stored payment token together with the current checkout
                    // token.
                    buyClient.completeCheckout(paymentToken, mCheckout.getToken(), new Callback<Checkout>() {
                        @Override
                        public void success(final Checkout checkout) {
                            // The completed checkout replaces mCheckout so onCheckoutComplete
                            // serializes the server's final copy for the receipt.
                            mCheckout = checkout;

                            if (mProgressViewController != null) {
                                mProgressViewController.hide();
                                mProgressViewController.dismissDialog();
                            }

                            onCheckoutComplete();
                        }

                        @Override
                        public void failure(BuyClientError error) {
                            if (mProgressViewController != null) {
                                mProgressViewController.hide();
                                mProgressViewController.dismissDialog();
                            }

                            // Any completion failure, whatever its cause, is shown to the user as
                            // the card-verification message.
                            Log.e("ERROR", "From submitCheckout: " + error.getRetrofitErrorBody());

                            final Dialog dialog = new Dialog(getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.custom_dialog);
                            TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                            title.setText("Store");
                            title.setBackgroundColor(navbarTintColor);
                            title.setTextColor(navbarButtonColor);
                            TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                            text.setText(getString(R.string.shopifyCannotVerifyCard));
                            Button noButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                            noButton.setVisibility(View.GONE);
                            Button yesButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                            yesButton.setText(getString(R.string.OK));
                            yesButton.setBackgroundColor(navbarTintColor);
                            yesButton.setTextColor(navbarButtonColor);
                            yesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                        return;
                                    }
                                    mLastClickTime = SystemClock.elapsedRealtime();

                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                            Window window = dialog.getWindow();
                            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                            Display display = windowManager.getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            int windowWidth = (int)(metrics.widthPixels*0.8);
                            if (window != null) {
                                window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     *  This method will fetch the available shipping rates for the checkout from Shopify
     *
     * @param checkout The Checkout
     */
    private void fetchShippingRates(final Checkout checkout) {
        // Rates are requested with the token of the checkout passed in, not by reading mCheckout.
        buyClient.getShippingRates(checkout.getToken(), new Callback<List<ShippingRate>>() {
            @Override
            public void success(List<ShippingRate> shippingRates) {
                // An empty rate list leaves the checkout without a rate, and the totals are drawn
                // without one.
                if (shippingRates.size() != 0) {
                    theShippingRates = shippingRates;
                    setDefaultShippingType();
                } else {
                    configureTotalsView();
                }
            }

            @Override
            public void failure(BuyClientError error) {
                Log.e("ERROR", "From fetchShippingRates: " + error.getRetrofitErrorBody());
                // The totals are drawn without a rate, which also closes the progress dialog.
                configureTotalsView();
                // configureTotalsView runs before the error is reported, so the totals and dialog
                // state are settled first.
                handleNetworkingException("Failed to retrieve data.");
            }
        });
    }

    /**
     * This function does the UI and SharedPreferences related work when the checkout has successfully been completed.
     */
    private void onCheckoutComplete() {
        // Clear the cart and the promo code, both in memory and in SharedPreferences
        EAShopifyStoreModule.nativeShopifyCart.clear();
        // The in-memory cart and promo code are cleared before the receipt opens, so the receipt
        // gets its data only from the bundle built below.
        EAShopifyStoreModule.promoCode = "";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("nativeShopifyCart");
        editor.remove("nativeShopifyPromoCode");
        // apply writes the removal to disk in the background without blocking the UI thread.
        editor.apply();

        // Everything's done, show the Order Receipt
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        Gson gson = new Gson();
        // The whole checkout is serialized with Gson so the receipt can rebuild it without another
        // request.
        bundle.putString("checkout", gson.toJson(mCheckout).toString());
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeReceiptModuleFragment receiptModuleFragment = EAShopifyStoreNativeReceiptModuleFragment.newInstance(bundle);
        // The receipt is opened with this fragment as its target, request code 1, like the other
        // dialogs opened here.
        receiptModuleFragment.setTargetFragment(this, 1);
        receiptModuleFragment.show(fm, "receipt");
    }

    /**
     * An AsyncTask to download the image in a non-UI thread from the given URL
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference, so a pending download does not keep the row's ImageView from being
         * garbage collected.
         */
        private final WeakReference<ImageView> imageViewReference;

        public ImageDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first URL passed to execute is downloaded.
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task discards its result so nothing is drawn.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // A null bitmap leaves whatever image the view already shows.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Connects to the URL provided in the string and decodes the string as a bitmap, returning it
     */
    private Bitmap downloadBitmap(String url) {
        // Any failure, such as a null or malformed URL, a stream error or a decode error, is
        // caught, logged with the URL, and turned into a null result.
        try {
            URL aURL = new URL(url);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Full pixel decoding rather than a bounds-only pass.
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(aURL.openStream(), null, options);

            // A decoded image is scaled so its longer side is 500 px before it is returned.
            if (bitmap != null) {
                // Resize the image
                bitmap = scaleBitmap(bitmap, 500, true);
            }

            if (bitmap != null)
                return bitmap;
        } catch (final Exception e) {
            Log.w("ImageDownloader", "Error downloading image from " + url);
        }

        return null;
    }

    /**
     * Scale image
     */
    public static Bitmap scaleBitmap(Bitmap realImage, float maxImageSize,
                                     boolean filter) {
        // The scale factor is the smaller of the two side ratios, so the longer side ends at
        // maxImageSize, e.g. 1000 × 500 gives 0.5 and 500 × 250, while 250 × 100 is enlarged by 2
        // to 500 × 200.
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        // Scaled sides are rounded to the nearest whole pixel.
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }

    /**
     * Retrieves the CustomerToken in SharedPreferences (if any)
     */
    private CustomerToken getTokenFromSharedPreferences() {
        // Reads the customer token stored as JSON under "customerToken"; a missing key or an empty
        // string gives null.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        Gson gson = new Gson();
        if (sharedPreferences.contains("customerToken")) {
            String json = sharedPreferences.getString("customerToken", "");
            if (json.length() > 0) {
                Type type = new TypeToken<CustomerToken>(){}.getType();
                // The parsed token is also stored in the token field as well as returned.
                token = gson.fromJson(json, type);
                return token;
            }
        }

        return null;
    }

    /**
     * Replaces the checkout token and card details, keeps the previous payment token when null is
     * passed, and then rebuilds the client and reloads the whole screen through
     * initializeBuyClient.
     */
    public void updatePaymentStuff(String checkoutToken, String lastFour, String cardType, String paymentToken) {
        this.checkoutToken = checkoutToken;
        this.lastFour = lastFour;
        this.cardType = cardType;
        if (paymentToken != null) {
            this.paymentToken = new Gson().fromJson(paymentToken, PaymentToken.class);
        }
        initializeBuyClient();
    }

    /**
     * Takes the checkout token after a billing edit and reloads the whole screen through
     * initializeBuyClient, leaving the card details as they were.
     */
    public void updateBillingStuff(String checkoutToken) {
        this.checkoutToken = checkoutToken;
        initializeBuyClient();
    }
}
