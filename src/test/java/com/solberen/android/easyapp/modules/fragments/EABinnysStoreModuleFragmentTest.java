/*
 * Robolectric tests that drive the store tab's fragment the way a user would. Each test starts the
 * main activity with a saved home store and a mock location, then works the store locator, the
 * toolbar's scan action, the checkout dialogs and forms, and the drawer's order history. The
 * fields filled in showWineTab are shared by every test, and prefs is read to check what the
 * fragment saved. The clock must be moved on before dialog taps. Tests that break the local store
 * server's store-locations answer put it back in a finally block, so later tests see the normal
 * answer.
 */
package com.solberen.android.easyapp.modules.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.zxing.client.android.Intents;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABinnysStartTest;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EABinnysStoreModuleFragmentTest {

    /**
     * The catalog URL the wine tab loads. Tests append the store id, so Lincoln Park (store 1)
     * gives LISTING + "1".
     */
    private static final String LISTING = "http://localhost:18089/store-server/catalog/wine?storeId=";

    private AppCompatActivity activity;
    private EABinnysStoreModuleFragment wineTab;
    private WebView webView;
    private SharedPreferences prefs;

    /**
     * The main screen of app 2669 for someone in Chicago whose home store is that one; returns
     * the tabs' fragment manager.
     */
    static FragmentManager startAtHomeStore(int storeId, String storeName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the home store is saved before the activity starts and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("binnysHomeStoreId", storeId).putString("binnysHomeStoreName", storeName).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The mock fused location is set before start, so the locator's distance order, which the
        // tests rely on, is measured from this point.
        Location here = new Location("fused");
        here.setLatitude(41.9);
        here.setLongitude(-87.65);
        LocationServices.FusedLocationApi.setMockLocation(null, here);
        AppCompatActivity main = (AppCompatActivity) AppHost.start(AppHost.launcher(AppHost.resourceRoot("binnys")));
        // The fragment in main_content holds the tab pager, so its child manager is where the tab
        // fragments live.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
    }

    /** The tab's fragment, as the pager tags it. */
    static <T> T tab(FragmentManager tabs, int position) {
        @SuppressWarnings("unchecked")
        T tab = (T) tabs.findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + position);
        return tab;
    }

    /** Taps into the form's field and types the text. */
    static void type(View form, int id, String text) {
        TextView field = (TextView) form.findViewById(id);
        // The form colours each row by focus, so the field must take focus before text is set. The
        // active and complete borders checked later depend on this.
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    /** Picks the spinner's item of that text and lets the spinner tell its listener. */
    static void select(View form, int id, String item) {
        Spinner spinner = (Spinner) form.findViewById(id);
        // The loop does not stop at a match, so with duplicate items the last one is selected.
        // With no match the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // Spinner posts its item-selected callback, so the main looper is run forward one
        // simulated second for the listener to see the pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The drawable that the form's row holding the field shows: plain, active or complete. */
    static int border(View form, int id) {
        View row = form.findViewById(id);
        // The loop climbs until the view's grandparent is a ScrollView, so the row found is a
        // direct child of the scroll view's content layout. The field must therefore sit inside a
        // ScrollView.
        while (!(row.getParent().getParent() instanceof ScrollView)) {
            row = (View) row.getParent();
        }
        // getCreatedFromResId returns the resource id the background drawable was inflated from,
        // so it can be compared with R.drawable ids.
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }

    /** The wine tab at Lincoln Park (store 1), its listing loaded. */
    @Before
    public void showWineTab() throws Exception {
        wineTab = tab(startAtHomeStore(1, "Lincoln Park"), 0);
        activity = (AppCompatActivity) wineTab.getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        webView = (WebView) wineTab.getView().findViewById(R.id.fragment_list_webview);
        // The listing loads asynchronously; the wait ends once the web view's last URL is the
        // catalog for store 1.
        assertTrue(AppHost.await(() -> (LISTING + "1").equals(shadowOf(webView).getLastLoadedUrl())));
        // the dialogs ignore taps within a second of the last one
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    /** Opens the store locator and returns its list of stores, loaded. */
    private ListView openStoreLocator() throws Exception {
        wineTab.openStoreLocator();
        // The locator is shown through a fragment transaction, so it is run at once so the tag
        // lookup finds the dialog.
        wineTab.getFragmentManager().executePendingTransactions();
        DialogFragment locator = (DialogFragment) wineTab.getFragmentManager().findFragmentByTag("storelocations");
        final ListView stores = (ListView) locator.getView().findViewById(R.id.locations_list);
        // The list must hold more than one store, because tests read row 1 as well as row 0.
        assertTrue(AppHost.await(() -> stores.getAdapter() != null && stores.getAdapter().getCount() > 1));
        return stores;
    }

    /** Taps the row's "view events" a second after the last tap; returns its events container. */
    private static ViewGroup viewEvents(View row) {
        // Each tap comes a simulated second after the previous one, so the dialog's one-second tap
        // guard never drops it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        row.findViewById(R.id.view_events_text).performClick();
        return (ViewGroup) row.findViewById(R.id.events_container);
    }

    @Test
    public void theStoreLocatorsHomeButtonMovesTheTabToThatStore() throws Exception {
        final ListView stores = openStoreLocator();

        // the second nearest store: Streeterville (2)
        View row = stores.getAdapter().getView(1, null, stores);
        assertEquals("Streeterville", ((TextView) row.findViewById(R.id.store_name)).getText().toString());
        // Tapping "set home" on the row should switch the whole tab. The checks below cover the
        // home id, the current id and name, the toolbar title, and the reload of the listing for
        // store 2.
        row.findViewById(R.id.set_home).performClick();

        assertEquals(2, prefs.getInt("binnysHomeStoreId", -1));
        assertEquals(2, prefs.getInt("binnysCurrentStoreId", -1));
        assertEquals("Streeterville", prefs.getString("binnysCurrentStoreName", null));
        assertEquals("Streeterville", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(LISTING + "2", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aScannedBarcodeShowsThatProductAtTheCurrentStore() {
        // The camera permission is granted before the tap so the scan action can go on to start
        // the scanner.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MenuBuilder menu = (MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // the cart, then the scan button
        MenuItem scanItem = menu.getItem(1);
        assertEquals("Scan", scanItem.getTitle().toString());
        // performItemAction dispatches the item as a tap would. Index 1 is used because the cart
        // comes first.
        menu.performItemAction(scanItem, 0);

        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // The scanner's answer comes back as RESULT_OK with the code under Intents.Scan.RESULT, as
        // the capture activity returns it.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "000000000202"));

        // The search URL carries the scanned code and storeId=1, the current store set up in
        // showWineTab.
        assertEquals("http://localhost:18089/store-server/search?upc=000000000202&storeId=1",
                shadowOf(webView).getLastLoadedUrl());
    }

    /** Opens the checkout and picks its choice: 0 checks out as a guest, 1 creates an account. */
    private void checkOut(int choice) {
        wineTab.openCheckout();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The choice's own adapter view is clicked at its position, with the position also used as
        // the id.
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
        // The chosen option opens its form through a transaction, which runs here so the tagged
        // form fragment exists for the caller.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Taps Place Order on the order's confirmation and returns the answer it shows. */
    private String placeTheOrder() throws Exception {
        // The confirmation fragment is found by the "checkoutconfirm" tag that both checkout paths
        // reach.
        View confirm = activity.getSupportFragmentManager().findFragmentByTag("checkoutconfirm").getView();
        final View placeOrder = confirm.findViewById(R.id.binnys_place_order_button);
        AppHost.await(placeOrder::isEnabled);
        placeOrder.performClick();
        final TextView result = (TextView) confirm.findViewById(R.id.binnys_confirm_result);
        // The answer fills in only after the order request returns, so an empty text means the
        // order has not been placed yet.
        assertTrue(AppHost.await(() -> result.getText().length() > 0));
        return result.getText().toString();
    }

    @Test
    public void aGuestCheckoutPlacesTheCartsOrderAtTheCurrentStore() throws Exception {
        // the listing's "Add to cart" link
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://localhost:18089/store-server/cart/add?upc=000000000101"));
        // shouldOverrideUrlLoading returning true means the app handled the link itself, here by
        // adding one item to the saved cart.
        assertEquals(1, EABinnysStoreModuleFragment.getCart(activity).size());

        checkOut(0);

        View form = activity.getSupportFragmentManager().findFragmentByTag("checkoutname").getView();
        type(form, R.id.binnys_full_name_input, "Pat Doe");
        // While its field has focus the name row shows the active border; once focus moves to the
        // email field it shows complete.
        assertEquals(R.drawable.binnys_input_item_active, border(form, R.id.binnys_full_name_input));
        type(form, R.id.binnys_email_input, "pat@example.com");
        assertEquals(R.drawable.binnys_input_item_complete, border(form, R.id.binnys_full_name_input));
        type(form, R.id.binnys_phone_input, "312-555-0199");
        form.findViewById(R.id.binnys_name_continue_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        String result = placeTheOrder();
        // The order number is any run of digits. The total $11.99 is the one added item, and
        // pickup is at the current store.
        assertTrue(result, result.matches(
                "Thank you! Your order number is \\d+\\. Total: \\$11\\.99\\. Pick it up at Lincoln Park\\."));
        // A placed order removes the saved cart from preferences.
        assertFalse(prefs.contains(EABinnysStoreModuleFragment.PREF_CART));
    }

    @Test
    public void anAccountMadeAtCheckoutFindsItsOrderInTheDrawersOrderHistory() throws Exception {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://localhost:18089/store-server/cart/add?upc=000000000101"));
        // the account tab keeps the countries and states that the form offers
        assertTrue(AppHost.await(() -> prefs.contains("binnysStates")));
        checkOut(1);
        FragmentManager fm = activity.getSupportFragmentManager();
        View form = EABinnysAccountModuleFragmentTest.fillAccountForm(fm.findFragmentByTag("checkoutcreateaccount"),
                "pat" + System.nanoTime() + "@example.com", LocalDate.now().minusYears(30));
        assertEquals(R.drawable.binnys_input_item_complete, border(form, R.id.binnys_email_input));
        // a state picked once the form is complete
        select(form, R.id.binnys_state_input, "WI");
        form.findViewById(R.id.binnys_create_account_button).performClick();
        assertTrue(AppHost.await(() -> fm.findFragmentByTag("checkoutconfirm") != null));
        // The pattern keeps the first run of digits and drops the rest, e.g. "Thank you! Your
        // order number is 4512. Total: $11.99…" becomes "4512".
        String orderNumber = placeTheOrder().replaceAll("\\D*(\\d+).*", "$1");

        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_order_history, 0);
        // The drawer's order history opens inside the account tab at pager position 4.
        EABinnysAccountModuleFragment accountTab = tab(wineTab.getFragmentManager(), 4);
        final TextView name = (TextView) accountTab.getView().findViewById(R.id.binnys_account_name);
        final TextView details = (TextView) accountTab.getView().findViewById(R.id.binnys_account_details);
        assertTrue(AppHost.await(() -> "Order History".contentEquals(name.getText())));
        assertEquals("Order " + orderNumber + "\nLincoln Park\n1 item, $11.99", details.getText().toString());

        // shown again without the drawer, the tab shows the account
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tablayout_widget);
        // Selecting another tab and then tab 4 again brings the account tab back without the
        // drawer, so it must show the account and not the order history.
        tabs.getTabAt(0).select();
        tabs.getTabAt(4).select();
        assertTrue(AppHost.await(() -> "Pat Doe".contentEquals(name.getText())));
        assertTrue(details.getText().toString().contains("\nChicago, WI 60614\n"));
        assertEquals("Update Account", ((TextView) accountTab.getView().findViewById(R.id.binnys_account_button)).getText().toString());

        // from the drawer again while the account tab is showing
        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_order_history, 0);
        assertTrue(AppHost.await(() -> "Order History".contentEquals(name.getText())));
        assertEquals("Order " + orderNumber + "\nLincoln Park\n1 item, $11.99", details.getText().toString());
    }

    @Test
    public void aCheckoutAccountFormShowsAFailedAgeCheckAndSendsTheAddressAsLastTyped() throws Exception {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://localhost:18089/store-server/cart/add?upc=000000000101"));
        assertTrue(AppHost.await(() -> prefs.contains("binnysStates")));
        checkOut(1);
        FragmentManager fm = activity.getSupportFragmentManager();
        String email = "pat" + System.nanoTime() + "@example.com";
        View form = EABinnysAccountModuleFragmentTest.fillAccountForm(fm.findFragmentByTag("checkoutcreateaccount"),
                email, LocalDate.now().minusYears(30));
        // The shared account-form helper checks that failed age checks show the form's error
        // before the address is changed.
        EABinnysAccountModuleFragmentTest.failedAgeChecksShowTheFormsError(form);

        // a Canadian address, street line 2 typed last
        select(form, R.id.binnys_country_input, "Canada");
        type(form, R.id.binnys_stateprov_input, "ON");
        type(form, R.id.binnys_street2_input, "Apt 2");
        // The clock is moved on as in showWineTab, so the create tap is not ignored as coming too
        // soon after the form's earlier taps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        form.findViewById(R.id.binnys_create_account_button).performClick();
        assertTrue(AppHost.await(() -> fm.findFragmentByTag("checkoutconfirm") != null));
        // The user is read back from the store server with the token the app saved at account
        // creation, to see which address values were sent.
        JSONObject address = new JSONObject(EAUtils.postJson(activity.getString(R.string.store_server_base_url) + "/user/getUser",
                new JSONObject().put("userName", email).put("token", prefs.getString("binnysAccountToken", null)).toString()))
                .getJSONObject("user").getJSONObject("address");
        // The three fields are joined so one assertion shows the street line, province and country
        // code together.
        assertEquals("Apt 2 ON CA", address.getString("street2") + " " + address.getString("state") + " " + address.getString("countryCode"));
    }

    @Test
    public void aStoreLocatorRowShownAgainForAnotherStoreShowsThatStoresEvents() throws Exception {
        ListView stores = openStoreLocator();
        // Lincoln Park has two events, Streeterville one
        View first = stores.getAdapter().getView(0, null, stores);
        final ViewGroup firstEvents = viewEvents(first);
        assertTrue(AppHost.await(() -> firstEvents.getChildCount() == 2));
        final ViewGroup secondEvents = viewEvents(stores.getAdapter().getView(1, null, stores));
        assertTrue(AppHost.await(() -> secondEvents.getChildCount() == 1));

        // the first row, scrolled away and reused for Streeterville, is closed again
        View reused = stores.getAdapter().getView(1, first, stores);
        // The down arrow means the reused row's events are closed again, not left open from
        // Lincoln Park.
        assertEquals(R.drawable.binnys_arrow_red_down,
                shadowOf(((ImageView) reused.findViewById(R.id.view_events_arrow)).getDrawable()).getCreatedFromResId());
        // Opening events on the reused row shows Streeterville's one event, not the two it showed
        // before.
        assertEquals(1, viewEvents(reused).getChildCount());
    }

    @Test
    public void theStoreLocatorClosesItsProgressWhenTheStoreServerFails() throws Exception {
        ListView stores = openStoreLocator();
        View row = stores.getAdapter().getView(0, null, stores);
        // The failure is undone in finally so the shared server answers store locations normally
        // for later tests.
        EABinnysStartTest.failStoreLocations();
        try {
            viewEvents(row);
            final Dialog loadingEvents = ShadowDialog.getLatestDialog();
            // Tapping "view events" shows a progress dialog first; the wait checks that a failed
            // request still dismisses it.
            assertTrue(loadingEvents.isShowing());
            assertTrue(AppHost.await(() -> !loadingEvents.isShowing()));

            TextView search = (TextView) wineTab.getFragmentManager().findFragmentByTag("storelocations")
                    .getView().findViewById(R.id.binnys_location_search);
            // a keyboard action other than search or done, with no key event, does nothing
            search.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            search.setText("Evanston");
            // The search action with text starts a new store lookup. Its progress dialog must also
            // close when the server fails.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            final Dialog loadingStores = ShadowDialog.getLatestDialog();
            assertTrue(loadingStores.isShowing());
            assertTrue(AppHost.await(() -> !loadingStores.isShowing()));
        } finally {
            EABinnysStartTest.restoreStoreLocations();
        }
    }
}
