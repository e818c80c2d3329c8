package com.solberen.android.easyapp.modules.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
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

import stubs.apiproxy.ApiProxyServer;

@RunWith(RobolectricTestRunner.class)
public class EAStorePagesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final String STORE = "http://localhost:18089/web/bigcommerce/";

    @Test
    public void storeTabKeepsItsStoreAndSearchPagesAndOpensOtherLinksAsProductPages() throws Exception {
        ApiProxyServer.startShared();
        StoreTestHost host = Robolectric.buildActivity(StoreTestHost.class).setup().get();
        EABigcommerceStoreModuleFragment tab = host.show(new EABigcommerceStoreModuleFragment(), host.moduleArguments("63"));
        WebView webView = tab.getView().findViewById(R.id.fragment_list_webview);
        // the module data and then the store record come from the API proxy
        for (int i = 0; i < 1000 && tab.getCartUrl().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(STORE + "store.html?app=2674&type=63", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, STORE + "store.html?app=2674&type=63&page=2"));
        assertFalse(client.shouldOverrideUrlLoading(webView, STORE + "search.html?app=2674&type=63&query=Tent"));
        assertTrue(client.shouldOverrideUrlLoading(webView, STORE + "product.html?pid=203"));

        assertEquals(EABigcommerceStoreDetailModuleFragment.class.getName(), host.loadedFragments.get(0));
        Bundle detail = host.loadedParams.get(0);
        assertEquals(STORE + "product.html?pid=203", detail.getString("mProductDetailUrl"));
        assertEquals(STORE + "cart.html", detail.getString("mCartUrl"));
        assertEquals("$", ((EAStore) detail.getParcelable("storeApiStuff")).getCurrency().getSymbol());
    }

    @Test
    public void searchPageKeepsFurtherSearchesAndOpensProductsWithTheCartData() throws Exception {
        ApiProxyServer.startShared();
        StoreTestHost host = Robolectric.buildActivity(StoreTestHost.class).setup().get();
        Bundle args = host.moduleArguments("63");
        args.putString("urlkey", STORE + "search.html?app=2674&type=63&query=Trail");
        args.putString("mCartUrl", STORE + "cart.html");
        args.putString("mStoreName", "bigcommerce");
        EASearchModuleFragment search = host.show(new EASearchModuleFragment(), args);
        WebView webView = search.getView().findViewById(R.id.fragment_list_webview);
        assertEquals(STORE + "search.html?app=2674&type=63&query=Trail", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, STORE + "search.html?app=2674&type=63&query=Tent"));
        assertTrue(client.shouldOverrideUrlLoading(webView, STORE + "product.html?pid=201"));

        assertEquals(EABigcommerceStoreDetailModuleFragment.class.getName(), host.loadedFragments.get(0));
        assertEquals(STORE + "product.html?pid=201", host.loadedParams.get(0).getString("mProductDetailUrl"));
        assertEquals(STORE + "cart.html", host.loadedParams.get(0).getString("mCartUrl"));
    }

    @Test
    public void cartPageReportsAPlacedOrderOnceWithItsStore() throws Exception {
        StoreTestHost host = Robolectric.buildActivity(StoreTestHost.class).setup().get();
        // the Bigcommerce store record and the module's tracking config, as the store tab gets them
        EAStore store = MAPPER.treeToValue(MAPPER.readTree(new File("stubs/data/apiproxy/stores/bigcommerce.json")).get("store"), EAStore.class);
        JsonNode module = MAPPER.readTree(new File("stubs/data/apiproxy/2/app/2674/module/63.json"));
        Bundle args = host.moduleArguments("63");
        args.putString("mCartUrl", store.getCartUrl());
        args.putParcelable("EAOrderTrackingProcessors", EAOrderTrackingProcessors.buildOrderTrackingProcessorsFromJson(
                module.get("widget_type_config").get("EAOrderTrackingProcessors").asText()));
        args.putParcelable("storeApiStuff", store);

        EABigcommerceStoreCartModuleFragment cart = host.show(new EABigcommerceStoreCartModuleFragment(), args);
        WebView webView = cart.getView().findViewById(R.id.fragment_list_webview);
        assertEquals(STORE + "cart.html", shadowOf(webView).getLastLoadedUrl());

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
