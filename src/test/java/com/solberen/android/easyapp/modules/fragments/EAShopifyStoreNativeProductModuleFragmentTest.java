package com.solberen.android.easyapp.modules.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.ProductVariant;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EAShopifyStoreNativeProductModuleFragmentTest {

    private static ProductVariant variant(long id) {
        return new Gson().fromJson("{\"id\":" + id + ",\"productId\":1001,\"productTitle\":\"T-Shirt\","
                + "\"title\":\"Small\",\"price\":\"19.99\",\"available\":true}", ProductVariant.class);
    }

    @After
    public void clearCart() {
        EAShopifyStoreModule.nativeShopifyCart = null;
    }

    @Test
    public void addingAVariantAlreadyInTheCartAddsToItsQuantityAndSavesTheCart() {
        Context context = RuntimeEnvironment.getApplication();
        EAShopifyStoreModule.nativeShopifyCart = new Cart();
        EAShopifyStoreModule.nativeShopifyCart.setVariantQuantity(variant(2001), 2);

        EAShopifyStoreNativeProductModuleFragment.addToCart(context, variant(2001), 3);
        EAShopifyStoreNativeProductModuleFragment.addToCart(context, variant(2002), 1);

        Cart cart = EAShopifyStoreModule.nativeShopifyCart;
        assertEquals(2, cart.getSize());
        assertEquals(5, cart.getLineItems().get(0).getQuantity());
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("nativeShopifyCart", "");
        Cart restored = new Gson().fromJson(saved, Cart.class);
        assertEquals(5, restored.getLineItems().get(0).getQuantity());
        assertEquals(1, restored.getLineItems().get(1).getQuantity());
    }
}
