/*
 * Provides a full-screen form for one checkout address; subclasses pass in the layout, field ids,
 * title and animation. onCreateView runs before onStart: it reads the store name and
 * "checkoutToken", finds the fields and wires the toolbar. onStart sets the module id and class
 * name, and only then lets the base class load module data. dataReceived, for a module with
 * advanced checkout, builds the BuyClient, attaches a stored unexpired customer token and fetches
 * the checkout; the subclass's fillForm then fills the fields. The toolbar action reads the
 * trimmed fields into an Address and checks the required ones. It then lets the subclass
 * putOnCheckout and sends updateCheckout; success calls addressSaved, and failure shows an error
 * dialog.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CustomerToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An address form of the Native Checkout (billing or shipping): loads the checkout of the
 * "checkoutToken" argument, fills the form from it, and on the toolbar's action button checks the
 * form, puts it on the checkout and saves the checkout. Subclasses say which address the form
 * edits and where saving leads; by default it has the checkout summary that opened it reload.
 */
public abstract class EAShopifyStoreNativeAddressModuleFragment extends EASingleSectionListViewDialogFragment {

    /**
     * The inflated layout, kept so that actionItem and subclasses can find their views after
     * onCreateView.
     */
    protected View view;
    /**
     * Stays null unless the module reports advanced checkout; saving depends on it and on
     * mCheckout.
     */
    private BuyClient buyClient;
    protected String mStoreName = null;
    private String checkoutToken;
    /**
     * Shared with subclasses. It is null until getCheckout succeeds, and saveAddress does nothing
     * while it is null.
     */
    protected Checkout mCheckout;
    private EAProgressViewController mProgressViewController;
    /**
     * Shared by both toolbar buttons, so a tap on either within one second of the last accepted
     * tap is ignored.
     */
    private long mLastClickTime;
    /**
     * Read in onCreateView and reused by the toolbar and the error dialog; it is 0 before then.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;

    private final String mAddressModuleClassName;
    private final int mLayoutId;
    /**
     * The order is fixed: indexes 0–7 are the text fields, 8 is the country spinner and 9 is the
     * error message.
     */
    private final int[] mFieldIds;
    private final int mTitleId;
    private final int mAnimationStyle;

    private TextInputEditText firstNameInput;
    private TextInputEditText lastNameInput;
    private TextInputEditText addressInput;
    private TextInputEditText address2Input;
    private TextInputEditText cityInput;
    private TextInputEditText stateInput;
    private TextInputEditText zipInput;
    private TextInputEditText phoneInput;
    private Spinner countrySpinner;
    private ArrayAdapter<String> countryAdapter;
    private TextView errorMessage;

    /**
     * @param fieldIds the layout's ids of first name, last name, address, address 2, city, state,
     *                 zip, phone, the country spinner and the error message, in that order
     * @param titleId  the toolbar title
     * @param animationStyle the dialog's window animation
     */
    protected EAShopifyStoreNativeAddressModuleFragment(String moduleClassName, int layoutId, int[] fieldIds,
                                                        int titleId, int animationStyle) {
        mAddressModuleClassName = moduleClassName;
        mLayoutId = layoutId;
        mFieldIds = fieldIds;
        mTitleId = titleId;
        mAnimationStyle = animationStyle;
    }

    @Override
    public void onStart() {
        // Set before super.onStart, which loads this module's data with them.
        mModuleID = "61";
        mModuleClassName = mAddressModuleClassName;
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the subclass's layout from getLayoutId directly into this fragment's view.
        view = inflater.inflate(getLayoutId(), container, false);
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        styleFragment(view);

        Bundle bundle = getArguments();
        // Without arguments, the store name and checkout token stay null.
        if (bundle != null) {
            mStoreName = bundle.getString("storeName");
            checkoutToken = bundle.getString("checkoutToken");
        }

        firstNameInput = (TextInputEditText) view.findViewById(mFieldIds[0]);
        lastNameInput = (TextInputEditText) view.findViewById(mFieldIds[1]);
        addressInput = (TextInputEditText) view.findViewById(mFieldIds[2]);
        address2Input = (TextInputEditText) view.findViewById(mFieldIds[3]);
        cityInput = (TextInputEditText) view.findViewById(mFieldIds[4]);
        stateInput = (TextInputEditText) view.findViewById(mFieldIds[5]);
        zipInput = (TextInputEditText) view.findViewById(mFieldIds[6]);
        phoneInput = (TextInputEditText) view.findViewById(mFieldIds[7]);
        errorMessage = (TextView) view.findViewById(mFieldIds[9]);

        countrySpinner = (Spinner) view.findViewById(mFieldIds[8]);
        countryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, countryNames());
        countrySpinner.setAdapter(countryAdapter);
        // The default country is found by its display name, which depends on the device language;
        // getPosition gives -1 when no entry matches that text exactly.
        countrySpinner.setSelection(countryAdapter.getPosition("United States"));

        setupActionBar();

        // Keeps the soft keyboard hidden when the form first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window gets a yellow background and the animation the subclass passed in.
        return EAFullScreenDialogs.create(getActivity(), Color.YELLOW, mAnimationStyle);
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // The client is built only for advanced checkout; otherwise the form can't be saved.
        if (widget != null) {
            // The base class's widget is taken to be the Shopify store module. A null widget
            // leaves buyClient null, so the form never loads.
            EAShopifyStoreModule module = (EAShopifyStoreModule) widget;
            if (module.getAdvancedCheckoutStatus()) {
                // The shop domain is the shop name plus ".myshopify.com"; for example "myshop"
                // becomes "myshop.myshopify.com".
                initializeBuyClient(module.getShop() + ".myshopify.com", module.getApiKey(), module.getAppId());
            }
        }
    }

    private void initializeBuyClient(String shopBase, String apiKey, String appId) {
        buyClient = new BuyClientBuilder()
                .shopDomain(shopBase)
                .apiKey(apiKey)
                .appId(appId)
                .applicationName(mStoreName)
                .build();

        // An unexpired customer token ties the checkout to the signed-in customer.
        CustomerToken token = getTokenFromSharedPreferences();
        // compareTo greater than 0 means the expiry is still in the future. A missing or expired
        // token leaves the client without a customer.
        if (token != null && token.getExpiresAt().compareTo(new Date()) > 0) {
            buyClient.setCustomerToken(token);
        }

        // The progress view stays up until either callback. A failure is only logged, which leaves
        // mCheckout null and the form unfilled.
        showProgress("Loading...");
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

    /** Fills the form from mCheckout once it has loaded. */
    protected abstract void fillForm();

    /** Fills the address fields and the country (when the spinner has it) from address, if any. */
    protected void fillAddress(Address address) {
        // A null address leaves the fields untouched.
        if (address != null) {
            firstNameInput.setText(address.getFirstName());
            lastNameInput.setText(address.getLastName());
            addressInput.setText(address.getAddress1());
            address2Input.setText(address.getAddress2());
            cityInput.setText(address.getCity());
            stateInput.setText(address.getProvinceCode());
            zipInput.setText(address.getZip());
            phoneInput.setText(address.getPhone());
            // A country the spinner does not list exactly (getPosition -1) keeps the current
            // selection.
            if (countryAdapter.getPosition(address.getCountry()) >= 0) {
                countrySpinner.setSelection(countryAdapter.getPosition(address.getCountry()));
            }
        }
    }

    /**
     * Address line 2 and state are optional; first and last name, address, city, zip and phone
     * must be filled in (blanks don't count).
     */
    static boolean addressIsComplete(Address address) {
        // Checks the Address and not the views. Because addressFromForm trims each field, a phone
        // of "  " becomes "" and fails here. Address 2 and province are never checked.
        for (String field : new String[]{address.getFirstName(), address.getLastName(), address.getAddress1(),
                address.getCity(), address.getZip(), address.getPhone()}) {
            if (field == null || field.trim().length() == 0) {
                return false;
            }
        }
        return true;
    }

    /** Outlines the empty required fields, then tells whether the address is complete. */
    protected boolean formIsComplete(Address address) {
        // Checks the same six fields as addressIsComplete. Filled fields lose their outline, so
        // marks from an earlier failed attempt clear once a field is fixed.
        for (EditText field : new EditText[]{firstNameInput, lastNameInput, addressInput, cityInput, zipInput, phoneInput}) {
            if (field.getText().toString().trim().length() == 0) {
                highlightEditText(field);
            } else {
                unhighlightEditText(field);
            }
        }
        return addressIsComplete(address);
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
        // The country is the spinner's display name, not a code.
        address.setCountry(countrySpinner.getSelectedItem().toString());
        address.setPhone(phoneInput.getText().toString().trim());
        return address;
    }

    /** Puts the complete form's address (and anything else the form holds) on mCheckout. */
    protected abstract void putOnCheckout(Address address);

    private void saveAddress() {
        // A tap before the checkout has loaded does nothing and gives no message.
        if (mCheckout == null) {
            return;
        }
        Address address = addressFromForm();
        // Hidden first, so the message reflects only this attempt.
        errorMessage.setVisibility(View.GONE);
        if (!formIsComplete(address)) {
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }
        hideKeyboard();

        // The subclass changes mCheckout in place before it is sent.
        putOnCheckout(address);
        showProgress("Saving address...");
        buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                // The server's checkout replaces the local one, so addressSaved passes on its
                // token.
                mCheckout = checkout;
                hideProgress();
                addressSaved();
            }

            @Override
            public void failure(BuyClientError error) {
                hideProgress();
                Log.e("ERROR", "From saveAddress: " + error.getRetrofitErrorBody());
                showAddressError();
            }
        });
    }

    /** After the checkout is saved: has the checkout summary that opened this form reload it, and closes. */
    protected void addressSaved() {
        // The target fragment must be the checkout summary, or this cast throws; it receives the
        // saved checkout's token so it can reload.
        EAShopifyStoreNativeCheckoutSummaryModuleFragment parent = (EAShopifyStoreNativeCheckoutSummaryModuleFragment) getTargetFragment();
        parent.updateBillingStuff(mCheckout.getToken());
        dismiss();
    }

    private void showAddressError() {
        // The dialog is coloured with the navigation-bar colours read in onCreateView, and only
        // its OK button is shown.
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

        // The width is set after show, at 80% of the screen; a 1080 px wide display gives an 864
        // px dialog.
        Window window = dialog.getWindow();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (window != null) {
            window.setLayout((int) (metrics.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The country names of the device's locales, sorted, each once. */
    static List<String> countryNames() {
        List<String> countries = new ArrayList<>();
        // Locales without a country give an empty name and are skipped; repeats, such as several
        // languages for one country, are kept once.
        for (Locale locale : Locale.getAvailableLocales()) {
            String country = locale.getDisplayCountry();
            if (country.trim().length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        // Sorts by String's natural order, which is case-sensitive rather than locale-aware
        // collation.
        Collections.sort(countries);
        return countries;
    }

    /** The toolbar button that saves the form: Done, unless the subclass shows another. */
    protected TextView actionItem() {
        // Subclasses may return another view; setupActionBar colours and wires whatever this
        // returns.
        return (TextView) view.findViewById(R.id.done_item);
    }

    private void setupActionBar() {
        TextView actionItem = actionItem();
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));
        EAFullScreenDialogs.styleFakeToolbar(view, getActivity(), navbarTintColor, fontColor, getString(mTitleId));
        actionItem.setTextColor(fontColor);

        view.findViewById(R.id.fake_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-second debounce: taps at 5.0 s and 5.6 s run once, and a third at 6.1 s runs
                // again.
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
                // The timestamp is shared, so a save tap within a second of a back tap is ignored
                // too.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                saveAddress();
            }
        });
    }

    /**
     * The cast requires the grandparent to be a LinearLayout, which TextInputLayout is.
     */
    static void highlightEditText(EditText et) {
        // The field's grandparent (its TextInputLayout) carries the box.
        LinearLayout theParent = (LinearLayout) et.getParent().getParent();
        theParent.setBackgroundResource(R.drawable.validation_error_box);
    }

    static void unhighlightEditText(EditText et) {
        LinearLayout theParent = (LinearLayout) et.getParent().getParent();
        // Puts back the normal box after an earlier highlight.
        theParent.setBackgroundResource(R.drawable.cart_totals_box);
    }

    private void hideKeyboard() {
        // Does nothing when no view in the activity has focus.
        View currView = getActivity().getCurrentFocus();
        if (currView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currView.getWindowToken(), 0);
        }
    }

    private void showProgress(String text) {
        // Each call makes a new controller, and hideProgress closes only the latest one.
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText(text);
        mProgressViewController.show();
    }

    private void hideProgress() {
        // The null check lets hideProgress run safely before any showProgress.
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    private CustomerToken getTokenFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference gives "", which yields null; stored JSON is parsed by Gson into a
        // CustomerToken.
        String json = sharedPreferences.getString("customerToken", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, new TypeToken<CustomerToken>(){}.getType());
        }
        return null;
    }

    @Override
    public int getLayoutId() {
        return mLayoutId;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }
}
