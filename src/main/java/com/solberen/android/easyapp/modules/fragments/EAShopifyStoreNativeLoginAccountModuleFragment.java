/*
 * Shows a login dialog for a store customer and signs them in through the Shopify Buy SDK's
 * BuyClient. That client exists only after dataReceived reports advanced checkout, and both the
 * login and password-recovery actions check for it first. A successful login stores the customer
 * and its token as Gson JSON in the default SharedPreferences, tells the target
 * EAMoreModuleFragment to re-check the customer, and closes the dialog. The forgot-password link
 * opens a popup that dims the main content while it is shown. Every click handler shares one
 * timestamp as a one-second debounce, and onCreateView must read the colors before setupToolbar,
 * which uses them.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeLoginAccountModule;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.AccountCredentials;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;

import java.util.regex.Pattern;

public class EAShopifyStoreNativeLoginAccountModuleFragment extends EASingleSectionListViewDialogFragment {
    /**
     * Null until dataReceived builds it; the login and recover handlers test it before each call.
     */
    private BuyClient buyClient;
    /**
     * Default application name passed to the BuyClient builder, replaced by a stored "mStoreName"
     * preference when one exists.
     */
    private String mStoreName = "shopify";
    /**
     * Shop name from the widget with ".myshopify.com" appended, e.g. "acme" becomes
     * "acme.myshopify.com".
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    private TabLayout tabLayout;
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@" +
                                                     "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                                                     "(" +
                                                     "\\." +
                                                     "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                                                     ")+");
    private EditText emailAddress;
    private EditText password;
    private TextView loginErrorMessage;
    /**
     * Shared by every click handler: a tap on any control within 1000 ms of the last accepted tap
     * on any other is dropped.
     */
    private long mLastClickTime;

    /**
     * Rebuilt on each forgot-password tap; the field lets the close and confirmation buttons
     * dismiss the current popup.
     */
    private PopupWindow recoverPasswordPopupWindow;
    /**
     * Set in onCreateView; setupToolbar and the popup code look views up in it, so they only work
     * after inflation.
     */
    private View view;
    /**
     * The three colors stay 0 until onCreateView reads them from the app settings.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, as is the tab layout, so both are in place when the base
        // class runs.
        mAlwaysShowHomeArrowOverride = true;

        // Needs the activity to host a ViewPager with this id whose adapter is a
        // TabLayoutPagerAdapter; a missing view or other adapter type throws here.
        ViewPager vp = getActivity().findViewById(R.id.tablayout_viewpager);
        EABaseFragment.TabLayoutPagerAdapter adapter = (EABaseFragment.TabLayoutPagerAdapter)vp.getAdapter();
        tabLayout = adapter.getTablayout();
        tabLayout.setPadding(0,0,0,0);

        super.onCreate(savedInstanceState);
    }

    /**
     * Scales by densityDpi / 160 and truncates, e.g. 10 dp at 480 dpi gives 3 × 10 = 30 px and at
     * 240 dpi gives 15 px.
     */
    public int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) ((metrics.densityDpi / 160f) * dp);
        return px;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container.
        view = inflater.inflate(getLayoutId(), container, false);

        FrameLayout loginFrameLayout = view.findViewById(R.id.shopify_login_frame_layout);
        // The foreground is the dimming overlay: it stays invisible here and the recover popup
        // raises it to 180.
        loginFrameLayout.getForeground().setAlpha(0);

        // set navbar color;
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        // The tint colour is also compared against white in setupToolbar and passed to the
        // luminance check there.
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        // Runs after the color reads above, since setupToolbar uses navbarTintColor.
        closeKeyboard();
        setupToolbar();
        loginErrorMessage = view.findViewById(R.id.login_account_error);
        emailAddress = view.findViewById(R.id.login_email);
        // Leaving the field checks the trimmed text, marking it when empty or when it fails the
        // pattern; gaining focus always clears the mark.
        emailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    String emailText = ((EditText)v).getText().toString().trim();
                    if(emailText.length() == 0 || !EMAIL_ADDRESS_PATTERN.matcher(emailText).matches()) {
                        highlightEditText((EditText)v);
                    } else {
                        unhighlightEditText((EditText)v);
                    }
                } else {
                    unhighlightEditText((EditText)v);
                }
            }
        });

        password = view.findViewById(R.id.login_password);
        // Only emptiness after trimming is checked, so a password of spaces alone is marked.
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    String passwordText = ((EditText)v).getText().toString().trim();
                    if(passwordText.length() == 0) {
                        highlightEditText((EditText)v);
                    } else {
                        unhighlightEditText((EditText)v);
                    }
                } else {
                    unhighlightEditText((EditText)v);
                }
            }
        });

        TextView tv = view.findViewById(R.id.forgot_password_link);
        // OR keeps the existing paint flags and adds the underline.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                int width = dm.widthPixels;

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View recoverPasswordView = inflater.inflate(R.layout.shopify_reset_password_popup, null);
                // The popup is 92% of the screen width, e.g. 1080 px gives 993 px after
                // truncation, and its height wraps the content.
                recoverPasswordPopupWindow = new PopupWindow(recoverPasswordView, (int)(width * .92), LinearLayout.LayoutParams.WRAP_CONTENT);
                // Lets the soft keyboard open for the email field inside the popup.
                recoverPasswordPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                recoverPasswordPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                recoverPasswordPopupWindow.setFocusable(true);
                recoverPasswordPopupWindow.setFocusable(true);
                recoverPasswordPopupWindow.update();

                final FrameLayout mainContent = view.findViewById(R.id.shopify_login_frame_layout);
                // Dims the main content to 180 of 255; the dismiss listener below resets it to 0
                // whichever way the popup closes.
                mainContent.getForeground().setAlpha(180);

                ImageView closeButton = recoverPasswordView.findViewById(R.id.recover_password_close_button);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link tap that opened the popup set mLastClickTime, so closing within
                        // a second of opening is ignored.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        recoverPasswordPopupWindow.dismiss();
                    }
                });
                recoverPasswordPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mainContent.getForeground().setAlpha(0);
                    }
                });

                Button passwordIsResetButton = recoverPasswordView.findViewById(R.id.recover_password_email_sent_button);
                // Rounded 10 dp background in the navbar button color, with the table cell color
                // used in place of white; the same drawable also backs the recover button.
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(convertDpToPixel(10, getContext()));
                gd.setColor(navbarButtonColor);
                if(navbarButtonColor == Color.WHITE) {
                    gd.setColor(tableCellBackgroundColor);
                }
                passwordIsResetButton.setBackground(gd);
                passwordIsResetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        recoverPasswordPopupWindow.dismiss();
                    }
                });

                // The form and the confirmation share the popup; a successful recovery swaps which
                // one is visible.
                final LinearLayout resetPasswordView = recoverPasswordView.findViewById(R.id.reset_password_view);
                final LinearLayout passwordIsResetView = recoverPasswordView.findViewById(R.id.password_is_reset_view);

                final EditText recoverPasswordEmail = recoverPasswordView.findViewById(R.id.forgot_password_email_address);
                recoverPasswordEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {

                    }
                });

                final Button recoverPasswordButton = recoverPasswordView.findViewById(R.id.recover_password_button);
                recoverPasswordButton.setBackground(gd);
                recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Not trimmed, so a leading or trailing space fails the pattern.
                        String emailEntered = recoverPasswordEmail.getText().toString();
                        // Bad input turns the description red with the valid-email text and leaves
                        // the popup open.
                        if(null==emailEntered || emailEntered.length() <= 0 || !EMAIL_ADDRESS_PATTERN.matcher(emailEntered).matches()) {
                            TextView recoverPasswordDescription = recoverPasswordView.findViewById(R.id.recover_password_description);
                            recoverPasswordDescription.setText(R.string.recoverPasswordValidEmailText);
                            recoverPasswordDescription.setTextColor(Color.RED);
                        } else if (buyClient != null) {
                            // buyClient is built only in dataReceived when advanced checkout is
                            // on; until then a tap does nothing.
                            buyClient.recoverPassword(emailEntered, new Callback<Void>() {
                                @Override
                                public void success(Void dummyResponse) {
                                    // Hides the form and shows the confirmation, whose button only
                                    // dismisses the popup.
                                    resetPasswordView.setVisibility(View.GONE);
                                    passwordIsResetView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void failure(final BuyClientError error) {
                                    // A failed request shows the same red text as bad input and
                                    // logs the error body, written as "null" when there is none.
                                    TextView recoverPasswordDescription = recoverPasswordView.findViewById(R.id.recover_password_description);
                                    recoverPasswordDescription.setText(R.string.recoverPasswordValidEmailText);
                                    recoverPasswordDescription.setTextColor(Color.RED);
                                    Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                                }
                            });
                        }

                    }
                });
            }
        });

        // The create-account link hands off to the target fragment; see openCreateAccountModule.
        tv = view.findViewById(R.id.create_account_link);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                openCreateAccountModule();
            }
        });

        Button loginButton = view.findViewById(R.id.login_button);
        // Same rounded background as the popup buttons, built as a separate drawable.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(convertDpToPixel(10, getContext()));
        gd.setColor(navbarButtonColor);
        if(navbarButtonColor == Color.WHITE) {
            gd.setColor(tableCellBackgroundColor);
        }
        loginButton.setBackground(gd);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                //Close keyboard
                View currentFocused = getActivity().getCurrentFocus();
                if (currentFocused != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocused.getWindowToken(), 0);
                }

                // Without a buyClient (see dataReceived) a tap does nothing.
                if(passesPreVal() && buyClient != null) {
                    // Clears any message left by an earlier failed attempt before the new request.
                    loginErrorMessage.setVisibility(View.GONE);
                    // Credentials use the raw field text, untrimmed.
                    AccountCredentials accountCredentials = new AccountCredentials(emailAddress.getText().toString(), password.getText().toString());
                    buyClient.loginCustomer(accountCredentials, new Callback<Customer>() {
                        @Override
                        public void success(Customer customer) {
                            // A dialog closed before the answer came has no context left to save
                            // to; the user can sign in again.
                            if (getActivity() == null) {
                                return;
                            }
                            saveCustomer(customer);

                            // The token comes from the client, as the callback delivers only the
                            // Customer.
                            CustomerToken ct = buyClient.getCustomerToken();
                            saveCustomerToken(ct);

                            // The target fragment must be an EAMoreModuleFragment. Both
                            // preferences are saved with apply, which updates the in-memory values
                            // at once, so checkForCustomer can read them.
                            EAMoreModuleFragment parent = (EAMoreModuleFragment)getTargetFragment();
                            parent.checkForCustomer();
                            // The answer may come after the app went to the background.
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void failure(BuyClientError error) {
                            // Show the login error message
                            loginErrorMessage.setVisibility(View.VISIBLE);
                            // The message stays visible until the next valid attempt hides it.
                            Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                        }
                    });
                }
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // An empty full-size RelativeLayout is the dialog's initial content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        // The window is set to fill the screen, with a solid background and a custom animation
        // style.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        }

        return dialog;
    }

    /**
     * Arguments are attached before the fragment is added, as Fragment.setArguments requires.
     */
    public static EAShopifyStoreNativeLoginAccountModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeLoginAccountModuleFragment frag = new EAShopifyStoreNativeLoginAccountModuleFragment();
        frag.setArguments(b);

        return frag;
    }

    @Override
    public void onStart() {
        // Module id and class name are set before super.onStart runs.
        mModuleID = "61";
        this.mModuleClassName = "EAShopifyStoreNativeLoginAccountModule";

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on each resume, so the keyboard is hidden whenever the dialog returns to the
        // foreground.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Writes the token as Gson JSON under "customerToken", replacing any earlier value; apply
     * writes to disk in the background.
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
     * Same as saveCustomerToken but stores the customer under "customer".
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
     * The tab layout captured in onCreate, with its padding set to zero.
     */
    public TabLayout getTabLayout() {
        return  tabLayout;
    }

    @Override
    public void dataReceived(EAWidget widget) {
        if(widget != null) {
            boolean isAdvancedCheckout = ((EAShopifyStoreNativeLoginAccountModule)widget).getAdvancedCheckoutStatus();
            if(isAdvancedCheckout) {
                SHOP_BASE = ((EAShopifyStoreNativeLoginAccountModule)widget).getShop() + ".myshopify.com";
                API_KEY = ((EAShopifyStoreNativeLoginAccountModule)widget).getApiKey();
                APP_ID = ((EAShopifyStoreNativeLoginAccountModule)widget).getAppId();

                initializeBuyClient();
            }
        }
    }

    private void highlightEditText(EditText et) {
        // The field's grandparent must be a LinearLayout, as the error box goes on it.
        LinearLayout theParent = (LinearLayout)et.getParent().getParent();
        theParent.setBackgroundResource(R.drawable.validation_error_box);
    }

    private void unhighlightEditText(EditText et) {
        LinearLayout theParent = (LinearLayout)et.getParent().getParent();
        theParent.setBackgroundResource(R.drawable.cart_totals_box);
        // Unlike highlightEditText, this also rebuilds the activity's options menu.
        getActivity().invalidateOptionsMenu();
    }

    private void initializeBuyClient() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored store name is used only when the key exists; otherwise the current value is
        // kept.
        if(prefs.contains("mStoreName")) {
            mStoreName = prefs.getString("mStoreName", null);
        }
        // Built from the values set in dataReceived just before this call.
        buyClient = new BuyClientBuilder().shopDomain(SHOP_BASE).apiKey(API_KEY).appId(APP_ID).applicationName(mStoreName).build();
    }

    private boolean passesPreVal() {
        // Checks the raw text, where the focus listener checks the trimmed text.
        String emailText = emailAddress.getText().toString();
        String passwordText = password.getText().toString();
        if ((emailText.length() == 0)
            || (!EMAIL_ADDRESS_PATTERN.matcher(emailText).matches()) && passwordText.length()>0) {
            return false;
        }

        return true;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    @Override
    public int getLayoutId() {
        // The layout inflated by onCreateView.
        return R.layout.shopify_login;
    }

    private void openCreateAccountModule() {
        // The target fragment must be an EAMoreModuleFragment, or the cast throws.
        EAMoreModuleFragment parent = (EAMoreModuleFragment)getTargetFragment();
        parent.openCreateAccountModule();
    }

    private void closeKeyboard() {
        // This local shadows the view field. The keyboard is hidden only if some view has focus.
        View view = getActivity().getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setupToolbar() {
        RelativeLayout fakeToolbar = view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = view.findViewById(R.id.fake_back_button_image);

        // Read with this module's identifiers, while the three colors in onCreateView are read
        // with null identifiers.
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));

        // A white tint gets a bottom-border drawable instead of a flat fill.
        if(navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.shopifyLoginTitle));
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // Copies the activity toolbar's current height, which is 0 if the toolbar has not been
        // laid out yet.
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);
        // Tints at luminance 130 or below get a white back arrow; brighter tints get a black one.
        if(EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130.0) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Plain dismiss is used here, since a tap happens while the dialog is on screen,
                // unlike the login callback, which may arrive later.
                dismiss();
            }
        });
    }
}
