/*
 * Shows a full-screen dialog form that creates a Shopify customer account and then signs that
 * customer in. Store settings come in through dataReceived, which builds the BuyClient. The create
 * button runs preValidate, then createCustomer, then loginCustomer with the same email and
 * password. On success the customer and token are stored as Gson JSON in the default
 * SharedPreferences, the target fragment is told to look for the customer again, and every dialog
 * of the fragment manager is closed. Colors from the app settings are read in onCreateView before
 * the toolbar and button styling that use them.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeCreateAccountModule;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.AccountCredentials;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment whose widget fields are set in onCreateView, while its store fields are set in
 * dataReceived; the two can arrive in either order, and the create button checks that buyClient
 * exists.
 */
public class EAShopifyStoreNativeCreateAccountModuleFragment extends EASingleSectionListViewDialogFragment {
    private TextInputEditText emailAddress;
    private TextInputEditText password;
    private TextInputEditText confirmPassword;
    private TextInputEditText firstName;
    private TextInputEditText lastName;
    /**
     * Rebuilt on every accepted tap of the create button from the four field values at that
     * moment.
     */
    private AccountCredentials accountCredentials;
    private TextView createAccountError;
    /**
     * SHOP_BASE, API_KEY and APP_ID are set only when the module reports advanced checkout, and
     * stay null otherwise.
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    /**
     * Default application name for the BuyClient, replaced in initializeBuyClient when the default
     * preferences contain "mStoreName".
     */
    private String mStoreName = "shopify";
    /**
     * The three colors stay 0 until onCreateView reads them from the app settings.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    private View view;
    private TabLayout tabLayout;
    private BuyClient buyClient;
    /**
     * Shared by the create button and the back button, so a tap on either one blocks taps on both
     * for one second.
     */
    private long mLastClickTime;
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mAlwaysShowHomeArrowOverride = true;
        // Requires the hosting activity to hold a ViewPager with this id whose adapter is a
        // TabLayoutPagerAdapter; otherwise the lookup or the cast fails here.
        ViewPager vp = (ViewPager) getActivity().findViewById(R.id.tablayout_viewpager);
        EABaseFragment.TabLayoutPagerAdapter adapter = (EABaseFragment.TabLayoutPagerAdapter)vp.getAdapter();
        tabLayout =  adapter.getTablayout();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because setupToolbar finds its views through it, so this must run before
        // setupToolbar.
        view = inflater.inflate(getLayoutId(), container, false);
        // These color settings are read with null view controller and module identifiers, unlike
        // the font and body text colors, which pass this module's identifiers.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));
        // setupToolbar reads navbarTintColor, so it has to come after the color reads above.
        setupToolbar();

        closeKeyboard();

        createAccountError = (TextView) view.findViewById(R.id.create_account_error);
        emailAddress = (TextInputEditText) view.findViewById(R.id.create_username);
        // Losing focus marks the field when the trimmed text is empty or fails the email pattern;
        // gaining focus always clears the mark.
        emailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false){
                    String emailText = ((TextInputEditText) v).getText().toString().trim();
                    if (
                            (emailText.length() == 0) ||
                                    (!EMAIL_ADDRESS_PATTERN.matcher(emailText).matches())
                    ) {
                        highlightEditText((TextInputEditText) v);
                    } else {
                        unhighlightEditText((TextInputEditText) v);
                    }
                } else {
                    unhighlightEditText((TextInputEditText) v);
                }
            }
        });
        password = (TextInputEditText) view.findViewById(R.id.create_password);
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false){
                    String passwordText = ((TextInputEditText) v).getText().toString().trim();
                    // The trimmed length must reach 5: "abcd" is marked, "abcde" is not.
                    if (passwordText.length() < 5) {
                        highlightEditText((TextInputEditText) v);
                    } else {
                        unhighlightEditText((TextInputEditText) v);
                    }
                } else {
                    unhighlightEditText((TextInputEditText) v);
                }
            }
        });
        final Button showPasswordButton = (Button) view.findViewById(R.id.shopify_show_password_button);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The branch follows the button's current label, lowercased and compared with
                // "show"; any other label takes the hide branch.
                if (showPasswordButton.getText().toString().toLowerCase().equals("show")) {
                    showPasswordButton.setText(getString(R.string.binnysLoginHidePassword));
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Puts the caret back at the end of the text after the input type change.
                    password.setSelection(password.getText().length());
                } else {
                    showPasswordButton.setText(getString(R.string.binnysLoginShowPassword));
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setSelection(password.getText().length());
                }
            }
        });

        confirmPassword = (TextInputEditText) view.findViewById(R.id.create_confirm_password);
        // Same length rule as the password field; whether the two passwords match is checked only
        // in preValidate.
        confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false){
                    String passwordText = ((TextInputEditText) v).getText().toString().trim();
                    if (passwordText.length() < 5) {
                        highlightEditText((TextInputEditText) v);
                    } else {
                        unhighlightEditText((TextInputEditText) v);
                    }
                } else {
                    unhighlightEditText((TextInputEditText) v);
                }
            }
        });
        final Button showPasswordButtonConfirm = (Button) view.findViewById(R.id.shopify_show_password_button_repeat);
        showPasswordButtonConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (showPasswordButtonConfirm.getText().toString().toLowerCase().equals("show")) {
                    showPasswordButtonConfirm.setText(getString(R.string.binnysLoginHidePassword));
                    confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    confirmPassword.setSelection(confirmPassword.getText().length());
                } else {
                    showPasswordButtonConfirm.setText(getString(R.string.binnysLoginShowPassword));
                    confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmPassword.setSelection(confirmPassword.getText().length());
                }
            }
        });

        firstName = (TextInputEditText) view.findViewById(R.id.create_account_first_name);
        // Names only need to be non-empty after trimming.
        firstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false){
                    String firstNameText = ((TextInputEditText) v).getText().toString().trim();
                    if (firstNameText.length() == 0) {
                        highlightEditText((TextInputEditText) v);
                    } else {
                        unhighlightEditText((TextInputEditText) v);
                    }
                } else {
                    unhighlightEditText((TextInputEditText) v);
                }
            }
        });
        lastName = (TextInputEditText) view.findViewById(R.id.create_account_last_name);
        lastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false){
                    String lastNameText = ((TextInputEditText) v).getText().toString().trim();
                    if (lastNameText.length() == 0) {
                        highlightEditText((TextInputEditText) v);
                    } else {
                        unhighlightEditText((TextInputEditText) v);
                    }
                } else {
                    unhighlightEditText((TextInputEditText) v);
                }
            }
        });

        Button createButton = (Button) view.findViewById(R.id.create_account_button);
        // Rounded background for the create button, with a 10dp corner radius converted by
        // convertDpToPixel.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(convertDpToPixel(10f, getContext()));
        gd.setColor(navbarButtonColor);
        // A white navbar button color falls back to the table cell background color.
        if (navbarButtonColor == Color.WHITE) {
            gd.setColor(this.tableCellBackgroundColor);
        }
        createButton.setBackground(gd);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)  return;
                mLastClickTime = SystemClock.elapsedRealtime();

                // Hides the soft keyboard from whichever view has focus before the request starts.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // buyClient is built only in dataReceived when advanced checkout is on; until then a
                // tap does nothing.
                if (preValidate() && buyClient != null) {
                    accountCredentials = new AccountCredentials(
                            emailAddress.getText().toString(),
                            password.getText().toString(),
                            firstName.getText().toString(),
                            lastName.getText().toString()
                    );

                    // createCustomer only makes the account; the nested loginCustomer call is what
                    // yields the customer token stored below.
                    buyClient.createCustomer(accountCredentials, new Callback<Customer>() {
                        @Override
                        public void success(Customer response) {

                            // Email and password are read again from the fields when the callback
                            // runs, not reused from accountCredentials.
                            final AccountCredentials loginCreds = new AccountCredentials(
                                    emailAddress.getText().toString(),
                                    password.getText().toString()
                            );

                            buyClient.loginCustomer(loginCreds, new Callback<Customer>() {
                                @Override
                                public void success(Customer customer) {
                                    // A dialog closed before the answer came has no context left
                                    // to save to; the account exists and the user can sign in.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    saveCustomer(customer);
                                    // The token is read from the client after the login succeeds
                                    // and stored next to the customer.
                                    CustomerToken token = buyClient.getCustomerToken();
                                    saveCustomerToken(token);
                                    // The caller must have set an EAMoreModuleFragment as target
                                    // fragment; any other target fails the cast, and a missing one
                                    // throws on the next line.
                                    EAMoreModuleFragment parent = (EAMoreModuleFragment) getTargetFragment();
                                    parent.checkForCustomer();
                                    // Every DialogFragment of this fragment manager is closed,
                                    // not only this one, so stacked login or account dialogs go
                                    // away together.
                                    dismissAllDialogs(getFragmentManager());
                                    dismiss();
                                }

                                @Override
                                public void failure(BuyClientError buyClientError) {
                                    // A failed login after a successful create only logs the body;
                                    // the form shows nothing.
                                    Log.e("ERROR", String.valueOf(buyClientError.getRetrofitErrorBody()));
                                }
                            });

                        }

                        @Override
                        public void failure(BuyClientError error) {
                            // A dialog closed before the answer came has nothing to show it on.
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                // The error body is read as {"errors":{"customer":{...}}}; a body
                                // without that shape, or none (a network error), throws
                                // JSONException and the inline error text is shown instead of an
                                // alert.
                                JSONObject errorJSON = new JSONObject(String.valueOf(error.getRetrofitErrorBody()));
                                // Kept when neither "base" nor "email" is present, or when the
                                // chosen array is empty.
                                String message = "There was an error";

                                JSONObject customerError = errorJSON.getJSONObject("errors").getJSONObject("customer");
                                JSONArray upperJSONArray = new JSONArray();

                                // "base" wins over "email": for
                                // {"errors":{"customer":{"email":[{"message":"X"}]}}} the alert
                                // shows "X".
                                if (!customerError.isNull("base")) {
                                    upperJSONArray = customerError.getJSONArray("base");
                                } else if (!customerError.isNull("email")) {
                                    upperJSONArray = customerError.getJSONArray("email");
                                }

                                // The last listed error message is the one shown
                                for( int i = 0; i < upperJSONArray.length(); i++){
                                    message = upperJSONArray.getJSONObject(i).getString("message");
                                }

                                // The alert is built only after the error body has been parsed, so
                                // a parse failure never shows a half-built alert.
                                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                alert.setTitle("Submission Error")
                                        .setMessage(message);
                                alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = alert.create();
                                dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        // The OK button uses the tint color, or the cell
                                        // background when the tint is white, and takes its text
                                        // color from the body text color setting.
                                        Button positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                                        if (navbarTintColor != Color.WHITE) {
                                            positiveButton.setBackgroundColor(navbarTintColor);
                                        } else {
                                            positiveButton.setBackgroundColor(tableCellBackgroundColor);
                                        }
                                        positiveButton.setTextColor(EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EAViewControllerBodyTextColor")));
                                    }
                                });
                                dialog.show();
                            } catch (JSONException e) {
                                // Reached for any error body that isn't shaped as expected, so the
                                // user still sees the general account error inline.
                                createAccountError.setText(R.string.createAccountError);
                                createAccountError.setVisibility(View.VISIBLE);
                                Log.e("ERROR", e.getMessage());
                                Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                            }
                        }
                    });
                }
            }
        });
        return view;
    }

    /**
     * Scales by densityDpi over 160 and truncates: at 480 dpi, 10dp gives 480 / 160 × 10 = 30 px.
     */
    public int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (metrics.densityDpi / 160f * dp);
        return px;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // An empty placeholder root; DialogFragment later puts the view from onCreateView into
        // this dialog.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            // Yellow window background, full-width and full-height layout, and a custom window
            // animation; all skipped if the dialog has no window.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        }
        return dialog;
    }

    /**
     * Factory that attaches the given arguments bundle before the fragment is shown.
     */
    public static  EAShopifyStoreNativeCreateAccountModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeCreateAccountModuleFragment frag = new  EAShopifyStoreNativeCreateAccountModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onStart() {
        // Module id and class name are assigned before super.onStart so they are already set when
        // the base class's onStart runs.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeCreateAccountModule";
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks that the soft keyboard stay hidden each time the fragment resumes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        // No HTML rendering for this module.
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.shopify_create_account;
    }

    /**
     * The widget must be an EAShopifyStoreNativeCreateAccountModule; null is ignored, and without
     * advanced checkout buyClient stays null, so the create button does nothing.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        if (widget != null) {
            boolean isAdvancedCheckout = ((EAShopifyStoreNativeCreateAccountModule) widget).getAdvancedCheckoutStatus();
            if (isAdvancedCheckout) {
                // The shop name becomes the domain, for example "acme" gives "acme.myshopify.com".
                SHOP_BASE = ((EAShopifyStoreNativeCreateAccountModule) widget).getShop() + ".myshopify.com";
                API_KEY = ((EAShopifyStoreNativeCreateAccountModule) widget).getApiKey();
                APP_ID = ((EAShopifyStoreNativeCreateAccountModule) widget).getAppId();
                initializeBuyClient();
            }
        }
    }

    /**
     * Colors the field's grandparent, which must be a LinearLayout or the cast fails.
     */
    private void highlightEditText(TextInputEditText et) {
        LinearLayout theParent = (LinearLayout) et.getParent().getParent();
        theParent.setBackgroundResource(R.drawable.validation_error_box);
    }

    private void unhighlightEditText(TextInputEditText et) {
        LinearLayout theParent = (LinearLayout) et.getParent().getParent();
        theParent.setBackgroundResource(R.drawable.cart_totals_box);
        // Also rebuilds the activity's options menu on each unmark.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Needs SHOP_BASE, API_KEY and APP_ID from dataReceived, which is the only caller.
     */
    private void initializeBuyClient() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs.contains("mStoreName")) {
            mStoreName = prefs.getString("mStoreName", null);
        }
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId(APP_ID)
                .applicationName(mStoreName)
                .build();
    }

    /**
     * Hides the old error, then runs four checks in order: both password lengths, the passwords
     * matching, the email pattern, and both names. The first check that fails shows its message
     * and returns false. Text isn't trimmed here, so "abcd"/"abcd" stops at the length check
     * before matching is tested.
     */
    private boolean preValidate() {
        this.createAccountError.setVisibility(View.GONE);
        if (this.password.getText().toString().length() < 5 || this.confirmPassword.getText().toString().length() < 5) {
            this.createAccountError.setText(R.string.createAccountErrorPasswordLength);
            this.createAccountError.setVisibility(View.VISIBLE);
            return false;
        } else if (!this.password.getText().toString().equals(this.confirmPassword.getText().toString())) {
            this.createAccountError.setText(R.string.createAccountErrorPasswordMatch);
            this.createAccountError.setVisibility(View.VISIBLE);
            return false;
        } else if (!EMAIL_ADDRESS_PATTERN.matcher(this.emailAddress.getText().toString()).matches()) {
            this.createAccountError.setText(R.string.createAccountErrorValidEmail);
            this.createAccountError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.firstName.getText().toString().length() == 0 || this.lastName.getText().toString().length() == 0) {
            this.createAccountError.setText(R.string.createAccountError);
            this.createAccountError.setVisibility(View.VISIBLE);
            return false;
        } else {
            return true;
        }

    }

    /**
     * Stores the token as Gson JSON under "customerToken"; apply() writes it to disk in the
     * background.
     */
    private void saveCustomerToken(CustomerToken ct) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(ct);
        editor.putString("customerToken", json);
        editor.apply();
    }

    /**
     * Same storage pattern as saveCustomerToken, under the key "customer".
     */
    private void saveCustomer(Customer customer) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(customer);
        editor.putString("customer", json);
        editor.apply();
    }

    /**
     * Hides the keyboard only when some view in the activity has focus.
     */
    private void closeKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setupToolbar() {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);
        // Unlike the colors read in onCreateView, this one is looked up with this module's view
        // controller and module identifiers.
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));

        // A white tint gets a bottom border drawable instead of a flat fill, keeping the bar set
        // apart from a white page.
        if (this.navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.createAccount));
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The fake bar takes the activity toolbar's current height, which is 0 if that toolbar
        // hasn't been laid out yet.
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);
        // A tint luminance of 130 or less picks the first arrow drawable, and anything brighter
        // picks the second.
        if (EAUtils.calculateLuminanceOfAColor(this.navbarTintColor) <= 130) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same one-second guard and timestamp as the create button.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)  return;
                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });
    }

    /**
     * Dismisses every DialogFragment the manager holds, this one included; getFragments can be
     * null, and dismissAllowingStateLoss still works after state has been saved.
     */
    public void dismissAllDialogs(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    DialogFragment dialogFragment = (DialogFragment) fragment;
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }
    }
}
