package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreCheckoutNameModule;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class EABinnysStoreCheckoutNameModuleDialogFragment extends EASingleSectionListViewDialogFragment {

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+"
    );
    private EAProgressViewController mProgressViewController;
    private View view;

    /**
     * Theme colors stay 0 until onCreateView reads them from the app settings.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;

    private TextInputEditText checkoutNameEmailInput;
    private TextInputEditText checkoutNamePhoneInput;
    private TextInputEditText checkoutNameFullNameInput;

    private TextView checkoutNameEmailError;
    private TextView checkoutNamePhoneError;
    private TextView checkoutNameFullNameError;

    private Button checkoutNameContinueButton;

    /**
     * Shared by the Continue and back buttons, so a tap on either blocks both for 1000 ms. A
     * Continue tap at 5000 ms makes a back tap at 5600 ms a no-op.
     */
    private long mLastClickTime = 0;

    private String apiUrl;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned to the field before setupToolbar runs, because setupToolbar looks up its views
        // through this field.
        view = inflater.inflate(this.getLayoutId(), container, false);

        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(
                this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                        null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(
                this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                        null, null, "EANavigationBarTintColor"));
        // All three colors are read before setupToolbar and the listeners run, since those use
        // navbarTintColor and tableCellBackgroundColor.
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(
                this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                        null, null, "EATableCellBackgroundColor"));

        closeKeyboard();

        this.mParentActivity.sendTrackerScreen("Binnys_FullNameEmailNumber");

        //setup toolbar
        setupToolbar();

        checkoutNameFullNameInput = (TextInputEditText)view.findViewById(R.id.binnys_full_name_input);
        checkoutNameEmailInput = (TextInputEditText)view.findViewById(R.id.binnys_email_input);
        checkoutNamePhoneInput = (TextInputEditText)view.findViewById(R.id.binnys_phone_input);

        checkoutNameFullNameError = (TextView)view.findViewById(R.id.binnys_full_name_input_error);
        checkoutNameEmailError = (TextView)view.findViewById(R.id.binnys_email_input_error);
        checkoutNamePhoneError = (TextView)view.findViewById(R.id.binnys_phone_input_error);

        checkoutNameEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {

                    // change border
                    LinearLayout container = (LinearLayout) (v.getParent().getParent());
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        // While focused, the hint takes the theme's cell color; on blur it reverts
                        // to a fixed color.
                        setInputTextLayoutColor(em, tableCellBackgroundColor);
                    }

                } else {
                    LinearLayout container = (LinearLayout) (v.getParent().getParent());
                    if (container != null) {
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                        // Mirrors the email test in checkoutNamePreValidate, so the error text
                        // matches why Continue is disabled.
                        if (em.getText().toString().length() > 0
                                && EMAIL_ADDRESS_PATTERN.matcher(em.getText().toString()).matches()) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            checkoutNameEmailError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            checkoutNameEmailError.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });
        checkoutNameEmailInput.addTextChangedListener(checkoutNameFilterTextWatcher);

        checkoutNameFullNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {
                    // Changes the activity's window, not the dialog's: panning while the name
                    // field has focus, and no adjustment after it loses focus.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                    // change border
                    LinearLayout container = (LinearLayout) (v.getParent().getParent());
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor(em, tableCellBackgroundColor);
                    }

                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                    LinearLayout container = (LinearLayout) (v.getParent().getParent());
                    if (container != null) {
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                        // A name counts as complete only if it holds a space. "Ann" shows the
                        // error, "Ann Lee" does not, and a lone " " also passes.
                        if (em.getText().toString().length() > 0 && em.getText().toString().contains(" ")) {
                            checkoutNameFullNameError.setVisibility(View.GONE);
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            checkoutNameFullNameError.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });
        checkoutNameFullNameInput.addTextChangedListener(checkoutNameFilterTextWatcher);

        checkoutNamePhoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextInputEditText em = (TextInputEditText) v;
                if (hasFocus) {

                    // change border
                    LinearLayout container = (LinearLayout) (v.getParent().getParent());
                    if (container != null) {
                        container.setBackgroundResource(R.drawable.binnys_input_item_active);
                        setInputTextLayoutColor(em, tableCellBackgroundColor);
                    }

                } else {

                    LinearLayout container = (LinearLayout) (v.getParent().getParent());
                    if (container != null) {
                        setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                        // Any non-empty phone text is accepted; no format is checked.
                        if (em.getText().toString().length() > 0) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                            checkoutNamePhoneError.setVisibility(View.GONE);
                        } else {
                            container.setBackgroundResource(R.drawable.binnys_input_item);
                            checkoutNamePhoneError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        checkoutNamePhoneInput.addTextChangedListener(checkoutNameFilterTextWatcher);

        checkoutNameContinueButton = (Button)view.findViewById(R.id.binnys_name_continue_button);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(10));
        // Starts in the disabled style; checkoutNamePreValidate swaps in the theme color once all
        // fields are valid.
        shape.setColor(Color.parseColor("#696969"));
        checkoutNameContinueButton.setBackground(shape);
        checkoutNameContinueButton.setEnabled(false);


        checkoutNameContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap within 1000 ms of the last accepted tap on this button or the back
                // button.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                openCheckoutConfirmDialogFragment(
                        checkoutNameFullNameInput.getText().toString(),
                        checkoutNameEmailInput.getText().toString(),
                        checkoutNamePhoneInput.getText().toString()
                );
            }
        });

        return view;
    }

    @Override
    public void onStart() {



        // Assigned before super.onStart(), so both values are already set when the base class's
        // onStart runs.
        this.mModuleID = "93";
        this.mModuleClassName = "EABinnysStoreCheckoutNameModule";
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Placeholder content; DialogFragment later replaces it with the view returned from
        // onCreateView.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            // The layout is set to MATCH_PARENT on both axes, so the dialog fills the screen
            // instead of showing as a small window.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }
        return dialog;
    }

    /**
     * The Bundle becomes the fragment's arguments, so it survives fragment re-creation.
     */
    public static EABinnysStoreCheckoutNameModuleDialogFragment newInstance(Bundle b) {
        EABinnysStoreCheckoutNameModuleDialogFragment frag = new EABinnysStoreCheckoutNameModuleDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // A null widget leaves any earlier apiUrl in place. A non-null widget is cast to the
        // module type, so any other widget type throws ClassCastException.
        if (widget != null) {
            this.apiUrl = ((EABinnysStoreCheckoutNameModule) widget).getApiUrl();
        }
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.binnys_guest_checkout_name;
    }


    /**
     * Attached to all three inputs; each text change re-checks the whole form, not just the field
     * that changed.
     */
    private TextWatcher checkoutNameFilterTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s,
                                  int start, int before, int count) {

            checkoutNamePreValidate();

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Enables Continue only if the email is non-empty and matches EMAIL_ADDRESS_PATTERN, the name
     * is non-empty and contains a space, and the phone is non-empty. Each call builds a new
     * rounded background in either the theme color or the disabled color.
     */
    public void checkoutNamePreValidate() {

        String emailText = checkoutNameEmailInput.getText().toString();

        if( emailText.length() > 0
                && EMAIL_ADDRESS_PATTERN.matcher(emailText).matches()
                && checkoutNameFullNameInput.getText().length() > 0
                && checkoutNameFullNameInput.getText().toString().contains(" ")
                && checkoutNamePhoneInput.getText().length() > 0
                ) {
            checkoutNameContinueButton.setEnabled(true);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dpToPx(10));
            shape.setColor(tableCellBackgroundColor);
            checkoutNameContinueButton.setBackground(shape);
        } else {
            checkoutNameContinueButton.setEnabled(false);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dpToPx(10));
            shape.setColor(Color.parseColor("#696969"));
            checkoutNameContinueButton.setBackground(shape);
        }

    }

    /**
     * Hides the soft keyboard only if some view in the activity has focus; otherwise it does
     * nothing.
     */
    private void closeKeyboard(){
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout fakeToolbar = (RelativeLayout)view.findViewById(R.id.binnys_fake_toolbar);
        fakeToolbar.setBackgroundColor(navbarTintColor);
        LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        LinearLayout fakeBackButton = (LinearLayout)view.findViewById(R.id.binnys_fake_back_button);
        // Uses the same debounce as Continue, then hides the keyboard before dismissing the
        // dialog.
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                closeKeyboard();
                dismiss();
            }
        });

        TextView fakeToolbarTitle = (TextView)view.findViewById(R.id.binnys_fake_toolbar_title);
        String currentStoreName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("binnysCurrentStoreName", null);
        // The store name comes from default shared preferences. If the key is absent, string
        // concatenation yields the text "null" followed by " Checkout".
        fakeToolbarTitle.setText(currentStoreName + " Checkout");

    }

    public void setInputTextLayoutColor(EditText editText, @ColorInt int color) {
        // The TextInputLayout holds its EditText in an inner frame, so it is the EditText's
        // grandparent.
        TextInputLayout til = (TextInputLayout) editText.getParent().getParent();
        try {
            // Reaches private TextInputLayout fields by reflection and gives both the default and
            // focused hint colors a one-entry ColorStateList holding the given color. If a field
            // is missing, the exception is printed and the colors stay unchanged.
            Field fDefaultTextColor = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
            fDefaultTextColor.setAccessible(true);
            fDefaultTextColor.set(til, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));
            Field fFocusedTextColor = TextInputLayout.class.getDeclaredField("focusedTextColor");
            fFocusedTextColor.setAccessible(true);
            fFocusedTextColor.set(til, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by the screen's horizontal dpi over the 160 dpi baseline. With xdpi 320,
        // dpToPx(10) gives round(10 * 2.0) = 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private void openCheckoutConfirmDialogFragment(String fullname, String email, String phone) {
        Bundle bundle = new Bundle();
        // The confirm dialog receives the values under the keys ccFullName, ccEmail and
        // ccPhoneNumber.
        bundle.putString("ccFullName", fullname);
        bundle.putString("ccEmail", email);
        bundle.putString("ccPhoneNumber", phone);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EABinnysStoreCheckoutConfirmModuleDialogFragment binnysStoreCheckoutConfirmModuleDialogFragment = EABinnysStoreCheckoutConfirmModuleDialogFragment.newInstance(bundle);
        // Sets this fragment as the target with request code 1, so the confirm dialog can reach it
        // through getTargetFragment().
        binnysStoreCheckoutConfirmModuleDialogFragment.setTargetFragment(this, 1);
        binnysStoreCheckoutConfirmModuleDialogFragment.show(fm, "checkoutconfirm");
    }

}
