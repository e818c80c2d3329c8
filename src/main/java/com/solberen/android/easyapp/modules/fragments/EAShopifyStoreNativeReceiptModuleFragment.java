/*
 * Shows a full-screen receipt for a finished Shopify checkout and rebuilds it from the store's
 * API. onCreateView inflates and styles the layout, shows a progress dialog, clears the saved cart
 * and reads the checkout token and store name from the arguments. When dataReceived gets a module
 * widget with advanced checkout on, a BuyClient loads the checkout. Success runs populateFields,
 * then configureTotalsView, then configureCartView, which looks up each line item's product and
 * downloads its first image. Every result is stored by row position in cartLineItemsImages, and
 * once all rows have an entry the list is built and the progress dialog closed.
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
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeReceiptModule;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.Product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.List;
import java.util.TreeMap;

public class EAShopifyStoreNativeReceiptModuleFragment extends EASingleSectionListViewDialogFragment {
    /**
     * Created lazily in onCreateView and closed by whichever path ends loading: advanced checkout
     * off, a failed checkout fetch, the finished list, or the continue button.
     */
    private EAProgressViewController mProgressViewController;

    private String mStoreName = null;
    private View view;
    /**
     * Line item images keyed by row position, since downloads finish in any order; a null value
     * marks a row whose lookup or download failed.
     */
    private TreeMap<Integer, Bitmap> cartLineItemsImages = new TreeMap<>();
    /**
     * Set in configureCartView; its size is the target that checkIfImagesAreDone compares the
     * image map against.
     */
    private List<LineItem> lineItems;

    /**
     * Stays 0 until onCreateView reads the app settings.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;

    /**
     * Taken from the "checkoutToken" argument and passed to getCheckout; stays null if no
     * arguments were given.
     */
    private String checkoutToken;
    /**
     * SHOP_BASE, API_KEY and APP_ID are filled in dataReceived just before initializeBuyClient
     * reads them.
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;

    private Checkout mCheckout;
    private BuyClient buyClient;


    @Override
    public void onStart() {
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeReceiptModule";
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(getLayoutId(), container, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Only the back key's press (ACTION_DOWN) is consumed; its release and every other key
        // fall through to normal handling.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });

        styleFragment(view);

        if (mProgressViewController == null) {
            this.mProgressViewController = new EAProgressViewController(getActivity());
        }

        // Stays up through the whole chain of network calls until one of the closing paths hides
        // it.
        this.mProgressViewController.setText("Loading...");
        this.mProgressViewController.show();

        setupReceiptActionBar();

        // Removes the persisted cart and promo code as soon as the receipt opens; the in-memory
        // static cart is cleared only by the continue button.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("nativeShopifyCart");
        editor.remove("nativeShopifyPromoCode");
        editor.apply();

        // Without arguments, the token and store name stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            checkoutToken = bundle.getString("checkoutToken");
            mStoreName = bundle.getString("storeName");
        }

        // The three colors come from the app-wide settings, with null view controller and module
        // identifiers.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        Button continueShoppingButton = (Button) view.findViewById(R.id.continue_shopping_button);

        if (continueShoppingButton != null) {
            // Rounded button background: 10dp goes through convertDpToPixel, giving 20 px on a 320
            // dpi screen.
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(convertDpToPixel(10, getContext()));
            gd.setColor(navbarButtonColor);

            if (navbarButtonColor == Color.WHITE)  // If it's white, use the table cell background color instead
            {
                gd.setColor(tableCellBackgroundColor);
            }

            continueShoppingButton.setBackground(gd);

            continueShoppingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closes the progress dialog, empties the static cart and promo code, and has
                    // the activity rebuild its options menu. It then dismisses every other dialog
                    // fragment before dismissing this one.
                    if(mProgressViewController != null) {
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }
                    EAShopifyStoreModule.nativeShopifyCart.clear();
                    EAShopifyStoreModule.promoCode ="";
                    getActivity().invalidateOptionsMenu();
                    dismissAllDialogs(getActivity().getSupportFragmentManager());
                    dismiss();
                }
            });
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // DialogFragment replaces this placeholder root with the view returned by onCreateView;
        // the window is made title-less and sized to fill the screen.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(root);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }

        return dialog;
    }

    /**
     * The bundle is expected to carry "checkoutToken" and "storeName", which onCreateView reads.
     */
    public static EAShopifyStoreNativeReceiptModuleFragment newInstance(Bundle bundle) {
        EAShopifyStoreNativeReceiptModuleFragment frag = new EAShopifyStoreNativeReceiptModuleFragment();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Scales by densityDpi / 160 and truncates toward zero: 10dp is 15 px at 240 dpi and 30 px at
     * 480 dpi.
     */
    public int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public void dataReceived(EAWidget widget) {
        if (widget != null) {
            // Nothing is fetched unless advanced checkout is enabled; otherwise the progress
            // dialog shown in onCreateView is closed.
            boolean isAdvancedCheckout = ((EAShopifyStoreNativeReceiptModule) widget).getAdvancedCheckoutStatus();

            if (isAdvancedCheckout) {

                // The shop name from the module gets ".myshopify.com" appended to form the API
                // domain.
                SHOP_BASE = ((EAShopifyStoreNativeReceiptModule) widget).getShop() + ".myshopify.com";
                API_KEY = ((EAShopifyStoreNativeReceiptModule) widget).getApiKey();
                APP_ID = ((EAShopifyStoreNativeReceiptModule) widget).getAppId();

                initializeBuyClient();
            } else if (mProgressViewController != null) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
        }
    }

    private void initializeBuyClient() {

        // A new client is built from the module's credentials each time dataReceived finds
        // advanced checkout enabled; the store name from the arguments is the application name.
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId(APP_ID)
                .applicationName(mStoreName)
                .build();

        // Loads the finished checkout by the token passed in the arguments; on failure the loading
        // dialog is closed and the user is told.
        buyClient.getCheckout(checkoutToken, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                populateFields();
            }
            @Override
            public void failure(BuyClientError error) {
                Log.e("ERROR", "From initializeBuyClient: " + error.getRetrofitResponse());
                if (mProgressViewController != null) {
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                }
                handleNetworkingException("Failed to retrieve data.");
            }
        });

    }

    @Override
    public String toHTML(EAObject dataObject) {
        // No HTML form exists for this module, so it returns null.
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.receipt;
    }

    /**
     * Styles the in-layout title bar with a white or colored background, the configured text color
     * and the title "Receipt", then matches its height to the activity's toolbar.
     */
    private void setupReceiptActionBar() {

        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);

        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);

        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));

        if (navbarTintColor == Color.WHITE)  // If it's white, show the bottom border drawable instead
        {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText("Receipt");

        // The hosting activity must contain a Toolbar with id toolbar; its current height is
        // copied onto the fake bar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

    }

    /**
     * Fills the billing and shipping blocks from the loaded checkout, then hands on to
     * configureTotalsView, which continues the chain.
     */
    private void populateFields() {
        TextView orderId = (TextView) view.findViewById(R.id.order_no);
        TextView paymentMethod = (TextView) view.findViewById(R.id.receipt_payment_method);
        TextView billingName = (TextView) view.findViewById(R.id.receipt_billing_name);
        TextView billingAddress = (TextView) view.findViewById(R.id.receipt_billing_address);
        TextView billingCity = (TextView) view.findViewById(R.id.receipt_billing_city);
        TextView billingStateZip = (TextView) view.findViewById(R.id.receipt_billing_state_zip);
        TextView billingCountry = (TextView) view.findViewById(R.id.receipt_billing_country);
        TextView billingPhone = (TextView) view.findViewById(R.id.receipt_billing_phone);
        TextView billingEmail = (TextView) view.findViewById(R.id.receipt_billing_email);
        TextView shippingName = (TextView) view.findViewById(R.id.receipt_shipping_name);
        TextView shippingAddress = (TextView) view.findViewById(R.id.receipt_shipping_address);
        TextView shippingCity = (TextView) view.findViewById(R.id.receipt_shipping_city);
        TextView shippingStateZip = (TextView) view.findViewById(R.id.receipt_shipping_state_zip);
        TextView shippingCountry = (TextView) view.findViewById(R.id.receipt_shipping_country);
        TextView shippingPhone = (TextView) view.findViewById(R.id.receipt_shipping_phone);
        TextView shippingEmail = (TextView) view.findViewById(R.id.receipt_shipping_email);
        TextView shippingMethod = (TextView) view.findViewById(R.id.receipt_shipping_method);

        Address mBillingAddress = mCheckout.getBillingAddress();
        Address mShippingAddress = mCheckout.getShippingAddress();
        // Assumes the checkout is complete: order and both addresses are dereferenced without
        // null checks. A checkout with nothing to ship has no shipping rate.
        String mShippingMethod = mCheckout.getShippingRate() != null ? mCheckout.getShippingRate().getTitle() : "None";
        // The order's name is shown as the order number.
        String mOrderId = mCheckout.getOrder().getName();

        billingName.setText(mBillingAddress.getFirstName() + " " + mBillingAddress.getLastName());
        billingAddress.setText(mBillingAddress.getAddress1() + " " + mBillingAddress.getAddress2());
        billingCity.setText(mBillingAddress.getCity());
        billingStateZip.setText(mBillingAddress.getProvinceCode() + " " + mBillingAddress.getZip());
        billingCountry.setText(mBillingAddress.getCountry());
        billingPhone.setText(mBillingAddress.getPhone());
        // One checkout email is shown in both the billing and the shipping block.
        billingEmail.setText(mCheckout.getEmail());
        shippingName.setText(mShippingAddress.getFirstName() + " " + mShippingAddress.getLastName());
        shippingAddress.setText(mShippingAddress.getAddress1() + " " + mShippingAddress.getAddress2());
        shippingCity.setText(mShippingAddress.getCity());
        shippingStateZip.setText(mShippingAddress.getProvinceCode() + " " + mShippingAddress.getZip());
        shippingCountry.setText(mShippingAddress.getCountry());
        shippingPhone.setText(mShippingAddress.getPhone());
        shippingEmail.setText(mCheckout.getEmail());
        shippingMethod.setText("Shipping Method: " + mShippingMethod);
        orderId.setText(mOrderId);
        // Fixed label; the checkout's payment details are not read.
        paymentMethod.setText("Credit card");

        configureTotalsView();
    }

    private void configureCartView() {

        // One product lookup is started per line item; all of them run at the same time.
        lineItems = mCheckout.getLineItems();

        for (int i = 0; i < lineItems.size(); i++) {
            final LineItem item = lineItems.get(i);
            // The loop index is captured so each asynchronous callback writes its image to the
            // right row, whatever order they return in.
            final int count = i;

            // The product id string is parsed as a long, so a non-numeric id throws
            // NumberFormatException here.
            buyClient.getProduct(Long.parseLong(item.getProductId()), new Callback<Product>() {
                @Override
                public void success(Product product) {
                    // Only the first product image is used; a product without images gives a
                    // null URL, whose download fails like any other.
                    new LineItemImageTask().execute(new String[]{product.getFirstImageUrl(), Integer.toString(count)});
                }

                @Override
                public void failure(BuyClientError error) {
                    Log.e("ERROR", "From configureCartView: " + error.getRetrofitErrorBody());
                    // The row is left without an image, as after a failed download.
                    cartLineItemsImages.put(count, null);
                    checkIfImagesAreDone();
                }

            });
        }
    }

    /**
     * The ListView sits inside a ScrollView, so its height is set to the sum of all rows plus
     * dividers, and every row shows without inner scrolling. For example, three rows of 200 px
     * with 2 px dividers give 600 + 2 × 2 = 604 px.
     */
    private void populateLineItems() {

        ListView lv = (ListView) view.findViewById(R.id.receipt_items_list_view);
        ReceiptLineItemAdapter adapter = new ReceiptLineItemAdapter(getContext(), lineItems);

        lv.setAdapter(adapter);
        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh, with no view to reuse, only so it can be measured.
            View listItem = adapter.getView(i, null, (ViewGroup) view.findViewById(R.id.receipt_items_list_view));
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams pars = lv.getLayoutParams();
        pars.height = totalHeight + (lv.getDividerHeight() * (adapter.getCount() - 1));
        lv.setLayoutParams(pars);
        lv.setFocusable(false);
        lv.requestLayout();

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.receiptScrollView);
        // Returns the receipt to the top after the list's height changed.
        scrollView.smoothScrollTo(0, 0);

        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    /**
     * Binds line items to rows of checkout_summary_line_item and reads each row's image from
     * cartLineItemsImages by position.
     */
    private class ReceiptLineItemAdapter extends ArrayAdapter<LineItem> {
        private ReceiptLineItemAdapter(Context context, List<LineItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // With a null parent, the row's root layout parameters from XML are not applied.
                view = LayoutInflater.from(getContext()).inflate(R.layout.checkout_summary_line_item, null);
            }

            final LineItem p = getItem(position);

            if (p != null) {
                TextView itemTitle = (TextView) view.findViewById(R.id.cart_line_item_title);
                TextView itemOptions = (TextView) view.findViewById(R.id.cart_line_item_options);
                TextView itemPrice = (TextView) view.findViewById(R.id.cart_line_item_price);
                TextView itemQuantity = (TextView) view.findViewById(R.id.cart_line_item_qty);
                ImageView itemImage = (ImageView) view.findViewById(R.id.cart_line_item_image);

                if (itemTitle != null) {
                    itemTitle.setMaxLines(2);
                    itemTitle.setEllipsize(TextUtils.TruncateAt.END);
                    itemTitle.setText(p.getTitle());
                }

                if (itemOptions != null) {
                    itemOptions.setText(p.getVariantTitle());
                }

                if (itemPrice != null) {
                    // The price string is formatted through the shopifyCurrency resource.
                    itemPrice.setText(getString(R.string.shopifyCurrency, p.getPrice()));
                }

                if (itemQuantity != null) {
                    itemQuantity.setText(Long.toString(p.getQuantity()));
                }

                if (itemImage != null) {
                    // A missing or failed image gives null, which leaves the ImageView empty.
                    itemImage.setImageBitmap(cartLineItemsImages.get(position));
                }
            }
            return view;
        }
    }

    /**
     * The cart total is summed locally from line items as price × quantity; subtotal, shipping,
     * tax, discount and grand total come from the checkout. For example, "4.99" × 3 plus "10.00" ×
     * 1 gives 24.97.
     */
    private void configureTotalsView() {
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

        double cta = 0;

        for (LineItem item : mCheckout.getLineItems()) {
            cta += Double.parseDouble(item.getPrice()) * item.getQuantity();
        }

        // new BigDecimal(double) keeps the binary rounding error, which setScale(2, HALF_EVEN)
        // then removes; 0.1 + 0.2 gives 0.30000000000000004, shown as 0.30.
        BigDecimal cartTotalAmount = new BigDecimal(cta).setScale(2, RoundingMode.HALF_EVEN);
        // The string constructor is exact, so rounding here only pads or trims to two decimals.
        BigDecimal subTotalAmount = new BigDecimal(mCheckout.getSubtotalPrice()).setScale(2, RoundingMode.HALF_EVEN);

        if (mCheckout.getShippingRate() != null) {
            BigDecimal shippingAmount = new BigDecimal(mCheckout.getShippingRate().getPrice()).setScale(2, RoundingMode.HALF_EVEN);
            shippingTotal.setText(getString(R.string.shopifyCurrency, shippingAmount));

        } else {
            // With no shipping rate the amount is the literal "$0.00", not formatted through the
            // currency resource.
            shippingTotal.setText("$0.00");
        }

        BigDecimal grandTotalAmount = new BigDecimal(mCheckout.getTotalPrice()).setScale(2, RoundingMode.HALF_EVEN);

        cartTotal.setText(getString(R.string.shopifyCurrency, cartTotalAmount));
        subTotal.setText(getString(R.string.shopifyCurrency, subTotalAmount));
        grandTotal.setText(getString(R.string.shopifyCurrency, grandTotalAmount));

        // With a discount, the label shows its code and the amount is prefixed "-$"; the cart
        // total row is also forced visible so the pre-discount sum stays on screen.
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

        // The cart total row is hidden only for exactly one line item and no discount; two items
        // without a discount leave it as the layout sets it.
        if (mCheckout.getLineItems().size() == 1 && mCheckout.getDiscount() == null) {
            cartTotalContainer.setVisibility(View.GONE);
            cartTotalDivider.setVisibility(View.GONE);
        }

        // The tax row appears only when the parsed tax is above zero.
        if (Double.parseDouble(mCheckout.getTotalTax()) > 0.0) {
            BigDecimal taxAmount = new BigDecimal(mCheckout.getTotalTax()).setScale(2, RoundingMode.HALF_EVEN);
            taxTotal.setText(getString(R.string.shopifyCurrency, taxAmount));

            taxContainer.setVisibility(View.VISIBLE);
            taxTotalDivider.setVisibility(View.VISIBLE);
        } else {
            taxContainer.setVisibility(View.GONE);
            taxTotalDivider.setVisibility(View.GONE);
        }
        // Image loading starts last, after all text fields and totals are already on screen.
        configureCartView();

    }

    /**
     * params[0] is the image URL and params[1] the row position as text. doInBackground runs on a
     * worker thread; onPostExecute runs on the main thread, which stores the bitmap and checks for
     * completion.
     */
    public class LineItemImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * to the main thread.
         */
        int position;

        protected Bitmap doInBackground(String... params) {

            position = Integer.parseInt(params[1]);

            return downloadImage(params[0]);
        }

        protected void onPostExecute(Bitmap result) {
            cartLineItemsImages.put(position, result);

            checkIfImagesAreDone();
        }

        /**
         * Decodes twice, first only the bounds to choose a sample size, then the pixels, so the
         * URL is opened and downloaded twice. Any exception, including a null URL, is logged and
         * yields null.
         */
        private Bitmap downloadImage(String imageUrl) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(url.openStream(), null, options);
                // The target box is 125 px wide by 135 px tall.
                options.inSampleSize = calculateInSampleSize(options, 125, 135);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(url.openStream(), null, options);
            } catch (Exception e) {
                Log.e("ERROR", String.valueOf(e.getMessage()));
            }
            return bitmap;
        }
    }

    /**
     * The list is built only once every image has arrived, because the adapter reads
     * cartLineItemsImages by position. A failed lookup or download adds a null entry; with zero
     * line items no lookup runs and this check is never reached.
     */
    private void checkIfImagesAreDone() {
        // The list is built only once every image has arrived, because the adapter reads
        // cartLineItemsImages by position. A failed lookup or download adds a null entry; with
        // zero line items no lookup runs and this check is never reached.
        if (cartLineItemsImages.size() == lineItems.size()) {
            populateLineItems();
        }
    }

    /**
     * Picks the largest power of two for which both halved dimensions still exceed the target. For
     * 1000 × 800 (width × height) against 125 × 135, the halves are 500 and 400. At 1, 400 > 135
     * and 500 > 125, so it doubles to 2; again 200 > 135 and 250 > 125, so it doubles to 4. Then
     * 100 > 135 fails, so it returns 4, decoding about 250 × 200.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Visits only the fragments this manager holds directly and skips every instance of this
     * receipt class. dismissAllowingStateLoss lets the dismissal go through even after the
     * activity's state was saved.
     */
    public void dismissAllDialogs(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment && !(fragment instanceof EAShopifyStoreNativeReceiptModuleFragment)) {
                    DialogFragment dialogFragment = (DialogFragment) fragment;
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }
    }
}
