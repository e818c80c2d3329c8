/*
 * Robolectric tests that start the whole app against a local API proxy server and reach each
 * module screen as a user does. Every test starts the main activity, then picks a pager tab or a
 * row of the More tab. It waits with AppHost.await for the module's data, then taps rows, toolbar
 * items or the back key. Assertions check the fragment now in main_content, the HTML or URL its
 * web view got, or the intents started. The helpers run the main looper after each simulated
 * action so posted work finishes before the next step. Tests that change a module's server answer
 * restore the file-backed route in finally, because startShared hands every test the same server.
 */
package com.solberen.android.easyapp.modules.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solberen.android.apps.lucydarling.GCMIntentService;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAListViewFragment;
import com.solberen.android.easyapp.base.gcm.PreferencesActivity;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EALocationFinderItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import stubs.apiproxy.ApiProxyServer;

/**
 * The shipped app's module screens, reached as a user reaches them: tabs, the More list, rows,
 * the toolbar menu and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class EAModuleJobsTest {

    private static AppCompatActivity start() throws Exception {
        // AppHost starts the launcher intent with no resource root, so the app runs with its
        // default data.
        return (AppCompatActivity) AppHost.start(AppHost.launcher(null));
    }

    /** The fragment shown in the main content area: the tabs, or a page opened over them. */
    private static Fragment top(AppCompatActivity main) {
        // Normally this is the tabs fragment; a detail page, map or settings screen replaces it
        // until back is pressed.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Selects the tab and returns its fragment. */
    private static Fragment tab(AppCompatActivity main, int position) throws Exception {
        ((ViewPager) main.findViewById(R.id.tablayout_viewpager)).setCurrentItem(position);
        // Idling lets the pager create the selected page's fragment before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        // The child manager is that of the top fragment, so this works only while the tabs
        // fragment is on top, not while a page covers it.
        return top(main).getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.tablayout_viewpager + ":" + position);
    }

    /** Taps the row of the More tab with that title and returns what tab 4 then shows. */
    private static Fragment more(AppCompatActivity main, String title) throws Exception {
        // Tab 4 holds the More list; its adapter is set only once the list's data has loaded.
        final ListView rows = (ListView) tab(main, 4).getView().findViewById(R.id.more_list_view);
        assertTrue(AppHost.await(() -> rows.getAdapter() != null));
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A fresh row view is built for each position, so its text can be read without the
            // list laying out.
            View row = rows.getAdapter().getView(i, null, rows);
            TextView text = (TextView) row.findViewById(R.id.more_line_item_text);
            if (title.contentEquals(text.getText())) {
                text.performClick();
                // The chosen screen replaces the More list inside tab 4 itself, so the tab is
                // looked up again to return it.
                return tab(main, 4);
            }
        }
        throw new AssertionError("no More row " + title);
    }

    /** The fragment's list once its data has arrived. */
    private static ListView list(Fragment fragment) throws Exception {
        final ListView list = (ListView) fragment.getView().findViewById(R.id.fragment_list);
        // The wait needs at least one item, so a list expected to be empty has to be read straight
        // from its adapter instead.
        assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        return list;
    }

    private static List<String> rows(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is cast to EAObject, so this helper only fits lists whose adapter returns
            // such objects.
            names.add(((EAObject) list.getAdapter().getItem(i)).getObjectName());
        }
        return names;
    }

    private static void tapRow(ListView list, int position) {
        // No row view is passed: the item-click listener gets only the position and the same
        // number as the id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapMenu(AppCompatActivity main, String title) {
        // Invalidating first makes the toolbar menu match the current top fragment before it is
        // searched by title.
        main.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void back(AppCompatActivity main) {
        // A key down followed by a key up, as a real press sends. The activity's back handling
        // then runs on the main looper.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean arrowShown(AppCompatActivity main) {
        // The up arrow shows exactly when DISPLAY_HOME_AS_UP is set among the action bar's display
        // option bits.
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static WebView webView(Fragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.fragment_list_webview);
    }

    /** The HTML the fragment's web view was given. */
    private static String html(Fragment fragment) {
        // This is the data of the last loadDataWithBaseURL call, so the page must have been built
        // from HTML rather than loaded by URL.
        return shadowOf(webView(fragment)).getLastLoadDataWithBaseURL().data;
    }

    private static void install(String packageName) {
        // Registering the package with the shadow package manager makes the app see it as
        // installed. The contact tests install one before start so the maps-related actions are
        // available.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void contactRowOpensItsDetailPageWhoseMenuSharesAndDirectsToTheContact() throws Exception {
        install("com.google.android.apps.maps");
        AppCompatActivity main = start();

        // Row 0 of the contact list on tab 0 is Main Studio, whose detail page replaces the tabs.
        tapRow(list(tab(main, 0)), 0);

        Fragment detail = top(main);
        assertTrue(detail instanceof EAContactModuleWebViewFragment);
        String html = html(detail);
        // The page links the app's stylesheet from the asset folder.
        assertTrue(html.contains("<link href='file:///android_asset/apps/2674/style.css'"));
        assertTrue(html.contains("<div class='EAContactModule'><div class='EAContactModule_2'><div id='hidden'><h1>Main Studio</h1>"
                + "<div class='locationAddress'><p>120 Harbor Street<br/>Suite 4<br/>Portland, OR 97204</p></div>"
                + "<div class='locationPhone'><p><b>Phone:</b> <a href='tel: (503) 555-0142'>(503) 555-0142</a></p></div>"
                + "<div class='locationFax'><p><b>Fax:</b> (503) 555-0143</p></div>"
                + "<div class='locationHours'><p><b>Hours:</b> Mon-Fri 9am-6pm, Sat 10am-4pm</p></div>"
                + "<div class='locationEmail'><p><b>Email:</b> <a href='mailto: studio@example.com'>studio@example.com</a></p></div>"
                + "<div class='locationEmail'><p><b>Other Email:</b> <a href='mailto: orders@example.com'>orders@example.com</a></p></div>"
                + "<div class='locationWeb'><p><a href='http://www.example.com'>View Website</a></p></div></div>"));

        tapMenu(main, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real share intent under EXTRA_INTENT, carrying a text/html type,
        // the contact name as subject and a plain-text body.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/html", share.getType());
        assertEquals("Main Studio", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Main Studio\n120 Harbor Street\nSuite 4\nPortland, OR 97204\nPhone: (503) 555-0142\n"
                + "Fax: (503) 555-0143\nHours: Mon-Fri 9am-6pm, Sat 10am-4pm\nEmail: studio@example.com\n"
                + "Other Email: orders@example.com\nwww.example.com", share.getStringExtra(Intent.EXTRA_TEXT));

        tapMenu(main, "Directions");
        Intent directions = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The geo URI asks for the contact's own coordinates, which are not shown on the page.
        assertEquals("geo:0,0?q=45.5202,-122.6742", directions.getDataString());
    }

    @Test
    public void contactMapMenuOpensAMapWithOneMarkerPerContact() throws Exception {
        install("com.google.android.gms");
        AppCompatActivity main = start();
        list(tab(main, 0));

        tapMenu(main, "Map");

        Fragment map = top(main);
        assertTrue(map instanceof EAContactModuleMapViewFragment);
        // The map page is opened with this fragmentPath argument.
        assertEquals("null/MapView", map.getArguments().getString("fragmentPath"));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        map.getView().findViewById(R.id.map_view).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // One circle is drawn per contact marker, so three contacts give three circles, drawn with
        // their titles in list order.
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            titles.add(drawn.getDrawnTextEvent(i).text);
        }
        assertEquals(Arrays.asList("Main Studio", "Workshop", "Outlet Store"), titles);
    }

    @Test
    public void locationRowsDrillInOpenALeafAndBackClimbsOut() throws Exception {
        AppCompatActivity main = start();
        ListView list = list(tab(main, 1));
        assertEquals(Arrays.asList("Stores", "Markets"), rows(list));
        assertFalse(arrowShown(main));

        tapRow(list, 0);
        // Each row tap replaces the list with the next level's rows in the same view, and the up
        // arrow appears once below the root.
        assertEquals(Arrays.asList("Oregon", "Washington"), rows(list));
        assertTrue(arrowShown(main));
        tapRow(list, 1);
        assertEquals(Arrays.asList("Vancouver Mall"), rows(list));

        tapRow(list, 0);
        Fragment leaf = top(main);
        assertTrue(leaf instanceof EALocationFinderModuleWebViewFragment);
        // The path joins the module name with the row name chosen at each level.
        assertEquals("Locations/Stores/Washington/Vancouver Mall", leaf.getArguments().getString("fragmentPath"));
        // A delta of 0 requires the leaf's latitude to match exactly.
        assertEquals(45.6556, leaf.getArguments().<EALocationFinderItem>getParcelable("data").getLatitude(), 0);
        assertTrue(html(leaf).contains("<div class='EALocationFinderModule_3'><div id='hidden'>"
                + "<h1>Vancouver Mall</h1><p>8700 NE Vancouver Mall Drive, Vancouver</p></div>"));

        // back closes the leaf on the level it was opened from; then home and back each climb a level
        back(main);
        list = list(tab(main, 1));
        assertEquals(Arrays.asList("Vancouver Mall"), rows(list));
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList("Oregon", "Washington"), rows(list));
        back(main);
        assertEquals(Arrays.asList("Stores", "Markets"), rows(list));
        assertFalse(arrowShown(main));
        // at the root, back is left to the activity
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSingleLocationCategoryOpensAtOnceAndKeepsItsLevelWhenFetchedAgain() throws Exception {
        final ApiProxyServer server = ApiProxyServer.startShared();
        String path = "/2/app/2674/module/3";
        JSONObject stores = new JSONObject(server.readDataFile(path));
        // Removing the second category leaves only Stores, so the tab skips its level and opens
        // straight on Stores' children.
        stores.getJSONArray("traits").remove(1);
        // A one-element array lets the route lambda read an answer that the test replaces later.
        final String[] answer = {stores.toString()};
        server.addRoute(path, (method, p, query, body) -> answer[0]);
        try {
            AppCompatActivity main = start();
            Fragment locations = tab(main, 1);
            assertEquals(Arrays.asList("Oregon", "Washington"), rows(list(locations)));

            // twelve hours on, the user opens Settings and comes back: the list fetches its data anew
            Field received = EAListViewFragment.class.getDeclaredField("mDataReceivedTimestamp");
            received.setAccessible(true);
            // 13 × 3600 × 1000 = 46,800,000 ms moves the receive time thirteen hours back, past
            // the twelve hours after which the list fetches again.
            received.setLong(locations, received.getLong(locations) - 13 * 3600 * 1000L);
            tapMenu(main, "Settings");
            back(main);
            ListView list = list(tab(main, 1));
            // After the fetch the list still shows the single category's children, not a root with
            // one row.
            assertEquals(Arrays.asList("Oregon", "Washington"), rows(list));

            // down a level, twelve hours on again, the category is gone and the user cleared the cache
            tapRow(list, 0);
            // With no categories at all, the next fetch has nothing to show at the level the user
            // is on.
            answer[0] = stores.put("traits", new JSONArray()).toString();
            received.setLong(locations, received.getLong(locations) - 13 * 3600 * 1000L);
            tapMenu(main, "Settings");
            // Clearing the cache means no earlier copy can stand in for the failed fetch.
            top(main).getView().findViewById(R.id.clearcache_button).performClick();
            back(main);
            assertTrue(AppHost.await(() -> "Failed to retrieve data.".equals(ShadowToast.getTextOfLatestToast())));
            back(main);
            // After the second back the tab is at its root with nothing to list, so the adapter is
            // read directly.
            assertEquals(0, ((ListView) tab(main, 1).getView().findViewById(R.id.fragment_list)).getAdapter().getCount());
        } finally {
            // The route is restored to serve the data file again, so later tests on the shared
            // server see the normal answer.
            server.addRoute(path, (method, p, query, body) -> server.readDataFile(p));
        }
    }

    @Test
    public void aPushForAMessageNoLongerListedSaysSoOnceAndShowsTheMessages() throws Exception {
        Bundle push = new Bundle();
        // The push names a message module item by widget type and id, given as extras of the
        // launch intent.
        push.putString("msg_widgettype", "4");
        push.putString("msg_widgetid", "267449");
        AppCompatActivity main = (AppCompatActivity) AppHost.start(AppHost.launcher(null).putExtra("notification_bundle", push));

        // The message can't be found, so the messages list opens on top instead of a message page.
        assertEquals(Arrays.asList("Spring collection is here", "Pop-up stall this weekend", "Holiday opening hours"), rows(list(top(main))));
        assertEquals("The message could not be loaded.", ShadowToast.getTextOfLatestToast());
        // The toast is shown exactly once, not again when the list arrives.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void messageRowOpensTheMessagePage() throws Exception {
        AppCompatActivity main = start();
        ListView list = list(tab(main, 2));
        assertEquals(Arrays.asList("Spring collection is here", "Pop-up stall this weekend", "Holiday opening hours"), rows(list));

        tapRow(list, 1);

        Fragment message = top(main);
        assertTrue(message instanceof EAMessagesModuleWebViewFragment);
        assertTrue(html(message).contains("<div id='hidden'><h1>Pop-up stall this weekend</h1>"
                + "<p>Find us at the corner of Main and 3rd on Saturday, 10am to 3pm.</p></div>"));
    }

    @Test
    public void aMessageThatHidesItsDetailAndImageHidesThemOnItsOwnRowOnly() throws Exception {
        final ApiProxyServer server = ApiProxyServer.startShared();
        String path = "/2/app/2674/module/4";
        final JSONObject messages = new JSONObject(server.readDataFile(path));
        JSONArray traits = messages.getJSONArray("traits");
        // The first message gets both hide attributes; the rows after it keep their own settings.
        traits.getJSONObject(0).getJSONArray("attributes")
                .put(new JSONObject().put("attributeName", "Hide Detail Text").put("attributeValue", "1"))
                .put(new JSONObject().put("attributeName", "Hide Thumbnail").put("attributeValue", "1"));
        // Blanking the second message's second attribute leaves that row without a detail text.
        traits.getJSONObject(1).getJSONArray("attributes").getJSONObject(1).put("attributeValue", "");
        server.addRoute(path, (method, p, query, body) -> messages.toString());
        try {
            ListView list = list(tab(start(), 2));
            ListAdapter rows = list.getAdapter();
            View first = rows.getView(0, null, list);
            assertEquals(View.GONE, first.findViewById(R.id.detail_text).getVisibility());
            assertEquals(View.GONE, first.findViewById(R.id.icon).getVisibility());
            View second = rows.getView(1, null, list);
            assertEquals(View.GONE, second.findViewById(R.id.detail_text).getVisibility());

            // the later rows keep their detail and image, also in the recycled row of a message without detail
            View third = rows.getView(2, second, list);
            TextView detail = (TextView) third.findViewById(R.id.detail_text);
            assertEquals(View.VISIBLE, detail.getVisibility());
            assertEquals("The studio is closed on Monday for the public holiday. The web shop stays open.", detail.getText().toString());
            assertEquals(View.VISIBLE, third.findViewById(R.id.icon).getVisibility());
        } finally {
            server.addRoute(path, (method, p, query, body) -> server.readDataFile(p));
        }
    }

    @Test
    public void converterAndSpecialsFromMoreLoadTheirConfigUrlWithAppAndModuleIds() throws Exception {
        AppCompatActivity main = start();

        final WebView converter = webView(more(main, "Converter"));
        assertTrue(AppHost.await(() -> shadowOf(converter).getLastLoadedUrl() != null));
        // The page URL comes from the module's config with app and module ids added as query
        // parameters.
        assertEquals("http://localhost:18089/web/pages/lbtokilo.html?app=2674&module=20",
                shadowOf(converter).getLastLoadedUrl());

        // back returns tab 4 to the More list
        back(main);
        // After back, tab 4 holds the More fragment again, so more() can find the next row.
        assertTrue(tab(main, 4) instanceof EAMoreModuleFragment);

        final WebView specials = webView(more(main, "Specials"));
        assertTrue(AppHost.await(() -> shadowOf(specials).getLastLoadedUrl() != null));
        assertEquals("http://localhost:18089/web/pages/specials.html?app=2674&module=21",
                shadowOf(specials).getLastLoadedUrl());
    }

    @Test
    public void mavnAndShopWebRowsOpenTheRowsPage() throws Exception {
        AppCompatActivity main = start();

        // Row 1 of the Rewards list opens its partner page in a web view fragment over the tabs.
        tapRow(list(more(main, "Rewards")), 1);
        assertTrue(top(main) instanceof EAMavnModuleWebViewFragment);
        assertEquals("http://localhost:18089/web/pages/mavn/partners.html",
                shadowOf(webView(top(main))).getLastLoadedUrl());
        // a page reached from it stays when the app comes back from the dialer or maps
        webView(top(main)).loadUrl("http://localhost:18089/web/pages/mavn/rewards.html");
        // Stopping and restarting the activity is what leaving for the dialer or maps and coming
        // back does. The web view must keep the page loaded from inside it.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        assertEquals("http://localhost:18089/web/pages/mavn/rewards.html", shadowOf(webView(top(main))).getLastLoadedUrl());
        // Two backs leave the rewards page and then the Rewards list, so tab 4 shows the More list
        // again.
        back(main);
        back(main);

        tapRow(list(more(main, "Web Shop")), 0);
        assertTrue(top(main) instanceof EAShopWebModuleWebViewFragment);
        assertEquals("http://localhost:18089/web/pages/shopweb/new.html",
                shadowOf(webView(top(main))).getLastLoadedUrl());
    }

    @Test
    public void aboutListShowsTheAppVersion() throws Exception {
        AppCompatActivity main = start();

        Fragment about = more(main, "About");

        assertEquals(Arrays.asList("Our story", "Materials", "Returns"), rows(list(about)));
        // The version text is read from the app's package info.
        assertEquals("App Version: 1.0", ((TextView) about.getView().findViewById(R.id.app_version)).getText().toString());
    }

    /** Runs the services the app asked to start, as the system would (GCM's intent service). */
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets any posted service start request join the queue before it is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop drains each queued start request and runs it in a fresh GCMIntentService, with
        // flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        }
    }

    @Test
    public void settingsButtonUnregistersAndRegistersThroughGcm() throws Exception {
        AppCompatActivity main = start();
        // the start registered the device
        runStartedServices();
        tapMenu(main, "Settings");
        final View settings = top(main).getView();
        final Button register = (Button) settings.findViewById(R.id.register_button);
        final TextView deviceId = (TextView) settings.findViewById(R.id.deviceid_textview);
        assertEquals("Unregister for Notifications", register.getText().toString());
        // Only the start of the registered device id is checked, since the rest comes from the
        // registration.
        assertTrue(deviceId.getText().toString().startsWith("Device ID: APA91"));

        // once the module's data is in, the toolbar menu offers to e-mail the device id
        final Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The menu item appears only after the module's data arrives, so the wait polls its first
        // item.
        assertTrue(AppHost.await(() -> menu.size() > 0 && "Email Device ID".contentEquals(menu.getItem(0).getTitle())));
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The e-mail goes to the module's two addresses and carries the device id text as its
        // body.
        assertEquals(Arrays.asList("support@localhost", "developer@localhost"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Device ID", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(deviceId.getText().toString(), email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        register.performClick();
        // The button is disabled while the unregister request is pending and enabled again once
        // the service has run.
        assertFalse(register.isEnabled());
        runStartedServices();
        assertTrue(AppHost.await(register::isEnabled));
        assertEquals("Register for Notifications", register.getText().toString());
        assertEquals("", deviceId.getText().toString());
        // With no registration the notification preferences button is disabled.
        assertFalse(settings.findViewById(R.id.preferences_button).isEnabled());
        // with no device id there is nothing to e-mail
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        // No activity is started, so getNextStartedActivity returns null.
        assertNull(shadowOf(main).getNextStartedActivity());

        register.performClick();
        // The status shows the enabling text until the service has run; afterwards it is cleared.
        assertEquals(main.getString(R.string.enablingNotifications), ((TextView) settings.findViewById(R.id.status_textview)).getText().toString());
        runStartedServices();
        assertTrue(AppHost.await(register::isEnabled));
        assertEquals("Unregister for Notifications", register.getText().toString());
        assertTrue(deviceId.getText().toString().startsWith("Device ID: APA91"));
        assertEquals("", ((TextView) settings.findViewById(R.id.status_textview)).getText().toString());
    }

    @Test
    public void settingsOpenNotificationPreferencesAndClearTheCacheOnce() throws Exception {
        AppCompatActivity main = start();
        tapMenu(main, "Settings");
        View settings = top(main).getView();

        settings.findViewById(R.id.preferences_button).performClick();
        Intent preferences = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), preferences.getComponent().getClassName());
        // The preferences intent carries the value the assertion names under the extra
        // "mParentAppID".
        assertEquals("mParentAppName", preferences.getStringExtra("mParentAppID"));

        View clearCache = settings.findViewById(R.id.clearcache_button);
        clearCache.performClick();
        // The button disables itself after one click, so the cache is cleared only once per visit.
        assertFalse(clearCache.isEnabled());
    }
}
