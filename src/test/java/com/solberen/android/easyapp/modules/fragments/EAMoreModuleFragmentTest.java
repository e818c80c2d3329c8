package com.solberen.android.easyapp.modules.fragments;

import static com.solberen.android.easyapp.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.TextView;

import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EAMoreModuleFragmentTest {

    private FragmentManager mTabs;

    /** The page shown in tab 4. */
    private Fragment tabFour() {
        return mTabs.findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":4");
    }

    /** The view of the dialog shown under tag, once it is there and has loaded what it asked for. */
    private View dialog(String tag) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(tag, await(() -> mTabs.findFragmentByTag(tag) != null && mTabs.findFragmentByTag(tag).getView() != null
                && shadowOf(Looper.getMainLooper()).isIdle() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()));
        return mTabs.findFragmentByTag(tag).getView();
    }

    /** The rows of the More list. */
    private static String rows(View more) {
        ListView list = (ListView) more.findViewById(R.id.more_list_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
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
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
    }

    /** An app with a store home page: its More tab belongs to the Shopify store and has the customer's account. */
    @Test
    public void moreOpensTheOtherModulesAndSignsTheShopifyCustomerUpInOutAndIn() throws Exception {
        Activity main = AppHost.start(AppHost.launcher(AppHost.resourceRoot("storehome")));
        mTabs = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
        ((TabLayout) main.findViewById(R.id.tablayout_widget)).getTabAt(4).select();
        assertTrue(await(() -> tabFour().getView() != null && shown(tabFour().getView(), R.id.account_buttons_container)));
        assertEquals("About;Converter;", rows(tabFour().getView()));

        // back on the list itself leaves tab 4 as it is; a row opens its module in tab 4; back returns to the list
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tapRow(tabFour().getView(), 0);
        assertTrue(tabFour() instanceof EAAboutUsModuleFragment);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(await(() -> tabFour() instanceof EAMoreModuleFragment && tabFour().getView() != null
                && shown(tabFour().getView(), R.id.account_buttons_container)));
        View more = tabFour().getView();

        // an account made from the sign-in screen signs in at once: greeting, order status and profile rows
        tap(more.findViewById(R.id.sign_in));
        tap(dialog("loginAccount").findViewById(R.id.create_account_link));
        View form = dialog("createAccount");
        type(form, R.id.create_username, "ada@example.com");
        type(form, R.id.create_password, "secret1");
        type(form, R.id.create_confirm_password, "secret1");
        type(form, R.id.create_account_first_name, "Ada");
        type(form, R.id.create_account_last_name, "Lovelace");
        tap(form.findViewById(R.id.create_account_button));
        assertTrue(await(() -> shown(more, R.id.account_name_signout_container)
                && mTabs.findFragmentByTag("createAccount") == null && mTabs.findFragmentByTag("loginAccount") == null));
        assertEquals("Hi Ada!", ((TextView) more.findViewById(R.id.account_greeting)).getText().toString());
        assertEquals("About;Converter;Order Status;Change Profile Info;", rows(more));
        tapRow(more, 2);
        assertTrue(shown(dialog("account"), R.id.no_order_history));

        // sign out, then back in with the new account
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        tap(more.findViewById(R.id.account_signout));
        assertTrue(await(() -> shown(more, R.id.account_buttons_container)));
        assertNull(prefs.getString("customerToken", null));
        tap(more.findViewById(R.id.sign_in));
        View login = dialog("loginAccount");
        type(login, R.id.login_email, "ada@example.com");
        type(login, R.id.login_password, "secret1");
        tap(login.findViewById(R.id.login_button));
        assertTrue(await(() -> shown(more, R.id.account_name_signout_container) && mTabs.findFragmentByTag("loginAccount") == null));
        assertNotNull(prefs.getString("customerToken", null));
    }
}
