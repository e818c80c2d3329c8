/*
 * Shows a full-screen dialog form that registers a new store account or, when the arguments set
 * isEditing, loads and updates the signed-in account. onCreateView binds each input to a focus
 * listener that colors its row and shows its error, and to one shared text watcher that calls
 * preValidate. preValidate enables the submit button, and copies the trimmed values into fields,
 * only when the form passes. A click runs a chain of background requests: CheckAge posts the birth
 * date, getAge goes on to SaveUser only for an age of 21 or more, and a successful SaveUser stores
 * the returned email and token, notifies the target account fragment and dismisses. In edit mode
 * dataReceived must first supply apiUrl and start GetUser, whose result getUserInfo and
 * populateUserFields write into the form.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreCreateAccountModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class supplies mParentActivity, mModuleID and mModuleClassName and delivers the
 * module's data through dataReceived. The AsyncTask callbacks below run on the UI thread and share
 * the progress controller and error views with the form. SaveUser's background thread reads the
 * value fields that preValidate last wrote.
 */
public class EABinnysStoreCreateAccountModuleDialogFragment extends EASingleSectionListViewDialogFragment {

    // Valid email
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    /**
     * Base URL of the account API taken from the module data in dataReceived; all three requests
     * append a path to it. It stays empty until data arrives, and then new URL in doInBackground
     * fails, the task returns null and the generic error is shown.
     */
    private String apiUrl = "";
    private int navbarButtonColor = 0;
    /**
     * Background color of the fake toolbar drawn by setupToolbar.
     */
    private int navbarTintColor = 0;
    /**
     * Used both as the hint color of a focused input and as the fill of the enabled submit button.
     */
    private int tableCellBackgroundColor = 0;
    /**
     * Read from preferences in onCreateView, -1 when no store was saved, and sent as
     * preferredStore when creating an account.
     */
    private int currentStoreId = -1;
    private int homeStoreId = -1;
    private String currentStoreName = "";
    private String currentStorePhone = "";
    /**
     * Email of the signed-in account read from preferences; it is the userName for GetUser and for
     * an update, and it is replaced by the server's value after a create.
     */
    private String savedEmailAddress;
    /**
     * Token paired with savedEmailAddress; sent with GetUser and update requests and replaced
     * after a create.
     */
    private String savedToken;
    /**
     * Root of the inflated form. Later methods such as getAge, showGenericErrorMessage and
     * populateUserFields find views through it, so onCreateView must have run before any of them.
     */
    private View view;
    private TextInputEditText emailInput;
    private TextInputEditText retypeEmailInput;
    private TextInputEditText passwordInput;
    private TextInputEditText retypePasswordInput;
    private TextInputEditText firstNameInput;
    private TextInputEditText lastNameInput;
    private TextInputEditText phoneInput;
    private TextInputEditText streetAddressInput;
    private TextInputEditText streetAddress2Input;
    private TextInputEditText cityInput;
    private TextInputEditText stateProvInput;
    private TextInputEditText zipInput;
    private TextInputEditText cardInput;
    private DatePicker createAccountDatePicker;
    private Spinner stateSpinner;
    private Spinner countrySpinner;
    /**
     * Starts empty and is replaced by the Gson-decoded list when a saved states JSON exists; both
     * state adapters wrap this list.
     */
    private ArrayList<String> states = new ArrayList<String>();
    /**
     * Same as states, for country display names; the country spinners wrap this list and
     * countryCode turns its entries into ISO codes.
     */
    private ArrayList<String> countries = new ArrayList<String>();
    private Button createAccountButton;
    /**
     * Toggles hasCard while creating; hidden by populateUserFields in edit mode.
     */
    private CheckBox cardCheckbox;
    /**
     * A new popup is built on each tap of the question mark; the field keeps the latest one so its
     * close button can dismiss it.
     */
    private PopupWindow questionMarkPopupWindow;

    /**
     * Null until the submit button is clicked or dataReceived starts an edit load; each of those
     * creates a fresh controller, and the error and result paths hide it.
     */
    private EAProgressViewController mProgressViewController;

    private TextView emailError;
    private TextView retypeEmailError;
    private TextView passwordError;
    private TextView retypePasswordError;
    private TextView ageTooYoungError;
    private TextView firstNameError;
    private TextView lastNameError;
    private TextView phoneError;
    private TextView streetAddressError;
    private TextView cityError;
    private TextView zipcodeError;
    private TextView cardError;
    /**
     * Its text may be replaced by a server message or by the GetUser failure text, and that text
     * persists until replaced again; preValidate hides the view whenever the form passes.
     */
    private TextView genericError;
    /**
     * Assigned only in showGenericErrorMessage, right before it scrolls to the top.
     */
    private ScrollView scrollView;

    /**
     * Read from the password input in getAge just before SaveUser starts, so the value sent is the
     * one present when the age check passed.
     */
    private String passwordString;
    /**
     * This and the string fields after it are a snapshot of trimmed form values, written by
     * preValidate whenever the form passes and read by SaveUser's background thread; after a
     * failed check they keep their last passing values.
     */
    private String emailString;
    private String firstNameString;
    private String lastNameString;
    private String street1String;
    private String street2String;
    private String cityString;
    private String stateString;
    /**
     * ISO code from countryCode, or the country name unchanged when no ISO country has that
     * English name.
     */
    private String countryCodeString;
    private String postalCodeString;
    private String phoneString;
    /**
     * Month, day and year are kept as decimal text with a 1-based month; preValidateAge joins them
     * for CheckAge and SaveUser sends them as separate fields.
     */
    private String monthString;
    private String dayString;
    private String yearString;
    /**
     * 0 means no card: a create sends JSON null in that case, and an update sends the number 0.
     */
    private long cardNumberLong;

    private boolean isUnitedStates = true;
    /**
     * Set by the card checkbox and forced to true by populateUserFields; when true, preValidate
     * requires a non-empty card input and parses it.
     */
    private boolean hasCard = false;

    private long userId;

    /**
     * The account fields below hold the GetUser response as read by getUserInfo;
     * populateUserFields copies them into the inputs and spinners.
     */
    private String accountFirstName;
    private String accountLastName;
    private String accountPhoneNumber;
    private String accountStreet1;
    private String accountStreet2;
    private String accountCity;
    private String accountState;
    private String accountPostalCode;
    private String accountCountryCode;
    private String accountBirthMonth;
    private String accountBirthDay;
    private String accountBirthYear;
    /**
     * Filled with optLong, so a missing or null card reads as 0 and populateUserFields then shows
     * "0".
     */
    private long accountCardNumber;
    /**
     * Age returned by CheckAge, -1 until the first answer arrives; getAge compares it with 21.
     */
    int userAge = -1;

    /**
     * Read from the arguments in onCreateView and false when they are absent. When true the form
     * updates an account: password checks are skipped, the retype rows are hidden and the submit
     * button reads "Update Account".
     */
    private boolean isEditing = false;

    // The minimum amount of time that needs to pass before allowing another click to be registered
    private static final long CLICK_DELAY = 1000;
    // Holds timestamp of last click
    private long mLastClickTime;

    /**
     * Sets the hint colors of the TextInputLayout wrapping the given EditText by writing
     * its private color fields through reflection.
     *
     * @param editText the EditText to effect
     * @param color color of the hint
     */
    public void setInputTextLayoutColor(EditText editText, @ColorInt int color) {
        // The TextInputLayout holds its EditText in an inner frame, so it is the EditText's
        // grandparent.
        TextInputLayout til = (TextInputLayout) editText.getParent().getParent();
        // Both fields are private to the support library's TextInputLayout. If a field of that
        // name does not exist, getDeclaredField throws, the stack trace is printed and the hint
        // colors stay as they were.
        try {
            // Modifying defaultHintTextColor

            Field fDefaultTextColor = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
            // setAccessible is needed before set because the fields are private.
            fDefaultTextColor.setAccessible(true);
            // The hint color is written as a ColorStateList with a single entry holding the given
            // color.
            fDefaultTextColor.set(til, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

            // Modifying focusedTextColor
            Field fFocusedTextColor = TextInputLayout.class.getDeclaredField("focusedTextColor");
            // The focused hint color gets the same single-entry list, so focused and unfocused
            // hints share one color until the next call.
            fFocusedTextColor.setAccessible(true);
            fFocusedTextColor.set(til, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

        } catch (Exception e) {
            // Any reflection failure is only printed; callers go on with unchanged colors.
            e.printStackTrace();
        }
    }

    /**
     * Builds the form: reads colors, arguments and preferences, binds each view, wires the focus,
     * text, checkbox, spinner, date and click listeners, and returns the root. All of this has to
     * happen before populateUserFields, which rewrites the same views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog places the returned view itself; the field
        // keeps it for the methods that search it later.
        view = inflater.inflate(this.getLayoutId(), container, false);

        // Each color comes from a module app setting and is converted to a color int by
        // EAVirtualApp.getColorFromAppSetting.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        // getArguments is null when newInstance received null; isEditing then stays false.
        Bundle args = this.getArguments();

        if(args != null) {

            // Bundle.getBoolean returns false for a missing key, so only an explicit true selects
            // edit mode.
            isEditing = args.getBoolean("isEditing");

        }

        // Close the keyboard
        closeKeyboard();

        // Setup the toolbar
        setupToolbar();

        // Missing keys give -1 for the store ids and null for the strings; a null email or token
        // sent with GetUser is left out of the body, since JSONObject.put removes a key whose
        // value is null.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        currentStoreId = settings.getInt("binnysCurrentStoreId", -1);
        currentStoreName = settings.getString("binnysCurrentStoreName", null);
        currentStorePhone = settings.getString("binnysCurrentStorePhone", null);
        homeStoreId = settings.getInt("binnysHomeStoreId", -1);
        savedEmailAddress = settings.getString("binnysAccountEmailAddress", null);
        savedToken = settings.getString("binnysAccountToken", null);

        // Countries and states are saved as JSON arrays of strings. An empty or missing value
        // keeps the empty lists, which leaves the spinners without items.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Gson gson = new Gson();
        Gson statesGson = new Gson();
        String countriesJson = sharedPreferences.getString("binnysCountries", "");
        if (countriesJson != null && countriesJson.length() > 0) {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<String> at
            // runtime, so Gson builds a list of strings rather than a raw list.
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            countries = gson.fromJson(countriesJson, type);
        }
        String statesJson = sharedPreferences.getString("binnysStates", "");
        if (statesJson != null && statesJson.length() > 0) {
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            states = statesGson.fromJson(statesJson, type);
        }

        // The frame's foreground is the dim layer for the help popup; alpha 0 hides it until the
        // popup opens.
        FrameLayout createAccountContainer = (FrameLayout) view.findViewById(R.id.binnys_create_account_frame_layout);
        createAccountContainer.getForeground().setAlpha(0);

        // Each input is a TextInputEditText inside a TextInputLayout; setInputTextLayoutColor and
        // the focus listeners rely on that nesting.
        emailInput = (TextInputEditText) view.findViewById(R.id.binnys_email_input);
        retypeEmailInput = (TextInputEditText) view.findViewById(R.id.binnys_retype_email_input);
        passwordInput = (TextInputEditText) view.findViewById(R.id.binnys_password_input);
        retypePasswordInput = (TextInputEditText) view.findViewById(R.id.binnys_retype_password_input);
        firstNameInput = (TextInputEditText) view.findViewById(R.id.binnys_first_name_input);
        lastNameInput = (TextInputEditText) view.findViewById(R.id.binnys_last_name_input);
        phoneInput = (TextInputEditText) view.findViewById(R.id.binnys_phone_input);
        streetAddressInput = (TextInputEditText) view.findViewById(R.id.binnys_street_input);
        streetAddress2Input = (TextInputEditText) view.findViewById(R.id.binnys_street2_input);
        cityInput = (TextInputEditText) view.findViewById(R.id.binnys_city_input);
        stateProvInput = (TextInputEditText) view.findViewById(R.id.binnys_stateprov_input);
        zipInput = (TextInputEditText) view.findViewById(R.id.binnys_zipcode_input);
        cardInput = (TextInputEditText) view.findViewById(R.id.binnys_card_input);

        // Error labels shown or hidden by the focus listeners, getAge and showGenericErrorMessage.
        emailError = (TextView) view.findViewById(R.id.binnys_email_input_error);
        retypeEmailError = (TextView) view.findViewById(R.id.binnys_retype_email_input_error);
        passwordError = (TextView) view.findViewById(R.id.binnys_password_input_error);
        retypePasswordError = (TextView) view.findViewById(R.id.binnys_retype_password_input_error);
        ageTooYoungError = (TextView) view.findViewById(R.id.binnys_age_too_young_input_error);
        firstNameError = (TextView) view.findViewById(R.id.binnys_first_name_input_error);
        lastNameError = (TextView) view.findViewById(R.id.binnys_last_name_input_error);
        phoneError = (TextView) view.findViewById(R.id.binnys_phone_input_error);
        streetAddressError = (TextView) view.findViewById(R.id.binnys_street_input_error);
        cityError = (TextView) view.findViewById(R.id.binnys_city_input_error);
        zipcodeError = (TextView) view.findViewById(R.id.binnys_zip_input_error);
        cardError = (TextView) view.findViewById(R.id.binnys_card_input_error);
        genericError = (TextView) view.findViewById(R.id.binnys_generic_error);

        // The focus listeners below share one pattern: on focus the row gets the active background
        // and a hint in tableCellBackgroundColor; on blur the hint gets the fixed color and the
        // row turns complete when its check passes, or plain with its error shown when it fails.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The listener is only attached to TextInputEditText views, so the cast holds.
                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    // Every input sits two levels below the TextInputLayout row that draws its
                    // border, with the layout's inner frame in between. The background states
                    // are active, complete, and plain.
                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    // The cast on the line above already requires a LinearLayout row; the check
                    // only skips a view that has no such parent.
                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(em.getText().toString()).matches()) {

                            // Valid email
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            emailError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid email
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            emailError.setVisibility(View.VISIBLE);

                        }

                    }

                }


            }

        });

        // filterTextWatcher is a field initialized when the fragment is constructed, so it already
        // exists here; one instance serves every input.
        emailInput.addTextChangedListener(filterTextWatcher);

        retypeEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        // The pattern is not applied to the retyped copy here; preValidateEmail
                        // applies it.
                        if(em.getText().toString().length() > 0 && em.getText().toString().equals(emailInput.getText().toString())) {

                            // Valid email
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            retypeEmailError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid email
                            container.setBackgroundResource(R.drawable.binnys_input_item);

                            // The error is shown only when the email is filled in, the two differ
                            // and the form is creating; an empty email or edit mode leaves it
                            // hidden even though the row turns plain.
                            if(emailInput.getText().length() > 0 && !emailInput.getText().toString().equals(em.getText().toString()) && !isEditing) {

                                // Retyped email does not match
                                retypeEmailError.setVisibility(View.VISIBLE);

                            }

                        }

                    }

                }

            }
        });

        retypeEmailInput.addTextChangedListener(filterTextWatcher);

        // The password row uses a length rule: at least 6 characters, so "abcde" shows the error
        // and "abcdef" passes.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    // In edit mode the password rows are hidden, and on blur this listener changes
                    // neither the hint color nor the border.
                    if(!isEditing) {

                        LinearLayout container = (LinearLayout) v.getParent().getParent();

                        if(container != null) {

                            // Change hint color
                            setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                            // The length rule only drives the border and the error label; the
                            // submit button is governed by preValidatePassword, which only
                            // requires non-empty matching passwords.
                            if(em.getText().toString().length() > 5) {

                                // Valid password
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                passwordError.setVisibility(View.GONE);

                            }
                            else {

                                // Invalid password
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                passwordError.setVisibility(View.VISIBLE);

                            }

                        }

                    }

                }


            }

        });

        passwordInput.addTextChangedListener(filterTextWatcher);

        // The retyped password passes when it is at least 6 characters and equal to the password.
        retypePasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        // Both conditions must hold, so "abcdef" against "abcdeg" turns the row
                        // plain.
                        if(em.getText().toString().length() > 5 && em.getText().toString().equals(passwordInput.getText().toString())) {

                            // Valid retype password
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            retypePasswordError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid retype password
                            container.setBackgroundResource(R.drawable.binnys_input_item);

                            // As with the email, a mismatch error needs a filled password and
                            // create mode; an empty password leaves the error hidden.
                            if(passwordInput.getText().length() > 0 && !passwordInput.getText().toString().equals(em.getText().toString()) && !isEditing) {

                                // Retyped password does not match
                                retypePasswordError.setVisibility(View.VISIBLE);

                            }

                        }

                    }

                }

            }

        });

        retypePasswordInput.addTextChangedListener(filterTextWatcher);

        // The first name, last name, phone, street, city and zip rows pass on any non-empty text;
        // no format is checked.
        firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid first name
                            firstNameError.setVisibility(View.GONE);
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);

                        }
                        else {

                            // Invalid first name
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            firstNameError.setVisibility(View.VISIBLE);

                        }

                    }

                }


            }

        });

        firstNameInput.addTextChangedListener(filterTextWatcher);

        // Same rule as the first name.
        lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid last name
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            lastNameError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid last name
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            lastNameError.setVisibility(View.VISIBLE);

                        }

                    }

                }

            }

        });

        lastNameInput.addTextChangedListener(filterTextWatcher);

        // The phone only has to be non-empty; digits and length are not checked.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid phone
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            phoneError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid phone
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            phoneError.setVisibility(View.VISIBLE);

                        }

                    }

                }

            }

        });

        phoneInput.addTextChangedListener(filterTextWatcher);

        // Street line one is required and has its own error label.
        streetAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid streetAddress
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            streetAddressError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid streetAddress
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            streetAddressError.setVisibility(View.VISIBLE);

                        }

                    }

                }

            }

        });

        streetAddressInput.addTextChangedListener(filterTextWatcher);

        // Street line two is optional: the row only changes border color and no error label exists
        // for it.
        streetAddress2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid streetAddress2
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);

                        }
                        else {

                            // Invalid streetAddress2
                            container.setBackgroundResource(R.drawable.binnys_input_item);

                        }

                    }

                }

            }

        });

        streetAddress2Input.addTextChangedListener(filterTextWatcher);

        // City is required, with the same non-empty rule.
        cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid city
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            cityError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid city
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            cityError.setVisibility(View.VISIBLE);

                        }

                    }

                }

            }

        });

        cityInput.addTextChangedListener(filterTextWatcher);

        // Zip is required but only checked for being non-empty, so letters pass as well.
        zipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid zip
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            zipcodeError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid zip
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            zipcodeError.setVisibility(View.VISIBLE);

                        }

                    }

                }

            }

        });

        zipInput.addTextChangedListener(filterTextWatcher);

        // The province field has no error label and preValidate does not require it, so an empty
        // value still lets the form pass.
        stateProvInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid stateProv
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);

                        }
                        else {

                            // Invalid stateProv
                            container.setBackgroundResource(R.drawable.binnys_input_item);

                        }

                    }

                }

            }

        });

        stateProvInput.addTextChangedListener(filterTextWatcher);

        // Final so the checkbox listener can show or hide it.
        final LinearLayout cardInputContainer = (LinearLayout) view.findViewById(R.id.binnys_card_input_container);
        cardCheckbox = (CheckBox) view.findViewById(R.id.binnys_card_checkbox);
        // Changing the checkbox changes whether a card is required, so preValidate runs again to
        // update the button.
        cardCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    // Showing the card row makes preValidate require a non-empty card number.
                    cardInputContainer.setVisibility(View.VISIBLE);
                    hasCard = true;
                    preValidate();

                }
                else {

                    // Hiding the card row also hides any card error left from an earlier blur.
                    cardInputContainer.setVisibility(View.GONE);
                    hasCard = false;
                    cardError.setVisibility(View.GONE);
                    preValidate();

                }

            }
        });

        // Card rows follow the common pattern, but the error label is shown only while a card is
        // required.
        cardInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                TextInputEditText em = (TextInputEditText) v;

                if(hasFocus) {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        container.setBackgroundResource(R.drawable.binnys_input_item_active);

                        // Change hint color
                        setInputTextLayoutColor(em, tableCellBackgroundColor);

                    }

                }
                else {

                    LinearLayout container = (LinearLayout) v.getParent().getParent();

                    if(container != null) {

                        // Change hint color
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));

                        if(em.getText().toString().length() > 0) {

                            // Valid card
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            cardError.setVisibility(View.GONE);

                        }
                        else {

                            // Invalid card
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            // With the checkbox cleared, an empty card field is not an error.
                            if(hasCard) {
                                cardError.setVisibility(View.VISIBLE);
                            }

                        }

                    }

                }

            }

        });

        cardInput.addTextChangedListener(filterTextWatcher);

        // Final so its own click listener can read and change its label.
        final Button showPasswordButton = (Button) view.findViewById(R.id.binnys_show_password_button);

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The branch is chosen by the button's current label, so this toggle works only
                // while the show label reads "show" in any letter case; any other label always
                // takes the hide branch.
                if(showPasswordButton.getText().toString().toLowerCase().equals("show")) {

                    showPasswordButton.setText(getString(R.string.binnysLoginHidePassword));

                    // Both password inputs switch together so they stay in the same mode.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // setSelection puts the cursor back at the end of the text after the input
                    // type change.
                    passwordInput.setSelection(passwordInput.getText().length());

                    retypePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    retypePasswordInput.setSelection(retypePasswordInput.getText().length());

                }
                else {

                    showPasswordButton.setText(getString(R.string.binnysLoginShowPassword));

                    // TYPE_TEXT_VARIATION_PASSWORD masks the text again.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordInput.setSelection(passwordInput.getText().length());

                    retypePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    retypePasswordInput.setSelection(retypePasswordInput.getText().length());

                }

            }

        });

        createAccountDatePicker = (DatePicker) view.findViewById(R.id.birthday_date_picker);


        // The picker starts at today's date. Its listener keeps the date strings current and hides
        // the age error whenever the user picks a new date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        createAccountDatePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker createAccountDatePicker, int year, int month, int dayOfMonth) {
                        // DatePicker months are 0-based; adding 1 makes March, delivered as 2,
                        // become "3".
                        int tempMonth = month + 1;
                        monthString = Integer.toString(tempMonth);
                        yearString = Integer.toString(year);
                        dayString = Integer.toString(dayOfMonth);
                        ageTooYoungError.setVisibility(View.GONE);
                    }
                });

        // The strings are seeded from the picker here, so a user who never touches it sends
        // today's date.
        monthString = Integer.toString(createAccountDatePicker.getMonth() + 1);
        yearString = Integer.toString(createAccountDatePicker.getYear());
        dayString = Integer.toString(createAccountDatePicker.getDayOfMonth());

        // The country spinner lists display names; getPosition returns -1 when "United States" is
        // not in the list.
        countrySpinner = (Spinner) view.findViewById(R.id.binnys_country_input);
        final ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, countries);
        countrySpinner.setAdapter(countryAdapter);
        String defaultCountry = "United States";
        int countrySpinnerPosition = countryAdapter.getPosition(defaultCountry);
        countrySpinner.setSelection(countrySpinnerPosition);

        // The state spinner starts on "IL" when that entry exists.
        stateSpinner = (Spinner) view.findViewById(R.id.binnys_state_input);
        final ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, states);
        stateSpinner.setAdapter(stateAdapter);
        String defaultState = "IL";
        int stateSpinnerPosition = stateAdapter.getPosition(defaultState);
        stateSpinner.setSelection(stateSpinnerPosition);

        final LinearLayout stateProvContainer = (LinearLayout) view.findViewById(R.id.binnys_stateprov_container);
        // Selecting a country re-runs preValidate first, then swaps the state spinner and the
        // free-text province row and redirects keyboard focus from the city to whichever one is
        // visible.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                preValidate();

                // The position of "United States" is looked up on each selection, because the
                // adapter's list can differ from one run to another.
                String us = "United States";
                int usPosition = countryAdapter.getPosition(us);

                if(position == usPosition) {

                    stateProvContainer.setVisibility(View.GONE);
                    stateSpinner.setVisibility(View.VISIBLE);
                    // Forward and down focus from the city, and left and up from the country
                    // spinner, point at the state spinner so keyboard navigation skips the hidden
                    // province row.
                    cityInput.setNextFocusForwardId(R.id.binnys_state_input);
                    cityInput.setNextFocusDownId(R.id.binnys_state_input);
                    countrySpinner.setNextFocusLeftId(R.id.binnys_state_input);
                    countrySpinner.setNextFocusUpId(R.id.binnys_state_input);

                    isUnitedStates = true;

                }
                else {

                    stateSpinner.setVisibility(View.GONE);
                    stateProvContainer.setVisibility(View.VISIBLE);
                    // For other countries the same focus links point at the province input.
                    cityInput.setNextFocusForwardId(R.id.binnys_stateprov_input);
                    cityInput.setNextFocusDownId(R.id.binnys_stateprov_input);
                    countrySpinner.setNextFocusLeftId(R.id.binnys_stateprov_input);
                    countrySpinner.setNextFocusUpId(R.id.binnys_stateprov_input);

                    isUnitedStates = false;

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Picking a state re-runs preValidate so the stored stateString follows the new selection.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                preValidate();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // On blur the spinner row is marked complete unconditionally, because a spinner always
        // shows some item once its list is filled.
        countrySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus) {

                    countrySpinner.setBackgroundResource(R.drawable.binnys_input_item_active);

                }
                else {

                    countrySpinner.setBackgroundResource(R.drawable.binnys_input_item_complete);
                    preValidate();

                }
            }
        });

        // Same handling for the state spinner.
        stateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus) {

                    stateSpinner.setBackgroundResource(R.drawable.binnys_input_item_active);

                }
                else {

                    stateSpinner.setBackgroundResource(R.drawable.binnys_input_item_complete);
                    preValidate();

                }
            }
        });

        // The button starts disabled with the disabled fill; only preValidate enables it and gives
        // it the active color.
        createAccountButton = (Button) view.findViewById(R.id.binnys_create_account_button);

        GradientDrawable shape = new GradientDrawable();
        // The corner radius is 10 dp converted by dpToPx.
        shape.setCornerRadius(dpToPx(10));
        shape.setColor(Color.parseColor("#696969"));
        createAccountButton.setBackground(shape);
        createAccountButton.setEnabled(false);

        // In edit mode only the label changes; the same click path runs and SaveUser picks the
        // update action from isEditing.
        if(isEditing) {

            createAccountButton.setText("Update Account");

        }

        // A click starts the submit chain: show progress, check age on the server, then save.
        createAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Preventing multiple clicks, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_DELAY) {
                    // elapsedRealtime is monotonic, so clock changes do not affect the check.
                    // Clicks at 5000 ms and 5600 ms are 600 ms apart, under CLICK_DELAY, so the
                    // second is ignored.
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                // Each click makes a fresh progress controller; it is hidden by getAge for an
                // underage result, by showGenericErrorMessage, by SaveUser's result or by a
                // CheckAge parse failure.
                mProgressViewController = new EAProgressViewController(getActivity());
                mProgressViewController.setText("Updating...");
                mProgressViewController.show();
                // The boolean result is not used; the call only starts CheckAge, and the rest
                // continues in its callbacks.
                preValidateAge();

            }

        });

        // The question mark opens a help popup and is hidden in edit mode.
        ImageView questionMark = (ImageView) view.findViewById(R.id.binnys_create_account_popup);

        if (isEditing) {

            questionMark.setVisibility(View.GONE);

        }

        // Each tap inflates a new popup, centers it over the form, dims the form and restores the
        // dim when the popup closes.
        questionMark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.binnys_create_account_popup, null);
                // WRAP_CONTENT sizes the popup to its layout.
                questionMarkPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                questionMarkPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                questionMarkPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                // These flags are set after showAtLocation, and update() applies them to the
                // window already shown.
                questionMarkPopupWindow.setOutsideTouchable(true);
                questionMarkPopupWindow.setFocusable(true);
                questionMarkPopupWindow.update();

                final FrameLayout createAccountContainer = (FrameLayout) view.findViewById(R.id.binnys_create_account_frame_layout);
                // Alpha ranges from 0 to 255, so 180 makes the dim layer mostly opaque.
                createAccountContainer.getForeground().setAlpha(180); // dim

                final ImageView closeButton = (ImageView) popupView.findViewById(R.id.binnys_create_account_close_popup_button);

                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Dismissing here also triggers the dismiss listener below.
                        questionMarkPopupWindow.dismiss();

                    }

                });

                // The listener restores the dim for every way the popup closes, whether by the
                // close button or by a touch outside.
                questionMarkPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {

                        createAccountContainer.getForeground().setAlpha(0); // restore

                    }

                });

            }

        });

        return view;

    }

    /**
     * Called when the dialog is first instantiated
     * Custom style is set
     * @param savedInstanceState The current state data
     *
     * @return Returns a Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog's own content is an empty RelativeLayout; the form is the view from
        // onCreateView, which DialogFragment places into this dialog.
        RelativeLayout rl = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); rl.setLayoutParams(layoutParams);

        // Blank Dialog
        Dialog dialog = new Dialog(getActivity());
        // requestWindowFeature must come before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rl);
        // getWindow is checked before the window is styled.
        if(dialog.getWindow() != null) {

            // The window background is a plain color drawable in Color.YELLOW.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            // MATCH_PARENT on the window makes the dialog fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Enter and exit animations come from the BinnysPopupAnimation2 style.
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;

        }

        return dialog;

    }

    /**
     * This is a static method that returns an instance of itself, creates it arguments and sets itself as the arguments
     *
     * @param args Bundle of arguments
     * @return Returns instance of itself
     */
    public static EABinnysStoreCreateAccountModuleDialogFragment newInstance(Bundle args) {
        // A null Bundle is allowed; onCreateView then sees no arguments and opens in create mode.
        EABinnysStoreCreateAccountModuleDialogFragment frag = new EABinnysStoreCreateAccountModuleDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {
        // The module id and class name are set before super.onStart() so the base class sees them
        // when it starts.
        mModuleID = "93";
        mModuleClassName = "EABinnysStoreCreateAccountModule";

        super.onStart();
    }

    @Override
    public void dataReceived(EAWidget data) {
        // Null data is ignored and apiUrl stays empty. Otherwise the widget is cast to the
        // create-account module to read its API URL.
        if(data != null) {
            apiUrl = ((EABinnysStoreCreateAccountModule) data).getApiUrl();


            // Only edit mode loads the account; a create form stays empty.
            if(isEditing) {

                // Set the progress view
                mProgressViewController = new EAProgressViewController(getActivity());
                mProgressViewController.setText("Populating user info...");
                mProgressViewController.show();

                // Fetch the user's info
                GetUser getUser = new GetUser();
                // GetUser receives the URL, the saved email as userName and the saved token, in
                // that order, as doInBackground expects.
                getUser.execute(apiUrl + "/user/getUser", savedEmailAddress, savedToken);

            }

        }
    }

    /**
     * Retrieves the layout Id.
     *
     * @return The layout Id.
     */
    @Override
    public int getLayoutId() {
        // onCreateView inflates this layout, and all findViewById lookups in this class search it.
        return R.layout.binnys_create_account;
    }

    @Override
    public String toHTML(EAObject data) {

        // This module renders no HTML; null is returned.
        return null;

    }

    /**
     * The ISO code of the country of that English name, as the store server keeps it: "US" for
     * "United States". A name that no country has is returned as it is.
     */
    static String countryCode(String countryName) {

        // Each call scans the whole ISO code list, and preValidate calls it on each passing
        // change.
        for (String code : Locale.getISOCountries()) {

            // A locale with an empty language and this country code gives the country name; asking
            // for it in Locale.US yields English whatever the device language, so "US" gives
            // "United States".
            if (new Locale("", code).getDisplayCountry(Locale.US).equals(countryName)) {

                return code;

            }

        }

        // With no match the name comes back unchanged; it then is not "US", so preValidate takes
        // the state from the province field.
        return countryName;

    }

    /**
     * Closes the keyboard
     */
    private void closeKeyboard() {

        // Close the keyboard
        View view = getActivity().getCurrentFocus();
        // getCurrentFocus is null when nothing has focus, and then nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // hideSoftInputFromWindow needs the window token of the focused view; flag 0 requests
            // a plain hide.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * One watcher serves every input and reacts only in onTextChanged; it also fires for setText
     * calls in populateUserFields.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Every keystroke re-evaluates the whole form, so the button state always follows the
            // latest text.
            preValidate();

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void afterTextChanged(Editable s) {}
    };

    /**
     * Check to see that the minimum fields are filled out with the correct valid data
     */
    private void preValidate() {

        // The checks short-circuit in order: email, then password, then contact fields; the first
        // failing one disables the button.
        if(preValidateEmail() && preValidatePassword() && preValidateContactInfo()) {

            // This is true when no card is required, or when a card is required and its field has
            // text.
            if((hasCard && cardInput.getText().length() > 0) || !hasCard) {

                // Store the entered values
                emailString = emailInput.getText().toString().trim();
                // Values are trimmed, so "  Ann " is stored as "Ann"; the emptiness checks above
                // test untrimmed text, so a field of spaces passes them and is stored empty.
                firstNameString = firstNameInput.getText().toString().trim();
                lastNameString = lastNameInput.getText().toString().trim();
                street1String = streetAddressInput.getText().toString().trim();
                street2String = streetAddress2Input.getText().toString().trim();
                cityString = cityInput.getText().toString().trim();
                postalCodeString = zipInput.getText().toString().trim();
                phoneString = phoneInput.getText().toString().trim();
                if(hasCard) {

                    // Long.parseLong throws NumberFormatException on this UI-thread call for text
                    // like "12a" or for values above 9223372036854775807. An entry of "0" parses
                    // to 0, which a create sends as no card.
                    cardNumberLong = Long.parseLong(cardInput.getText().toString().trim());

                } else {

                    // 0 is the no-card marker read by SaveUser.
                    cardNumberLong = 0;

                }
                // The state comes from the spinner for the United States and from the free-text
                // province field for any other country. The country spinner, and for the United
                // States the state spinner, must have a selected item here, or toString() is
                // called on null.
                countryCodeString = countryCode(countrySpinner.getSelectedItem().toString());
                // The code "US" selects the state spinner; any other code, including a name
                // countryCode could not match, selects the trimmed province text.
                stateString = countryCodeString.equals("US") ? stateSpinner.getSelectedItem().toString() : stateProvInput.getText().toString().trim();

                // Hide error message
                genericError.setVisibility(View.GONE);

                // Enable the button
                createAccountButton.setEnabled(true);
                // A new drawable is built each time, with the same 10 dp radius and the active
                // color.
                GradientDrawable shape =  new GradientDrawable();
                shape.setCornerRadius( dpToPx(10) );
                shape.setColor(tableCellBackgroundColor);
                createAccountButton.setBackground(shape);

            }
            else {

                // Disable the button since minimum fields are not filled in
                createAccountButton.setEnabled(false);
                // A required card with an empty field keeps the button disabled with the disabled
                // fill.
                GradientDrawable shape =  new GradientDrawable();
                shape.setCornerRadius( dpToPx(10) );
                shape.setColor(Color.parseColor("#696969"));
                createAccountButton.setBackground(shape);

            }

        }
        else {

            // Disable the button
            createAccountButton.setEnabled(false);
            // Same disabled look when the email, password or contact checks fail.
            GradientDrawable shape =  new GradientDrawable();
            shape.setCornerRadius( dpToPx(10) );
            shape.setColor(Color.parseColor("#696969"));
            createAccountButton.setBackground(shape);

        }

    }

    /**
     * Verify that the email input matches the retype email input
     * @return true if the email is valid (and matches its retyped copy when creating)
     */
    private boolean preValidateEmail() {

        // Text is compared untrimmed, so trailing spaces make the pattern fail.
        String emailText = emailInput.getText().toString();
        String retypeEmailText = retypeEmailInput.getText().toString();

        if((isEditing && emailText.length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(emailText).matches()) ||
                (emailText.length() > 0 && retypeEmailText.length() > 0 && emailText.equals(retypeEmailText) &&
                EMAIL_ADDRESS_PATTERN.matcher(emailText).matches() && EMAIL_ADDRESS_PATTERN.matcher(retypeEmailText).matches())) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Verify that the password input matches the retype password input
     * @return true when editing, or when both passwords are filled in and equal
     */
    private boolean preValidatePassword() {

        // Edit mode hides the password rows and sends no password, so nothing is checked.
        if(isEditing) {

            return true;

        }

        String passwordText = passwordInput.getText().toString();
        String retypePasswordText = retypePasswordInput.getText().toString();

        // No minimum length applies here; "a" and "a" pass, though the focus listener marks the
        // row as an error.
        if(passwordText.length() > 0 && retypePasswordText.length() > 0 && passwordText.equals(retypePasswordText)) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Verify that the minimum number of fields are filled
     * @return true if all required contact fields are filled in
     */
    private boolean preValidateContactInfo() {

        // Street line two and the province are not required here, and the country and state come
        // from spinners.
        if(firstNameInput.getText().length() > 0 &&
                lastNameInput.getText().length() > 0 &&
                phoneInput.getText().length() > 0 &&
                streetAddressInput.getText().length() > 0 &&
                cityInput.getText().length() > 0 &&
                zipInput.getText().length() > 0) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Builds the birth date as M/D/YYYY without zero padding; March 5, 1990 becomes "3/5/1990". It
     * starts CheckAge and returns true without waiting for the answer.
     */
    private boolean preValidateAge() {

        String dateString = monthString + "/" + dayString + "/" + yearString;
        // Writes the date to standard output.
        System.out.println("dateString is " + dateString);

        // Validate with back end
        CheckAge checkAge = new CheckAge();
        // The server answers with the age; getAge decides from it whether to save.
        checkAge.execute(apiUrl + "/user/checkAge", dateString);

        return true;

    }


    /**
     * Reads the age returned by the back end; shows an error if under 21, otherwise saves the user.
     *
     * @param response the check age response
     */
    private void getAge(JSONObject response) {

        try {

            // getInt throws JSONException when "age" is missing or not numeric, which leads to the
            // generic error. An age of 20 shows the age error, and 21 goes on to save.
            userAge = response.getInt("age");
            if (userAge < 21) {

                ageTooYoungError.setVisibility(View.VISIBLE);

                // Scroll the view to the date picker
                final ScrollView createAccountScrollView = (ScrollView) view.findViewById(R.id.binnys_create_account_scrollview);
                // The scroll is posted so it runs after the current message, once the error
                // label's new visibility has been laid out.
                createAccountScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // getTop is the picker's offset within its parent.
                        createAccountScrollView.scrollTo(0, createAccountDatePicker.getTop());
                    }
                });

                // Hide progress view
                mProgressViewController.hide();
                // The progress view closes here because no request follows on this path.
                mProgressViewController.dismissDialog();

            } else {
                // Save the user
                passwordString = passwordInput.getText().toString().trim();
                // SaveUser reads the snapshot fields on its background thread; they hold the
                // values from the last passing preValidate.
                SaveUser saveUser = new SaveUser();
                saveUser.execute(apiUrl + "/user/saveUser");

            }

        } catch (JSONException e) {

            // Any parse failure is logged and the generic error is shown with the response, which
            // may carry a server message.
            Log.e("ERROR", e.getMessage());
            showGenericErrorMessage(response);

        }

    }

    /**
     * Stores the new account's email and token when creating, then calls the appropriate
     * method in the Account Module and passes it the email and token.
     *
     * @param response the save user response
     */
    private void loginUserAndReturnToCorrectPlace(JSONObject response) {

        try {

            // Only a create returns new credentials. Edit mode keeps the saved email and token,
            // and so does not pick up an email changed in the form.
            if(!isEditing) {
                // getJSONObject and getString throw JSONException when the keys are missing, and
                // the catch below then leaves the dialog open.
                JSONObject userJsonObject = response.getJSONObject("user");
                String emailAddress = userJsonObject.getString("emailAddress");
                String token = userJsonObject.getString("token");
                System.out.println("e is " + emailAddress);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("binnysAccountEmailAddress", emailAddress);
                editor.putString("binnysAccountToken", token);
                // commit writes the preferences synchronously before the target fragment is
                // notified.
                editor.commit();

                // The fields are updated so the call below passes the new credentials.
                savedEmailAddress = emailAddress;
                savedToken = token;
            }

            // The target fragment is whatever the caller set with setTargetFragment; for any other
            // type, or none, the dialog only closes.
            if(getTargetFragment() instanceof EABinnysAccountModuleFragment) {

                EABinnysAccountModuleFragment frag = (EABinnysAccountModuleFragment) getTargetFragment();
                // The account fragment gets the credentials and the edit flag, so it can reload
                // the account.
                frag.callGetUserFromDialogFragment(savedEmailAddress, savedToken, isEditing);

            }

            // Close the keyboard
            closeKeyboard();

            // Close the dialog
            dismiss();

        } catch (JSONException e) {

            // On a parse failure the dialog stays open; SaveUser has already hidden the progress
            // view.
            Log.e("ERROR", e.getMessage());

        }

    }

    /**
     * On any errors show the generic error message
     *
     * @param response the error response
     */
    private void showGenericErrorMessage(JSONObject response) {

        try {

            // The progress view is hidden only if it exists and is showing, so callers without one
            // are fine.
            if(mProgressViewController != null && mProgressViewController.isVisible()) {

                mProgressViewController.hide();
                mProgressViewController.dismissDialog();

            }

            // Show the server's message if one was sent
            if(response.has("message")) {
                String message = response.getString("message");
                genericError.setText(message);
            }

            // Show generic error message
            genericError.setVisibility(View.VISIBLE);

            // Scroll to top of view
            scrollView = (ScrollView) view.findViewById(R.id.binnys_create_account_scrollview);
            // The label sits near the top, so the form scrolls to position 0 to show it.
            scrollView.scrollTo(0, 0);

        } catch (JSONException e) {

            Log.e("ERROR", e.getMessage());

        }

    }

    /**
     * Sets all the user's info
     *
     * @param response the get user response
     */
    private void getUserInfo(JSONObject response) {

        try {

            // An empty response object skips all reading and populating.
            if (response.length() > 0) {

                // getJSONObject throws JSONException when "user" is missing or not an object,
                // which ends in the catch with the form unfilled.
                JSONObject userJsonObject = response.getJSONObject("user");

                if(userJsonObject != null)
                {
                    userId = userJsonObject.getLong("id");
                    accountFirstName = userJsonObject.getString("firstName");
                    accountLastName = userJsonObject.getString("lastName");
                    // The card number is read as a long, as the form sends it. A null card number
                    // (no card) reads as 0.
                    accountCardNumber = userJsonObject.optLong("cardNumber");
                    // getString returns text even for numeric JSON values, so a month of 3 is read
                    // as "3" and parsed later by populateUserFields.
                    accountBirthMonth = userJsonObject.getString("month");
                    accountBirthDay = userJsonObject.getString("day");
                    accountBirthYear = userJsonObject.getString("year");

                    // The address fields are nested in their own object; any missing key throws
                    // and skips the rest, including populateUserFields.
                    JSONObject addressJsonObject = userJsonObject.getJSONObject("address");

                    if(addressJsonObject != null)
                    {
                        accountStreet1 = addressJsonObject.getString("street1");
                        accountStreet2 = addressJsonObject.getString("street2");
                        accountCity = addressJsonObject.getString("city");
                        accountCountryCode = addressJsonObject.getString("countryCode");
                        accountPostalCode = addressJsonObject.getString("postalCode");
                        accountState = addressJsonObject.getString("state");
                        accountPhoneNumber = addressJsonObject.getString("phoneNumber");
                    }
                }

                // Runs only after all fields were read without error.
                populateUserFields();
            }
        } catch (JSONException e) {

            Log.e("ERROR", e.getMessage());

        }

    }

    /**
     * Populates the fields with the user's info
     */
    private void populateUserFields() {
        // Editing always shows the card row, so a card number is required from here on.
        hasCard = true;
        // Each setText fires filterTextWatcher, so preValidate runs many times here on a
        // half-filled form; the call at the end is the one that sees every value.
        emailInput.setText(savedEmailAddress);

        LinearLayout retypeEmailContainer = (LinearLayout) view.findViewById(R.id.binnys_retype_email_container);
        // The retype email and both password rows are hidden because edit mode does not check
        // them.
        retypeEmailContainer.setVisibility(View.GONE);

        LinearLayout passwordContainer = (LinearLayout) view.findViewById(R.id.binnys_password_container);
        passwordContainer.setVisibility(View.GONE);

        LinearLayout retypePasswordContainer = (LinearLayout) view.findViewById(R.id.binnys_retype_password_container);
        retypePasswordContainer.setVisibility(View.GONE);

        firstNameInput.setText(accountFirstName);
        lastNameInput.setText(accountLastName);
        phoneInput.setText(accountPhoneNumber);
        streetAddressInput.setText(accountStreet1);
        streetAddress2Input.setText(accountStreet2);
        cityInput.setText(accountCity);
        zipInput.setText(accountPostalCode);

        // The server month is 1-based and DatePicker wants 0-based, hence the -1. For example, "3"
        // becomes index 2, which is March. Non-numeric strings throw NumberFormatException here.
        createAccountDatePicker.updateDate(Integer.parseInt(accountBirthYear), (Integer.parseInt(accountBirthMonth) - 1), Integer.parseInt(accountBirthDay));

        // The checkbox is hidden, so hasCard cannot be cleared in edit mode.
        cardCheckbox = (CheckBox) view.findViewById(R.id.binnys_card_checkbox);
        cardCheckbox.setVisibility(View.GONE);

        LinearLayout cardInputContainer = (LinearLayout) view.findViewById(R.id.binnys_card_input_container);
        cardInputContainer.setVisibility(View.VISIBLE);

        // Concatenating with "" turns the long into its decimal text. A server value of 0 therefore
        // shows "0", which passes the non-empty check.
        cardInput.setText("" + accountCardNumber);

        // The rows filled from the server are marked complete without running their checks; street
        // line two keeps its old background.
        LinearLayout emailContainer = (LinearLayout) emailInput.getParent().getParent();
        emailContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

        LinearLayout firstNameContainer = (LinearLayout) firstNameInput.getParent().getParent();
        firstNameContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

        LinearLayout lastNameContainer = (LinearLayout) lastNameInput.getParent().getParent();
        lastNameContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

        LinearLayout phoneContainer = (LinearLayout) phoneInput.getParent().getParent();
        phoneContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

        LinearLayout street1Container = (LinearLayout) streetAddressInput.getParent().getParent();
        street1Container.setBackgroundResource(R.drawable.binnys_input_item_complete);

        LinearLayout cityContainer = (LinearLayout) cityInput.getParent().getParent();
        cityContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

        LinearLayout zipContainer = (LinearLayout) zipInput.getParent().getParent();
        zipContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

        LinearLayout cardContainer = (LinearLayout) cardInput.getParent().getParent();
        cardContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

        // The adapters are rebuilt over the same lists, so the spinners reset before the account's
        // values are selected.
        countrySpinner = (Spinner) view.findViewById(R.id.binnys_country_input);
        final ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, countries);
        countrySpinner.setAdapter(countryAdapter);
        // The account's country is looked up by its English name, so a code that names no listed
        // country falls back to the default country.
        int countrySpinnerPosition = countryAdapter.getPosition(new Locale("", accountCountryCode).getDisplayCountry(Locale.US));
        if (countrySpinnerPosition > -1) {

            countrySpinner.setSelection(countrySpinnerPosition);

        } else {

            String defaultCountry = "United States";
            countrySpinnerPosition = countryAdapter.getPosition(defaultCountry);
            countrySpinner.setSelection(countrySpinnerPosition);

        }

        stateSpinner = (Spinner) view.findViewById(R.id.binnys_state_input);
        final ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, states);
        stateSpinner.setAdapter(stateAdapter);
        // The stored state is looked up by its exact text; if it is absent, "IL" is used, and if
        // that is absent too, the position is -1.
        int stateSpinnerPosition = stateAdapter.getPosition(accountState);
        if (stateSpinnerPosition > -1) {
            stateSpinner.setSelection(stateSpinnerPosition);
        } else {
            String defaultState = "IL";
            stateSpinnerPosition = stateAdapter.getPosition(defaultState);
            stateSpinner.setSelection(stateSpinnerPosition);
        }

        // The spinner's selection listener also runs, when the selection changes, and sets the
        // state controls for the selected country.
        if (accountCountryCode.equals("US")) {
            // The US branch selects the state again and hides only the province input itself.
            stateSpinner.setSelection(stateSpinnerPosition);
            stateProvInput.setVisibility(View.GONE);
        } else {
            stateSpinner.setVisibility(View.GONE);
            stateProvInput.setVisibility(View.VISIBLE);
            // For non-US accounts the province text comes from the stored state. Its text watcher
            // re-runs preValidate, which reads it as the state.
            stateProvInput.setText(accountState);
        }

        // init resets the picker to today and installs the same listener as onCreateView, and the
        // strings are seeded from today.
        createAccountDatePicker = (DatePicker) view.findViewById(R.id.birthday_date_picker);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        createAccountDatePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker createAccountDatePicker, int year, int month, int dayOfMonth) {
                        int tempMonth = month + 1;
                        monthString = Integer.toString(tempMonth);
                        yearString = Integer.toString(year);
                        dayString = Integer.toString(dayOfMonth);
                        ageTooYoungError.setVisibility(View.GONE);
                    }
                });

        monthString = Integer.toString(createAccountDatePicker.getMonth() + 1);
        yearString = Integer.toString(createAccountDatePicker.getYear());
        dayString = Integer.toString(createAccountDatePicker.getDayOfMonth());

        // updateDate then moves the picker to the birth date, and because that differs from today
        // the listener fires and rewrites monthString, dayString and yearString to it.
        createAccountDatePicker.updateDate(Integer.parseInt(accountBirthYear), (Integer.parseInt(accountBirthMonth) - 1), Integer.parseInt(accountBirthDay));

        // The progress view from dataReceived closes once the form is filled.
        if(mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }

        // With every value in place, this pass stores the snapshot SaveUser will send and enables
        // the button if the account data passes.
        preValidate();

    }

    /**
     * Sizes and colors the fake toolbar and wires up its back button
     */
    private void setupToolbar() {

        // The fake toolbar copies the height the activity's toolbar has now; a toolbar not yet
        // laid out reports 0.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();

        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.binnys_fake_toolbar);
        // The bar takes the navigation bar tint from the app settings.
        fakeToolbar.setBackgroundColor(navbarTintColor);

        LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        // The layout params are cast to LinearLayout.LayoutParams, so the fake toolbar's parent in
        // the layout must be a LinearLayout.
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        if(isEditing) {

            TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.binnys_fake_toolbar_title);
            // Edit mode only swaps the title text.
            fakeToolbarTitle.setText(R.string.binnysUpdateAccountToolbarTitle);

        }

        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.binnys_fake_back_button);

        // Back closes the keyboard and dismisses without saving or notifying the target fragment.
        fakeBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Close the keyboard
                closeKeyboard();

                // Close the dialog
                dismiss();

            }


        });


    }

    /**
     * Converts dp to pixels using the horizontal physical density: with xdpi 320, round(10 * 320 /
     * 160) gives 20 px for 10 dp.
     */
    public int dpToPx(int dp) {

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;

    }

    /**
     * Async Task to make HTTP requests
     */
    private class GetUser extends AsyncTask<String, Void, String> {

        // This runs in UI before background thread starts
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }


        // This is our main background thread for the network operations
        // We connect to the api using the URL as input and return a string
        @Override
        protected String doInBackground(String... params) {

            // Takes the URL, the user name and the token in that order, posts them as JSON and
            // returns the body, or null on a 400 or any exception.
            String response = null;
            try {

                // Create a URL object holding our url
                URL url = new URL(params[0]);
                String userName = params[1];
                String token = params[2];

                // Create a connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Set method and headers
                urlConnection.setRequestMethod("POST");

                // setDoOutput allows the JSON body to be written.
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body is JSON encoded as UTF-8, and JSON is asked for in return.
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("userName", userName);
                jsonParam.put("token", token);

                // getOutputStream opens the connection; the later connect() call is then ignored.
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();

                // A 400 response yields null, and onPostExecute then shows the form's error.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {

                    // Invalid params
                    response = null;

                }
                else {
                    // Any status other than 400 reads the input stream, which throws for other
                    // error codes and leaves the response null.
                    urlConnection.connect();
                    try {

                        InputStream in = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder out = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are rejoined with "\n"; the JSON parser ignores that
                            // whitespace.
                            out.append(line).append("\n");
                        }
                        reader.close();
                        in.close();
                        response = out.toString();

                    } finally {
                        // disconnect runs even when reading fails.
                        urlConnection.disconnect();
                    }
                }

            } catch(Exception e) {

                // Any failure, including an empty apiUrl, leaves response null.
                Log.e("ERROR", e.getMessage(), e);

            }

            // Return the response string
            return response;

        }

        /**
         * Runs on the UI thread with doInBackground's result.
         */
        protected void onPostExecute(String response) {

            if(response == null) {

                Log.i("INFO", "THERE WAS AN ERROR GET USER");
                // The text is set first and an empty object passed, so showGenericErrorMessage
                // keeps this text and hides the progress view.
                genericError.setText("Your account could not be loaded.");
                showGenericErrorMessage(new JSONObject());

            }
            else {
                try {

                    Log.i("INFO from getUser", response);

                    // A body that is not a JSON object is only logged.
                    JSONObject responseJSON = new JSONObject(response);
                    getUserInfo(responseJSON);

                } catch (JSONException e) {

                    Log.e("ERROR", e.toString());

                }
            }

        }

    }

    /**
     * Async Task to make HTTP requests
     */
    private class SaveUser extends AsyncTask<String, Void, String> {

        // This runs in UI before background thread starts
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        // This is our main background thread for the network operations
        // We connect to the api using the URL as input and return a string
        @Override
        protected String doInBackground(String... params) {

            // Takes the URL alone and builds the body from the snapshot fields; isEditing picks
            // the update or create shape.
            String response = null;
            try {

                // Create a URL object holding our url
                URL url = new URL(params[0]);

                // Create a connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Set method and headers
                urlConnection.setRequestMethod("POST");

                // Same connection setup as GetUser.
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonParam = new JSONObject();

                // An update identifies the account by the saved email and token, while
                // user.emailAddress carries the possibly changed email.
                if(isEditing) {

                    jsonParam.put("action", "update");
                    jsonParam.put("userName", savedEmailAddress);

                    JSONObject user = new JSONObject();
                    user.put("emailAddress", emailString);
                    user.put("firstName", firstNameString);
                    user.put("lastName", lastNameString);

                    JSONObject address = new JSONObject();
                    address.put("street1", street1String);
                    address.put("street2", street2String);
                    address.put("city", cityString);
                    address.put("state", stateString);
                    address.put("postalCode", postalCodeString);
                    address.put("countryCode", countryCodeString);
                    address.put("phoneNumber", phoneString);
                    user.put("address", address);

                    user.put("month", monthString);
                    user.put("day", dayString);
                    user.put("year", yearString);
                    // An update sends the card number as is, so 0 goes out as the number 0.
                    user.put("cardNumber", cardNumberLong);
                    jsonParam.put("user", user);

                    jsonParam.put("token", savedToken);

                }
                else {

                    // A create uses the new email as the user name and also sends the password and
                    // preferred store.
                    jsonParam.put("action", "create");
                    jsonParam.put("userName", emailString);

                    JSONObject user = new JSONObject();
                    user.put("emailAddress", emailString);
                    user.put("firstName", firstNameString);
                    user.put("lastName", lastNameString);

                    JSONObject address = new JSONObject();
                    address.put("street1", street1String);
                    address.put("street2", street2String);
                    address.put("city", cityString);
                    address.put("state", stateString);
                    address.put("postalCode", postalCodeString);
                    address.put("countryCode", countryCodeString);
                    address.put("phoneNumber", phoneString);
                    user.put("address", address);

                    // currentStoreId is -1 when no current store was saved.
                    user.put("preferredStore", currentStoreId);

                    user.put("month", monthString);
                    user.put("day", dayString);
                    user.put("year", yearString);
                    // 0 is sent as JSON null, so "no card" reaches the server as null rather than
                    // 0.
                    if (cardNumberLong == 0) {
                        user.put("cardNumber", JSONObject.NULL);
                    } else {
                        user.put("cardNumber", cardNumberLong);
                    }
                    jsonParam.put("user", user);

                    // The password is the trimmed value taken in getAge.
                    jsonParam.put("password", passwordString);

                }

                OutputStream os = urlConnection.getOutputStream();
                // The body is written as UTF-8.
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();

                // The connection is already open from getOutputStream, so this call is ignored.
                urlConnection.connect();
                try {

                    InputStream in;
                    // A non-200 status reads the error stream so the server's message can be
                    // shown; if there is no error body, getErrorStream returns null, the reader
                    // constructor throws and the response stays null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = urlConnection.getInputStream();
                    } else {
                        in = urlConnection.getErrorStream();
                    }
                    // The body is read line by line into one string.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line).append("\n");
                    }
                    reader.close();
                    in.close();
                    response = out.toString();

                } finally {
                    // disconnect runs whether reading succeeds or fails.
                    urlConnection.disconnect();
                }

            } catch(Exception e) {

                Log.e("ERROR", e.getMessage(), e);

            }

            // Return the response string
            return response;

        }

        /**
         * Runs on the UI thread; a null response, from any failure, shows the generic error.
         */
        protected void onPostExecute(String response) {

            if(response == null) {

                showGenericErrorMessage(new JSONObject());
                Log.i("INFO", "THERE WAS AN ERROR");

            }
            else {

                Log.i("INFO from saveUser", "response received");

                try {

                    // The progress view is hidden before the body is judged, so both outcomes end
                    // with it closed.
                    if(mProgressViewController != null && mProgressViewController.isVisible()) {

                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();

                    }

                    JSONObject responseJSON = new JSONObject(response);
                    // Any body with both "status" and "message" is treated as an error whatever
                    // the status value, for example {"status":400,"message":"Email in use"};
                    // anything else counts as success.
                    if (responseJSON.has("status") && responseJSON.has("message")) {

                        showGenericErrorMessage(responseJSON);

                    }
                    else {

                        loginUserAndReturnToCorrectPlace(responseJSON);
                    }

                } catch (JSONException e) {

                    // A body that is not JSON is only logged.
                    Log.e("ERROR", e.toString());

                }
            }

        }

    }

    /**
     * Async Task to make HTTP requests
     */
    private class CheckAge extends AsyncTask<String, Void, String> {

        // This runs in UI before background thread starts
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        // This is our main background thread for the network operations
        // We connect to the api using the URL as input and return a string
        @Override
        protected String doInBackground(String... params) {

            // Takes the URL and the date string, posts {"dob": date} and returns the body, or null
            // on any failure.
            String response = null;
            try {

                // Create a URL object holding our url
                URL url = new URL(params[0]);
                String dob = params[1];

                // Create a connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Set method and headers
                urlConnection.setRequestMethod("POST");

                // Same connection setup as the other tasks.
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonParam = new JSONObject();
                // dob is the M/D/YYYY text from preValidateAge.
                jsonParam.put("dob", dob);

                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();

                // Already connected by getOutputStream; this call is ignored.
                urlConnection.connect();
                try {

                    // A non-2xx status throws here. The response is then null, and onPostExecute
                    // shows the form's error.
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line).append("\n");
                    }
                    reader.close();
                    in.close();
                    // The body is joined with "\n" between lines.
                    response = out.toString();

                } finally {
                    // disconnect runs even when reading throws.
                    urlConnection.disconnect();
                }

            } catch(Exception e) {

                Log.e("ERROR", e.getMessage(), e);

            }

            // Return the response string
            return response;

        }

        /**
         * mProgressViewController exists here because a click created it before CheckAge started.
         */
        protected void onPostExecute(String response) {

            if(response == null) {

                Log.i("ERROR", "THERE WAS AN ERROR");
                // An empty object keeps the label's current text and hides the progress view.
                showGenericErrorMessage(new JSONObject());

            }
            else {
                Log.i("INFO", response);
                try {

                    JSONObject responseJSON = new JSONObject(response);
                    // getAge either shows the age error or starts SaveUser.
                    getAge(responseJSON);

                } catch (JSONException e) {
                    // A body that is not JSON closes the progress view without showing an error.
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                    Log.e("ERROR", e.toString());

                }
            }

        }

    }

}
