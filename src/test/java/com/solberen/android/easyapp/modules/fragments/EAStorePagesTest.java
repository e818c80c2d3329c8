package com.solberen.android.easyapp.modules.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.helpers.EAOrderTrackingProcessors;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EAStorePagesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Test
    public void cartPageReportsAPlacedOrderOnceWithItsStore() throws Exception {
        StoreTestHost host = Robolectric.buildActivity(StoreTestHost.class).setup().get();
        // the Bigcommerce store record and the module's tracking config, as the store tab gets them
        EAStore store = MAPPER.treeToValue(MAPPER.readTree(new File("stubs/data/apiproxy/stores/bigcommerce.json")).get("store"), EAStore.class);
        JsonNode module = MAPPER.readTree(new File("stubs/data/apiproxy/2/app/2674/module/63.json"));
        Bundle args = new Bundle(); args.putString("moduleClassName", "EABigcommerceStoreModule"); args.putString("moduleID", "63"); args.putString("fragmentPath", "BigCommerce/Cart");
        args.putString("mCartUrl", store.getCartUrl());
        args.putParcelable("EAOrderTrackingProcessors", EAOrderTrackingProcessors.buildOrderTrackingProcessorsFromJson(
                module.get("widget_type_config").get("EAOrderTrackingProcessors").asText()));
        args.putParcelable("storeApiStuff", store);

        EABigcommerceStoreCartModuleFragment cart = host.show(new EABigcommerceStoreCartModuleFragment(), args);
        WebView webView = cart.getView().findViewById(R.id.fragment_list_webview);
        assertEquals(store.getCartUrl(), shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, store.getCartUrl() + "?pid=203");
        String confirmation = "http://localhost:18089/web/bigcommerce/order-confirmation.html?order=1001&total=%241%2C099.00";
        client.onPageFinished(webView, confirmation);
        client.onPageFinished(webView, confirmation);

        assertEquals(1, host.ecommerceEvents.size());
        assertEquals("$1,099.00", host.ecommerceEvents.get(0)[0]);
        assertEquals("$", ((EAStore) host.ecommerceEvents.get(0)[1]).getCurrency().getSymbol());
    }
}
