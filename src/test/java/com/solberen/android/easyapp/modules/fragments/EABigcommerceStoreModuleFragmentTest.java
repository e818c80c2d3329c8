/*
 * Drives the shipped app's web store end to end under Robolectric. openStore launches the app,
 * opens the store from the More tab and waits until its page and store record have loaded from the
 * local proxy. The tests then feed URLs to the web view clients to check which links stay in place
 * and which open a new screen, follow the toolbar's cart and search box, and count the purchase
 * hits the analytics tracker records. Helpers find fragments by container or pager tag and poll
 * with AppHost.await, since loading and fragment changes finish asynchronously; openStore must run
 * first because it sets mMain and mTabs.
 */
package com.solberen.android.easyapp.modules.fragments;

import static com.solberen.android.easyapp.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Bigcommerce store of the shipped app, listed under More, as the web stores' example.
 */
@RunWith(RobolectricTestRunner.class)
public class EABigcommerceStoreModuleFragmentTest {

    /**
     * Base of the store pages the proxy serves; every expected URL in the tests is built on it.
     */
    private static final String STORE = "http://localhost:18089/web/bigcommerce/";

    private Activity mMain;
    private TabLayout mTabs;

    /** Starts the app and opens the BigCommerce row of More; returns its store page, loaded. */
    private WebView openStore() throws Exception {
        mMain = AppHost.start(AppHost.launcher(null));
        mTabs = (TabLayout) mMain.findViewById(R.id.tablayout_widget);
        mTabs.getTabAt(4).select();
        // The page and its list rows appear asynchronously, so the wait requires both the view and
        // at least one row before the rows are searched.
        assertTrue(await(() -> page().getView() != null
                && ((ListView) page().getView().findViewById(R.id.more_list_view)).getChildCount() > 0));
        ListView list = (ListView) page().getView().findViewById(R.id.more_list_view);
        // Only rows the list has laid out are searched, and the loop does not stop at a match, so
        // every row with that title is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.more_line_item_text);
            if (row.getText().toString().equals("BigCommerce")) {
                row.performClick();
            }
        }
        // After the click the page at tab 4 is the store fragment, which this cast relies on.
        EABigcommerceStoreModuleFragment store = (EABigcommerceStoreModuleFragment) page();
        WebView webView = (WebView) store.getView().findViewById(R.id.fragment_list_webview);
        // the module data and then the store record (cart page, currency) come from the API proxy
        assertTrue(await(() -> (STORE + "store.html?app=2674&type=63").equals(shadowOf(webView).getLastLoadedUrl())
                && !store.getCartUrl().isEmpty()));
        return webView;
    }

    /** The page in tab 4. */
    private Fragment page() {
        Fragment base = ((FragmentActivity) mMain).getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The pager's pages live in the child fragment manager of the fragment in main_content,
        // tagged android:switcher:<pager id>:<position>, the form FragmentPagerAdapter uses.
        return base.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":4");
    }

    /** The web view of the screen that replaced the tabs, once it is fragmentClass. */
    private WebView screen(Class<?> fragmentClass) throws InterruptedException {
        // The simple name is the failure message, so a timeout shows which screen never replaced
        // the tabs; the web view is read only after the wait succeeds.
        assertTrue(fragmentClass.getSimpleName(), await(() -> fragmentClass.isInstance(
                ((FragmentActivity) mMain).getSupportFragmentManager().findFragmentById(R.id.main_content))));
        return (WebView) ((FragmentActivity) mMain).getSupportFragmentManager().findFragmentById(R.id.main_content)
                .getView().findViewById(R.id.fragment_list_webview);
    }

    /** The texts of the first count rows the list shows. */
    private static String rows(ListView list, int count) {
        StringBuilder rows = new StringBuilder();
        // Stops at count or at the last laid-out row, whichever comes first, and ends each name
        // with ';', so three rows with a blank third read "Trail Backpack;Trail Shoes;;".
        for (int i = 0; i < count && i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.autocomplete_list_item_name)).getText()).append(';');
        }
        return rows.toString();
    }

    private List<Map<String, String>> purchases() {
        List<Map<String, String>> purchases = new ArrayList<>();
        EABaseApplication app = (EABaseApplication) mMain.getApplication();
        // Each tracker hit is a map of hit parameters; &pa holds the product action, so only
        // purchase hits are kept.
        for (Map<String, String> hit : app.getTracker(EABaseApplication.TrackerName.EASYAPP_TRACKER, "").getHits()) {
            if ("purchase".equals(hit.get("&pa"))) {
                purchases.add(hit);
            }
        }
        return purchases;
    }

    @Test
    public void aProductLinkOpensItsPageWhoseCartReportsThePlacedOrderOnce() throws Exception {
        WebView store = openStore();
        WebViewClient client = shadowOf(store).getWebViewClient();
        // Returning false leaves the search page to load in the store's own web view.
        assertFalse(client.shouldOverrideUrlLoading(store, STORE + "search.html?app=2674&type=63&query=Tent"));
        // a page that stays in the web view leaves no loading dialog up
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Returning true means the client took the product link itself, replacing the tabs with
        // the detail screen, whose web view then loads that URL.
        assertTrue(client.shouldOverrideUrlLoading(store, STORE + "product.html?pid=203"));
        WebView product = screen(EABigcommerceStoreDetailModuleFragment.class);
        assertEquals(STORE + "product.html?pid=203", shadowOf(product).getLastLoadedUrl());

        // the toolbar's cart opens the store's cart page
        Menu menu = ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is rebuilt asynchronously for the detail screen, so the wait requires
        // exactly one item, titled Cart.
        assertTrue(await(() -> menu.size() == 1 && "Cart".equals(menu.getItem(0).getTitle())));
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        WebView cart = screen(EABigcommerceStoreCartModuleFragment.class);
        assertEquals(STORE + "cart.html", shadowOf(cart).getLastLoadedUrl());

        // only the order confirmation is a purchase, reported once in currency units with the store's currency taken off
        WebViewClient cartClient = shadowOf(cart).getWebViewClient();
        // A cart page with a product is not a confirmation and must add no purchase hit.
        cartClient.onPageFinished(cart, STORE + "cart.html?pid=203");
        String confirmation = STORE + "order-confirmation.html?order=1001&total=%241%2C099.00";
        cartClient.onPageFinished(cart, confirmation);
        cartClient.onPageFinished(cart, confirmation);
        assertEquals(1, purchases().size());
        // The encoded total %241%2C099.00 is $1,099.00; with the dollar sign and comma gone it
        // parses to 1099.0, carried by both &tr (revenue) and &pr1pr (first product's price).
        assertEquals(1099.0, Double.parseDouble(purchases().get(0).get("&tr")), 0.001);
        assertEquals(1099.0, Double.parseDouble(purchases().get(0).get("&pr1pr")), 0.001);
    }

    @Test
    public void theSearchBoxSuggestsProductNamesAndOpensTheirResultsWhoseLinksOpenProductPages() throws Exception {
        openStore();
        // the toolbar shows the store's search box once the tab is selected again
        mTabs.getTabAt(3).select();
        mTabs.getTabAt(4).select();
        Menu menu = ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu();
        assertTrue(await(() -> menu.findItem(R.id.action_search) != null));
        // A touch on the toolbar's search text opens a popup window with its own search field, and
        // the query is typed there.
        menu.findItem(R.id.action_search).getActionView().findViewById(R.id.search_src_text)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(await(() -> shadowOf(mMain.getApplication()).getLatestPopupWindow() != null));
        PopupWindow popup = shadowOf(mMain.getApplication()).getLatestPopupWindow();
        ((TextView) popup.getContentView().findViewById(R.id.fake_searchview).findViewById(R.id.search_src_text)).setText("Tr");
        ListView suggestions = (ListView) popup.getContentView().findViewById(R.id.autocomplete_list_view);
        // Typing "Tr" must list the two matching product names, with a third row present but
        // showing an empty name.
        assertTrue(await(() -> "Trail Backpack;Trail Shoes;;".equals(rows(suggestions, 3))));
        // Clicking the second suggestion searches for it: the results screen loads search.html
        // with query=Trail Shoes, the space kept as typed.
        suggestions.getChildAt(1).findViewById(R.id.autocomplete_list_item_name).performClick();
        WebView results = screen(EASearchModuleFragment.class);
        assertEquals(STORE + "search.html?app=2674&type=63&query=Trail Shoes", shadowOf(results).getLastLoadedUrl());
        WebViewClient client = shadowOf(results).getWebViewClient();
        // Inside the results the same rules hold: another search stays in place and a product link
        // opens the detail screen.
        assertFalse(client.shouldOverrideUrlLoading(results, STORE + "search.html?app=2674&type=63&query=Tent"));
        assertTrue(client.shouldOverrideUrlLoading(results, STORE + "product.html?pid=202"));
        assertEquals(STORE + "product.html?pid=202", shadowOf(screen(EABigcommerceStoreDetailModuleFragment.class)).getLastLoadedUrl());
    }
}
