package com.solberen.android.easyapp.modules.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.shopify.buy.model.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EAShopifyStoreNativeBillingAddressModuleFragmentTest {

    private static Address address(String city) {
        Address address = new Address();
        address.setFirstName("Ada");
        address.setLastName("Lovelace");
        address.setAddress1("1 Main St");
        address.setAddress2("");
        address.setCity(city);
        address.setProvinceCode("");
        address.setZip("97201");
        address.setPhone("555-0100");
        return address;
    }

    @Test
    public void addressLine2AndStateAreOptionalButABlankCityIsNot() {
        assertTrue(EAShopifyStoreNativeBillingAddressModuleFragment.addressIsComplete(address("Portland")));
        assertFalse(EAShopifyStoreNativeBillingAddressModuleFragment.addressIsComplete(address("  ")));
    }
}
