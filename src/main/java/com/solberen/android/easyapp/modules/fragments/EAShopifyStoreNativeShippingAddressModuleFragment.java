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
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeShippingAddressModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CustomerToken;

import java.util.Date;

/**
 * Shipping address editor of the checkout summary: Done saves the address on the checkout and
 * has the summary reload it.
 */
public class EAShopifyStoreNativeShippingAddressModuleFragment extends EASingleSectionListViewDialogFragment {

    private View view;
    private BuyClient buyClient;
    private String mStoreName = null;
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    private String checkoutToken;
    private Checkout mCheckout;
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
    private Spinner countrySpinner;
    private ArrayAdapter<String> countryAdapter;
    private TextView errorMessage;

    @Override
    public void onStart() {
        // Set before super.onStart, which loads this module's data with them.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeShippingAddressModule";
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
        }

        firstNameInput = (TextInputEditText) view.findViewById(R.id.shipping_first_name);
        lastNameInput = (TextInputEditText) view.findViewById(R.id.shipping_last_name);
        addressInput = (TextInputEditText) view.findViewById(R.id.shipping_address);
        address2Input = (TextInputEditText) view.findViewById(R.id.shipping_address2);
        cityInput = (TextInputEditText) view.findViewById(R.id.shipping_city);
        stateInput = (TextInputEditText) view.findViewById(R.id.shipping_state);
        zipInput = (TextInputEditText) view.findViewById(R.id.shipping_zipcode);
        phoneInput = (TextInputEditText) view.findViewById(R.id.shipping_phone);
        errorMessage = (TextView) view.findViewById(R.id.shipping_address_error);

        countrySpinner = (Spinner) view.findViewById(R.id.shipping_country);
        countryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item,
                EAShopifyStoreNativeBillingAddressModuleFragment.countryNames());
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setSelection(countryAdapter.getPosition("United States"));

        setupShippingAddressActionBar();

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
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        }
        return dialog;
    }

    public static EAShopifyStoreNativeShippingAddressModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeShippingAddressModuleFragment frag = new EAShopifyStoreNativeShippingAddressModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // The client is built only for advanced checkout; otherwise the form can't be saved.
        if (widget != null) {
            EAShopifyStoreNativeShippingAddressModule module = (EAShopifyStoreNativeShippingAddressModule) widget;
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

    /** Starts from the checkout's shipping address, if it has one. */
    private void fillForm() {
        Address address = mCheckout.getShippingAddress();
        if (address != null) {
            firstNameInput.setText(address.getFirstName());
            lastNameInput.setText(address.getLastName());
            addressInput.setText(address.getAddress1());
            address2Input.setText(address.getAddress2());
            cityInput.setText(address.getCity());
            stateInput.setText(address.getProvinceCode());
            zipInput.setText(address.getZip());
            phoneInput.setText(address.getPhone());
            if (countryAdapter.getPosition(address.getCountry()) >= 0) {
                countrySpinner.setSelection(countryAdapter.getPosition(address.getCountry()));
            }
        }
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

    private void saveAddress() {
        if (mCheckout == null) {
            return;
        }
        Address address = addressFromForm();
        errorMessage.setVisibility(View.GONE);
        if (!EAShopifyStoreNativeBillingAddressModuleFragment.checkAddressFields(address,
                new EditText[]{firstNameInput, lastNameInput, addressInput, cityInput, zipInput, phoneInput})) {
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }
        hideKeyboard();

        mCheckout.setShippingAddress(address);
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Saving address...");
        mProgressViewController.show();
        buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                hideProgress();
                EAShopifyStoreNativeCheckoutSummaryModuleFragment parent = (EAShopifyStoreNativeCheckoutSummaryModuleFragment) getTargetFragment();
                parent.updateBillingStuff(mCheckout.getToken());
                dismiss();
            }

            @Override
            public void failure(BuyClientError error) {
                hideProgress();
                Log.e("ERROR", "From saveAddress: " + error.getRetrofitErrorBody());
                showAddressError();
            }
        });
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

    private void setupShippingAddressActionBar() {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);
        TextView doneItem = (TextView) view.findViewById(R.id.done_item);

        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));
        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        doneItem.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutShippingAddress));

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

        doneItem.setOnClickListener(new View.OnClickListener() {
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

    @Override
    public int getLayoutId() {
        return R.layout.shopify_shipping_address;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }
}
