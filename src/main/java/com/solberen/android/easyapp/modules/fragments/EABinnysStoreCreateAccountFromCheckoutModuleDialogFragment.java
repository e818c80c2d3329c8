/*
 * Shows a full-screen dialog form for creating a store account during checkout, checks the input
 * as the user types, then asks a server to verify the birthday and create the user. Every text
 * edit, card checkbox change and spinner selection runs createAccountFromCheckoutPreValidate,
 * which enables the submit button and caches trimmed field values only while every required field
 * passes. Submit posts the birthday to apiUrl + "/user/checkAge"; an age of 21 or more then posts
 * the cached values to apiUrl + "/user/saveUser". A successful reply's email and token go into
 * default SharedPreferences before EABinnysStoreCheckoutConfirmModuleDialogFragment opens. Focus
 * listeners repaint each row and show per-field errors, while two AsyncTasks run the requests and
 * drive the progress view and error text from their onPostExecute callbacks.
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
import android.support.v4.app.FragmentManager;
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
import com.solberen.android.easyapp.modules.models.EABinnysStoreCreateAccountFromCheckoutModule;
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mParentActivity, mModuleID and mModuleClassName, used below but not declared here, come from
 * EASingleSectionListViewDialogFragment.
 */
public class EABinnysStoreCreateAccountFromCheckoutModuleDialogFragment extends EASingleSectionListViewDialogFragment {

    /**
     * Base address for both requests, set only by dataReceived; it stays null until that runs, and
     * "null/user/checkAge" then fails in new URL, which ends in the generic error.
     */
    private String apiUrl;

    /**
     * The three colors stay 0 until onCreateView reads them from the app settings, so setupToolbar
     * and the focus listeners must run after that lookup.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;

    private DatePicker createAccountFromCheckoutDatePicker;
    private ArrayList<String> createAccountFromCheckoutStates = new ArrayList<String>();
    private ArrayList<String> createAccountFromCheckoutCountries = new ArrayList<String>();
    private Spinner createAccountFromCheckoutCountrySpinner;
    private Spinner createAccountFromCheckoutStateSpinner;
    /**
     * Mirrors the card checkbox; while true, a non-empty card field is required and its value is
     * parsed as a number in createAccountFromCheckoutPreValidate.
     */
    private boolean createAccountFromCheckoutHasCard = false;
    private TextInputEditText createAccountFromCheckoutEmailInput;
    private TextView createAccountFromCheckoutEmailError;
    private TextInputEditText createAccountFromCheckoutRetypeEmailInput;
    private TextView createAccountFromCheckoutRetypeEmailError;
    private TextInputEditText createAccountFromCheckoutPasswordInput;
    private TextView createAccountFromCheckoutPasswordError;
    private TextInputEditText createAccountFromCheckoutRetypePasswordInput;
    private TextView createAccountFromCheckoutRetypePasswordError;
    private TextInputEditText createAccountFromCheckoutFirstNameInput;
    private TextView createAccountFromCheckoutFirstNameError;
    private TextInputEditText createAccountFromCheckoutLastNameInput;
    private TextView createAccountFromCheckoutLastNameError;
    private TextInputEditText createAccountFromCheckoutPhoneInput;
    private TextView createAccountFromCheckoutPhoneError;
    private TextInputEditText createAccountFromCheckoutStreetAddressInput;
    private TextView createAccountFromCheckoutStreetAddressError;
    private TextInputEditText createAccountFromCheckoutStreetAddress2Input;
    private TextView createAccountFromCheckoutAgeTooYoungError;
    private TextInputEditText createAccountFromCheckoutCityInput;
    private TextInputEditText createAccountFromCheckoutStateProvInput;
    private TextView createAccountFromCheckoutCityError;
    private TextInputEditText createAccountFromCheckoutZipInput;
    private TextView createAccountFromCheckoutZipcodeError;
    private TextInputEditText createAccountFromCheckoutCardInput;
    private TextView createAccountFromCheckoutCardError;
    private Button createAccountFromCheckoutCreateAccountButton;
    private TextView createAccountFromCheckoutGenericError;
    private PopupWindow questionMarkPopupWindow;
    /**
     * Root view inflated in onCreateView; setupToolbar, createAccountFromCheckoutGetAge and
     * createAccountFromCheckoutShowGenericErrorMessage look up views through it, so they must not
     * run before it is assigned.
     */
    private View view;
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
     * These values are written only when createAccountFromCheckoutPreValidate passes, except the
     * password, which createAccountFromCheckoutGetAge reads just before saving;
     * CreateAccountFromCheckoutSaveUser sends them as they were at the last passing check.
     */
    private String createAccountFromCheckoutFirstNameString, createAccountFromCheckoutLastNameString, createAccountFromCheckoutMonthString, createAccountFromCheckoutYearString, createAccountFromCheckoutDayString, createAccountFromCheckoutStreet1String, createAccountFromCheckoutStreet2String, createAccountFromCheckoutCityString, createAccountFromCheckoutStateString, createAccountFromCheckoutCountryCodeString, createAccountFromCheckoutPostalCodeString, createAccountFromCheckoutPhoneString, createAccountFromCheckoutPasswordString, createAccountFromCheckoutEmailString;
    /**
     * Zero stands for no card; CreateAccountFromCheckoutSaveUser turns it into a JSON null
     * cardNumber.
     */
    private long createAccountFromCheckoutCardNumberLong;

    int createAccountFromCheckoutUserAge = -1; //age returned by the checkAge API endpoint, -1 until known

    /**
     * Elapsed-realtime time of the last accepted submit tap, used to drop taps within one second
     * of it.
     */
    private long mLastClickTime = 0;
    /**
     * Replaced on every accepted submit tap; both AsyncTasks and the error helper hide and dismiss
     * whichever instance is current.
     */
    private EAProgressViewController mProgressViewController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is stored in the field before anything else, because setupToolbar and
        // the later lookups read it.
        view = inflater.inflate(getLayoutId(), container, false);
        // Each setting key is read from the current virtual app and converted to a color int;
        // tableCellBackgroundColor later tints the enabled button and the focused hint.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        // setupToolbar must come after the inflate above, since it finds the fake toolbar inside
        // view.
        closeKeyboard();
        setupToolbar();

        final FrameLayout createAccountContainer = (FrameLayout) view.findViewById(R.id.binnys_create_account_frame_layout);
        // The frame's foreground dims the form while the help popup is open; alpha 0 hides it
        // until then.
        createAccountContainer.getForeground().setAlpha(0);

        createAccountFromCheckoutCreateAccountButton = (Button) view.findViewById(R.id.binnys_create_account_button);
        // The button starts disabled and grey (#696969) with 10 dp rounded corners;
        // createAccountFromCheckoutPreValidate swaps this for the theme color once the form
        // passes.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(10));
        shape.setColor(Color.parseColor("#696969"));
        createAccountFromCheckoutCreateAccountButton.setBackground(shape);
        createAccountFromCheckoutCreateAccountButton.setEnabled(false);
        createAccountFromCheckoutCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps less than 1000 ms after the last accepted one are ignored, e.g. a tap at
                // 5000 ms followed by one at 5600 ms: 600 < 1000, so the second returns early and
                // mLastClickTime stays 5000.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // A new progress view is made per accepted tap and stays visible until one of the
                // response handlers hides it.
                mProgressViewController = new EAProgressViewController(getActivity());

                mProgressViewController.setText("Updating...");
                mProgressViewController.show();
                // Only starts the age request; the form result arrives later in
                // CreateAccountFromCheckoutCheckAge.onPostExecute, and its boolean return is not
                // used here.
                createAccountFromCheckoutPreValidateAge();
            }
        });

        createAccountFromCheckoutEmailInput = (TextInputEditText) view.findViewById(R.id.binnys_email_input);
        createAccountFromCheckoutRetypeEmailInput = (TextInputEditText) view.findViewById(R.id.binnys_retype_email_input);
        createAccountFromCheckoutPasswordInput = (TextInputEditText) view.findViewById(R.id.binnys_password_input);
        createAccountFromCheckoutRetypePasswordInput = (TextInputEditText) view.findViewById(R.id.binnys_retype_password_input);
        createAccountFromCheckoutFirstNameInput = (TextInputEditText) view.findViewById(R.id.binnys_first_name_input);
        createAccountFromCheckoutLastNameInput = (TextInputEditText) view.findViewById(R.id.binnys_last_name_input);
        createAccountFromCheckoutPhoneInput = (TextInputEditText) view.findViewById(R.id.binnys_phone_input);
        createAccountFromCheckoutStreetAddressInput = (TextInputEditText) view.findViewById(R.id.binnys_street_input);
        createAccountFromCheckoutStreetAddress2Input = (TextInputEditText) view.findViewById(R.id.binnys_street2_input);
        createAccountFromCheckoutCityInput = (TextInputEditText) view.findViewById(R.id.binnys_city_input);
        createAccountFromCheckoutStateProvInput = (TextInputEditText) view.findViewById(R.id.binnys_stateprov_input);
        createAccountFromCheckoutZipInput = (TextInputEditText) view.findViewById(R.id.binnys_zipcode_input);
        createAccountFromCheckoutCardInput = (TextInputEditText) view.findViewById(R.id.binnys_card_input);

        createAccountFromCheckoutEmailError = (TextView) view.findViewById(R.id.binnys_email_input_error);
        createAccountFromCheckoutRetypeEmailError = (TextView) view.findViewById(R.id.binnys_retype_email_input_error);
        createAccountFromCheckoutPasswordError = (TextView) view.findViewById(R.id.binnys_password_input_error);
        createAccountFromCheckoutRetypePasswordError = (TextView) view.findViewById(R.id.binnys_retype_password_input_error);
        createAccountFromCheckoutAgeTooYoungError = (TextView) view.findViewById(R.id.binnys_age_too_young_input_error);
        createAccountFromCheckoutFirstNameError = (TextView) view.findViewById(R.id.binnys_first_name_input_error);
        createAccountFromCheckoutLastNameError = (TextView) view.findViewById(R.id.binnys_last_name_input_error);
        createAccountFromCheckoutPhoneError = (TextView) view.findViewById(R.id.binnys_phone_input_error);
        createAccountFromCheckoutStreetAddressError = (TextView) view.findViewById(R.id.binnys_street_input_error);
        createAccountFromCheckoutCityError = (TextView) view.findViewById(R.id.binnys_city_input_error);
        createAccountFromCheckoutZipcodeError = (TextView) view.findViewById(R.id.binnys_zip_input_error);
        createAccountFromCheckoutCardError = (TextView) view.findViewById(R.id.binnys_card_input_error);
        createAccountFromCheckoutGenericError = (TextView) view.findViewById(R.id.binnys_generic_error);

        //Add listeners to perform real-time validation of the required fields
        createAccountFromCheckoutEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The listener is attached only to a TextInputEditText, so the cast holds.
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    // The layout nests each edit text in a TextInputLayout's inner frame. The
                    // TextInputLayout is the row whose background shows the active, complete or
                    // plain state.
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        // Leaving the field resets the hint to grey #b3b3b3 whether or not the
                        // text is valid.
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        //Validate email for complete / invalid states
                        if (em.getText().toString().length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(em.getText().toString()).matches()) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutEmailError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            createAccountFromCheckoutEmailError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // The shared watcher is an instance field initialized at construction, so it is already
        // non-null here although it is declared further down.
        createAccountFromCheckoutEmailInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutRetypeEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        // The retyped email counts as complete only when it is non-empty and
                        // equal, case-sensitively, to the first email field.
                        if (em.getText().toString().length() > 0 && em.getText().toString().equals(createAccountFromCheckoutEmailInput.getText().toString())) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutRetypeEmailError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            // The mismatch error shows only when the first email has text and
                            // differs; with the first field empty, the row turns plain but no
                            // error appears.
                            if ((createAccountFromCheckoutEmailInput.getText().length() > 0) && (!createAccountFromCheckoutEmailInput.getText().toString().equals(em.getText().toString()))) {
                                createAccountFromCheckoutRetypeEmailError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutRetypeEmailInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        // On blur the password row is complete only above five characters, so
                        // "abcdef" (6) passes and "abcde" (5) shows the error; the button check in
                        // createAccountFromCheckoutPreValidatePassword requires only one
                        // character.
                        if (em.getText().toString().length() > 5) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutPasswordError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            createAccountFromCheckoutPasswordError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutPasswordInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutRetypePasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        // The retyped password must both exceed five characters and equal the
                        // password field to be marked complete.
                        if (em.getText().toString().length() > 5 && em.getText().toString().equals(createAccountFromCheckoutPasswordInput.getText().toString())) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutRetypePasswordError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            // As with the email pair, the mismatch error needs a non-empty
                            // password field that differs from this one.
                            if ((createAccountFromCheckoutPasswordInput.getText().length() > 0) && (!createAccountFromCheckoutPasswordInput.getText().toString().equals(em.getText().toString()))) {
                                createAccountFromCheckoutRetypePasswordError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutRetypePasswordInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutFirstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        // First name, last name, phone, street, city and zip share one rule on
                        // blur: any non-empty text is complete, empty text shows that field's
                        // error.
                        if (em.getText().toString().length() > 0) {
                            createAccountFromCheckoutFirstNameError.setVisibility(View.GONE);
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            createAccountFromCheckoutFirstNameError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutFirstNameInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutLastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutLastNameError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            createAccountFromCheckoutLastNameError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutLastNameInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutPhoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutPhoneError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            createAccountFromCheckoutPhoneError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutPhoneInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutStreetAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutStreetAddressError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            createAccountFromCheckoutStreetAddressError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutStreetAddressInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutStreetAddress2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        // The second street line has no error view: it only toggles between
                        // complete and plain and is not required by
                        // createAccountFromCheckoutPreValidateContactInfo.
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutStreetAddress2Input.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutCityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutCityError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            createAccountFromCheckoutCityError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutCityInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutZipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutZipcodeError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            createAccountFromCheckoutZipcodeError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutZipInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        createAccountFromCheckoutStateProvInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        // The free-text state or province field is likewise optional on blur; its
                        // value is used only when the country code is not US.
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutStateProvInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        final LinearLayout cardInputContainer = (LinearLayout) view.findViewById(R.id.binnys_card_input_container);
        CheckBox createAccountFromCheckoutCardCheckbox = (CheckBox) view.findViewById(R.id.binnys_card_checkbox);
        // Toggling the card box shows or hides the card row, updates
        // createAccountFromCheckoutHasCard and re-runs the form check so the button follows the
        // new requirement.
        createAccountFromCheckoutCardCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cardInputContainer.setVisibility(View.VISIBLE);
                    createAccountFromCheckoutHasCard = true;
                    createAccountFromCheckoutPreValidate();
                } else {
                    cardInputContainer.setVisibility(View.GONE);
                    createAccountFromCheckoutHasCard = false;
                    // Unchecking clears a visible card error because the field is no longer
                    // required.
                    createAccountFromCheckoutCardError.setVisibility(View.GONE);
                    createAccountFromCheckoutPreValidate();
                }
            }
        });

        createAccountFromCheckoutCardInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor (em, tableCellBackgroundColor);
                    }
                } else {
                    LinearLayout container = (LinearLayout) v.getParent().getParent();
                    if (container != null) {
                        setInputTextLayoutColor (em, Color.parseColor("#b3b3b3"));
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            createAccountFromCheckoutCardError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            // An empty card field shows its error on blur only while the card box
                            // is checked.
                            if (createAccountFromCheckoutHasCard) {
                                createAccountFromCheckoutCardError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        createAccountFromCheckoutCardInput.addTextChangedListener(createAccountFromCheckoutFilterTextWatcher);
        final Button showPasswordButton = (Button) view.findViewById(R.id.binnys_show_password_button);

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current mode is read from the button's own label: a label equal to "show"
                // ignoring case switches both password fields to visible text, any other label
                // switches them back to hidden.
                if (showPasswordButton.getText().toString().toLowerCase().equals("show")) {
                    showPasswordButton.setText(getString(R.string.binnysLoginHidePassword));

                    createAccountFromCheckoutPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the existing text in each field.
                    createAccountFromCheckoutPasswordInput.setSelection(createAccountFromCheckoutPasswordInput.getText().length());

                    createAccountFromCheckoutRetypePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    createAccountFromCheckoutRetypePasswordInput.setSelection(createAccountFromCheckoutRetypePasswordInput.getText().length());
                } else {
                    showPasswordButton.setText(getString(R.string.binnysLoginShowPassword));

                    createAccountFromCheckoutPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    createAccountFromCheckoutPasswordInput.setSelection(createAccountFromCheckoutPasswordInput.getText().length());

                    createAccountFromCheckoutRetypePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    createAccountFromCheckoutRetypePasswordInput.setSelection(createAccountFromCheckoutRetypePasswordInput.getText().length());
                }
            }
        });

        createAccountFromCheckoutDatePicker = (DatePicker) view.findViewById(R.id.birthday_date_picker);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The picker starts on today's date; the listener keeps the cached month, day and year in
        // step with every change.
        createAccountFromCheckoutDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // DatePicker months run 0 to 11, so March arrives as 2 and is stored as "3".
                month++;
                createAccountFromCheckoutMonthString = Integer.toString(month);
                createAccountFromCheckoutYearString = Integer.toString(year);
                createAccountFromCheckoutDayString = Integer.toString(dayOfMonth);
                // Any change of date hides a too-young error from an earlier check until the next
                // server reply.
                createAccountFromCheckoutAgeTooYoungError.setVisibility(View.GONE);
            }
        });
        // init does not fire the listener, so the starting date is copied into the cached strings
        // here, again adding 1 to the month.
        createAccountFromCheckoutMonthString = Integer.toString(createAccountFromCheckoutDatePicker.getMonth()+1);
        createAccountFromCheckoutYearString = Integer.toString(createAccountFromCheckoutDatePicker.getYear());
        createAccountFromCheckoutDayString = Integer.toString(createAccountFromCheckoutDatePicker.getDayOfMonth());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Gson gson = new Gson();
        Gson statesGson = new Gson();
        // Country and state names are read as JSON string arrays from default SharedPreferences;
        // when nothing is stored under a key, its list stays empty.
        String json = sharedPreferences.getString("binnysCountries", "");
        if (json.length() > 0) {
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            createAccountFromCheckoutCountries = gson.fromJson(json, type);
        }
        json = sharedPreferences.getString("binnysStates", "");
        if (json.length() > 0) {
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            createAccountFromCheckoutStates = statesGson.fromJson(json, type);
        }
        createAccountFromCheckoutCountrySpinner = (Spinner) view.findViewById(R.id.binnys_country_input);
        // The adapter wraps the list itself, so the spinner shows whatever the preferences held at
        // this point.
        final ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, createAccountFromCheckoutCountries);
        createAccountFromCheckoutCountrySpinner.setAdapter(countryAdapter);
        String defaultCountry = "United States";
        // ArrayAdapter.getPosition returns -1 when "United States" is not in the list.
        int countrySpinnerPosition = countryAdapter.getPosition(defaultCountry);
        createAccountFromCheckoutCountrySpinner.setSelection(countrySpinnerPosition);

        createAccountFromCheckoutStateSpinner = (Spinner) view.findViewById(R.id.binnys_state_input);
        final ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, createAccountFromCheckoutStates);
        createAccountFromCheckoutStateSpinner.setAdapter(stateAdapter);
        // The state spinner starts on "IL" when that entry exists in the stored list.
        String defaultState = "IL";
        int stateSpinnerPosition = stateAdapter.getPosition(defaultState);
        createAccountFromCheckoutStateSpinner.setSelection(stateSpinnerPosition);

        final LinearLayout stateProvContainer = (LinearLayout) view.findViewById(R.id.binnys_stateprov_container);

        createAccountFromCheckoutCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String us = "United States";
                // The US position is looked up on every selection, so the comparison holds
                // whatever order the stored country list has.
                int usPosition = countryAdapter.getPosition(us);

                if (position == usPosition) {
                    stateProvContainer.setVisibility(View.GONE);
                    createAccountFromCheckoutStateSpinner.setVisibility(View.VISIBLE);

                    // With the state spinner shown, focus moves from city to it and back from the
                    // country spinner; the else branch routes the same moves through the province
                    // field instead.
                    createAccountFromCheckoutCityInput.setNextFocusForwardId(R.id.binnys_state_input);
                    createAccountFromCheckoutCityInput.setNextFocusDownId(R.id.binnys_state_input);
                    createAccountFromCheckoutCountrySpinner.setNextFocusLeftId(R.id.binnys_state_input);
                    createAccountFromCheckoutCountrySpinner.setNextFocusUpId(R.id.binnys_state_input);
                } else {
                    createAccountFromCheckoutStateSpinner.setVisibility(View.GONE);
                    stateProvContainer.setVisibility(View.VISIBLE);

                    createAccountFromCheckoutCityInput.setNextFocusForwardId(R.id.binnys_stateprov_input);
                    createAccountFromCheckoutCityInput.setNextFocusDownId(R.id.binnys_stateprov_input);
                    createAccountFromCheckoutCountrySpinner.setNextFocusLeftId(R.id.binnys_stateprov_input);
                    createAccountFromCheckoutCountrySpinner.setNextFocusUpId(R.id.binnys_stateprov_input);
                }
                // The country decides the country code and where the state is read from.
                createAccountFromCheckoutPreValidate();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Changing the state re-runs the form check so the cached state string follows the
        // spinner.
        createAccountFromCheckoutStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                createAccountFromCheckoutPreValidate();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        createAccountFromCheckoutCountrySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The spinners always hold a selection, so on blur they go straight to the
                // complete background and never to the plain one.
                if (hasFocus) {
                    createAccountFromCheckoutCountrySpinner.setBackgroundResource(R.drawable.binnys_input_item_active);
                } else {
                    createAccountFromCheckoutCountrySpinner.setBackgroundResource(R.drawable.binnys_input_item_complete);
                }
            }
        });

        createAccountFromCheckoutStateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    createAccountFromCheckoutStateSpinner.setBackgroundResource(R.drawable.binnys_input_item_active);
                } else {
                    createAccountFromCheckoutStateSpinner.setBackgroundResource(R.drawable.binnys_input_item_complete);
                }
            }
        });

        ImageView questionMark = (ImageView) view.findViewById(R.id.binnys_create_account_popup);
        questionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help popup is inflated fresh on each tap of the question mark and replaces
                // the previous questionMarkPopupWindow reference.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.binnys_create_account_popup, null);

                questionMarkPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                questionMarkPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                // showAtLocation takes place first; update() then applies the outside-touch and
                // focus settings to the window already on screen.
                questionMarkPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                questionMarkPopupWindow.setOutsideTouchable(true);
                questionMarkPopupWindow.setFocusable(true);
                questionMarkPopupWindow.update();

                final FrameLayout createAccountContainer = (FrameLayout) view.findViewById(R.id.binnys_create_account_frame_layout);
                // The form's foreground is raised to alpha 180 of 255 to dim it while the popup is
                // open.
                createAccountContainer.getForeground().setAlpha(180);

                ImageView closeButton = (ImageView) popupView.findViewById(R.id.binnys_create_account_close_popup_button);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        questionMarkPopupWindow.dismiss();
                    }
                });

                // Every dismissal path, close button or outside touch, resets the dim to alpha 0
                // through this listener.
                questionMarkPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        createAccountContainer.getForeground().setAlpha(0);
                    }
                });
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a title-less dialog around an empty RelativeLayout and stretches its window to
        // match the parent in both directions.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        // getWindow can be null, so the yellow background, full-screen size and
        // BinnysPopupAnimation2 animations are only set when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        }
        return dialog;
    }

    /**
     * The caller's bundle becomes the fragment's arguments without being copied or read here.
     */
    public static EABinnysStoreCreateAccountFromCheckoutModuleDialogFragment newInstance(Bundle b) {
        EABinnysStoreCreateAccountFromCheckoutModuleDialogFragment frag = new EABinnysStoreCreateAccountFromCheckoutModuleDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onStart() {
        // Module id "93" and the module class name are set before super.onStart(), so anything the
        // base class's onStart reads from these fields already holds them.
        this.mModuleID = "93";
        this.mModuleClassName = "EABinnysStoreCreateAccountFromCheckoutModule";

        super.onStart();
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // A null widget leaves apiUrl unchanged; otherwise the widget is cast to the module type
        // and its API URL is kept for both requests.
        if (widget != null) {
            EABinnysStoreCreateAccountFromCheckoutModule module = (EABinnysStoreCreateAccountFromCheckoutModule)widget;
            apiUrl = module.getApiUrl();
        }
    }

    @Override
    public String toHTML(EAObject dataObject) {
        // This fragment renders no HTML for a data object.
        return null;
    }

    @Override
    public int getLayoutId() {
        // onCreateView inflates this layout, and every view id looked up in this class belongs to
        // it.
        return R.layout.binnys_create_account;
    }

    private void closeKeyboard() {
        // Hides the soft keyboard only when some view in the activity has focus; with nothing
        // focused this is a no-op.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Posts the birthday to the age endpoint off the UI thread and returns the raw body;
     * onPostExecute runs on the UI thread and hands parsed JSON to
     * createAccountFromCheckoutGetAge.
     */
    private class CreateAccountFromCheckoutCheckAge extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            try {
                // params[0] is the full endpoint URL and params[1] the birthday as built by
                // createAccountFromCheckoutPreValidateAge, e.g. "3/7/1990" without zero padding.
                URL url = new URL(params[0]);
                String dob = params[1];

                // Create connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonObject = new JSONObject();
                // The body is a single-key JSON object such as {"dob":"3/7/1990"}, sent as UTF-8.
                jsonObject.put("dob", dob);

                // Send POST output.
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                urlConnection.connect();

                try {
                    // The response lines are joined with "\n" appended after each, so the string
                    // returned always ends in a newline when the body is non-empty.
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader bfrd = new BufferedReader(new InputStreamReader(in));

                    StringBuilder sb = new StringBuilder();
                    String line = "";
                    while ((line = bfrd.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bfrd.close();
                    in.close();
                    return sb.toString();

                }
                finally {
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                // On a network failure or an error status, null is returned and onPostExecute
                // closes the progress dialog and shows the form's error.
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                Log.i("ERROR", "THERE WAS AN ERROR");
                // An empty JSON object carries no "message", so the generic error keeps its
                // existing text.
                createAccountFromCheckoutShowGenericErrorMessage(new JSONObject());
            } else {
                Log.i("INFO", response);
                try {
                    JSONObject resp = new JSONObject(response);
                    createAccountFromCheckoutGetAge(resp);
                } catch (JSONException e) {
                    // A reply that is not JSON only closes the progress view and logs; no error
                    // text is shown.
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                    Log.e("ERROR", e.toString());
                }
            }
        }

    }

    /**
     * Sends the cached form values to the saveUser endpoint and returns the body of either a 200
     * reply or an error reply, so server error messages reach onPostExecute.
     */
    private class CreateAccountFromCheckoutSaveUser extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonObject = new JSONObject();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The preferred store comes from default SharedPreferences and is sent as -1 when
                // no current store has been saved.
                int currentStoreId = settings.getInt("binnysCurrentStoreId", -1);

                // The body nests an address object in a user object, e.g.
                // {"action":"create","userName":email,"user":{...,"address":{...}},"password":...},
                // with the email sent both as userName and emailAddress.
                jsonObject.put("action", "create");
                jsonObject.put("userName", createAccountFromCheckoutEmailString);
                JSONObject user = new JSONObject();
                user.put("emailAddress", createAccountFromCheckoutEmailString);
                user.put("firstName", createAccountFromCheckoutFirstNameString);
                user.put("lastName", createAccountFromCheckoutLastNameString);
                JSONObject address = new JSONObject();
                address.put("street1", createAccountFromCheckoutStreet1String);
                address.put("street2", createAccountFromCheckoutStreet2String);
                address.put("city", createAccountFromCheckoutCityString);
                address.put("state", createAccountFromCheckoutStateString);
                address.put("postalCode", createAccountFromCheckoutPostalCodeString);
                address.put("countryCode", createAccountFromCheckoutCountryCodeString);
                address.put("phoneNumber", createAccountFromCheckoutPhoneString);
                user.put("address", address);
                user.put("preferredStore", currentStoreId);
                user.put("month", createAccountFromCheckoutMonthString);
                user.put("day", createAccountFromCheckoutDayString);
                user.put("year", createAccountFromCheckoutYearString);
                // A zero card number, set by createAccountFromCheckoutPreValidate when the card
                // box is unchecked, is sent as JSON null instead of 0.
                if (createAccountFromCheckoutCardNumberLong == 0) {
                    user.put("cardNumber", JSONObject.NULL);
                } else {
                    user.put("cardNumber", createAccountFromCheckoutCardNumberLong);
                }
                jsonObject.put("user", user);
                jsonObject.put("password", createAccountFromCheckoutPasswordString);

                // Send POST output.
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                urlConnection.connect();

                try {
                    // A 200 status reads the normal stream; any other status reads getErrorStream,
                    // so an error body is returned instead of throwing.
                    InputStream in = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                    BufferedReader bfrd = new BufferedReader(new InputStreamReader(in));

                    StringBuilder sb = new StringBuilder();
                    String line = "";
                    while ((line = bfrd.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bfrd.close();
                    in.close();
                    return sb.toString();

                }
                finally {
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                createAccountFromCheckoutShowGenericErrorMessage(new JSONObject());
                Log.i("INFO", "THERE WAS AN ERROR");
            } else {
                // The response carries the account token, so its body is not logged
                Log.i("INFO", "saveUser response received");
                try {
                    // The progress view is closed before parsing, so it is gone whether the reply
                    // succeeds, reports an error, or fails to parse.
                    if (mProgressViewController != null && mProgressViewController.isVisible()) {
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }
                    JSONObject resp = new JSONObject(response);
                    // A reply holding both "status" and "message" is treated as a failure and its
                    // message shown; anything else is taken as success and passed to the login
                    // step.
                    if (resp.has("status") && resp.has("message")) {
                        createAccountFromCheckoutShowGenericErrorMessage(resp);
                    } else {
                        createAccountFromCheckoutLoginUserAndReturnToCorrectPlace(resp);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }
        }
    }

    /**
     * Reads "age" from the check reply and either stops with the too-young error or starts the
     * save request; a missing or non-integer age lands in the catch and shows the generic error.
     */
    private void createAccountFromCheckoutGetAge(JSONObject resp) {
        try {
            createAccountFromCheckoutUserAge = resp.getInt("age");
            // The cutoff is 21: an age of 20 shows the error and stops, an age of 21 continues to
            // saving.
            if (createAccountFromCheckoutUserAge < 21) {
                createAccountFromCheckoutAgeTooYoungError.setVisibility(View.VISIBLE);

                final ScrollView createAccountScrollView = (ScrollView) view.findViewById(R.id.binnys_create_account_scrollview);
                // The scroll is posted to the view's queue so it runs after the error view's
                // visibility change has been laid out.
                createAccountScrollView.post(new Runnable(){
                    public void run(){
                        createAccountScrollView.scrollTo(0, createAccountFromCheckoutDatePicker.getTop());
                    }
                });
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            } else {
                // The password is captured only here, just before saving, trimmed of surrounding
                // spaces.
                createAccountFromCheckoutPasswordString = createAccountFromCheckoutPasswordInput.getText().toString().trim();

                // The progress view stays visible; CreateAccountFromCheckoutSaveUser.onPostExecute
                // closes it.
                new EABinnysStoreCreateAccountFromCheckoutModuleDialogFragment.CreateAccountFromCheckoutSaveUser().execute(apiUrl + "/user/saveUser");
            }
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            createAccountFromCheckoutShowGenericErrorMessage(resp);
        }
    }

    /**
     * Stores the returned email and token as the signed-in account, then opens the confirm step; a
     * reply without user, emailAddress or token only logs and nothing opens.
     */
    private void createAccountFromCheckoutLoginUserAndReturnToCorrectPlace(JSONObject resp) {
        try {
            JSONObject user = resp.getJSONObject("user");
            String emailAddress = user.getString("emailAddress");
            String token = user.getString("token");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("binnysAccountEmailAddress", emailAddress);
            editor.putString("binnysAccountToken", token);
            // apply() writes asynchronously, though the in-memory preferences already hold the new
            // values for the next reader.
            editor.apply();

            openCheckoutConfirmDialogFragment();
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Opens the confirm dialog over this one with an empty bundle; this dialog is not dismissed
     * here.
     */
    private void openCheckoutConfirmDialogFragment() {
        Bundle bundle = new Bundle();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EABinnysStoreCheckoutConfirmModuleDialogFragment binnysStoreCheckoutConfirmModuleDialogFragment = EABinnysStoreCheckoutConfirmModuleDialogFragment.newInstance(bundle);
        // This fragment becomes the target with request code 1, so the confirm dialog can call
        // back into it.
        binnysStoreCheckoutConfirmModuleDialogFragment.setTargetFragment(this, 1);
        binnysStoreCheckoutConfirmModuleDialogFragment.show(fm, "checkoutconfirm");
    }

    /**
     * Closes a visible progress view, shows the generic error and scrolls the form to the top
     * where that error sits.
     */
    private void createAccountFromCheckoutShowGenericErrorMessage(JSONObject resp) {
        try {
            if (mProgressViewController != null && mProgressViewController.isVisible()) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
            // Without a "message" key the error view keeps its previous text, e.g. the layout
            // default or an earlier message.
            if (resp.has("message")) {
                String message = resp.getString("message");
                createAccountFromCheckoutGenericError.setText(message);
            }
            createAccountFromCheckoutGenericError.setVisibility(View.VISIBLE);
            ScrollView scrollView = (ScrollView) view.findViewById(R.id.binnys_create_account_scrollview);
            scrollView.scrollTo(0,0);
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * One shared watcher re-runs createAccountFromCheckoutPreValidate after every edit to a text
     * field, so the button's enabled state and the cached values follow the input.
     */
    private TextWatcher createAccountFromCheckoutFilterTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // onTextChanged fires on every keystroke, so the full check runs once per change in
            // any watched field.
            createAccountFromCheckoutPreValidate();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        public void afterTextChanged(Editable s) {}

    };

    private boolean createAccountFromCheckoutPreValidateEmail() {
        String emailText = createAccountFromCheckoutEmailInput.getText().toString();
        String retypeEmailText = createAccountFromCheckoutRetypeEmailInput.getText().toString();
        return emailText.length() > 0 && retypeEmailText.length() > 0 && emailText.equals(retypeEmailText) && EMAIL_ADDRESS_PATTERN.matcher(emailText).matches() && EMAIL_ADDRESS_PATTERN.matcher(retypeEmailText).matches();
    }

    /**
     * Requires only that both passwords are non-empty and identical; there is no minimum length at
     * this step.
     */
    private boolean createAccountFromCheckoutPreValidatePassword() {
        String passwordText = createAccountFromCheckoutPasswordInput.getText().toString();
        String retypePasswordText = createAccountFromCheckoutRetypePasswordInput.getText().toString();
        return passwordText.length() > 0 && retypePasswordText.length() > 0 && passwordText.equals(retypePasswordText);
    }

    /**
     * Six fields are required here: first name, last name, phone, street, city and zip; the second
     * street line and the province field are not.
     */
    private boolean createAccountFromCheckoutPreValidateContactInfo() {
        return createAccountFromCheckoutFirstNameInput.getText().length() > 0 && createAccountFromCheckoutLastNameInput.getText().length() > 0 && createAccountFromCheckoutPhoneInput.getText().length() > 0 && createAccountFromCheckoutStreetAddressInput.getText().length() > 0 && createAccountFromCheckoutCityInput.getText().length() > 0 && createAccountFromCheckoutZipInput.getText().length() > 0;
    }

    /**
     * Joins the cached date as month/day/year and starts the age request; it returns true in every
     * case, the real verdict arriving asynchronously.
     */
    private boolean createAccountFromCheckoutPreValidateAge() {
        String dateString = createAccountFromCheckoutMonthString + "/" + createAccountFromCheckoutDayString + "/" + createAccountFromCheckoutYearString;
        new EABinnysStoreCreateAccountFromCheckoutModuleDialogFragment.CreateAccountFromCheckoutCheckAge().execute(apiUrl + "/user/checkAge", dateString);
        return true;
    }

    private void createAccountFromCheckoutPreValidate() {
        // The card clause reduces to: no card checked, or a checked card with text; every other
        // check must also pass for the button to enable.
        if(createAccountFromCheckoutPreValidateEmail() && createAccountFromCheckoutPreValidatePassword() && createAccountFromCheckoutPreValidateContactInfo() && ((createAccountFromCheckoutHasCard && createAccountFromCheckoutCardInput.getText().length() > 0) || !createAccountFromCheckoutHasCard)) {
            // Values are cached only on a passing check, so after any failure the fields keep
            // those from the last time the form was complete.
            createAccountFromCheckoutEmailString = createAccountFromCheckoutEmailInput.getText().toString().trim();
            createAccountFromCheckoutFirstNameString = createAccountFromCheckoutFirstNameInput.getText().toString().trim();
            createAccountFromCheckoutLastNameString = createAccountFromCheckoutLastNameInput.getText().toString().trim();
            createAccountFromCheckoutStreet1String = createAccountFromCheckoutStreetAddressInput.getText().toString().trim();
            createAccountFromCheckoutStreet2String = createAccountFromCheckoutStreetAddress2Input.getText().toString().trim();
            createAccountFromCheckoutCityString = createAccountFromCheckoutCityInput.getText().toString().trim();
            createAccountFromCheckoutPostalCodeString = createAccountFromCheckoutZipInput.getText().toString().trim();
            createAccountFromCheckoutPhoneString = createAccountFromCheckoutPhoneInput.getText().toString().trim();
            if (createAccountFromCheckoutHasCard) {
                // With the card box checked, the trimmed card text is stored as a long; unchecked,
                // the zero below marks "no card" for the save request.
                createAccountFromCheckoutCardNumberLong = Long.parseLong(createAccountFromCheckoutCardInput.getText().toString().trim());
            } else {
                createAccountFromCheckoutCardNumberLong = 0;
            }
            // The submitted state comes from the state spinner for the United States and from the
            // free-text province field for any other country.
            createAccountFromCheckoutCountryCodeString = EABinnysStoreCreateAccountModuleDialogFragment.countryCode(createAccountFromCheckoutCountrySpinner.getSelectedItem().toString());
            createAccountFromCheckoutStateString = createAccountFromCheckoutCountryCodeString.equals("US") ? createAccountFromCheckoutStateSpinner.getSelectedItem().toString() : createAccountFromCheckoutStateProvInput.getText().toString().trim();
            // A passing form hides any earlier server error so it does not linger while the user
            // retries.
            createAccountFromCheckoutGenericError.setVisibility(View.GONE);
            createAccountFromCheckoutCreateAccountButton.setEnabled(true);
            // The enabled button takes the table cell color with the same 10 dp corners as the
            // disabled grey one.
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius( dpToPx(10) );
            shape.setColor(tableCellBackgroundColor);
            createAccountFromCheckoutCreateAccountButton.setBackground(shape);
        } else {
            // Both branches disable the button and repaint it grey #696969, whether the missing
            // piece is the card number or another field.
            if (createAccountFromCheckoutHasCard && createAccountFromCheckoutCardInput.getText().length() == 0) {
                createAccountFromCheckoutCreateAccountButton.setEnabled(false);
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius( dpToPx(10) );
                shape.setColor(Color.parseColor("#696969"));
                createAccountFromCheckoutCreateAccountButton.setBackground(shape);
            } else {
                createAccountFromCheckoutCreateAccountButton.setEnabled(false);
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius( dpToPx(10) );
                shape.setColor(Color.parseColor("#696969"));
                createAccountFromCheckoutCreateAccountButton.setBackground(shape);
            }
        }
    }

    /**
     * Sizes the in-layout toolbar to match the activity's real toolbar and wires its back button
     * to close the keyboard and dismiss this dialog.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // getHeight gives the activity toolbar's laid-out height at call time; that value is
        // copied once and not updated later.
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.binnys_fake_toolbar);
        fakeToolbar.setBackgroundColor(navbarTintColor);
        LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.binnys_fake_back_button);
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                dismiss();
            }
        });
    }

    /**
     * Sets the hint color of the TextInputLayout around editText by writing two private fields
     * through reflection; each focus listener calls it with the theme color on focus and grey on
     * blur.
     */
    public void setInputTextLayoutColor(EditText editText, @ColorInt int color) {
        // The TextInputLayout holds its edit text in an inner frame, so it is the edit text's
        // grandparent.
        TextInputLayout til = (TextInputLayout) editText.getParent().getParent();
        try {
            // If a field lookup or write throws, the exception is caught and printed; a failure on
            // the second field leaves the first field's new color in place.
            Field fDefaultTextColor = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
            fDefaultTextColor.setAccessible(true);
            // A state spec holding only 0 matches any state, so the hint shows this one color in
            // every state.
            fDefaultTextColor.set(til, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));


            Field fFocusedTextColor = TextInputLayout.class.getDeclaredField("focusedTextColor");
            fFocusedTextColor.setAccessible(true);
            fFocusedTextColor.set(til, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels using the horizontal physical density divided by DENSITY_DEFAULT
     * (160), rounded to the nearest pixel.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // For example, dp 10 on a screen with xdpi 320 gives 10 × (320 / 160) = 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
}
