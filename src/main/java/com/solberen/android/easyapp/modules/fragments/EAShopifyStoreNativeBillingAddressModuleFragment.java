package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeBillingAddressModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Billing address step of the Native Checkout: name, address, phone and email, and whether the
 * order ships to the same address. Next saves them on the checkout and opens the card screen;
 * opened from the checkout summary ("fromCheckoutSummary"), Done saves them and returns there.
 */
public class EAShopifyStoreNativeBillingAddressModuleFragment extends EASingleSectionListViewDialogFragment {

    static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+"
    );

    private View view;
    private BuyClient buyClient;
    private String mStoreName = null;
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    private String checkoutToken;
    private Checkout mCheckout;
    private boolean fromCheckoutSummary = false;
    private EAProgressViewController mProgressViewController;
    private long mLastClickTime;
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;

    private TextInputEditText firstNameInput;
    private TextInputEditText lastNameInput;
    private TextInputEditText addressInput;
    private TextInputEditText address2Input;
    private TextInputEditText cityInput;
    private TextInputEditText stateInput;
    private TextInputEditText zipInput;
    private TextInputEditText phoneInput;
    private TextInputEditText emailInput;
    private Spinner countrySpinner;
    private ArrayAdapter<String> countryAdapter;
    private CheckBox sameAsShippingCheckBox;
    private TextView errorMessage;

    @Override
    public void onStart() {
        // Set before super.onStart, which loads this module's data with them.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeBillingAddressModule";
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        styleFragment(view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mStoreName = bundle.getString("storeName");
            checkoutToken = bundle.getString("checkoutToken");
            // Any value means the summary opened this screen.
            fromCheckoutSummary = bundle.getString("fromCheckoutSummary") != null;
        }

        firstNameInput = (TextInputEditText) view.findViewById(R.id.billing_first_name);
        lastNameInput = (TextInputEditText) view.findViewById(R.id.billing_last_name);
        addressInput = (TextInputEditText) view.findViewById(R.id.billing_address);
        address2Input = (TextInputEditText) view.findViewById(R.id.billing_address2);
        cityInput = (TextInputEditText) view.findViewById(R.id.billing_city);
        stateInput = (TextInputEditText) view.findViewById(R.id.billing_state);
        zipInput = (TextInputEditText) view.findViewById(R.id.billing_zipcode);
        phoneInput = (TextInputEditText) view.findViewById(R.id.billing_phone);
        emailInput = (TextInputEditText) view.findViewById(R.id.billing_email);
        sameAsShippingCheckBox = (CheckBox) view.findViewById(R.id.billing_same_as_shipping);
        errorMessage = (TextView) view.findViewById(R.id.billing_address_error);

        countrySpinner = (Spinner) view.findViewById(R.id.billing_country);
        countryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, countryNames());
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setSelection(countryAdapter.getPosition("United States"));

        setupBillingAddressActionBar();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }
        return dialog;
    }

    public static EAShopifyStoreNativeBillingAddressModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeBillingAddressModuleFragment frag = new EAShopifyStoreNativeBillingAddressModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // The client is built only for advanced checkout; otherwise the form can't be saved.
        if (widget != null) {
            EAShopifyStoreNativeBillingAddressModule module = (EAShopifyStoreNativeBillingAddressModule) widget;
            if (module.getAdvancedCheckoutStatus()) {
                SHOP_BASE = module.getShop() + ".myshopify.com";
                API_KEY = module.getApiKey();
                APP_ID = module.getAppId();
                initializeBuyClient();
            }
        }
    }

    private void initializeBuyClient() {
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId(APP_ID)
                .applicationName(mStoreName)
                .build();

        // An unexpired customer token ties the checkout to the signed-in customer.
        CustomerToken token = getTokenFromSharedPreferences();
        if (token != null && token.getExpiresAt().compareTo(new Date()) > 0) {
            buyClient.setCustomerToken(token);
        }

        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Loading...");
        mProgressViewController.show();
        buyClient.getCheckout(checkoutToken, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                hideProgress();
                fillForm();
            }

            @Override
            public void failure(BuyClientError error) {
                hideProgress();
                Log.e("ERROR", "From initializeBuyClient: " + error.getRetrofitErrorBody());
            }
        });
    }

    /**
     * The checkout's billing address when it has one (back from the summary or the card screen),
     * else the signed-in customer's default address. Ship-to-same starts ticked on a new checkout,
     * and afterwards shows whether the checkout ships to the billing address.
     */
    private void fillForm() {
        Address address = mCheckout.getBillingAddress();
        String email = mCheckout.getEmail();
        if (address == null) {
            Customer customer = getCustomerFromSharedPreferences();
            if (customer != null) {
                address = customer.getDefaultAddress();
                email = customer.getEmail();
            }
        }
        if (address != null) {
            firstNameInput.setText(address.getFirstName());
            lastNameInput.setText(address.getLastName());
            addressInput.setText(address.getAddress1());
            address2Input.setText(address.getAddress2());
            cityInput.setText(address.getCity());
            stateInput.setText(address.getProvinceCode());
            zipInput.setText(address.getZip());
            phoneInput.setText(address.getPhone());
            emailInput.setText(email);
            if (countryAdapter.getPosition(address.getCountry()) >= 0) {
                countrySpinner.setSelection(countryAdapter.getPosition(address.getCountry()));
            }
        }
        Address shipping = mCheckout.getShippingAddress();
        Address billing = mCheckout.getBillingAddress();
        sameAsShippingCheckBox.setChecked(billing == null || (shipping != null && sameAddress(billing, shipping)));
    }

    private static boolean sameAddress(Address a, Address b) {
        return new Gson().toJson(a).equals(new Gson().toJson(b));
    }

    /**
     * Address line 2 and state are optional; first and last name, address, city, zip and phone
     * must be filled in (blanks don't count).
     */
    static boolean addressIsComplete(Address address) {
        for (String field : new String[]{address.getFirstName(), address.getLastName(), address.getAddress1(),
                address.getCity(), address.getZip(), address.getPhone()}) {
            if (field == null || field.trim().length() == 0) {
                return false;
            }
        }
        return true;
    }

    /** Outlines the empty required fields, then tells whether the address is complete. */
    static boolean checkAddressFields(Address address, EditText[] requiredFields) {
        for (EditText field : requiredFields) {
            if (field.getText().toString().trim().length() == 0) {
                highlightEditText(field);
            } else {
                unhighlightEditText(field);
            }
        }
        return addressIsComplete(address);
    }

    private boolean formIsComplete(Address address) {
        boolean emailValid = EMAIL_ADDRESS_PATTERN.matcher(emailInput.getText().toString().trim()).matches();
        if (emailValid) {
            unhighlightEditText(emailInput);
        } else {
            highlightEditText(emailInput);
        }
        boolean addressComplete = checkAddressFields(address,
                new EditText[]{firstNameInput, lastNameInput, addressInput, cityInput, zipInput, phoneInput});
        return addressComplete && emailValid;
    }

    private Address addressFromForm() {
        Address address = new Address();
        address.setFirstName(firstNameInput.getText().toString().trim());
        address.setLastName(lastNameInput.getText().toString().trim());
        address.setAddress1(addressInput.getText().toString().trim());
        address.setAddress2(address2Input.getText().toString().trim());
        address.setCity(cityInput.getText().toString().trim());
        address.setProvinceCode(stateInput.getText().toString().trim());
        address.setZip(zipInput.getText().toString().trim());
        address.setCountry(countrySpinner.getSelectedItem().toString());
        address.setPhone(phoneInput.getText().toString().trim());
        return address;
    }

    /**
     * Puts the form on the checkout. Ticked ship-to-same also makes it the shipping address; left
     * unticked in the checkout flow, the shipping address is cleared so that the summary asks for
     * one, while from the summary the shipping address is kept as it is.
     */
    private void saveAddress() {
        if (mCheckout == null) {
            return;
        }
        Address address = addressFromForm();
        errorMessage.setVisibility(View.GONE);
        if (!formIsComplete(address)) {
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }
        hideKeyboard();

        final boolean sameAsShipping = sameAsShippingCheckBox.isChecked();
        mCheckout.setBillingAddress(address);
        mCheckout.setEmail(emailInput.getText().toString().trim());
        if (sameAsShipping) {
            mCheckout.setShippingAddress(address);
        } else if (!fromCheckoutSummary) {
            mCheckout.setShippingAddress(null);
        }

        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Saving address...");
        mProgressViewController.show();
        buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                hideProgress();
                if (fromCheckoutSummary) {
                    EAShopifyStoreNativeCheckoutSummaryModuleFragment parent = (EAShopifyStoreNativeCheckoutSummaryModuleFragment) getTargetFragment();
                    parent.updateBillingStuff(mCheckout.getToken());
                    dismiss();
                } else {
                    goToCreditCardFragment(sameAsShipping);
                }
            }

            @Override
            public void failure(BuyClientError error) {
                hideProgress();
                Log.e("ERROR", "From saveAddress: " + error.getRetrofitErrorBody());
                showAddressError();
            }
        });
    }

    private void goToCreditCardFragment(boolean sameAsShipping) {
        Bundle b = new Bundle();
        b.putString("storeName", mStoreName);
        b.putString("checkoutToken", mCheckout.getToken());
        b.putBoolean("sameAsShipping", sameAsShipping);
        b.putString("moduleIdentifier", mModuleIdentifier);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeCreditCardModuleFragment creditCardModuleFragment = EAShopifyStoreNativeCreditCardModuleFragment.newInstance(b);
        creditCardModuleFragment.setTargetFragment(this, 1);
        creditCardModuleFragment.show(fm, "credit card");
    }

    private void showAddressError() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
        title.setText(R.string.store);
        title.setBackgroundColor(navbarTintColor);
        title.setTextColor(navbarButtonColor);
        TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
        text.setText(R.string.shopifyAddressNotSaved);
        Button negButton = (Button) dialog.findViewById(R.id.pn_neg_button);
        negButton.setVisibility(View.GONE);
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

        Window window = dialog.getWindow();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (window != null) {
            window.setLayout((int) (metrics.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The country names of the device's locales, sorted, each once. */
    static List<String> countryNames() {
        List<String> countries = new ArrayList<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            String country = locale.getDisplayCountry();
            if (country.trim().length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        Collections.sort(countries);
        return countries;
    }

    private void setupBillingAddressActionBar() {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);
        // Next goes on to the card screen; Done (from the summary) goes back to it.
        TextView nextItem = (TextView) view.findViewById(R.id.next_item);
        TextView doneItem = (TextView) view.findViewById(R.id.done_item);
        TextView actionItem = fromCheckoutSummary ? doneItem : nextItem;
        nextItem.setVisibility(fromCheckoutSummary ? View.GONE : View.VISIBLE);
        doneItem.setVisibility(fromCheckoutSummary ? View.VISIBLE : View.GONE);

        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));
        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        actionItem.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutBillingAddress));

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbar.getHeight();
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });

        actionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                saveAddress();
            }
        });
    }

    static void highlightEditText(EditText et) {
        // The field's grandparent (its TextInputLayout) carries the box.
        LinearLayout theParent = (LinearLayout) et.getParent().getParent();
        theParent.setBackgroundResource(R.drawable.validation_error_box);
    }

    static void unhighlightEditText(EditText et) {
        LinearLayout theParent = (LinearLayout) et.getParent().getParent();
        theParent.setBackgroundResource(R.drawable.cart_totals_box);
    }

    private void hideKeyboard() {
        View currView = getActivity().getCurrentFocus();
        if (currView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currView.getWindowToken(), 0);
        }
    }

    private void hideProgress() {
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    private CustomerToken getTokenFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String json = sharedPreferences.getString("customerToken", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, new TypeToken<CustomerToken>(){}.getType());
        }
        return null;
    }

    /** The customer the login and create-account screens saved, or null. */
    private Customer getCustomerFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String json = sharedPreferences.getString("customer", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, Customer.class);
        }
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.shopify_billing_address;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }
}
