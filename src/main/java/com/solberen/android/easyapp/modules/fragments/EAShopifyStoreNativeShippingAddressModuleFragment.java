package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.R;
import com.shopify.buy.model.Address;

/**
 * Shipping address editor of the checkout summary: Done saves the address on the checkout and
 * has the summary reload it.
 */
public class EAShopifyStoreNativeShippingAddressModuleFragment extends EAShopifyStoreNativeAddressModuleFragment {

    /**
     * Passes the base its module name, layout, the form's view ids, title and popup animation; the
     * ids are the shipping variants.
     */
    public EAShopifyStoreNativeShippingAddressModuleFragment() {
        super("EAShopifyStoreNativeShippingAddressModule", R.layout.shopify_shipping_address,
                new int[]{R.id.shipping_first_name, R.id.shipping_last_name, R.id.shipping_address, R.id.shipping_address2,
                        R.id.shipping_city, R.id.shipping_state, R.id.shipping_zipcode, R.id.shipping_phone,
                        R.id.shipping_country, R.id.shipping_address_error},
                R.string.actionbarNativeCheckoutShippingAddress, R.style.BinnysPopupAnimation2);
    }

    /**
     * Android recreates fragments through the no-argument constructor, so the Bundle is passed
     * with setArguments rather than to a constructor.
     */
    public static EAShopifyStoreNativeShippingAddressModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeShippingAddressModuleFragment frag = new EAShopifyStoreNativeShippingAddressModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    /** Starts from the checkout's shipping address, if it has one. */
    @Override
    protected void fillForm() {
        fillAddress(mCheckout.getShippingAddress());
    }

    /**
     * Only sets the address on the held checkout; saving it and reloading the summary happen
     * elsewhere.
     */
    @Override
    protected void putOnCheckout(Address address) {
        mCheckout.setShippingAddress(address);
    }
}
