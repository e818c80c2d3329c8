/*
 * Shows a full-screen dialog listing the shipping rates for an existing Shopify checkout and
 * applies the one the user taps. onCreateView reads the checkout token and card details from the
 * arguments and shows a progress dialog. dataReceived then, when advanced checkout is on, builds a
 * BuyClient and runs a chain: fetch the checkout, fetch its shipping rates, fill the list. Tapping
 * a row sets that rate on the shared mCheckout and sends the update; on success the target
 * fragment is told to refresh and this dialog closes. The back button and row taps share one
 * mLastClickTime, so one tap locks out both for a second.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeShippingMethodModule;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.ShippingRate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Runs as a dialog fragment; the network chain needs view and checkoutToken, which onCreateView
 * sets.
 */
public class EAShopifyStoreNativeShippingMethodModuleFragment extends EASingleSectionListViewDialogFragment {

    private View view;
    private String mStoreName = null;
    /**
     * navbarButtonColor, navbarTintColor and tableCellBackgroundColor stay TRANSPARENT until
     * onCreateView reads them from the app settings.
     */
    private int navbarButtonColor = Color.TRANSPARENT;
    private int navbarTintColor = Color.TRANSPARENT;
    private int tableCellBackgroundColor = Color.TRANSPARENT;
    /**
     * SHOP_BASE, API_KEY and buyClient are set only when dataReceived finds advanced checkout on.
     */
    private boolean isAdvancedCheckout;
    private String SHOP_BASE;
    private String API_KEY;
    private BuyClient buyClient;
    private EAProgressViewController mProgressViewController;
    /**
     * Holds the checkout fetched by token, then the one the server returns after a rate is
     * applied.
     */
    private Checkout mCheckout;
    private List<ShippingRate> theShippingRates;
    /**
     * Time of the last accepted tap on the back button or on any row; taps less than 1000 ms after
     * it are ignored.
     */
    private long mLastClickTime;
    private String checkoutToken;
    private String lastFour;
    private String cardType;
    /**
     * Built from the JSON string in the "paymentToken" argument; stays null when that argument is
     * absent.
     */
    private PaymentToken paymentToken;

    @Override
    public void onStart() {
        // Assigned before super.onStart() so the values are already set while the superclass
        // method runs.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeShippingMethodModule";
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        styleFragment(view);
        // These three lookups pass null for both identifiers, unlike the later lookups, which pass
        // mViewControllerIdentifier and mModuleIdentifier.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));
        // Must come after view is inflated and navbarTintColor is read; the toolbar background and
        // the back-arrow choice both use that tint.
        setupShippingMethodActionBar();
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Loading Shipping Methods");
        // The progress dialog stays up until the shipping rates are shown, a request fails or the
        // alert for a missing shipping address appears.
        mProgressViewController.show();
        getActivity().supportInvalidateOptionsMenu();
        // Without arguments, checkoutToken stays null and the later getCheckout call receives
        // null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mStoreName = bundle.getString("storeName");
            checkoutToken = bundle.getString("checkoutToken");
            lastFour = bundle.getString("lastFour");
            cardType = bundle.getString("cardType");
            // The token arrives as a JSON string and is turned back into a PaymentToken with Gson.
            String jsonStringCC = bundle.getString("paymentToken");
            if (jsonStringCC != null)
                paymentToken = new Gson().fromJson(jsonStringCC, PaymentToken.class);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog has no title bar, an empty RelativeLayout as content and a window that fills
        // the screen in both directions.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        // Opening and closing use the window animation style set here.
        wmlp.windowAnimations = R.style.BinnysPopupAnimation2;
        return dialog;
    }

    /**
     * Passes the bundle through as arguments; onCreateView reads the keys "storeName",
     * "checkoutToken", "lastFour", "cardType" and "paymentToken" from it.
     */
    public static EAShopifyStoreNativeShippingMethodModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeShippingMethodModuleFragment frag = new EAShopifyStoreNativeShippingMethodModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void dataReceived(@Nullable EAWidget widget) {
        // A null widget, or one whose advanced checkout is off, leaves buyClient null and nothing
        // is loaded; with advanced checkout off the progress dialog is closed.
        if (widget != null) {
            isAdvancedCheckout = ((EAShopifyStoreNativeShippingMethodModule) widget).getAdvancedCheckoutStatus();
            if (isAdvancedCheckout) {
                // The shop name becomes a myshopify.com domain, so "example" gives
                // "example.myshopify.com".
                SHOP_BASE = ((EAShopifyStoreNativeShippingMethodModule) widget).getShop() + ".myshopify.com";
                API_KEY = ((EAShopifyStoreNativeShippingMethodModule) widget).getApiKey();
                initializeBuyClient();
            } else if (mProgressViewController != null) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }

        }
    }

    /**
     * Builds the client from SHOP_BASE, API_KEY and the store name, then fetches the checkout by
     * checkoutToken; success moves on to getAvailableShippingMethods, failure closes the progress
     * dialog and reports the error.
     */
    private void initializeBuyClient() {
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId("8")
                .applicationName(mStoreName)
                .build();

        buyClient.getCheckout(checkoutToken, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                getAvailableShippingMethods();
            }

            @Override
            public void failure(BuyClientError error) {
                Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                if (mProgressViewController != null) {
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                }
                handleNetworkingException("Failed to retrieve data.");
            }
        });
    }

    /**
     * Rates are requested only when the fetched checkout already has a shipping address; otherwise
     * the progress dialog closes and an alert asks the user to choose an address.
     */
    private void getAvailableShippingMethods() {
        if (mCheckout.getShippingAddress() != null) {
            // Uses the token of the fetched checkout, not the checkoutToken argument.
            buyClient.getShippingRates(mCheckout.getToken(), new Callback<List<ShippingRate>>() {

                @Override
                public void success(List<ShippingRate> shippingRates) {
                    theShippingRates = shippingRates;
                    setupShippingMethods();
                }

                @Override
                public void failure(BuyClientError error) {
                    Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                    if (mProgressViewController != null) {
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }
                    handleNetworkingException("Failed to retrieve data.");
                }
            });
        } else {
            if (mProgressViewController != null) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.store)
                    .setMessage("Please select a shipping address first");
            // The OK button only closes the alert; the fragment stays as it is.
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = alert.create();
            // The button exists only after the dialog is shown, so its colors are set in the show
            // listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setBackgroundColor(EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EANavigationBarTintColor")));
                    positiveButton.setTextColor(EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EAViewControllerBodyTextColor")));
                }
            });
            dialog.show();
        }
    }

    /**
     * Binds the rates to the list and sets the list's height to fit every row, then closes the
     * progress dialog that was opened in onCreateView.
     */
    private void setupShippingMethods() {
        ListView lv = (ListView) view.findViewById(R.id.shipping_methods_list_view);
        ShippingMethodAdapter shippingMethodAdapter = new ShippingMethodAdapter(getContext(), theShippingRates);
        lv.setAdapter(shippingMethodAdapter);
        int totalHeight = 0;
        for (int i = 0; i < shippingMethodAdapter.getCount(); i++) {
            // A null convertView makes getView inflate a fresh row for each measurement, so no row
            // view is reused.
            View listItem = shippingMethodAdapter.getView(i, null, (ViewGroup) view.findViewById(R.id.shipping_methods_list_view));
            // UNSPECIFIED for both axes lets each row report its natural height.
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams pars = lv.getLayoutParams();
        // The height is the sum of the rows plus one divider between each pair; three rows of 120
        // px with 2 px dividers give 360 + 2 × 2 = 364.
        pars.height = totalHeight + (lv.getDividerHeight() * (shippingMethodAdapter.getCount() - 1));
        lv.setLayoutParams(pars);
        lv.requestLayout();
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.shipping_method;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    private void setupShippingMethodActionBar() {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));

        // A white tint gets the bordered drawable instead of a plain white background.
        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutShippingMethod));

        // Match the fake toolbar height to the activity's toolbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        // Luminance at or below 130 counts as dark and gets the white arrow; anything brighter
        // gets the black one.
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same one-second lock as the rows use, since both read and write mLastClickTime.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    dismiss();
                }
            }
        });
    }

    /**
     * Casts the target fragment to the checkout summary fragment, asks it to update using
     * checkoutToken, then closes this dialog.
     */
    private void returnToCheckout() {
        EAShopifyStoreNativeCheckoutSummaryModuleFragment parent = (EAShopifyStoreNativeCheckoutSummaryModuleFragment) getTargetFragment();
        parent.updateBillingStuff(checkoutToken);
        dismiss();
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout.
     */
    private class ShippingMethodAdapter extends ArrayAdapter<ShippingRate> {
        public ShippingMethodAdapter(Context context, List<ShippingRate> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.shipping_rate_item, null);
            }

            ShippingRate p = getItem(position);
            if (p != null) {
                TextView shippingRateTitle = (TextView) view.findViewById(R.id.shipping_rate_title);
                TextView shippingRatePrice = (TextView) view.findViewById(R.id.shipping_rate_price);
                TextView shippingRateDeliveryRateRange = (TextView) view.findViewById(R.id.shipping_rate_delivery_rate_range);

                shippingRateTitle.setText(p.getTitle());
                // The price string is shown as returned, with "$" put in front.
                shippingRatePrice.setText("$" + p.getPrice());
                // No dates, or an empty list, shows "Cannot be determined"; one date shows that
                // date; more dates show the earliest and latest.
                if (p.getDeliveryRangeDates() == null || p.getDeliveryRangeDates().size() == 0) {
                    shippingRateDeliveryRateRange.setText("Cannot be determined");
                } else {
                    List<Date> dateRanges = p.getDeliveryRangeDates();
                    if (dateRanges.size() == 1) {
                        shippingRateDeliveryRateRange.setText(new SimpleDateFormat("MM-dd").format(dateRanges.get(0)));
                    } else {
                        // Both bounds start at the first date and the loop widens them, so 03-05,
                        // 03-02 and 03-09 show "03-02 - 03-09".
                        Date first = dateRanges.get(0);
                        Date last = dateRanges.get(0);
                        for (Date d : dateRanges) {
                            if (d.compareTo(first) < 0) {
                                first = d;
                            }
                            if (d.compareTo(last) > 0) {
                                last = d;
                            }
                        }
                        shippingRateDeliveryRateRange.setText(new SimpleDateFormat("MM-dd").format(first) + " - " + new SimpleDateFormat("MM-dd").format(last));
                    }
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // Replaces the shared progress controller, so the callbacks below
                            // close this new dialog.
                            mProgressViewController = new EAProgressViewController(getActivity());
                            mProgressViewController.setText("Setting shipping method...");
                            mProgressViewController.show();

                            // The rate is set on the local checkout first; updateCheckout then
                            // sends it, and on success mCheckout is replaced by the server's copy.
                            mCheckout.setShippingRate(p);

                            buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
                                @Override
                                public void success(Checkout checkout) {
                                    mCheckout = checkout;
                                    if (mProgressViewController != null) {
                                        mProgressViewController.hide();
                                        mProgressViewController.dismissDialog();
                                    }
                                    returnToCheckout();
                                }

                                // On failure the dialog stays open on the list, so the user can
                                // tap a rate again.
                                @Override
                                public void failure(BuyClientError error) {
                                    Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                                    if (mProgressViewController != null) {
                                        mProgressViewController.hide();
                                        mProgressViewController.dismissDialog();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            return view;
        }
    }
}
