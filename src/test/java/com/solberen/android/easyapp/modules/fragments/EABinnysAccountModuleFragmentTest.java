/*
 * Tests the account tab: creating an account, refusing someone under 21, keeping a Canadian
 * address and card through an update, and showing the form's error when the age check or the
 * account fetch fails. Before each test the account tab is selected and shown signed out, and the
 * clock is moved past the form's tap guard. The form is opened from the tab's button as the
 * fragment tagged createaccount and typed in field by field once its apiUrl is set.
 * answerAgeChecks queues answers on the shared proxy's age-check route; the static helpers are
 * package-visible for reuse.
 */
package com.solberen.android.easyapp.modules.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.apiproxy.ApiProxyServer;
import stubs.apiproxy.StoreServerRoutes;

@RunWith(RobolectricTestRunner.class)
public class EABinnysAccountModuleFragmentTest {

    private EABinnysAccountModuleFragment accountTab;
    private SharedPreferences prefs;

    /** The account tab, signed out, its module data in. */
    @Before
    public void showAccountTab() throws Exception {
        // The store tab's test helpers start the app and return the fragment at tab 4, cast here
        // to the account fragment.
        accountTab = EABinnysStoreModuleFragmentTest.tab(EABinnysStoreModuleFragmentTest.startAtHomeStore(4, "Lakeview"), 4);
        ((TabLayout) accountTab.getActivity().findViewById(R.id.tablayout_widget)).getTabAt(4).select();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        final Button button = (Button) accountTab.getView().findViewById(R.id.binnys_account_button);
        assertTrue(AppHost.await(() -> button.getVisibility() == View.VISIBLE));
        // Create Account on the button is what shows the tab is signed out.
        assertEquals("Create Account", button.getText().toString());
        // the form ignores taps within a second of the last one
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @Test
    public void theModulesCountriesAndStatesAreKeptForTheAccountForms() {
        // The module data is kept in the default preferences as JSON string arrays, read back with
        // Gson: 51 states, IL among them.
        String[] countries = new Gson().fromJson(prefs.getString("binnysCountries", null), String[].class);
        String[] states = new Gson().fromJson(prefs.getString("binnysStates", null), String[].class);
        assertEquals(Arrays.asList("United States", "Canada"), Arrays.asList(countries));
        assertEquals(51, states.length);
        assertTrue(Arrays.asList(states).contains("IL"));
    }

    @Test
    public void aCreatedAccountIsSignedInAndShownInTheTab() throws Exception {
        // nanoTime makes the address differ from any an earlier run created on the shared server.
        String email = "pat" + System.nanoTime() + "@example.com";
        View form = openCreateAccountForm(email, LocalDate.now().minusYears(30));
        // the last field typed in is active, the others complete
        assertEquals(R.drawable.binnys_input_item_active, EABinnysStoreModuleFragmentTest.border(form, R.id.binnys_zipcode_input));
        assertEquals(R.drawable.binnys_input_item_complete, EABinnysStoreModuleFragmentTest.border(form, R.id.binnys_email_input));
        form.findViewById(R.id.binnys_create_account_button).performClick();

        final TextView name = (TextView) accountTab.getView().findViewById(R.id.binnys_account_name);
        // The name appears only after the create request returns; the assert below fails if it
        // never does.
        AppHost.await(() -> name.getText().toString().equals("Pat Doe"));
        assertEquals("Pat Doe", name.getText().toString());
        // Signing in stores the email in preferences, and the tab then offers Update Account in
        // place of Create Account.
        assertEquals(email, prefs.getString("binnysAccountEmailAddress", null));
        assertEquals("Update Account", ((Button) accountTab.getView().findViewById(R.id.binnys_account_button)).getText().toString());
    }

    @Test
    public void someoneUnderTwentyOneGetsNoAccount() throws Exception {
        // Twenty years before today is below the age of 21, so submitting must show the age error.
        View form = openCreateAccountForm("young" + System.nanoTime() + "@example.com", LocalDate.now().minusYears(20));
        form.findViewById(R.id.binnys_create_account_button).performClick();

        final View tooYoung = form.findViewById(R.id.binnys_age_too_young_input_error);
        AppHost.await(() -> tooYoung.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tooYoung.getVisibility());
        // No token in preferences shows the refused account was never signed in.
        assertNull(prefs.getString("binnysAccountToken", null));
    }

    @Test
    public void aCanadianAccountKeepsItsAddressAndCardThroughAnUpdate() throws Exception {
        View form = openCreateAccountForm("pat" + System.nanoTime() + "@example.com", LocalDate.now().minusYears(30));
        // filled in once the form is complete
        ((CheckBox) form.findViewById(R.id.binnys_card_checkbox)).setChecked(true);
        EABinnysStoreModuleFragmentTest.type(form, R.id.binnys_card_input, "123456789012");
        // Canada is picked from the country spinner; the state field takes free text such as ON.
        EABinnysStoreModuleFragmentTest.select(form, R.id.binnys_country_input, "Canada");
        EABinnysStoreModuleFragmentTest.type(form, R.id.binnys_stateprov_input, "ON");
        EABinnysStoreModuleFragmentTest.type(form, R.id.binnys_street2_input, "Apt 2");
        form.findViewById(R.id.binnys_create_account_button).performClick();

        final TextView name = (TextView) accountTab.getView().findViewById(R.id.binnys_account_name);
        final TextView details = (TextView) accountTab.getView().findViewById(R.id.binnys_account_details);
        assertTrue(AppHost.await(() -> "Pat Doe".contentEquals(name.getText())));
        // The details join street, second line, and city, state and ZIP with newlines; on failure
        // the message shows the whole text.
        assertTrue(details.getText().toString(), details.getText().toString().contains("1 Main St\nApt 2\nChicago, ON 60614"));
        assertTrue(details.getText().toString().contains("Binny's card: 123456789012"));

        // the update form shows the account; a new first name is saved with the rest kept
        accountTab.getView().findViewById(R.id.binnys_account_button).performClick();
        accountTab.getFragmentManager().executePendingTransactions();
        View update = accountTab.getFragmentManager().findFragmentByTag("createaccount").getView();
        final TextView card = (TextView) update.findViewById(R.id.binnys_card_input);
        // The update form is filled from the server after it opens, so the card field is awaited
        // before anything is read.
        assertTrue(AppHost.await(() -> card.length() > 0));
        assertEquals("123456789012", card.getText().toString());
        assertEquals("Canada", ((Spinner) update.findViewById(R.id.binnys_country_input)).getSelectedItem());
        assertEquals("ON", ((TextView) update.findViewById(R.id.binnys_stateprov_input)).getText().toString());
        // Only the first name changes; the saved account must keep the card and Canadian address,
        // checked in the details afterwards.
        EABinnysStoreModuleFragmentTest.type(update, R.id.binnys_first_name_input, "Sam");
        update.findViewById(R.id.binnys_create_account_button).performClick();
        assertTrue(AppHost.await(() -> "Sam Doe".contentEquals(name.getText())));
        assertTrue(details.getText().toString().contains("1 Main St\nApt 2\nChicago, ON 60614"));
        assertTrue(details.getText().toString().contains("Binny's card: 123456789012"));
    }

    @Test
    public void aFailedAgeCheckOrAccountFetchEndsInTheFormsError() throws Exception {
        View form = openCreateAccountForm("pat" + System.nanoTime() + "@example.com", LocalDate.now().minusYears(30));
        failedAgeChecksShowTheFormsError(form);

        // the update form for a session that the server no longer knows
        form.findViewById(R.id.binnys_fake_back_button).performClick();
        // commit writes synchronously, so the dialog opened next already reads this email and
        // token.
        prefs.edit().putString("binnysAccountEmailAddress", "pat@example.com").putString("binnysAccountToken", "expired").commit();
        accountTab.openAccountDialog(true);
        accountTab.getFragmentManager().executePendingTransactions();
        final TextView loadError = (TextView) accountTab.getFragmentManager().findFragmentByTag("createaccount").getView()
                .findViewById(R.id.binnys_generic_error);
        assertTrue(AppHost.await(() -> loadError.getVisibility() == View.VISIBLE));
        assertEquals("Your account could not be loaded.", loadError.getText().toString());
        // The load failure must also close the progress dialog, the latest one shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Submits the filled form twice, the age check answered first without an age and then with a
     * server error: each time the progress closes and the form's error shows.
     */
    static void failedAgeChecksShowTheFormsError(View form) throws Exception {
        final View error = form.findViewById(R.id.binnys_generic_error);
        // Queues two answers: {} carries no age, and null makes the route fail with status 500.
        answerAgeChecks("{}", null);
        try {
            for (int i = 0; i < 2; i++) {
                // Moving the clock past the one-second tap guard lets each click count.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
                form.findViewById(R.id.binnys_create_account_button).performClick();
                assertTrue(AppHost.await(() -> error.getVisibility() == View.VISIBLE));
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                // typing again hides the error
                EABinnysStoreModuleFragmentTest.type(form, R.id.binnys_zipcode_input, "60614");
            }
        } finally {
            // Registers the route again with nothing queued, so later age checks get the store
            // routes' usual answers even if the loop stopped early.
            answerAgeChecks();
        }
    }

    /**
     * Has the store server answer the next age checks with answers in turn (null: a server
     * error), and as before once they are used.
     */
    static void answerAgeChecks(String... answers) throws IOException {
        // The returned proxy's data folder holds the store data file that the usual routes answer
        // from.
        ApiProxyServer server = ApiProxyServer.startShared();
        final StoreServerRoutes routes = new StoreServerRoutes(new File(server.getDataFolder(), StoreServerRoutes.DATA_FILE));
        final LinkedList<String> next = new LinkedList<>(Arrays.asList(answers));
        // Answers are popped in order; once the queue is empty each request goes to the store
        // routes as it came.
        server.addRoute(StoreServerRoutes.PREFIX + "user/checkAge", (method, path, query, body) -> {
            if (next.isEmpty()) {
                return routes.answer(method, path, query, body);
            }
            String answer = next.removeFirst();
            if (answer == null) {
                // null stands for a server error: a Failure with status 500 and a JSON message
                // body is thrown.
                throw new ApiProxyServer.Failure(500, "{\"status\":500,\"message\":\"Try again later.\"}");
            }
            return answer;
        });
    }

    /** The tab's Create Account form, filled in for Pat Doe born on that day. */
    private View openCreateAccountForm(String email, LocalDate birthday) throws Exception {
        accountTab.getView().findViewById(R.id.binnys_account_button).performClick();
        // Runs the click's pending commit now, so the createaccount fragment can be found on the
        // next line.
        accountTab.getFragmentManager().executePendingTransactions();
        return fillAccountForm(accountTab.getFragmentManager().findFragmentByTag("createaccount"), email, birthday);
    }

    /**
     * The account form of the dialog, once it has the store server's address from its module
     * data, typed in field by field for Pat Doe born on that day.
     */
    static View fillAccountForm(final Fragment dialog, String email, LocalDate birthday) throws Exception {
        // apiUrl is read by reflection with access forced; it is set once the module data arrives,
        // so the wait requires it non-empty before any typing.
        final Field apiUrl = dialog.getClass().getDeclaredField("apiUrl");
        apiUrl.setAccessible(true);
        AppHost.await(() -> {
            try {
                return apiUrl.get(dialog) != null && ((String) apiUrl.get(dialog)).length() > 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        View form = dialog.getView();
        // ids and values pair up by index, ten each; the email and password are typed twice to
        // fill their retype fields.
        int[] ids = {R.id.binnys_email_input, R.id.binnys_retype_email_input, R.id.binnys_password_input,
                R.id.binnys_retype_password_input, R.id.binnys_first_name_input, R.id.binnys_last_name_input,
                R.id.binnys_phone_input, R.id.binnys_street_input, R.id.binnys_city_input, R.id.binnys_zipcode_input};
        String[] values = {email, email, "secret1", "secret1", "Pat", "Doe", "312-555-0199", "1 Main St", "Chicago", "60614"};
        for (int i = 0; i < ids.length; i++) {
            EABinnysStoreModuleFragmentTest.type(form, ids[i], values[i]);
        }
        ((DatePicker) form.findViewById(R.id.birthday_date_picker))
                .updateDate(birthday.getYear(), birthday.getMonthValue() - 1, birthday.getDayOfMonth());
        return form;
    }
}
