/*
 * Shows one of three signed-in customer screens for a Shopify store inside a full-screen dialog:
 * order history, profile and address editing, or password change. The "extra" argument picks the
 * section in onCreateView, which sets one of three flags. dataReceived then builds the BuyClient
 * from the module widget's shop, API key and app id, restores the saved customer token and calls
 * getCustomerInfo, which branches on those flags to load either the customer or the orders. The
 * password and profile screens wire their fields and buttons only after the customer arrives. The
 * order screen fills a ListView whose rows expand into nested line-item lists, with product images
 * fetched and downloaded on demand; every debounced button shares one click timestamp.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeAccountModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.AccountCredentials;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.Order;
import com.shopify.buy.model.Product;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Dialog fragment whose onCreateView must run before dataReceived, because the loaders it triggers
 * read the section flags and the inflated view that onCreateView sets up.
 */
public class EAShopifyStoreNativeAccountModuleFragment extends EASingleSectionListViewDialogFragment {

    /**
     * Root view inflated in onCreateView; every findViewById in the setup and populate methods
     * searches it, so those methods depend on onCreateView having run first.
     */
    private View view;
    /**
     * Orders from the last successful getOrders call; setupOrderHistoryView checks whether the
     * list is empty and hands this same list to the row adapter.
     */
    private List<Order> orders;
    private BuyClient buyClient;
    /**
     * Customer token restored from the default shared preferences, or null when none is stored;
     * getTokenFromSharedPreferences also assigns this field as a side effect.
     */
    private CustomerToken token;
    /**
     * Customer returned by getCustomer. Password change reads its email to verify the old
     * password, and profile editing reads and writes its default address and email.
     */
    private Customer customer;
    /**
     * At most one of these three flags is true, because the section string can match only one
     * branch in onCreateView; getCustomerInfo and setupToolbar both branch on them.
     */
    private boolean orderStatus = false;
    private boolean changePassword = false;
    private boolean changeUserInfo = false;
    /**
     * Progress dialog controller; each request that shows progress replaces this field with a new
     * one, and the finishing callback hides and dismisses whatever the field holds at that moment.
     */
    private EAProgressViewController mProgressViewController;
    /**
     * Shop domain, API key and app id are assigned in dataReceived only for advanced-checkout
     * widgets, just before initializeBuyClient reads them.
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    /**
     * Application name given to the BuyClient; it stays "shopify" unless the default preferences
     * hold an "mStoreName" entry.
     */
    private String mStoreName = "shopify";
    /**
     * Debounce timestamp in SystemClock.elapsedRealtime milliseconds, shared by every debounced
     * control. Example: a tap accepted at 20000 makes a tap at 20700 on any of these controls be
     * ignored (700 < 1000), while a tap at 21000 is accepted.
     */
    private long mLastClickTime;
    /**
     * Error banner of the profile form, assigned in populateChangeAccountInfo; it is shown when
     * the save check fails and hidden when any field of the form gains focus.
     */
    private TextView changeProfileErrorMessage;
    /**
     * Order numbers whose line-item list is expanded; keyed by order number rather than by row
     * view so the state follows the order when list rows are recycled. A new set is created in
     * getCustomerInfo before the orders request.
     */
    private Set<String> ordersWithOpenLineItems;
    /**
     * Cache from product id to the product's first image URL, filled by getProduct callbacks in
     * LineItemsAdapter so later rows for the same product skip the product request and go straight
     * to the download.
     */
    private Map<String, String> productIdToProductImageUrl;
    /**
     * Set by the email field's TextWatcher on any edit and never reset in this class; when true, a
     * successful address save is followed by updateCustomer with the field's current text.
     */
    private boolean emailWasChanged = false;

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+"
    );

    /**
     * Section chosen by the "extra" argument: "orderStatus", "changeProfileInfo" or
     * "changePassword"; any other value sets no flag and reveals no container.
     */
    private String accountSection;

    /**
     * Colors read once in onCreateView from the app settings and 0 until then; they drive the
     * rounded button backgrounds and the fake toolbar.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate() so the value is already in place while the superclass's
        // onCreate runs.
        mAlwaysShowHomeArrowOverride = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view itself.
        view = inflater.inflate(getLayoutId(), container, false);

        // Colors are read with null view-controller and module identifiers, while setupToolbar's
        // text color uses this fragment's identifiers.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        // Arguments are those handed to newInstance.
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("extra")) {
            accountSection = bundle.getString("extra");
        }

        LinearLayout resetPasswordContainer = (LinearLayout) view.findViewById(R.id.reset_password_container);
        ScrollView changeAccountInfoContainer = (ScrollView) view.findViewById(R.id.change_account_info_container);
        LinearLayout orderStatusContainer = (LinearLayout) view.findViewById(R.id.order_status_container);

        // The arguments are expected to carry "extra"; each recognised value makes one container
        // visible and sets the matching flag that getCustomerInfo and setupToolbar read later.
        if (accountSection.equals("orderStatus")) {
            orderStatusContainer.setVisibility(View.VISIBLE);
            orderStatus = true;
        }
        else if (accountSection.equals("changeProfileInfo")) {
            changeAccountInfoContainer.setVisibility(View.VISIBLE);
            changeUserInfo = true;
        }
        else if (accountSection.equals("changePassword")) {
            resetPasswordContainer.setVisibility(View.VISIBLE);
            changePassword = true;
        }


        // Must follow the section branch, because setupToolbar picks its title from the flag just
        // set.
        setupToolbar();

        closeKeyboard();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog gets an empty root layout, no title bar and a full-screen window; the
        // fragment's own view comes from onCreateView.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The animation style is written onto the window's attributes object directly.
            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
            wlp.windowAnimations=R.style.BinnysPopupAnimation2;
        }

        return dialog;
    }

    @Override
    public void onStart() {
        // Module id and class name are assigned before super.onStart() so they are in place while
        // the superclass's onStart runs.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeAccountModule";

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the soft keyboard hidden every time the fragment resumes, so none of the three
        // forms opens with the keyboard up.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void dataReceived(EAWidget widget) {
        if (widget != null) {
            // The widget must be an EAShopifyStoreNativeAccountModule for these casts; for a
            // widget without advanced checkout nothing is set and no client is built.
            boolean isAdvancedCheckout = ((EAShopifyStoreNativeAccountModule) widget).getAdvancedCheckoutStatus();

            if (isAdvancedCheckout) {
                // Example: a shop value of "mystore" becomes the domain "mystore.myshopify.com".
                SHOP_BASE = ((EAShopifyStoreNativeAccountModule) widget).getShop() + ".myshopify.com";
                API_KEY = ((EAShopifyStoreNativeAccountModule) widget).getApiKey();
                APP_ID = ((EAShopifyStoreNativeAccountModule) widget).getAppId();

                // Building the client also starts loading data for the chosen section.
                initializeBuyClient();
            }
        }
    }

    /**
     *  buyClient used to make requests to Shopify
     */
    private void initializeBuyClient() {
        // A stored "mStoreName" replaces the default application name.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sharedPreferences.contains("mStoreName")) {
            mStoreName = sharedPreferences.getString("mStoreName", null);
        }


        // The client is built from the values dataReceived assigned just before this call.
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId(APP_ID)
                .applicationName(mStoreName)
                .build();

        // The token is null when nothing was saved; it is set on the client before any request so
        // customer calls are made with it.
        token = getTokenFromSharedPreferences();

        buyClient.setCustomerToken(token);

        // Loads whatever the section flag set in onCreateView asks for.
        getCustomerInfo();
    }

    @Override
    public String toHTML(EAObject dataObject) {
        // This module has no HTML rendition, so null is returned.
        return null;
    }

    @Override
    public int getLayoutId() {
        // The layout holds all three section containers; onCreateView reveals one of them.
        return R.layout.shopify_account;
    }

    /**
     *  load the customer or the order history, depending on the
     *      selected account section
     */
    private void getCustomerInfo() {
        // Both customer branches load the customer first, because their populate methods read the
        // customer field.
        if (changePassword) {
            buyClient.getCustomer(new Callback<Customer>() {
                @Override
                public void success(Customer response) {
                    customer = response;
                    populatePasswordChangeInfo();
                }

                @Override
                public void failure(BuyClientError error) {
                    // Failures are only logged; the form then stays unpopulated and its buttons
                    // stay without listeners.
                    Log.e("ERROR", error.getMessage() + error.getRetrofitErrorBody());
                }
            });
        }
        else if (changeUserInfo) {
            buyClient.getCustomer(new Callback<Customer>() {
                @Override
                public void success(Customer response) {
                    customer = response;
                    populateChangeAccountInfo();
                }

                @Override
                public void failure(BuyClientError error) {
                    Log.e("ERROR", error.getMessage() + error.getRetrofitErrorBody());
                }
            });
        }
        else if (orderStatus) {
            // This progress dialog is closed in setupOrderHistoryView on success or in failure
            // below.
            mProgressViewController = new EAProgressViewController(getActivity());
            mProgressViewController.setText("Loading order history...");
            mProgressViewController.show();

            // Created before the request so the row adapters built later never find these
            // collections null.
            ordersWithOpenLineItems = new HashSet<>();
            productIdToProductImageUrl = new HashMap<>();

            buyClient.getOrders(new Callback<List<Order>>() {
                @Override
                public void success(final List<Order> response) {
                    // Stored in the field first, because setupOrderHistoryView reads it.
                    orders = response;
                    setupOrderHistoryView();
                }

                @Override
                public void failure(BuyClientError error) {
                    if (mProgressViewController != null) {
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }
                }
            });
        }
    }

    /**
     *  populate the change password field if the customer has
     *      clicked on it
     */
    private void populatePasswordChangeInfo() {
        // All views come from the change-password container of the shared layout.
        TextView emailAddress = (TextView) view.findViewById(R.id.change_password_email_address);
        final TextInputEditText oldPassword = (TextInputEditText) view.findViewById(R.id.change_password_old_password);
        final Button showOldPasswordButton = (Button) view.findViewById(R.id.change_password_show_password_button);
        final TextInputEditText newPassword = (TextInputEditText) view.findViewById(R.id.change_password_new_password);
        final TextInputEditText repeatNewPassword = (TextInputEditText) view.findViewById(R.id.change_password_repeat_new_password);
        Button changePasswordButton = (Button) view.findViewById(R.id.change_password_button);
        final TextView passwordInputError = (TextView) view.findViewById(R.id.change_password_error);

        //set the email address text view to the customer's email address
        emailAddress.setText(customer.getEmail());

        // Focusing any of the three password fields hides the last error, so a stale message
        // disappears once the user starts correcting input.
        oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    passwordInputError.setVisibility(View.GONE);
                }
            }
        });

        //show/ hide password listener
        showOldPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shared one-second debounce; see mLastClickTime.
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The button label is the only toggle state: a label that lowercases to "show"
                // reveals the password and switches the label to the hide text, any other label
                // masks it again.
                if (showOldPasswordButton.getText().toString().toLowerCase().equals("show")) {
                    showOldPasswordButton.setText(getString(R.string.shopifyLoginPasswordHideButton));
                    oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type is followed by placing the cursor after the last
                    // character, so typing continues at the end.
                    oldPassword.setSelection(oldPassword.getText().length());
                }
                else {
                    showOldPasswordButton.setText(getString(R.string.shopifyLoginPasswordShowButton));
                    oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    oldPassword.setSelection(oldPassword.getText().length());
                }
            }
        });

        newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    passwordInputError.setVisibility(View.GONE);
                }
            }
        });

        repeatNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    passwordInputError.setVisibility(View.GONE);
                }
            }
        });

        //check if the new password is repeated correctly
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Hides the keyboard for whichever view holds focus before the requests start;
                // nothing happens when no view is focused.
                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Clears any earlier error before the new attempt.
                passwordInputError.setVisibility(View.GONE);

                // The old password is checked by logging in with the customer's email and the
                // typed old password; only a successful login leads to the reset.
                AccountCredentials testOldPasswordCredentials = new AccountCredentials(customer.getEmail(), oldPassword.getText().toString());

                //test if the old password was correct
                buyClient.loginCustomer(testOldPasswordCredentials, new Callback<Customer>() {
                    // Inside this callback the parameter customer is the login response and
                    // shadows the field; its email and id are used for the reset.
                    @Override
                    public void success(Customer customer) {
                        //if old password is correct, continue and set a new password
                        String newPasswordString = newPassword.getText().toString();
                        // Both new-password entries are read only after the old password has been
                        // verified.
                        String repeatNewPasswordString = repeatNewPassword.getText().toString();

                        // Requires both entries to match and the new one to be longer than four
                        // characters. Example: "abcd" is rejected, "abcde" is accepted when
                        // repeated exactly.
                        if (newPasswordString.equals(repeatNewPasswordString) && newPassword.length() > 4) {
                            // A new progress dialog replaces the field, and the reset callbacks
                            // below close it.
                            mProgressViewController = new EAProgressViewController(getActivity());
                            mProgressViewController.setText("Saving password...");
                            mProgressViewController.show();

                            // New credentials pair the verified email with the new password.
                            AccountCredentials accountCredentials = new AccountCredentials(customer.getEmail(), newPasswordString);
                            //reset the password w/ the account credentials
                            buyClient.resetPassword(customer.getId(), buyClient.getCustomerToken().getAccessToken(), accountCredentials, new Callback<Customer>() {
                                // The reset uses the customer id and the access token of the
                                // client's current customer token.
                                @Override
                                public void success(Customer response) {
                                    if (mProgressViewController != null) {
                                        mProgressViewController.hide();
                                        mProgressViewController.dismissDialog();
                                    }

                                    // On success the error stays hidden and a centered toast
                                    // confirms the change.
                                    passwordInputError.setVisibility(View.GONE);

                                    Toast mToast = Toast.makeText(getContext(), R.string.passwordChangeSuccessMessage, Toast.LENGTH_SHORT);
                                    mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    mToast.show();
                                }

                                @Override
                                public void failure(BuyClientError error) {
                                    if (mProgressViewController != null) {
                                        mProgressViewController.hide();
                                        mProgressViewController.dismissDialog();
                                    }
                                    // A failed reset closes the progress dialog and is only
                                    // logged; no message is shown in the form.
                                    Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                                }
                            });
                        }
                        else {
                            //if new passwords do not match or are too short
                            passwordInputError.setText(R.string.changePasswordErrorMessage);
                            // Same error view for mismatched and too-short passwords.
                            passwordInputError.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        //old password could not be verified
                        passwordInputError.setText(R.string.changePasswordErrorMessageOldPassword);
                        // A failed login means the old password could not be verified, so a
                        // distinct message is shown.
                        passwordInputError.setVisibility(View.VISIBLE);
                        Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                    }
                });

            }
        });

    }

    /**
     * Converts dp to pixels with densityDpi / 160 as the scale and truncates the result. Example:
     * 10 dp at 480 dpi gives 10 × 3 = 30 px, and at 440 dpi gives 27.5, truncated to 27.
     */
    public int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     *  display the account info of the customer and let it be edited
     */
    private void populateChangeAccountInfo() {
        // All fields come from the change-account-info container of the shared layout.
        final TextInputEditText firstNameInput = (TextInputEditText) view.findViewById(R.id.account_first_name);
        final TextInputEditText lastNameInput = (TextInputEditText) view.findViewById(R.id.account_last_name);
        final TextInputEditText addressInput = (TextInputEditText) view.findViewById(R.id.account_address);
        final TextInputEditText address2Input = (TextInputEditText) view.findViewById(R.id.account_address2);
        final TextInputEditText cityInput = (TextInputEditText) view.findViewById(R.id.account_city);
        final TextInputEditText stateInput = (TextInputEditText) view.findViewById(R.id.account_state);
        final TextInputEditText zipInput = (TextInputEditText) view.findViewById(R.id.account_zipcode);
        final TextInputEditText phoneInput = (TextInputEditText) view.findViewById(R.id.account_phone);
        final TextInputEditText emailInput = (TextInputEditText) view.findViewById(R.id.account_email);

        //error message to display if invalid input in text fields
        changeProfileErrorMessage = (TextView) view.findViewById(R.id.change_profile_error);

        //get all available countries
        Locale[] locales = Locale.getAvailableLocales();
        // Country names are display names in the device's language, so the list and the selected
        // text depend on the device locale.
        ArrayList<String> countries = new ArrayList<>();

        // Locales without a country give an empty display name and are skipped, and a name already
        // present is skipped, so each country appears once.
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            if (country.trim().length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        //sort alphabetically
        Collections.sort(countries);

        final Spinner countrySpinner = (Spinner) view.findViewById(R.id.account_country);
        // The adapter is backed by the ArrayList above, so add() further down can append a stored
        // country.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, countries);
        countrySpinner.setAdapter(countryAdapter);

        // The spinner defaults to United States. A name missing from the locale list (they are in
        // the device's language) gives -1, and the spinner then shows its first country.
        countrySpinner.setSelection(countryAdapter.getPosition("United States"));

        // Fields are filled only when the customer has a default address; otherwise every field,
        // the email included, starts empty.
        Address defaultAddress = customer.getDefaultAddress();
        if (defaultAddress != null) {
            firstNameInput.setText(defaultAddress.getFirstName());
            lastNameInput.setText(defaultAddress.getLastName());
            addressInput.setText(defaultAddress.getAddress1());
            address2Input.setText(defaultAddress.getAddress2());
            cityInput.setText(defaultAddress.getCity());
            stateInput.setText(defaultAddress.getProvinceCode());
            zipInput.setText(defaultAddress.getZip());
            phoneInput.setText(defaultAddress.getPhone());
            emailInput.setText(customer.getEmail());

            // A stored country missing from the locale list (e.g. on a device in another
            // language) is added to it, so it stays selected.
            if (countryAdapter.getPosition(defaultAddress.getCountry()) < 0) {
                // Example: a stored country that no device locale names is appended, so the lookup
                // below finds it rather than getting -1.
                countryAdapter.add(defaultAddress.getCountry());
            }
            // Selects the stored country, overriding the United States default.
            countrySpinner.setSelection(countryAdapter.getPosition(defaultAddress.getCountry()));
        }

        //update 'State' hint to 'Province' if an international country is selected
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any country other than "United States" sets the state field's hint to
                // "Province".
                if (!countrySpinner.getSelectedItem().equals("United States")) {
                    stateInput.setHint("Province");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //set all on focus listener to automatically remove the error message and highlighting of that text view
        firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Required-field rule shared by the listeners below: gaining focus hides the form
                // error and clears the highlight, and losing focus with empty text draws the error
                // box.
                String txt = ((TextInputEditText) view).getText().toString();
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                    unhighlightEditText((TextInputEditText) view);
                }
                else if (txt.length() == 0) {
                    highlightEditText((TextInputEditText) view);
                }
                else {
                    unhighlightEditText((TextInputEditText) view);
                }
            }
        });

        lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String txt = ((TextInputEditText) view).getText().toString();
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                    unhighlightEditText((TextInputEditText) view);
                }
                else if (txt.length() == 0) {
                    highlightEditText((TextInputEditText) view);
                }
                else {
                    unhighlightEditText((TextInputEditText) view);
                }
            }
        });

        addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String txt = ((TextInputEditText) view).getText().toString();
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                    unhighlightEditText((TextInputEditText) view);
                }
                else if (txt.length() == 0) {
                    highlightEditText((TextInputEditText) view);
                }
                else {
                    unhighlightEditText((TextInputEditText) view);
                }
            }
        });

        address2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Second address line is optional: it only hides the error and is never
                // highlighted, matching fieldsArePopulated, which does not check it.
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                }
            }
        });

        cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String txt = ((TextInputEditText) view).getText().toString();
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                    unhighlightEditText((TextInputEditText) view);
                }
                else if (txt.length() == 0) {
                    highlightEditText((TextInputEditText) view);
                }
                else {
                    unhighlightEditText((TextInputEditText) view);
                }
            }
        });

        // The state field is highlighted when left empty, though fieldsArePopulated does not
        // require it.
        stateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String txt = ((TextInputEditText) view).getText().toString();
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                    unhighlightEditText((TextInputEditText) view);
                }
                else if (txt.length() == 0) {
                    highlightEditText((TextInputEditText) view);
                }
                else {
                    unhighlightEditText((TextInputEditText) view);
                }
            }
        });

        zipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String txt = ((TextInputEditText) view).getText().toString();
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                    unhighlightEditText((TextInputEditText) view);
                }
                else if (txt.length() == 0) {
                    highlightEditText((TextInputEditText) view);
                }
                else {
                    unhighlightEditText((TextInputEditText) view);
                }
            }
        });

        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String txt = ((TextInputEditText) view).getText().toString();
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                    unhighlightEditText((TextInputEditText) view);
                }
                else if (txt.length() == 0) {
                    highlightEditText((TextInputEditText) view);
                }
                else {
                    unhighlightEditText((TextInputEditText) view);
                }
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String txt = ((TextInputEditText) view).getText().toString();
                if (hasFocus) {
                    changeProfileErrorMessage.setVisibility(View.GONE);
                    unhighlightEditText((TextInputEditText) view);
                }
                else if (txt.length() == 0 || !EMAIL_ADDRESS_PATTERN.matcher(txt).matches()) {
                    // Email is highlighted when empty or when it fails EMAIL_ADDRESS_PATTERN, the
                    // same test fieldsArePopulated applies on save.
                    highlightEditText((TextInputEditText) view);
                }
                else {
                    unhighlightEditText((TextInputEditText) view);
                }
            }
        });

        //mark the email as changed when its text is changed
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The watcher is added after the email field was prefilled, so the prefill does
                // not set the flag; any later keystroke does, even one that restores the original
                // text.
                emailWasChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //save profile changes button listener
        Button saveProfileChangesButton = (Button) view.findViewById(R.id.account_save_button);

        // Rounded 10 dp background in the navigation bar button color; a white button color is
        // swapped for the table cell background color.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(convertDpToPixel(10, getContext()));
        gd.setColor(navbarButtonColor);
        if (navbarButtonColor == Color.WHITE) {
            gd.setColor(tableCellBackgroundColor);
        }
        saveProfileChangesButton.setBackground(gd);

        saveProfileChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                    return;
                }
                // Shares the one-second debounce with every other debounced control.
                mLastClickTime = SystemClock.elapsedRealtime();

                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Saving needs every required field filled and a matching email; otherwise only
                // the error banner is shown and nothing is sent.
                if (fieldsArePopulated()) {
                    mProgressViewController = new EAProgressViewController(getActivity());
                    mProgressViewController.setText("Saving password...");
                    mProgressViewController.show();

                    //fill up address
                    Address updatedAddress = customer.getDefaultAddress();
                    // A customer without a default address gets a new Address, which is created
                    // rather than updated below.
                    boolean isNewAddress = false;
                    if (updatedAddress == null) {
                        updatedAddress = new Address();
                        isNewAddress = true;
                    }
                    updatedAddress.setFirstName(firstNameInput.getText().toString());
                    updatedAddress.setLastName(lastNameInput.getText().toString());
                    updatedAddress.setAddress1(addressInput.getText().toString());
                    updatedAddress.setAddress2(address2Input.getText().toString());
                    updatedAddress.setCity(cityInput.getText().toString());
                    updatedAddress.setProvinceCode(stateInput.getText().toString());
                    updatedAddress.setZip(zipInput.getText().toString());
                    // The country is saved as the spinner's display name, in the device language.
                    updatedAddress.setCountry(countrySpinner.getSelectedItem().toString());
                    updatedAddress.setPhone(phoneInput.getText().toString());

                    // Saving a changed email follows the saved address, whether it was updated or new.
                    final Callback<Customer> emailSaved = new Callback<Customer>() {
                        // Final step when the email changed: closes the progress dialog and shows
                        // the success toast, or logs the failure.
                        @Override
                        public void success(Customer response) {
                            if (mProgressViewController != null) {
                                mProgressViewController.hide();
                                mProgressViewController.dismissDialog();
                            }
                            Toast mToast = Toast.makeText(getContext(), R.string.profileUpdatedToastMessage, Toast.LENGTH_SHORT);
                            mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            mToast.show();
                        }

                        @Override
                        public void failure(BuyClientError error) {
                            if (mProgressViewController != null) {
                                mProgressViewController.hide();
                                mProgressViewController.dismissDialog();
                            }
                            Log.e("ERROR", error.getMessage() + error.getRetrofitErrorBody());
                        }
                    };

                    // Existing addresses are updated and new ones created; both paths chain the
                    // optional email update the same way.
                    if (!isNewAddress) {
                        buyClient.updateAddress(updatedAddress, new Callback<Address>() {
                            @Override
                            public void success(Address response) {
                                //also update the customer's email if it was changed
                                if (emailWasChanged) {
                                    // The email is set on the customer object before
                                    // updateCustomer sends it; the progress dialog stays up until
                                    // emailSaved runs.
                                    customer.setEmail(emailInput.getText().toString());
                                    buyClient.updateCustomer(customer, emailSaved);
                                }
                                else {
                                    if (mProgressViewController != null) {
                                        mProgressViewController.hide();
                                        mProgressViewController.dismissDialog();
                                    }
                                    Toast mToast = Toast.makeText(getContext(), R.string.profileUpdatedToastMessage, Toast.LENGTH_SHORT);
                                    mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    mToast.show();
                                }
                            }

                            @Override
                            public void failure(BuyClientError error) {
                                if (mProgressViewController != null) {
                                    mProgressViewController.hide();
                                    mProgressViewController.dismissDialog();
                                }
                                // An address failure stops the chain, so a changed email is not
                                // sent either.
                                Log.e("ERROR", "FAILED IN UPDATE ADDRESS:" + error.getMessage() + error.getRetrofitErrorBody());
                            }
                        });
                    }
                    else {
                        // For a new address, the return after chaining leaves the progress dialog
                        // for emailSaved to close.
                        buyClient.createAddress(updatedAddress, new Callback<Address>() {
                            @Override
                            public void success(Address response) {
                                //also update the customer's email if it was changed
                                if (emailWasChanged) {
                                    customer.setEmail(emailInput.getText().toString());
                                    buyClient.updateCustomer(customer, emailSaved);
                                    return;
                                }
                                if (mProgressViewController != null) {
                                    mProgressViewController.hide();
                                    mProgressViewController.dismissDialog();
                                }

                                Toast mToast = Toast.makeText(getContext(), R.string.profileUpdatedToastMessage, Toast.LENGTH_SHORT);
                                mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                mToast.show();
                            }

                            @Override
                            public void failure(BuyClientError error) {
                                if (mProgressViewController != null) {
                                    mProgressViewController.hide();
                                    mProgressViewController.dismissDialog();
                                }
                                Log.e("ERROR", "FAILED IN CREATE ADDRESS:" + error.getMessage() + error.getRetrofitErrorBody());
                            }
                        });
                    }
                }
                else {
                    // Failed check: the banner is shown, and the fields keep their highlights from
                    // focus changes.
                    changeProfileErrorMessage.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Reads the token saved as JSON under "customerToken" and deserialises it with Gson.
     */
    private CustomerToken getTokenFromSharedPreferences() {
        //get saved access token if one is saved
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        Gson gson = new Gson();
        if (sharedPreferences.contains("customerToken")) {
            String json = sharedPreferences.getString("customerToken", "");
            // A missing key or an empty string both give null, and the client then has no customer
            // token.
            if (json.length() > 0) {
                // TypeToken supplies the CustomerToken type for Gson.
                Type type = new TypeToken<CustomerToken>() {
                }.getType();
                token = gson.fromJson(json, type);
                return token;
            }
        }
        return null;
    }

    //update dialog UI
    private void highlightEditText(TextInputEditText et) {
        // Expects the field's parent's parent to be a LinearLayout; the error box is drawn on that
        // container, not on the field.
        LinearLayout theParent = (LinearLayout) ((et).getParent()).getParent();
        theParent.setBackgroundResource(R.drawable.validation_error_box);
    }

    private void unhighlightEditText(TextInputEditText et) {
        LinearLayout theParent = (LinearLayout) ((et).getParent()).getParent();
        // Restores the normal box background on the same grandparent container.
        theParent.setBackgroundResource(R.drawable.cart_totals_box);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Save check: first and last name, address line one, city, zip, phone and email must be
     * non-empty and the email must match EMAIL_ADDRESS_PATTERN; state and address line two are not
     * checked.
     */
    private boolean fieldsArePopulated() {
        TextInputEditText firstNameInput = (TextInputEditText) view.findViewById(R.id.account_first_name);
        TextInputEditText lastNameInput = (TextInputEditText) view.findViewById(R.id.account_last_name);
        TextInputEditText addressInput = (TextInputEditText) view.findViewById(R.id.account_address);
        TextInputEditText cityInput = (TextInputEditText) view.findViewById(R.id.account_city);
        TextInputEditText zipInput = (TextInputEditText) view.findViewById(R.id.account_zipcode);
        TextInputEditText phoneInput = (TextInputEditText) view.findViewById(R.id.account_phone);
        TextInputEditText emailInput = (TextInputEditText) view.findViewById(R.id.account_email);

        return (firstNameInput.getText().toString().length() > 0 && lastNameInput.getText().toString().length() > 0 &&
                addressInput.getText().toString().length() > 0 && cityInput.getText().toString().length() > 0 &&
                zipInput.getText().toString().length() > 0 && phoneInput.getText().toString().length() > 0 &&
                emailInput.getText().toString().length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(emailInput.getText().toString()).matches());
    }

    /**
     *  setup the orders in order history along with their respective status
     */
    private void setupOrderHistoryView() {
        // An empty order list shows the no-history layout instead of the list.
        if (orders.size() == 0) {
            RelativeLayout noOrderHistoryLayout = (RelativeLayout) view.findViewById(R.id.no_order_history);
            noOrderHistoryLayout.setVisibility(View.VISIBLE);

            Button continueShoppingButton = (Button) view.findViewById(R.id.continue_shopping_button);

            // Same rounded background rule as the profile save button.
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(convertDpToPixel(10, getContext()));
            gd.setColor(navbarButtonColor);
            if (navbarButtonColor == Color.WHITE) {
                gd.setColor(tableCellBackgroundColor);
            }
            continueShoppingButton.setBackground(gd);

            continueShoppingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Continue shopping closes this dialog; this button has no debounce.
                    dismiss();
                }
            });
        }
        else {
            ListView orderHistoryListView = (ListView) view.findViewById(R.id.order_history_list_view);
            // The adapter shares the orders list held in the field.
            OrderHistoryItemAdapter orderHistoryItemAdapter = new OrderHistoryItemAdapter(getContext(), R.layout.shopify_order_history_list_item, orders);
            orderHistoryListView.setAdapter(orderHistoryItemAdapter);
        }

        // The progress dialog from getCustomerInfo is closed in both cases.
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    // listview adapter for the order history of the customer
    private class OrderHistoryItemAdapter extends ArrayAdapter<Order> {
        /**
         * Passes 0 as the layout resource because getView inflates the row layout itself; the
         * resource parameter is not used.
         */
        private OrderHistoryItemAdapter(Context context, int resource, List<Order> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows are inflated without a parent and reused when the list passes a convertView
                // back.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.shopify_order_history_list_item, null);
            }

            TextView orderHistoryNoTextView = (TextView) convertView.findViewById(R.id.order_history_no);
            TextView orderHistoryStatusTextView = (TextView) convertView.findViewById(R.id.order_history_status);
            TextView orderHistoryNumItemsTextView = (TextView) convertView.findViewById(R.id.order_history_num_items);
            TextView orderHistoryPriceTextView = (TextView) convertView.findViewById(R.id.order_history_price);
            final ImageView orderHistoryViewDetailsButton = (ImageView) convertView.findViewById(R.id.order_history_view_details);
            final ListView lineItemsListView = (ListView) convertView.findViewById(R.id.line_items_list_view);

            final Order currentOrder = getItem(position);

            // Label such as "Order #1001" built from the order number.
            orderHistoryNoTextView.setText("Order #" + currentOrder.getOrderNumber());

            // Cancelled orders show the cancel time and reason in red; others show the processed
            // time in black. Times use month/day/year followed by an unpadded 24-hour hour and
            // minutes, for example 9:05.
            if (currentOrder.isCancelled()) {
                Date canceledDate = currentOrder.getCancelledAt();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy H:mm", Locale.US);
                orderHistoryStatusTextView.setText("CANCELLED: " + simpleDateFormat.format(canceledDate) + " " + currentOrder.getCancelReason());
                orderHistoryStatusTextView.setTextColor(Color.RED);
            }
            else {
                Date processedDate = currentOrder.getProcessedAt();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy H:mm", Locale.US);
                orderHistoryStatusTextView.setText("Processed: " + simpleDateFormat.format(processedDate));
                orderHistoryStatusTextView.setTextColor(Color.BLACK);
            }

            // Count label: 1 gives "1 item", 3 gives "3 items", 0 gives "0 items".
            StringBuilder sb = new StringBuilder();
            int size = currentOrder.getLineItems().size();
            sb.append(size);
            if (size == 1) {
                sb.append(" item");
            }
            else {
                sb.append(" items");
            }
            orderHistoryNumItemsTextView.setText(sb.toString());
            // Total price formatted through the shopifyCurrency string resource.
            orderHistoryPriceTextView.setText(getString(R.string.shopifyCurrency, currentOrder.getTotalPrice()));


            // Expanded state is kept by order number in ordersWithOpenLineItems, not on the row
            // view. Recycled convertViews therefore show the open or closed state of the order now
            // bound to them, and an open one gets that order's line items.
            if (ordersWithOpenLineItems.contains(currentOrder.getOrderNumber())) {
                lineItemsListView.setVisibility(View.VISIBLE);
                orderHistoryViewDetailsButton.setImageResource(R.drawable.up_arrow);
                // The tag is compared by reference, so only the very same order object counts as
                // already wired.
                if (lineItemsListView.getTag() != currentOrder) {
                    setupLineItemsListView(lineItemsListView, currentOrder.getLineItems(), currentOrder.getFulfilledLineItems(), currentOrder.getUnfulfilledLineItems());
                    lineItemsListView.setTag(currentOrder);
                }
            }
            else {
                lineItemsListView.setVisibility(View.GONE);
                orderHistoryViewDetailsButton.setImageResource(R.drawable.down_arrow);
            }


            // A new listener is set on each bind and captures this order and this row's views, so
            // taps always act on the order the row currently shows.
            orderHistoryViewDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();


                    // Tapping an open order hides its list and drops it from the open set.
                    if (ordersWithOpenLineItems.contains(currentOrder.getOrderNumber())) {
                        lineItemsListView.setVisibility(View.GONE);
                        orderHistoryViewDetailsButton.setImageResource(R.drawable.down_arrow);
                        ordersWithOpenLineItems.remove(currentOrder.getOrderNumber());
                    }
                    else {
                        lineItemsListView.setVisibility(View.VISIBLE);
                        orderHistoryViewDetailsButton.setImageResource(R.drawable.up_arrow);
                        ordersWithOpenLineItems.add(currentOrder.getOrderNumber());

                        // Line items are wired up only when the row's list does not hold this
                        // order's yet. The list's tag records its order, so collapsing and
                        // reopening an order does not rebuild its adapter or refetch its product
                        // images, while a row recycled from another order gets this one's.
                        if (lineItemsListView.getTag() != currentOrder) {
                            List<LineItem> fulfilledLineItems = currentOrder.getFulfilledLineItems();
                            List<LineItem> unfulfilledLineItems = currentOrder.getUnfulfilledLineItems();
                            List<LineItem> lineItems = currentOrder.getLineItems();

                            setupLineItemsListView(lineItemsListView, lineItems, fulfilledLineItems, unfulfilledLineItems);
                            lineItemsListView.setTag(currentOrder);
                        }
                    }
                }
            });

            return convertView;

        }
    }

    /**
     * Sets the line-item adapter and sizes the nested ListView to the full height of its rows.
     */
    private void setupLineItemsListView(ListView lineItemsListView, List<LineItem> lineItems, List<LineItem> fulfilledLineItems, List<LineItem> unfulfilledLineItems) {
        LineItemsAdapter lineItemsAdapter = new LineItemsAdapter(getContext(), R.layout.shopify_order_status_line_item, lineItems, fulfilledLineItems, unfulfilledLineItems);
        lineItemsListView.setAdapter(lineItemsAdapter);

        // Each getView call below also runs LineItemsAdapter's image lookup for that row.
        int totalHeight = 0;
        for (int i = 0; i < lineItemsAdapter.getCount(); i++) {
            // Each row is built with no convertView and measured with unspecified specs, so the
            // heights are the rows' natural wrap-content heights. This
            // lets the nested list show every line item at once inside the outer order row instead
            // of scrolling on its own.
            View listItem = lineItemsAdapter.getView(i, null, (ViewGroup) view.findViewById(R.id.cart_line_items_list_view));
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams pars = lineItemsListView.getLayoutParams();
        // Adds a divider between each pair of rows. Example: three rows of 120 px with 2 px
        // dividers give 360 + 2 × 2 = 364 px.
        pars.height = totalHeight + (lineItemsListView.getDividerHeight() * (lineItemsAdapter.getCount() - 1));
        lineItemsListView.setLayoutParams(pars);

        // Requests a new layout so the outer row picks up the new height.
        lineItemsListView.requestLayout();
    }

    // listview adapter for the line items of an order
    private class LineItemsAdapter extends ArrayAdapter<LineItem> {
        /**
         * Fulfilled and unfulfilled subsets of the order, used only to label each line item.
         */
        private List<LineItem> fulfilled, unfulfilled;

        private LineItemsAdapter(Context context, int resource, List<LineItem> items, List<LineItem> fulfilledLineItems, List<LineItem> unfulfilledLineItems) {
            // 0 is passed as the resource because getView inflates its own layout.
            super(context, 0, items);
            fulfilled = fulfilledLineItems;
            unfulfilled = unfulfilledLineItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Line-item rows are inflated without a parent and reused when recycled.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.shopify_order_status_line_item, null);
            }

            LineItem lineItem = getItem(position);

            final ImageView lineItemImageView = (ImageView) convertView.findViewById(R.id.line_item_image);
            TextView lineItemTitleTextView = (TextView) convertView.findViewById(R.id.line_item_title);
            TextView lineItemQuantityView = (TextView) convertView.findViewById(R.id.line_item_quantity);
            TextView lineItemPriceTextView = (TextView) convertView.findViewById(R.id.line_item_price);
            TextView lineItemFulfilledTextView = (TextView) convertView.findViewById(R.id.line_item_fulfilled_status);

            if (lineItem != null) {
                final String productId = lineItem.getProductId();

                // The first row for a product fetches the product to learn its image URL; later
                // rows reuse the cached URL and go straight to the download.
                if (!productIdToProductImageUrl.containsKey(productId)) {
                    // The product id string must parse as a long.
                    buyClient.getProduct(Long.parseLong(productId), new Callback<Product>() {
                        @Override
                        public void success(Product product) {

                            // The URL is cached before the download starts, so rows bound after
                            // this point skip the product request.
                            productIdToProductImageUrl.put(productId, product.getFirstImageUrl());

                            // Each bind starts a separate download, even for a cached URL.
                            new ImageDownloaderTask(lineItemImageView).execute(productIdToProductImageUrl.get(productId));
                        }

                        @Override
                        public void failure(BuyClientError error) {
                            Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                        }
                    });
                }
                else {
                    new ImageDownloaderTask(lineItemImageView).execute(productIdToProductImageUrl.get(productId));
                }

                StringBuilder sb = new StringBuilder();
                sb.append(lineItem.getTitle());
                // Example: title "Shirt" with variant "Large" gives "Shirt - Large"; an empty
                // variant title leaves just "Shirt".
                if (lineItem.getVariantTitle().length() > 0) {
                    sb.append(" - ");
                    sb.append(lineItem.getVariantTitle());
                }
                lineItemTitleTextView.setText(sb.toString());

                lineItemQuantityView.setText("Quantity: " + lineItem.getQuantity());
                lineItemPriceTextView.setText(getString(R.string.shopifyCurrency, lineItem.getPrice()));

                // Unfulfilled is checked first; membership uses LineItem's equals against the
                // order's lists.
                if (unfulfilled.contains(lineItem)) {
                    lineItemFulfilledTextView.setText(getString(R.string.shopifyOrderStatusUnfulfilled));
                }
                else if (fulfilled.contains(lineItem)) {
                    lineItemFulfilledTextView.setText(getString(R.string.shopifyOrderStatusFulfilled));
                }
            }

            return convertView;

        }
    }

    /**
     * Downloads one image off the main thread and sets it on an ImageView if that view still
     * exists.
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so a pending download does not keep a discarded row view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public ImageDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first parameter, the image URL, is used.
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task discards its bitmap, leaving the image view unchanged.
            if (isCancelled()) {
                bitmap = null;
            }

            ImageView imageView = imageViewReference.get();

            // Nothing is set when the view has been collected or the download returned null.
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Runs on the background thread of ImageDownloaderTask.
     */
    private Bitmap downloadBitmap(String urlString) {
        try {
            URL url = new URL(urlString);
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes the full image, not just its bounds.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(url.openStream(), null, options);

            if (bitmap != null) {
                // Scaled so its longer side is 500 px.
                bitmap = scaleBitmap(bitmap, 500, true);
            }

            if (bitmap != null) {
                return bitmap;
            }

        } catch (Exception e) {
            // Any failure, such as a malformed URL, a network error or a decode error, is logged
            // and yields null.
            Log.w("ImageDownloader", "Error downloading image from " + urlString);
        }

        return null;
    }

    public static Bitmap scaleBitmap(Bitmap realImage, float maxImageSize, boolean filter) {
        // Scales so the longer side equals maxImageSize while keeping the aspect ratio; smaller
        // images are enlarged too. Example: 1000×250 gives ratio min(0.5, 2) = 0.5 and a 500×125
        // result, while 100×50 gives ratio 5 and 500×250.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    private void closeKeyboard() {
        // Hides the keyboard for the focused view, if any.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Styles the in-layout fake toolbar to match the app's navigation bar and wires its back
     * button to close the dialog.
     */
    private void setupToolbar() {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);

        // Title color comes from the module's own setting, looked up with this fragment's
        // view-controller and module identifiers.
        int fontColor = EAVirtualApp.getColorFromAppSetting(
                mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier,
                        mModuleIdentifier, "UITextAttributeTextColor")
        );


        // A white tint gets a bottom-border drawable instead of a flat white bar.
        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        }
        else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }

        fakeToolbarTitle.setTextColor(fontColor);

        // Title follows the section flag set in onCreateView.
        if (orderStatus) {
            fakeToolbarTitle.setText(getString(R.string.shopifyAccountOrderStatusTitle));
        }
        else if (changePassword) {
            fakeToolbarTitle.setText(getString(R.string.shopifyAccountChangePasswordTitle));
        }
        else if (changeUserInfo) {
            fakeToolbarTitle.setText(getString(R.string.shopifyAccountChangeProfileInfoTitle));
        }

        // The fake toolbar copies the height of the activity's toolbar at the moment this runs.
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();

        LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        // Tints with luminance of 130 or less get the white back arrow, brighter ones the black
        // arrow.
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        }
        else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Back closes the dialog after the shared debounce check.
                dismiss();
            }
        });
    }

    /**
     * The bundle becomes the fragment's arguments; its "extra" string picks the section in
     * onCreateView.
     */
    public static EAShopifyStoreNativeAccountModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeAccountModuleFragment frag = new EAShopifyStoreNativeAccountModuleFragment();
        frag.setArguments(b);
        return frag;
    }
}
