package com.solberen.android.easyapp.modules.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.google.gson.Gson;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Customer;

import java.util.regex.Pattern;

/**
 * Billing address step of the Native Checkout: name, address, phone and email, and whether the
 * order ships to the same address. Next saves them on the checkout and opens the card screen;
 * opened from the checkout summary ("fromCheckoutSummary"), Done saves them and returns there.
 */
public class EAShopifyStoreNativeBillingAddressModuleFragment extends EAShopifyStoreNativeAddressModuleFragment {

    static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+"
    );

    private boolean fromCheckoutSummary = false;
    private boolean mSameAsShipping;
    private TextInputEditText emailInput;
    private CheckBox sameAsShippingCheckBox;

    public EAShopifyStoreNativeBillingAddressModuleFragment() {
        super("EAShopifyStoreNativeBillingAddressModule", R.layout.shopify_billing_address,
                new int[]{R.id.billing_first_name, R.id.billing_last_name, R.id.billing_address, R.id.billing_address2,
                        R.id.billing_city, R.id.billing_state, R.id.billing_zipcode, R.id.billing_phone,
                        R.id.billing_country, R.id.billing_address_error},
                R.string.actionbarNativeCheckoutBillingAddress, R.style.BinnysPopupAnimation);
    }

    public static EAShopifyStoreNativeBillingAddressModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeBillingAddressModuleFragment frag = new EAShopifyStoreNativeBillingAddressModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Any value means the summary opened this screen.
        fromCheckoutSummary = bundle != null && bundle.getString("fromCheckoutSummary") != null;
        super.onCreateView(inflater, container, savedInstanceState);
        emailInput = (TextInputEditText) view.findViewById(R.id.billing_email);
        sameAsShippingCheckBox = (CheckBox) view.findViewById(R.id.billing_same_as_shipping);
        return view;
    }

    /** Next goes on to the card screen; Done (from the summary) goes back to it. */
    @Override
    protected TextView actionItem() {
        TextView nextItem = (TextView) view.findViewById(R.id.next_item);
        TextView doneItem = (TextView) view.findViewById(R.id.done_item);
        nextItem.setVisibility(fromCheckoutSummary ? View.GONE : View.VISIBLE);
        doneItem.setVisibility(fromCheckoutSummary ? View.VISIBLE : View.GONE);
        return fromCheckoutSummary ? doneItem : nextItem;
    }

    /**
     * The checkout's billing address when it has one (back from the summary or the card screen),
     * else the signed-in customer's default address. Ship-to-same starts ticked on a new checkout,
     * and afterwards shows whether the checkout ships to the billing address.
     */
    @Override
    protected void fillForm() {
        Address address = mCheckout.getBillingAddress();
        String email = mCheckout.getEmail();
        // The customer's email is used only when the checkout has no billing address yet. It is
        // shown only if an address was found, so with no default address the email field stays
        // empty.
        if (address == null) {
            Customer customer = getCustomerFromSharedPreferences();
            if (customer != null) {
                address = customer.getDefaultAddress();
                email = customer.getEmail();
            }
        }
        if (address != null) {
            fillAddress(address);
            emailInput.setText(email);
        }
        Address shipping = mCheckout.getShippingAddress();
        Address billing = mCheckout.getBillingAddress();
        // A checkout with no billing address counts as new and starts ticked. With a billing
        // address but no shipping address, the box starts unticked.
        sameAsShippingCheckBox.setChecked(billing == null || (shipping != null && sameAddress(billing, shipping)));
    }

    /**
     * Compares every field Gson writes, not only the fields on the form. Two addresses that differ
     * in any serialized field count as different.
     */
    private static boolean sameAddress(Address a, Address b) {
        return new Gson().toJson(a).equals(new Gson().toJson(b));
    }

    @Override
    protected boolean formIsComplete(Address address) {
        boolean emailValid = EMAIL_ADDRESS_PATTERN.matcher(emailInput.getText().toString().trim()).matches();
        if (emailValid) {
            unhighlightEditText(emailInput);
        } else {
            highlightEditText(emailInput);
        }
        // Worked out before the && so the address fields are highlighted even when the email
        // already failed.
        boolean addressComplete = super.formIsComplete(address);
        return addressComplete && emailValid;
    }

    /**
     * Puts the form on the checkout. In the checkout flow it also becomes the shipping address:
     * the summary needs one to compare with, and when ship-to-same was unticked it treats a
     * shipping address equal to the billing one as not chosen yet and asks for it. From the
     * summary, ticked makes it the shipping address and unticked keeps the shipping address.
     */
    @Override
    protected void putOnCheckout(Address address) {
        // Kept for addressSaved, which hands it to the card screen.
        mSameAsShipping = sameAsShippingCheckBox.isChecked();
        mCheckout.setBillingAddress(address);
        // Trimmed the same way the pattern check in formIsComplete trims it.
        mCheckout.setEmail(emailInput.getText().toString().trim());
        if (mSameAsShipping || !fromCheckoutSummary) {
            mCheckout.setShippingAddress(address);
        }
    }

    @Override
    protected void addressSaved() {
        if (fromCheckoutSummary) {
            super.addressSaved();
        } else {
            goToCreditCardFragment(mSameAsShipping);
        }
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

    /** The customer the login and create-account screens saved, or null. */
    private Customer getCustomerFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An empty string means no customer was saved, and no customer is returned.
        String json = sharedPreferences.getString("customer", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, Customer.class);
        }
        return null;
    }
}
