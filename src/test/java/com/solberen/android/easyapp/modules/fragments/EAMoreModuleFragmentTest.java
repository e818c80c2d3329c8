package com.solberen.android.easyapp.modules.fragments;

import static com.solberen.android.easyapp.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.apiproxy.ApiProxyServer;

@RunWith(RobolectricTestRunner.class)
public class EAMoreModuleFragmentTest {

    private FragmentManager mTabs;

    /** The page shown in tab 4. */
    private Fragment tabFour() {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>", and the
        // item id is the position by default, so ":4" is the fifth tab's page.
        return mTabs.findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":4");
    }

    /** The view of the dialog shown under tag, once it is there and has loaded what it asked for. */
    private View dialog(String tag) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the main looper is idle and AsyncTask's pool has nothing running or queued,
        // so the dialog's background loads have finished and posted their results before the view
        // is read.
        assertTrue(tag, await(() -> mTabs.findFragmentByTag(tag) != null && mTabs.findFragmentByTag(tag).getView() != null
                && shadowOf(Looper.getMainLooper()).isIdle() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()));
        return mTabs.findFragmentByTag(tag).getView();
    }

    /** The view of the Shopify form shown under tag, once the store's data has built its client. */
    private View form(String tag) throws Exception {
        View view = dialog(tag);
        Fragment form = mTabs.findFragmentByTag(tag);
        // getDeclaredField sees only fields declared on the form's own class, so the field must
        // sit there and not in a superclass, or this throws NoSuchFieldException.
        Field client = form.getClass().getDeclaredField("buyClient");
        client.setAccessible(true);
        // The form's Create and Login buttons do nothing until its client exists, so taps made
        // before this wait would be lost.
        assertTrue(tag, await(() -> {
            try {
                return client.get(form) != null;
            } catch (IllegalAccessException e) {
                // Turns the checked exception into a failure, since the condition can't throw it.
                throw new AssertionError(e);
            }
        }));
        return view;
    }

    /** The rows of the More list. */
    private static String rows(View more) {
        ListView list = (ListView) more.findViewById(R.id.more_list_view);
        StringBuilder rows = new StringBuilder();
        // getChildCount counts only rows the list has laid out, so rows scrolled off screen are
        // not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row ends in ';', so a list of About and Converter reads "About;Converter;".
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.more_line_item_text)).getText()).append(';');
        }
        return rows.toString();
    }

    private static void tapRow(View more, int position) {
        ((ListView) more.findViewById(R.id.more_list_view)).getChildAt(position).findViewById(R.id.more_line_item_text).performClick();
    }

    private static boolean shown(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static void tap(View view) {
        // Moves the clock on two seconds before each click, so a screen that ignores taps coming
        // too soon after the last one takes this one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Sends a request to the shop and waits for its answer, which must not be a refusal. */
    @SuppressWarnings("unchecked")
    private static <T> T answer(Consumer<Callback<T>> request) throws InterruptedException {
        // A one-element array, because the anonymous callback can write to an array element but
        // not to a local variable.
        Object[] answer = new Object[1];
        request.accept(new Callback<T>() {
            @Override
            public void success(T body) {
                answer[0] = body;
            }

            @Override
            public void failure(BuyClientError error) {
                answer[0] = error;
            }
        });
        // Waits for either callback. A success whose body is null leaves the slot empty, and the
        // wait fails.
        assertTrue(await(() -> answer[0] != null));
        // A refusal fails the test with the error's text as the message.
        assertFalse(String.valueOf(answer[0]), answer[0] instanceof BuyClientError);
        return (T) answer[0];
    }

    /** The shop sells a gift card (nothing to ship) to the customer with that email. */
    private static void buyAGiftCard(String email) throws InterruptedException {
        BuyClient shop = new BuyClientBuilder().shopDomain("easyapp-demo.myshopify.com").build();
        Cart cart = new Cart();
        // Puts one of the first variant of product 1004 in the cart; get(0) throws if the product
        // has no variants.
        cart.setVariantQuantity(answer((Callback<Product> c) -> shop.getProduct(1004L, c)).getVariants().get(0), 1);
        Checkout checkout = new Checkout(cart);
        checkout.setEmail(email);
        checkout.setBillingAddress(new Address());
        // Later steps use the checkout the shop created, with its token, and not the local one.
        Checkout created = answer(c -> shop.createCheckout(checkout, c));
        CreditCard card = new CreditCard();
        // A number that passes the Luhn check.
        card.setNumber("4111111111111111");
        card.setFirstName("Grace");
        card.setLastName("Hopper");
        card.setMonth("12");
        card.setYear("30");
        card.setVerificationValue("123");
        PaymentToken payment = answer(c -> shop.storeCreditCard(card, created, c));
        answer((Callback<Checkout> c) -> shop.completeCheckout(payment, created.getToken(), c));
    }

    /** An app with a store home page: its More tab belongs to the Shopify store and has the customer's account. */
    @Test
    public void moreOpensTheOtherModulesAndSignsTheShopifyCustomerUpInOutAndIn() throws Exception {
        Activity main = AppHost.start(AppHost.launcher(AppHost.resourceRoot("storehome")));
        // The tab pages and the dialogs shown under tags live in the child manager of the fragment
        // in main_content, not in the activity's manager.
        mTabs = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
        ((TabLayout) main.findViewById(R.id.tablayout_widget)).getTabAt(4).select();
        assertTrue(await(() -> tabFour().getView() != null && shown(tabFour().getView(), R.id.account_buttons_container)));
        assertEquals("About;Converter;", rows(tabFour().getView()));

        // back on the list itself leaves tab 4 as it is; a row opens its module in tab 4; back returns to the list
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tapRow(tabFour().getView(), 0);
        assertTrue(tabFour() instanceof EAAboutUsModuleFragment);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back puts a new More fragment in tab 4, so the view is fetched again below and the
        // earlier one is not reused.
        assertTrue(await(() -> tabFour() instanceof EAMoreModuleFragment && tabFour().getView() != null
                && shown(tabFour().getView(), R.id.account_buttons_container)));
        View more = tabFour().getView();

        // an account made from the sign-in screen signs in at once: greeting, order status and profile rows
        tap(more.findViewById(R.id.sign_in));
        tap(dialog("loginAccount").findViewById(R.id.create_account_link));
        View form = form("createAccount");
        type(form, R.id.create_username, "ada@example.com");
        type(form, R.id.create_password, "secret1");
        type(form, R.id.create_confirm_password, "secret1");
        type(form, R.id.create_account_first_name, "Ada");
        type(form, R.id.create_account_last_name, "Lovelace");
        tap(form.findViewById(R.id.create_account_button));
        // Creating the account closes both the create form and the sign-in dialog under it.
        assertTrue(await(() -> shown(more, R.id.account_name_signout_container)
                && mTabs.findFragmentByTag("createAccount") == null && mTabs.findFragmentByTag("loginAccount") == null));
        assertEquals("Hi Ada!", ((TextView) more.findViewById(R.id.account_greeting)).getText().toString());
        // Signing in adds three rows after the module rows, so position 2 is Order Status and 3 is
        // Change Profile Info.
        assertEquals("About;Converter;Order Status;Change Profile Info;Change Password;", rows(more));
        tapRow(more, 2);
        assertTrue(shown(dialog("account"), R.id.no_order_history));

        // sign out, then back in with the new account
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        tap(more.findViewById(R.id.account_signout));
        assertTrue(await(() -> shown(more, R.id.account_buttons_container)));
        // Signing out removes the customer token from the default preferences.
        assertNull(prefs.getString("customerToken", null));
        tap(more.findViewById(R.id.sign_in));
        View login = form("loginAccount");
        type(login, R.id.login_email, "ada@example.com");
        type(login, R.id.login_password, "secret1");
        tap(login.findViewById(R.id.login_button));
        assertTrue(await(() -> shown(more, R.id.account_name_signout_container) && mTabs.findFragmentByTag("loginAccount") == null));
        assertNotNull(prefs.getString("customerToken", null));
    }

    /** The same app with its store under module 62: More lists the other modules and closes its loading dialog. */
    @Test
    public void moreOfAStoreWithAnotherModuleIdClosesItsLoadingDialog() throws Exception {
        // Copies the storehome resources into a temp folder, with every quoted "61" replaced by
        // "62".
        String root = AppHost.editedResourceRoot("storehome", Files.createTempDirectory("storehome62"), "\"61\"", "\"62\"");
        ApiProxyServer server = ApiProxyServer.startShared();
        // Answers module 62's path with module 61's data, so the store's content is the same under
        // the new id.
        server.addRoute("/2/app/2674/module/62", (method, path, query, body) -> server.readDataFile("2/app/2674/module/61"));
        Activity main = AppHost.start(AppHost.launcher(root));
        mTabs = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
        ((TabLayout) main.findViewById(R.id.tablayout_widget)).getTabAt(4).select();
        assertTrue(await(() -> tabFour().getView() != null && "About;Converter;".equals(rows(tabFour().getView()))));
        // Every dialog that was shown, the loading one included, must be closed.
        assertTrue(await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
    }

    /**
     * The Shopify account screens: Create before the store's data has come does nothing, and an
     * account whose form closed before the shop answered signs in; a customer without an address
     * keeps an email change, and the profile opens with its stored country on a device in another
     * language; an open order's line items come with it to a new row.
     */
    @Test
    public void theShopifyAccountScreensSurviveEarlyTapsOtherLanguagesAndNewRows() throws Exception {
        Activity main = AppHost.start(AppHost.launcher(AppHost.resourceRoot("storehome")));
        mTabs = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
        ((TabLayout) main.findViewById(R.id.tablayout_widget)).getTabAt(4).select();
        assertTrue(await(() -> tabFour().getView() != null && shown(tabFour().getView(), R.id.account_buttons_container)));
        View more = tabFour().getView();

        // Create before the form's store data has come does nothing; a form closed before the
        // shop answers leaves the account made and the user signed out, to sign in
        tap(more.findViewById(R.id.create_account));
        // Adds the dialog to the manager at once, so its view can be used before the store data
        // has come, unlike form().
        mTabs.executePendingTransactions();
        View form = mTabs.findFragmentByTag("createAccount").getView();
        type(form, R.id.create_username, "grace@example.com");
        type(form, R.id.create_password, "secret1");
        type(form, R.id.create_confirm_password, "secret1");
        type(form, R.id.create_account_first_name, "Grace");
        type(form, R.id.create_account_last_name, "Hopper");
        tap(form.findViewById(R.id.create_account_button));
        // Second tap, once form() has seen the client built; form and this view belong to the same
        // dialog.
        tap(form("createAccount").findViewById(R.id.create_account_button));
        // Closes the form right away, before the shop has answered the create request.
        tap(form.findViewById(R.id.fake_back_button));
        assertTrue(await(() -> mTabs.findFragmentByTag("createAccount") == null));
        // The closed form left no signed-in state behind.
        assertTrue(shown(more, R.id.account_buttons_container));
        tap(more.findViewById(R.id.sign_in));
        View login = form("loginAccount");
        type(login, R.id.login_email, "grace@example.com");
        type(login, R.id.login_password, "secret1");
        tap(login.findViewById(R.id.login_button));
        assertTrue(await(() -> shown(more, R.id.account_name_signout_container) && mTabs.findFragmentByTag("loginAccount") == null));
        assertEquals("About;Converter;Order Status;Change Profile Info;Change Password;", rows(more));

        // the profile of a customer without an address saves the new email with the address; in
        // German the profile keeps its stored country, "United States"
        tapRow(more, 3);
        View profile = dialog("account");
        // The country spinner gets its adapter only once the profile's data has loaded.
        assertTrue(await(() -> ((Spinner) profile.findViewById(R.id.account_country)).getAdapter() != null));
        type(profile, R.id.account_first_name, "Grace");
        type(profile, R.id.account_last_name, "Hopper");
        type(profile, R.id.account_address, "1 Navy Way");
        type(profile, R.id.account_city, "Arlington");
        type(profile, R.id.account_zipcode, "22201");
        type(profile, R.id.account_phone, "555-0199");
        type(profile, R.id.account_email, "grace.h@example.com");
        // Counts the toasts first, so that one new toast marks the save as done.
        int toasts = ShadowToast.shownToastCount();
        tap(profile.findViewById(R.id.account_save_button));
        assertTrue(await(() -> ShadowToast.shownToastCount() == toasts + 1));
        tap(profile.findViewById(R.id.fake_back_button));
        assertTrue(await(() -> mTabs.findFragmentByTag("account") == null));
        // The default locale is process-wide; the finally puts it back, or German would leak into
        // later tests in the same JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            tapRow(more, 3);
            View again = dialog("account");
            assertTrue(await(() -> "grace.h@example.com".equals(text(again, R.id.account_email))));
            // The country is still given in English while the default locale is German.
            assertEquals("United States", ((Spinner) again.findViewById(R.id.account_country)).getSelectedItem());
            tap(again.findViewById(R.id.account_save_button));
            assertTrue(await(() -> ShadowToast.shownToastCount() == toasts + 2));
            tap(again.findViewById(R.id.fake_back_button));
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(await(() -> mTabs.findFragmentByTag("account") == null));

        // an open order's row made anew shows the order's line items
        buyAGiftCard("grace.h@example.com");
        tapRow(more, 2);
        ListView orders = (ListView) dialog("account").findViewById(R.id.order_history_list_view);
        assertTrue(await(() -> orders.getChildCount() == 1));
        tap(orders.getChildAt(0).findViewById(R.id.order_history_view_details));
        // Builds a fresh row with no view to reuse, so the open line items must come from the
        // adapter's data and not from the old row.
        ListView items = (ListView) orders.getAdapter().getView(0, null, orders).findViewById(R.id.line_items_list_view);
        assertEquals(View.VISIBLE, items.getVisibility());
        assertEquals("Gift Card - $25", text(items.getAdapter().getView(0, null, items), R.id.line_item_title));
    }
}
