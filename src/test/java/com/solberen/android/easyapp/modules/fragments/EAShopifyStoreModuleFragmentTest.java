package com.solberen.android.easyapp.modules.fragments;

import static com.solberen.android.easyapp.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.shopify.buy.model.Cart;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeCartModule;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the native Shopify store screens through Robolectric against the local stub shop.
 */
@RunWith(RobolectricTestRunner.class)
public class EAShopifyStoreModuleFragmentTest {

    private static final String STORE = "http://localhost:18089/web/shopify/";
    /**
     * A system property whose value is a pattern matched against "METHOD /path" of each shop
     * request; a match fails that request as on a lost connection.
     */
    private static final String UNREACHABLE = "shopify.unreachable";
    private Activity mMain;
    private int mToasts;

    /**
     * Unlike the More test, the store's dialogs are shown in the activity's own manager.
     */
    private FragmentManager mFragments;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** The view of the dialog shown under tag, once it is there and has loaded what it asked for. */
    private View dialog(String tag) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(tag, await(() -> mFragments.findFragmentByTag(tag) != null && mFragments.findFragmentByTag(tag).getView() != null
                && shadowOf(Looper.getMainLooper()).isIdle() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()));
        return mFragments.findFragmentByTag(tag).getView();
    }

    /** Taps view after the second the screens wait between taps. */
    private static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
    }

    private static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean spinning() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** From now on the shop's requests ("METHOD /path") that match pattern fail as on a lost connection. */
    private void unreachable(String pattern) {
        // Records the toast count first, so toldOfTheFailure needs a toast that came after this
        // point.
        mToasts = ShadowToast.shownToastCount();
        System.setProperty(UNREACHABLE, pattern);
    }

    /** Waits for the screen to tell of the failure with no spinner left, and reconnects. */
    private void toldOfTheFailure() throws InterruptedException {
        // The failure counts as told only once a new toast has appeared and no progress dialog is
        // still up.
        assertTrue(await(() -> ShadowToast.shownToastCount() > mToasts && !spinning()));
        System.clearProperty(UNREACHABLE);
    }

    @After
    public void reconnect() {
        // System properties outlive a test, so the failure is cleared here too, even when a test
        // stops midway.
        System.clearProperty(UNREACHABLE);
    }

    /** Starts the app from root (null: the assets) on its Shopify store tab; returns the store's web view. */
    private WebView store(String root, int tab) throws Exception {
        mMain = AppHost.start(AppHost.launcher(root));
        mFragments = ((FragmentActivity) mMain).getSupportFragmentManager();
        ((TabLayout) mMain.findViewById(R.id.tablayout_widget)).getTabAt(tab).select();
        Fragment base = mFragments.findFragmentById(R.id.main_content);
        Fragment shop = base.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + tab);
        WebView webView = (WebView) shop.getView().findViewById(R.id.fragment_list_webview);
        // The store page, for app 2674 and type 61, must have loaded before links are followed.
        assertTrue(await(() -> (STORE + "store.html?app=2674&type=61").equals(shadowOf(webView).getLastLoadedUrl())));
        return webView;
    }

    /** Adds the first variant of the product link's product to the cart and leaves its page. */
    private void add(WebView webView, String pid) throws InterruptedException {
        // True means the app handled the product link itself and did not load it in the web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, STORE + "product.html?pid=" + pid));
        View product = dialog("product");
        tap(product.findViewById(R.id.add_to_cart_button));
        tap(product.findViewById(R.id.fake_back_button));
    }

    /** Checks out from the cart with a billing address and a card; returns the card form. */
    private View card(View cart) throws InterruptedException {
        tap(cart.findViewById(R.id.checkout_button));
        View billing = dialog("billing");
        type(billing, R.id.billing_first_name, "Ada");
        type(billing, R.id.billing_last_name, "Lovelace");
        type(billing, R.id.billing_address, "1 Main St");
        type(billing, R.id.billing_city, "Portland");
        type(billing, R.id.billing_state, "OR");
        type(billing, R.id.billing_zipcode, "97201");
        type(billing, R.id.billing_phone, "555-0100");
        type(billing, R.id.billing_email, "ada@example.com");
        tap(billing.findViewById(R.id.next_item));
        View card = dialog("credit card");
        type(card, R.id.card_number, "4111111111111111");
        type(card, R.id.card_expiration, "12/30");
        type(card, R.id.name_on_card, "Ada Lovelace");
        type(card, R.id.card_cvv, "123");
        return card;
    }

    /** Leaves the screen by its back button. */
    private void back(View screen, String tag) throws InterruptedException {
        tap(screen.findViewById(R.id.fake_back_button));
        // Back counts as done only once the dialog has left the manager.
        assertTrue(await(() -> mFragments.findFragmentByTag(tag) == null));
    }

    @Test
    public void itemsWithoutImagesOrShippingAreListedThroughToTheReceiptThoughAProductLookupFails() throws Exception {
        WebView webView = store(null, 3);
        add(webView, "1005");  // an e-book: no images, no shipping
        add(webView, "1004");  // a gift card, whose lookups fail from now on
        // The failure starts only after both items are in the cart, so only the cart's later
        // lookups fail.
        unreachable("GET /products/1004");
        tap(mMain.findViewById(R.id.nativeCartImage));
        View cart = dialog("cart");
        assertTrue(await(() -> !spinning() && "$34.99".equals(text(cart, R.id.cart_subtotal))));
        // Both lines are still listed, although the gift card's lookup fails.
        assertEquals(2, ((ListView) cart.findViewById(R.id.cart_line_items_list_view)).getCount());

        tap(card(cart).findViewById(R.id.next_item));
        View summary = dialog("summary");
        assertTrue(await(() -> !spinning() && "Cart Overview (2)".equals(text(summary, R.id.cartOverview))));
        assertEquals("$34.99", text(summary, R.id.cart_grand_total));

        tap(summary.findViewById(R.id.submit_order_button));
        View receipt = dialog("receipt");
        assertTrue(await(() -> !spinning() && ((ListView) receipt.findViewById(R.id.receipt_items_list_view)).getCount() == 2));
        assertTrue(text(receipt, R.id.order_no).matches("#\\d+"));
        // Neither item ships, so the order has no shipping method.
        assertEquals("Shipping Method: None", text(receipt, R.id.receipt_shipping_method));
    }

    @Test
    public void aLostConnectionLeavesNoScreenWaitingAndTellsTheUser() throws Exception {
        WebView webView = store(null, 3);
        add(webView, "1001");
        tap(mMain.findViewById(R.id.nativeCartImage));
        View cart = dialog("cart");
        assertTrue(await(() -> "$19.99".equals(text(cart, R.id.cart_subtotal))));

        // module data with advanced checkout turned off loads nothing, and leaves no spinner either
        String module = new String(Files.readAllBytes(Paths.get("stubs/data/apiproxy/2/app/2674/module/61.json")));
        ((EAShopifyStoreNativeCartModuleFragment) mFragments.findFragmentByTag("cart")).dataReceived(new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(module.replace("checkout\", \"attributeValue\": \"1", "checkout\", \"attributeValue\": \"0"),
                        EAShopifyStoreNativeCartModule.class));
        assertFalse(spinning());

        // A failed quantity update must still end in a toast, with no spinner left.
        unreachable("PATCH .*");
        tap(cart.findViewById(R.id.cart_line_item_plus));
        toldOfTheFailure();

        // the summary without shipping rates, without its checkout, or unable to save the cheapest rate; the shipping
        // method screen without its checkout or the rates
        View card = card(cart);
        unreachable("GET .*/shipping_rates");
        tap(card.findViewById(R.id.next_item));
        View summary = dialog("summary");
        toldOfTheFailure();
        // Without shipping rates the total stays at the subtotal, $19.99 for one shirt.
        assertEquals("$19.99", text(summary, R.id.cart_grand_total));
        back(summary, "summary");
        // First the checkout can't be loaded, then the cheapest rate can't be saved; each time the
        // summary must report it and close.
        for (String requests : new String[] {"GET /checkouts/\\w+", "PATCH .*"}) {
            unreachable(requests);
            tap(card.findViewById(R.id.next_item));
            View failed = dialog("summary");
            toldOfTheFailure();
            back(failed, "summary");
        }
        tap(card.findViewById(R.id.next_item));
        View loaded = dialog("summary");
        assertTrue(await(() -> "Shipping: Standard Shipping".equals(text(loaded, R.id.checkoutSummaryShippingType))));
        for (String requests : new String[] {"GET /checkouts/\\w+", "GET .*/shipping_rates"}) {
            unreachable(requests);
            tap(loaded.findViewById(R.id.shippingMethodContainer));
            View methods = dialog("shipping method");
            toldOfTheFailure();
            back(methods, "shipping method");
        }

        // the order is placed, though the receipt can't load it
        unreachable("GET /checkouts/\\w+");
        tap(loaded.findViewById(R.id.submit_order_button));
        View receipt = dialog("receipt");
        toldOfTheFailure();
        tap(receipt.findViewById(R.id.continue_shopping_button));
        // Continue Shopping closes both the receipt and the cart under it.
        assertTrue(await(() -> mFragments.findFragmentByTag("receipt") == null && mFragments.findFragmentByTag("cart") == null));
    }

    @Test
    public void aProductLinkLeadsThroughCartAndCheckoutToAReceiptAndAnEmptyCart() throws Exception {
        WebView webView = store(null, 3);

        // a link with a bare parameter and a pid that is no number opens nothing and leaves no loading dialog up
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, STORE + "product.html?ref&pid=x1001"));
        assertNull(mFragments.findFragmentByTag("product"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // a product link opens the native product page; 2 and then 1 more of the same variant make one line of 3
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, STORE + "product.html?pid=1001"));
        View product = dialog("product");
        assertEquals("Classic Cotton T-Shirt", text(product, R.id.product_title));
        tap(product.findViewById(R.id.product_quantity_plus));
        tap(product.findViewById(R.id.add_to_cart_button));
        tap(product.findViewById(R.id.add_to_cart_button));
        // Shows the quantity of this variant in the cart: 2, and then 1 more.
        assertEquals("3", text(product, R.id.product_cart_quantity));
        assertTrue(await(() -> "3".equals(text(mMain.findViewById(R.id.toolbar), R.id.qtyCircle))));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mMain);
        // The cart is kept as Gson JSON under "nativeShopifyCart".
        Cart saved = new Gson().fromJson(prefs.getString("nativeShopifyCart", null), Cart.class);
        assertEquals(1, saved.getLineItems().size());
        assertEquals(3, saved.getLineItems().get(0).getQuantity());

        // the store tab's cart icon opens the cart, where a promo code takes 10% off
        tap(product.findViewById(R.id.fake_back_button));
        tap(mMain.findViewById(R.id.nativeCartImage));
        View cart = dialog("cart");
        // Three shirts at $19.99 each: 3 × 19.99 = 59.97.
        assertTrue(await(() -> "$59.97".equals(text(cart, R.id.cart_subtotal))));
        assertEquals("3", text(cart, R.id.cart_line_item_qty));
        EditText promo = (EditText) cart.findViewById(R.id.promo_code);
        promo.setText("SAVE10");
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 10% of 59.97 is 5.997, which rounds to 6.00, leaving 53.97.
        assertTrue(await(() -> "$53.97".equals(text(cart, R.id.cart_grand_total))));
        assertEquals("DISCOUNT (SAVE10)", text(cart, R.id.cart_discount_text));

        // the billing address needs a city
        tap(cart.findViewById(R.id.checkout_button));
        View billing = dialog("billing");
        type(billing, R.id.billing_first_name, "Ada");
        type(billing, R.id.billing_last_name, "Lovelace");
        type(billing, R.id.billing_address, "1 Main St");
        type(billing, R.id.billing_state, "OR");
        type(billing, R.id.billing_zipcode, "97201");
        type(billing, R.id.billing_phone, "555-0100");
        type(billing, R.id.billing_email, "ada@example.com");
        tap(billing.findViewById(R.id.next_item));
        // With the city missing, Next leaves the form open and shows the address error.
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_address_error).getVisibility());
        type(billing, R.id.billing_city, "Portland");
        tap(billing.findViewById(R.id.next_item));

        // the card number must pass the Luhn check before Next shows
        View card = dialog("credit card");
        // Differs from the valid test number only in its last digit, so it fails the Luhn check.
        type(card, R.id.card_number, "4111111111111112");
        type(card, R.id.card_expiration, "12/30");
        // The trailing space must not stop the name from being accepted.
        type(card, R.id.name_on_card, "Ada Lovelace ");
        type(card, R.id.card_cvv, "123");
        assertEquals(View.GONE, card.findViewById(R.id.next_item).getVisibility());
        type(card, R.id.card_number, "4111111111111111");
        type(card, R.id.card_cvv, "123");
        tap(card.findViewById(R.id.next_item));

        // the summary takes the cheapest shipping rate; placing the order empties the cart
        View summary = dialog("summary");
        assertTrue(await(() -> "Shipping: Standard Shipping".equals(text(summary, R.id.checkoutSummaryShippingType))));
        // The discounted 53.97 plus 5.00 for Standard Shipping gives 58.97.
        assertEquals("$58.97", text(summary, R.id.cart_grand_total));
        tap(summary.findViewById(R.id.submit_order_button));
        View receipt = dialog("receipt");
        assertTrue(await(() -> text(receipt, R.id.order_no).matches("#\\d+")));
        // Placing the order clears both the stored cart and the cart held in memory.
        assertNull(prefs.getString("nativeShopifyCart", null));
        assertEquals(0, EAShopifyStoreModule.nativeShopifyCart.getLineItems().size());

        tap(receipt.findViewById(R.id.continue_shopping_button));
        assertTrue(await(() -> mFragments.findFragmentByTag("receipt") == null && mFragments.findFragmentByTag("cart") == null));
    }

    /**
     * An app whose title view setting names a file without an extension opens its store tab; a
     * card form whose checkout the shop doesn't know closes and says so.
     */
    @Test
    public void theStoreOpensWithATitleViewWithoutExtensionAndACardFormWithoutItsCheckoutCloses() throws Exception {
        // Opens tab 2, with the title view setting changed from "navtitle.png" to "navtitle" in a
        // copy of the storehome resources.
        store(AppHost.editedResourceRoot("storehome", mFolder.getRoot().toPath(), "navtitle.png", "navtitle"), 2);

        Bundle args = new Bundle();
        args.putString("checkoutToken", "no-such-checkout");
        // Opens the card form directly, with a checkout token the shop doesn't know.
        EAShopifyStoreNativeCreditCardModuleFragment.newInstance(args).show(mFragments, "credit card");
        assertTrue(await(() -> mFragments.findFragmentByTag("credit card") == null
                && "The checkout could not be loaded, please try again.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
