/*
 * Collects a payment card in a full-screen dialog and exchanges it for a Shopify payment token on
 * an existing checkout. When dataReceived gets the module widget for an advanced checkout, a
 * BuyClient is built and the Checkout named by the checkoutToken argument is loaded in the
 * background; later the Next or Done button builds a CreditCard from the four fields and passes
 * it, with that Checkout, to storeCreditCard. Text watchers format the card number and expiry
 * while the user types, and focus listeners and the validate methods mark bad fields by swapping
 * the background of each field's grandparent layout. The fromCheckoutSummary argument chooses the
 * toolbar: Next opens a summary dialog carrying the new token, while Done hands the token back to
 * the target summary fragment and closes. A card.io scan can fill all four fields at once, and
 * every button in the file shares one one-second tap debounce.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.fragments.helpers.CreditCardEditText;
import com.solberen.android.easyapp.base.fragments.helpers.Luhn;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeCreditCardModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.PaymentToken;

import io.card.payment.CardIOActivity;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Create it through newInstance or setArguments: onCreateView reads storeName, checkoutToken,
 * sameAsShipping and fromCheckoutSummary from the arguments, and it only builds a toolbar when
 * arguments are present.
 */
public class EAShopifyStoreNativeCreditCardModuleFragment extends EASingleSectionListViewDialogFragment {

    private View view;

    /**
     * Built only in initializeBuyClient, so it stays null unless dataReceived sees an
     * advanced-checkout widget; both submit handlers call storeCreditCard on it.
     */
    private BuyClient buyClient;
    /**
     * Taken from the storeName argument; used as the BuyClient application name and forwarded
     * unchanged to the summary fragment.
     */
    private String mStoreName = null;
    /**
     * SHOP_BASE, API_KEY and APP_ID are filled only by dataReceived, just before
     * initializeBuyClient reads them to build the client.
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    /**
     * Argument that names the checkout; getCheckout resolves it into mCheckout.
     */
    private String checkoutToken;
    /**
     * Set asynchronously by the getCheckout success callback; storeCreditCard receives it and both
     * summary routes send on its token.
     */
    private Checkout mCheckout;
    /**
     * Customer token restored from shared preferences; it is attached to the BuyClient only while
     * its expiry lies in the future.
     */
    private CustomerToken token;
    /**
     * Read from the arguments and passed through to the summary fragment without being used here.
     */
    private boolean sameAsShipping;

    private CreditCardEditText cardNumber;
    private EditText nameOnCard;
    private EditText expirationDate;
    private EditText cvv;
    /**
     * nextItem is looked up only by setupCreditCardActionBar and doneItem only by
     * setupFromCheckoutSummaryActionBar, so at most one of them is set for a given instance.
     */
    private TextView nextItem;
    private TextView doneItem;

    /**
     * Holds the card last submitted; after a successful store its number supplies the last four
     * digits sent to the summary.
     */
    private CreditCard creditCard;

    /**
     * Token returned by storeCreditCard; it is serialized to JSON with Gson before it goes to the
     * summary fragment.
     */
    private PaymentToken mPaymentToken;

    /**
     * Kept in a field so the watcher can remove and re-add itself around its own setText call.
     */
    TextWatcher cardNumberTextWatcher;
    TextWatcher expirationDateTextWatcher = null;

    private boolean fromCheckoutSummary = false;

    /**
     * Both maps use the same six type names as keys. validateCardNumber unboxes
     * cardLengths.get(type) into an int, so every key of mCCPatterns needs a matching length
     * entry.
     */
    private Map<String, Pattern> mCCPatterns = null;
    private Map<String, Integer> cardLengths = null;

    /**
     * One timestamp shared by every click handler, so a tap on any button within 1000 ms of an
     * accepted tap on another button is ignored as well.
     */
    private long mLastClickTime;
    /**
     * Request code for the card.io scan; onActivityResult acts only on results that carry this
     * code.
     */
    private final int MY_SCAN_REQUEST_CODE = 222;

    /**
     * These three colors are read in onCreateView before styleFragment and the toolbar setup run,
     * because the toolbar, scan button and error dialogs all use them.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;

    public EAShopifyStoreNativeCreditCardModuleFragment(){

    }

    @Override
    public void onStart() {
        // Assigned before super.onStart so the base implementation already sees this module's ID
        // and class name when it runs.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeCreditCardModule";
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in view because the toolbar setup methods and the
        // keyboard-hiding code look up views from it.
        this.view = inflater.inflate(getLayoutId(), container, false);

        // Get the colors for navbar button color, tint, and table cell background color
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        styleFragment(this.view);

        // Initial card number patterns setup.
        mCCPatterns = new HashMap<>();
        // Patterns run against the digits with spaces removed. visa, mastercard and amex match
        // partial numbers, so the type is known after a few digits; for example "4111" already
        // matches visa. discover only matches a complete 16-digit number, and dinersclub and jcb
        // have no end anchor, so with find() they also match a longer number that begins with a
        // match.
        mCCPatterns.put("visa", Pattern.compile("^4[0-9]{2,12}(?:[0-9]{3})?$"));
        mCCPatterns.put("mastercard", Pattern.compile("^5[1-5][0-9]{1,14}$"));
        mCCPatterns.put("amex", Pattern.compile("^3[47][0-9]{1,13}$"));
        mCCPatterns.put("discover", Pattern.compile("^6(?:011|5[0-9]{2})[0-9]{12}$"));
        mCCPatterns.put("dinersclub", Pattern.compile("^3(?:0[0-5]|[68][0-9])?[0-9]{11}"));
        mCCPatterns.put("jcb", Pattern.compile("^(?:2131|1800|35[0-9]{3})[0-9]{11}"));

        // Initial card lengths setup.
        cardLengths = new HashMap<>();
        // Lengths count digits only, without the inserted spaces; validateCardNumber and the card
        // number watcher's afterTextChanged compare the stripped input against them.
        cardLengths.put("visa", 16);
        cardLengths.put("mastercard", 16);
        cardLengths.put("amex", 15);
        cardLengths.put("discover", 16);
        cardLengths.put("dinersclub", 16);
        cardLengths.put("jcb", 16);

        // See which page we come from, shopping cart or checkout page
        Bundle b = getArguments();
        // Without arguments neither toolbar is set up, so nextItem and doneItem both stay null.
        if (b != null) {
            mStoreName = b.getString("storeName");
            checkoutToken = b.getString("checkoutToken");
            sameAsShipping = b.getBoolean("sameAsShipping");

            // Any non-null string sets the flag, including the text "false".
            String cameFromCheckoutSummary = b.getString("fromCheckoutSummary");

            // any value for this argument means we were opened from the checkout summary
            if (cameFromCheckoutSummary != null) {
                fromCheckoutSummary = true;
            }

            if (!fromCheckoutSummary) {
                setupCreditCardActionBar();
            } else {
                setupFromCheckoutSummaryActionBar();
            }
        }

        // The layout's card_number view has to be a CreditCardEditText or this cast throws.
        cardNumber = (CreditCardEditText)this.view.findViewById(R.id.card_number);
        nameOnCard = (EditText)this.view.findViewById(R.id.name_on_card);
        expirationDate = (EditText)this.view.findViewById(R.id.card_expiration);
        cvv = (EditText)this.view.findViewById(R.id.card_cvv);

        // Next on the keyboard steps through card number, name and expiry; the CVV field offers
        // Done because it is last.
        cardNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        nameOnCard.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        expirationDate.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        cvv.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Set up the card number, name, and cvv TextWatchers and their respective focus changers
        cardNumber.addTextChangedListener(filterTextWatcher);
        // Losing focus marks the field when it is empty or fails validateCardNumber, and gaining
        // focus clears the mark. The CVV is re-checked either way, because a changed number can
        // change the card type and so the required CVV length.
        cardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (((EditText)v).getText().toString().trim().length() == 0)
                    {
                        highlightEditText((EditText)v);
                    }

                    if (!validateCardNumber()) {
                        highlightEditText((EditText)v);
                    }
                } else {
                    unhighlightEditText((EditText)v);
                }

                // A CVV is only marked when it has text, so an empty CVV is not flagged just
                // because the card number lost or gained focus.
                if (cvv.getText().toString().length() > 0 && !validateCVV()) {
                    highlightEditText(cvv);
                } else {
                    unhighlightEditText(cvv);
                }
            }
        });

        // Formats the number into groups while typing and moves focus to the name once enough
        // digits are present. Grouping is 4-4-4-4 for visa, mastercard and discover and 4-6-5 for
        // amex; other types get no spaces.
        cardNumberTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s still contains any spaces already inserted, so the positions checked below
                // count spaces as well as digits.
                String curr = s.toString();
                String cardType = getCardType();

                if (cardType.length() > 0) {
                    // The lengths are counted with spaces. Typing the fifth digit of "41111" gives
                    // length 5, so a space goes before that digit; for amex, the twelfth character
                    // of "3782 8224631" gets one, producing "3782 822463 1".
                    if (cardType.equals("amex") && (s.length() == 5 || s.length() == 12) || ((cardType.equals("visa") || cardType.equals("mastercard") || cardType.equals("discover")) && (s.length() == 5 || s.length() == 10 || s.length() == 15))) {
                        // if the last character of the number string isn't a space, then add the space
                        // this way, if the user takes the blank space out, the space remains
                        if (curr.charAt(curr.length() - 1) != ' ') {
                            // The watcher removes itself so the setText below does not re-enter
                            // onTextChanged with the rewritten text; filterTextWatcher stays
                            // attached and still runs.
                            cardNumber.removeTextChangedListener(cardNumberTextWatcher);
                            // The space goes in front of the character just typed: "41111" becomes
                            // "4111 1".
                            String spaceAdded = curr.substring(0, curr.length() - 1) + " " + curr.substring(curr.length() - 1);
                            cardNumber.setText(spaceAdded);
                            // setText resets the cursor, so it is moved back to the end for the
                            // user to keep typing.
                            cardNumber.setSelection(cardNumber.getText().length());
                            cardNumber.addTextChangedListener(cardNumberTextWatcher);
                        }
                    }

                    // Only amex switches the CVV icon here; the CVV focus listener sets the
                    // non-amex icon again when the CVV loses focus.
                    if (cardType.equals("amex")) {
                        // if card is still amex, make sure the cvv picture reflects the correct one
                        cvv.setCompoundDrawablesWithIntrinsicBounds(null, null, resize(ResourcesCompat.getDrawable(getResources(), R.drawable.bt_cid, null)), null);
                    }

                    // Focus advances to the name once the digit count is complete: 16 for visa,
                    // mastercard and discover, 15 for amex.
                    if ((curr.replace(" ", "").length() == 16 && (cardType.equals("visa") || cardType.equals("mastercard") || cardType.equals("discover"))) || (curr.replace(" ", "").length() == 15 && cardType.equals("amex"))) {
                        cardNumber.clearFocus();
                        nameOnCard.requestFocus();
                    }
                }
            }

            // afterTextChanged only marks a full-length number that fails the Luhn check; a number
            // that is still short is always shown unmarked, so the error does not show while the
            // user is still typing.
            @Override
            public void afterTextChanged(Editable s) {
                // have cardNumberTextElement validate the entry to have it highlighted, if true
                String curr = s.toString().replace(" ", "");

                if (getCardType().length() > 0) {
                    // The Integer from the map is unboxed before the comparison, so this compares
                    // lengths as numbers, for example 16 == 16.
                    if (cardLengths.get(getCardType()) == curr.length()) {
                        if (!validateCardNumber()) {
                            highlightEditText(cardNumber);
                        } else {
                            unhighlightEditText(cardNumber);
                        }
                    } else {
                        unhighlightEditText(cardNumber);
                    }

                    if (cvv.getText().toString().length() > 0 && !validateCVV()) {
                        highlightEditText(cvv);
                    } else {
                        unhighlightEditText(cvv);
                    }
                }
            }

        };
        cardNumber.addTextChangedListener(cardNumberTextWatcher);

        nameOnCard.addTextChangedListener(filterTextWatcher);
        // Leaving the name field marks it unless validateName passes, which needs a space between
        // at least two words; focusing it clears the mark.
        nameOnCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!validateName()) { // name shouldn't be empty
                        highlightEditText((EditText)v);
                    }
                }
                else {
                    unhighlightEditText((EditText)v);
                }
            }
        });

        expirationDate.addTextChangedListener(filterTextWatcher);
        // Leaving the expiry field marks it unless validateExpirationDate accepts a complete MM/YY
        // value within range; focusing it clears the mark.
        expirationDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!validateExpirationDate()) {
                        highlightEditText((EditText)v);
                    }
                }
                else {
                    unhighlightEditText((EditText)v);
                }
            }
        });

        // Builds an MM/YY value as the user types, fixing the text in place. Each rewrite removes
        // this watcher first so setText does not trigger it again.
        expirationDateTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String curr = s.toString();
                int length = curr.length();

                // Calendar.MONTH is zero-based, hence the +1. The year is reduced to two digits so
                // it compares directly with the YY typed by the user.
                int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                int year = Calendar.getInstance().get(Calendar.YEAR) - 2000;
                // The window of accepted years runs from the current two-digit year to 29 years
                // later; with a current year of 30, values 30 through 59 pass.
                int maxYear = year + 29;

                // A first digit above 1 cannot begin a valid month, so it is padded: typing "5"
                // becomes "05" and the cursor moves past it.
                if (length == 1) {
                    if (Integer.parseInt(curr.substring(0)) > 1) {
                        expirationDate.removeTextChangedListener(expirationDateTextWatcher);
                        expirationDate.setText("0" + curr.substring(0));
                        expirationDate.setSelection(2);
                        expirationDate.addTextChangedListener(expirationDateTextWatcher);
                    }
                } else if (length == 2) {
                    // A month starting with 1 allows only 10 to 12: typing "13" drops the 3 and
                    // leaves "1".
                    if ((curr.charAt(0) == '1' && Integer.parseInt(curr.substring(1)) > 2)) {
                        expirationDate.removeTextChangedListener(expirationDateTextWatcher);
                        expirationDate.setText("1");
                        expirationDate.setSelection(1);
                        expirationDate.addTextChangedListener(expirationDateTextWatcher);
                    }
                } else if (length == 3) {
                    // A third character that is not "/" is treated as the first year digit and the
                    // slash is put in front of it: "052" becomes "05/2", with the cursor at
                    // position 4.
                    if (!curr.substring(curr.length() - 1).equals("/")) {
                        expirationDate.removeTextChangedListener(expirationDateTextWatcher);
                        expirationDate.setText(curr.substring(0,2) + "/" + curr.substring(curr.length() - 1));
                        expirationDate.setSelection(4);
                        expirationDate.addTextChangedListener(expirationDateTextWatcher);
                    }
                } else if (length == 4) {
                    // want this to be an input valid box as soon as the 4th character to clear the error out
                    unhighlightEditText(expirationDate);
                } else if (length == 5) {
                    // For "05/27" substring(3) gives the year 27 and substring(0,2) gives the
                    // month 5.
                    int yearEntered = Integer.parseInt(curr.substring(3));
                    int monthEntered = Integer.parseInt(curr.substring(0,2));

                    if (yearEntered < year || yearEntered > maxYear) { // year has to be at min the current year and at max the current year + 29
                        highlightEditText(expirationDate);
                    }

                    // Only in the current year is the month checked: with a current month of 6,
                    // "05/yy" in the current year is marked while "07/yy" is not.
                    if (yearEntered == year && monthEntered < month) { // month has to be at min the current month
                        highlightEditText(expirationDate);
                    }

                    // entire expiration date entered, so drop focus and go to cvv
                    expirationDate.clearFocus();
                    cvv.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        expirationDate.addTextChangedListener(expirationDateTextWatcher);

        // Every field gets filterTextWatcher, so any edit re-evaluates whether the Next button
        // should show.
        cvv.addTextChangedListener(filterTextWatcher);

        // Starts with the standard CVV icon; the type-specific icon is only chosen once the CVV or
        // card number changes focus or text.
        cvv.setCompoundDrawablesWithIntrinsicBounds(null, null, resize(ResourcesCompat.getDrawable(getResources(), R.drawable.bt_cvv, null)), null);

        // Losing focus validates the CVV and shows the plain icon for the current card type;
        // gaining focus shows the highlighted icon, with the bt_cid variants used for amex and the
        // bt_cvv variants for all other types.
        cvv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!validateCVV()) {
                        highlightEditText((EditText)v);
                    }

                    if (getCardType().equals("amex")) {
                        cvv.setCompoundDrawablesWithIntrinsicBounds(null, null, resize(ResourcesCompat.getDrawable(getResources(), R.drawable.bt_cid, null)), null);
                    } else {
                        cvv.setCompoundDrawablesWithIntrinsicBounds(null, null, resize(ResourcesCompat.getDrawable(getResources(), R.drawable.bt_cvv, null)), null);
                    }
                } else {
                    unhighlightEditText((EditText)v);

                    if (getCardType().equals("amex")) {
                        cvv.setCompoundDrawablesWithIntrinsicBounds(null, null, resize(ResourcesCompat.getDrawable(getResources(), R.drawable.bt_cid_highlighted, null)), null);
                    } else {
                        cvv.setCompoundDrawablesWithIntrinsicBounds(null, null, resize(ResourcesCompat.getDrawable(getResources(), R.drawable.bt_cvv_highlighted, null)), null);
                    }
                }
            }
        });

        // The scan button uses a rounded background in the nav bar button color; if that color is
        // white, the table cell background color is used instead.
        Button scanCardButton = (Button)this.view.findViewById(R.id.scan_card_button);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(convertDpToPixel(10, getContext()));
        gd.setColor(navbarButtonColor);
        if (navbarButtonColor == Color.WHITE) {
            gd.setColor(tableCellBackgroundColor);
        }
        scanCardButton.setBackground(gd);

        scanCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: taps within 1000 ms of the last accepted tap on any button are
                // dropped, which keeps a double tap from starting two scan activities.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Hide the keyboard before calling activity.
                View currView = getActivity().getCurrentFocus();
                if (currView != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden with the root view's window token; it is only
                    // attempted when some view in the activity currently holds focus.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                scanCard(v);
            }
        });

        // This will make sure the keyboard is hidden when the fragment pops up for the first time
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The soft input mode set just above applies to the whole activity window, so the keyboard
        // stays hidden until the user taps a field.
        return this.view;
    }

    /**
     * Scales by densityDpi / 160, the baseline density, and truncates to an int; for example 10 dp
     * at 480 dpi gives 10 * 3 = 30 px.
     */
    public int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog starts with an empty full-size RelativeLayout; the form itself comes from
        // onCreateView.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
        // Setting the window layout to MATCH_PARENT in both directions makes the dialog fill the
        // screen rather than wrap its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The enter and exit animation style depends on fromCheckoutSummary, so the two entry
        // routes animate differently.
        if (fromCheckoutSummary) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        } else {
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }
        return dialog;
    }

    /*
        Creates a new instance of the fragment with the given Bundle as its arguments.
        */
    public static EAShopifyStoreNativeCreditCardModuleFragment newInstance(Bundle b) {
        // The Bundle becomes the fragment arguments, which onCreateView reads; passing null leaves
        // the fragment without a toolbar.
        EAShopifyStoreNativeCreditCardModuleFragment frag = new EAShopifyStoreNativeCreditCardModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onResume(){
        // The soft input mode is reapplied on every resume, so returning from the card.io activity
        // also starts with the keyboard hidden.
        super.onResume();

        // This will make sure the keyboard is hidden when the fragment pops up for the first time
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Launches card.io requiring card number, expiry, CVV and cardholder name but no postal code.
     * The result arrives in onActivityResult under MY_SCAN_REQUEST_CODE.
     */
    private void scanCard(View v) {
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", true);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.requireCardholderName", true);

        // hides card.io logo
        scanIntent.putExtra("io.card.payment.hideLogo", true);

        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The resultCode is not examined; a result is applied only when it has this fragment's
        // request code and carries a scan result extra, so a cancelled scan without that extra
        // leaves the form as it was.
        if (requestCode == MY_SCAN_REQUEST_CODE && data != null && data.hasExtra("io.card.payment.scanResult")) {

            io.card.payment.CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

            // Fill the form with the scanned card data.
            cardNumber.setText(scanResult.getFormattedCardNumber());
            // Each setText below fires the same watchers as typing, so the number is re-checked,
            // the Next visibility is updated and focus may move between fields.
            nameOnCard.setText(scanResult.cardholderName);

            // Single-digit months are zero-padded to match the MM format used by the validators: 3
            // becomes "03".
            String expMonth = Integer.toString(scanResult.expiryMonth).trim();
            if (expMonth.length() == 1) {
                expMonth = "0" + expMonth;
            }

            // A four-digit year keeps only its last two digits, so 2027 would become "27"; any
            // other length is used as it is.
            String expYear = Integer.toString(scanResult.expiryYear).trim(); // this would be yyyy
            if (expYear.length() == 4) {
                expYear = expYear.substring(2); // make it short yy, not yyyy
            }

            // Now assemble the expiration data
            String expDate = expMonth + "/" + expYear;

            // A complete "MM/YY" string reaches the expiry watcher at length 5, so it is
            // range-checked at once and focus moves to the CVV.
            expirationDate.setText(expDate);

            cvv.setText(scanResult.cvv);

        }
    }

    /**
     *
     * Automatically determines the new height and new width of the scaled image
     */
    private Drawable resize(Drawable image) {
        // Scales an icon to the CVV field's inner height while keeping its aspect ratio. If the
        // field measures 120 px with 24 px top and bottom padding, the target height is 72; a
        // 100x50 bitmap then gets ratio 1.44 and becomes 144x72.
        cvv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = cvv.getMeasuredHeight();
        int topPadding = cvv.getPaddingTop();
        int bottomPadding = cvv.getPaddingBottom();
        int newHeight = height - topPadding - bottomPadding;

        // The drawable must be a BitmapDrawable; any other Drawable type makes this cast throw
        // ClassCastException.
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        double ratio = (double) newHeight /  b.getHeight();
        double newWidth = (b.getWidth() * ratio);

        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, (int) newWidth, newHeight, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // A null widget does nothing, so the BuyClient stays unset.
        if (widget != null) {
            // Initialize the Shopify BuyClient stuff
            boolean isAdvancedCheckout = ((EAShopifyStoreNativeCreditCardModule) widget).getAdvancedCheckoutStatus();
            // Only advanced checkouts build a BuyClient; for any other checkout buyClient stays
            // null and neither submit button has a client to call.
            if (isAdvancedCheckout) {
                // The shop name from the widget becomes a myshopify.com domain; a shop named
                // "demo" gives "demo.myshopify.com".
                SHOP_BASE = ((EAShopifyStoreNativeCreditCardModule) widget).getShop() + ".myshopify.com";
                API_KEY = ((EAShopifyStoreNativeCreditCardModule) widget).getApiKey();
                APP_ID = ((EAShopifyStoreNativeCreditCardModule) widget).getAppId();

                initializeBuyClient();
            }
        }
    }

    /**
     * Builds the client from the fields that dataReceived just set, attaches a saved customer
     * token if it is still current, then starts loading the checkout. mCheckout remains null until
     * the load succeeds.
     */
    private void initializeBuyClient() {
        /*
        Create a Shopify BuyClient (to be used for the duration of the credit card payment method)
         */
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId(APP_ID)
                .applicationName(mStoreName)
                .build();

        /*
        See if there is a customer token from Shared Prefs, set it up if necessary
         */
        token = getTokenFromSharedPreferences();
        // getTokenFromSharedPreferences also stores its result in token, so this field reflects
        // the saved token whether or not it was attached.
        if (token != null) {
            Date expirationDate = token.getExpiresAt();
            Date now = new Date();
            // compareTo greater than zero means the expiry lies after the current time; an expired
            // token is read but not attached to the client.
            if (expirationDate.compareTo(now) > 0) { // token hasn't expired
                buyClient.setCustomerToken(token);
            }
        }

        // mCheckout is filled in asynchronously, and storeCreditCard and the summary navigation
        // both use it. Without it the card can't be stored, so a failure closes this form.
        buyClient.getCheckout(this.checkoutToken, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
            }

            @Override
            public void failure(BuyClientError error) {
                Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));
                // getActivity is null once the fragment is detached; in that case the error is
                // only logged, with no toast and no dismiss.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "The checkout could not be loaded, please try again.", Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * The marker goes on the field's grandparent, which must be a LinearLayout; the layout is
     * expected to wrap each field in one more container inside it.
     */
    private void highlightEditText(EditText et) {
        LinearLayout theParent = (LinearLayout)et.getParent().getParent();
        theParent.setBackgroundResource(R.drawable.validation_error_box);
    }

    private void unhighlightEditText(EditText et) {
        LinearLayout theParent = (LinearLayout)et.getParent().getParent();
        // Clearing restores the normal box background on the same grandparent, replacing the error
        // background.
        theParent.setBackgroundResource(R.drawable.cart_totals_box);
    }

    @Override
    public String toHTML(EAObject dataObject) {
        // Returns null; this module renders no HTML.
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.credit_card;
    }

    /**
     * All four validators run before the results are combined, so the result is true only when
     * name, number, expiry and CVV each pass.
     */
    private boolean passesPreValidation() {
        boolean nameValidation = validateName();
        boolean cardNumberValidation = validateCardNumber();
        boolean expirationDateValidation = validateExpirationDate();
        boolean cvvValidation = validateCVV();
        if (!(nameValidation && cardNumberValidation && expirationDateValidation && cvvValidation)) {
            return false;
        }
        return true;
    }

    // Do our own validations to accertain pressing Next.
    private TextWatcher filterTextWatcher = new TextWatcher() {
        // On the standard route Next appears only while every field passes, so its click handler
        // can read the fields without checking them again. From the checkout summary the Done
        // button is always visible and checks the fields when tapped.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!fromCheckoutSummary) {
                if (passesPreValidation()) {
                    nextItem.setVisibility(View.VISIBLE);
                } else {
                    nextItem.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     *
     * Determines card type depending on the regular expressions
     *
     * @return  the type of card entered, or an empty string if none matches
     */
    private String getCardType() {
        // For example "3782 8224" is stripped to "37828224" and matched against each pattern in
        // turn.
        String txt = cardNumber.getText().toString().replace(" ", "");
        String key;

        // HashMap iteration order is unspecified, so when the input matches more than one pattern
        // the type returned depends on that order; the first key found wins.
        for(HashMap.Entry<String, Pattern> pat : mCCPatterns.entrySet()) {
            key = pat.getKey();
            Pattern p = pat.getValue();
            Matcher m = p.matcher(txt);

            if (m.find()) {
                return key;
            }
        }

        // The empty string means no type matched; callers test length() > 0 before using the type.
        key = "";
        return key;
    }

    /****
     *
     * VALIDATE METHODS
     *
     ****/

    private boolean validateCardNumber() {
        // Only numbers of a known type are checked. The stripped digit count must equal that
        // type's length before the Luhn test runs; "4111 1111 1111 1111" has 16 digits and passes.
        String cardType = getCardType();
        String userInput = cardNumber.getText().toString().trim().replace(" ", "");
        boolean isValid = false;

        if (cardType.length() > 0) {
            // The map value is unboxed into an int here, so the type key must exist in
            // cardLengths.
            int reqLength = cardLengths.get(cardType);

            if (userInput.length() != reqLength)
            {
                return false; // do not apply luhn check unless it has a proper length for its card type
            }
            isValid = Luhn.Check(userInput);
        }

        return isValid;
    }

    /**
     * Requires exactly four characters for amex and three for every other known type; "1234" fails
     * for a visa. With no recognised card type any CVV fails.
     */
    private boolean validateCVV() {
        String cardType = getCardType();
        String userInput = cvv.getText().toString().trim();
        if (cardType.length() > 0) {
            int cvvLength = 3;
            if (cardType.equals("amex")) {
                cvvLength = 4;
            }

            if (userInput.length() == cvvLength) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts only a complete five-character "MM/YY" value whose year lies between the current
     * two-digit year and 29 years later, and whose month is not earlier than the current month
     * when the year is the current one.
     */
    private boolean validateExpirationDate() {
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int year = Calendar.getInstance().get(Calendar.YEAR) - 2000;
        int maxYear = year + 29;
        String input = expirationDate.getText().toString().trim();
        int yearEntered;
        int monthEntered;

        // Anything other than exactly five characters, including an empty field, returns false.
        if (input.length() == 5) {
            monthEntered = Integer.parseInt(input.substring(0, 2));
            yearEntered = Integer.parseInt(input.substring(3));

            if (yearEntered > maxYear || yearEntered < year) {
                return false; // year has to be at min the current year and at max the current year + 29
            }

            if ((yearEntered == year) && monthEntered < month) {
                return false; // month has to be at min the current month
            }

            return true;
        }

        return false;
    }

    private boolean validateName() {
        String theName = nameOnCard.getText().toString().trim();
        // The name is trimmed first, so "Ana " fails and "Ana Lopez" passes; the submit handlers
        // rely on this space when they split first and last name.
        return (theName.length() > 0 && theName.contains(" ")); // the name shouldn't be empty, and there needs to be spaces between first and last name
    }

    //--------------------- ACTION BARS ---------------------//

    /**
     * Sets up the action bar for the credit card payment method activity
     *
     */
    private void setupCreditCardActionBar() {
        // Builds the standard toolbar: colors, title, height and back arrow, plus the Next button
        // that stores the card and then opens the checkout summary.
        RelativeLayout fakeToolbar = (RelativeLayout)this.view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout)this.view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView)this.view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout)this.view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView)this.view.findViewById(R.id.fake_back_button_image);
        // The only place nextItem is assigned; filterTextWatcher shows or hides it as the fields
        // change.
        nextItem = (TextView)this.view.findViewById(R.id.next_item);

        // Unlike the colors read in onCreateView, the text color is looked up with this module's
        // view controller and module identifiers.
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));

        // A white tint gets a bottom-border drawable instead of a plain white fill, so the toolbar
        // still has an edge.
        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }

        fakeToolbarTitle.setTextColor(fontColor);
        nextItem.setTextColor(fontColor);

        // Set the inner fake action text
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutCreditCard));

        // First get the toolbar height so I can give my fake_toolbar that height programatically
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        // The activity's real toolbar height is copied onto this view's own toolbar so the two
        // match.
        int toolbarHeight =  toolbar.getHeight();

        // Now give fake_toolbar that height programatically
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        // Tints with luminance 130 or below get the white arrow and lighter tints the black arrow,
        // so the arrow contrasts with the toolbar color.
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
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
                dismiss();
            }
        });

        // Tapping Next hides the keyboard, builds a CreditCard from the fields, and asks the
        // BuyClient to store it against mCheckout; success opens the summary and failure shows an
        // error dialog.
        nextItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Hide the keyboard before calling activity.
                View currView = getActivity().getCurrentFocus();
                if (currView != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Now store the card through the BuyClient

                /*
                Create a CreditCard object that gets passed to the checkout object
                 */
                creditCard = new CreditCard();

                /*
                Set the first and last name on the card
                 */
                String fullName = nameOnCard.getText().toString().trim();
                // The name is split at the last space. For example, "A B C" gives first name "A B"
                // and last name "C". validateName guarantees that the trimmed name has a space.
                String firstName = fullName.substring(0, fullName.lastIndexOf(" "));
                String lastName = fullName.substring(fullName.lastIndexOf(" ") + 1);
                creditCard.setFirstName(firstName);
                creditCard.setLastName(lastName);

                /*
                Credit card expiry date
                 */
                creditCard.setMonth(expirationDate.getText().toString().substring(0,2));
                // The text is "MM/YY", so substring(0,2) gives the month and substring(3) the
                // two-digit year: "05/27" yields "05" and "27".
                creditCard.setYear(expirationDate.getText().toString().substring(3));

                /*
                Set the credit card number
                 */
                creditCard.setNumber(cardNumber.getText().toString().replace(" ", ""));

                /*
                Set the CVV
                 */
                creditCard.setVerificationValue(cvv.getText().toString());

                // The result comes back through the callback; only success stores mPaymentToken
                // and moves on to the summary.
                buyClient.storeCreditCard(creditCard, mCheckout, new Callback<PaymentToken>() {
                    @Override
                    public void success(PaymentToken paymentToken) {
                        mPaymentToken = paymentToken;
                        goToSummaryFragment();
                    }

                    @Override
                    public void failure(BuyClientError error) {

                        // Failure logs the Retrofit error body and leaves the form filled in, so
                        // the user can correct it and tap Next again.
                        Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));

                        // The error dialog reuses the custom_dialog layout, hides its negative
                        // button and colors its title and OK button with the nav bar tint and
                        // button colors.
                        final Dialog dialog = new Dialog(getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog);

                        TextView title = (TextView)dialog.findViewById(R.id.pos_neg_title);
                        title.setText(R.string.store);
                        title.setBackgroundColor(navbarTintColor);
                        title.setTextColor(navbarButtonColor);

                        TextView text = (TextView)dialog.findViewById(R.id.pos_neg_text);
                        text.setText("Cannot verify credit card, please double check the form.");

                        Button negButton = (Button)dialog.findViewById(R.id.pn_neg_button);
                        negButton.setVisibility(View.GONE);

                        Button posButton = (Button)dialog.findViewById(R.id.pn_pos_button);
                        posButton.setText(R.string.OK);
                        posButton.setBackgroundColor(navbarTintColor);
                        posButton.setTextColor(navbarButtonColor);
                        // The OK button goes through the same shared debounce as every other
                        // button before it closes the dialog.
                        posButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                        //set width of dialog a bit smaller
                        Window window = dialog.getWindow();
                        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = windowManager.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        // The width is set after show(); on a 1080 px wide screen the dialog
                        // becomes 864 px wide and as tall as its content.
                        int windowWidth = (int)(metrics.widthPixels * 0.8);//get 80% of screen width

                        if (window != null) {
                            window.setLayout(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets up the action bar for the credit card payment method activity coming from checkout summary
     *
     */
    private void setupFromCheckoutSummaryActionBar() {
        // Builds the toolbar for the route that starts from the checkout summary. It matches
        // setupCreditCardActionBar, except that a Done button checks the form on tap and returns
        // the token to the summary instead of opening a new one.
        RelativeLayout fakeToolbar = (RelativeLayout)this.view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout)this.view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView)this.view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout)this.view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView)this.view.findViewById(R.id.fake_back_button_image);
        doneItem = (TextView)this.view.findViewById(R.id.done_item);
        // Done is made visible straight away and stays visible; filterTextWatcher does not touch
        // it.
        doneItem.setVisibility(View.VISIBLE);

        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));

        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }

        fakeToolbarTitle.setTextColor(fontColor);
        doneItem.setTextColor(fontColor);

        // Set the inner fake action text
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutCreditCard));

        // First get the toolbar height so I can give my fake_toolbar that height programatically
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        int toolbarHeight =  toolbar.getHeight();

        // Now give fake_toolbar that height programatically
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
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
                dismiss();
            }
        });

        // Done hides the keyboard and validates all four fields; it stores the card only if they
        // pass, and otherwise shows the same style of error dialog without calling the BuyClient.
        doneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Hide the keyboard before calling activity.
                View currView = getActivity().getCurrentFocus();
                if (currView != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Store the card through the BuyClient if the form is valid
                if (passesPreValidation()) {
                    /*
                    Create a CreditCard object that gets passed to the checkout object
                     */
                    creditCard = new CreditCard();

                    /*
                    Set the first and last name on the card
                     */
                    String fullName = nameOnCard.getText().toString().trim();
                    // passesPreValidation was checked just above, so the trimmed name contains a
                    // space and lastIndexOf does not return -1.
                    String firstName = fullName.substring(0, fullName.lastIndexOf(" "));
                    String lastName = fullName.substring(fullName.lastIndexOf(" ") + 1);
                    creditCard.setFirstName(firstName);
                    creditCard.setLastName(lastName);

                    /*
                    Credit card expiry date
                     */
                    creditCard.setMonth(expirationDate.getText().toString().substring(0,2));
                    // As on the Next route, the month and the two-digit year are cut from the
                    // "MM/YY" text.
                    creditCard.setYear(expirationDate.getText().toString().substring(3));

                    /*
                    Set the credit card number
                     */
                    creditCard.setNumber(cardNumber.getText().toString().replace(" ", ""));

                    /*
                    Set the CVV
                     */
                    creditCard.setVerificationValue(cvv.getText().toString());

                    // Success returns the token to the target summary fragment and closes this
                    // dialog; failure leaves the form open behind an error dialog.
                    buyClient.storeCreditCard(creditCard, mCheckout, new Callback<PaymentToken>() {
                        @Override
                        public void success(PaymentToken paymentToken) {
                            mPaymentToken = paymentToken;
                            goBackToSummaryFragment();
                        }

                        @Override
                        public void failure(BuyClientError error) {

                            Log.e("ERROR", String.valueOf(error.getRetrofitErrorBody()));

                            final Dialog dialog = new Dialog(getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.custom_dialog);

                            TextView title = (TextView)dialog.findViewById(R.id.pos_neg_title);
                            title.setText(R.string.store);
                            title.setBackgroundColor(navbarTintColor);
                            title.setTextColor(navbarButtonColor);

                            TextView text = (TextView)dialog.findViewById(R.id.pos_neg_text);
                            text.setText("Cannot verify credit card, please double check the form.");

                            Button negButton = (Button)dialog.findViewById(R.id.pn_neg_button);
                            negButton.setVisibility(View.GONE);

                            Button posButton = (Button)dialog.findViewById(R.id.pn_pos_button);
                            posButton.setText(R.string.OK);
                            posButton.setBackgroundColor(navbarTintColor);
                            posButton.setTextColor(navbarButtonColor);
                            posButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                                        return;
                                    }
                                    mLastClickTime = SystemClock.elapsedRealtime();
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();

                            //set width of dialog a bit smaller
                            Window window = dialog.getWindow();
                            WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                            Display display = windowManager.getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            int windowWidth = (int)(metrics.widthPixels * 0.8);//get 80% of screen width
                            if (window != null) {
                                window.setLayout(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                        }
                    });

                } else {

                    // This dialog is shown when local validation fails, before any network call,
                    // and its title and button text are literal strings rather than string
                    // resources.
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog);

                    TextView title = (TextView)dialog.findViewById(R.id.pos_neg_title);
                    title.setText("Store");
                    title.setBackgroundColor(navbarTintColor);
                    title.setTextColor(navbarButtonColor);

                    TextView text = (TextView)dialog.findViewById(R.id.pos_neg_text);
                    text.setText("Cannot verify credit card, please double check the form");

                    Button negButton = (Button)dialog.findViewById(R.id.pn_neg_button);
                    negButton.setVisibility(View.GONE);

                    Button posButton = (Button)dialog.findViewById(R.id.pn_pos_button);
                    posButton.setText("OK");
                    posButton.setBackgroundColor(navbarTintColor);
                    posButton.setTextColor(navbarButtonColor);
                    posButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    //set width of dialog a bit smaller
                    Window window = dialog.getWindow();
                    WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    int windowWidth = (int)(metrics.widthPixels * 0.8);//get 80% of screen width
                    if (window != null) {
                        window.setLayout(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
            }
        });
    }

    //--------------------- FRAGMENTS ---------------------//

    private void goToSummaryFragment() {
        // Packs everything the summary needs: store name, checkout token, last four digits, card
        // type, the payment token as JSON, the shipping flag and the module identifier.
        Bundle b = new Bundle();
        b.putString("storeName", mStoreName);
        b.putString("checkoutToken", mCheckout.getToken());
        // The last four characters of the space-free number; "4111111111111111" gives "1111".
        b.putString("lastFour", creditCard.getNumber().substring(creditCard.getNumber().length() - 4));
        b.putString("cardType", getCardType());
        // The payment token travels as a Gson JSON string because the Bundle holds it as a plain
        // String.
        b.putString("paymentToken", (new Gson().toJson(mPaymentToken)).toString());
        b.putBoolean("sameAsShipping", sameAsShipping);
        b.putString("moduleIdentifier", mModuleIdentifier);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeCheckoutSummaryModuleFragment checkoutSummaryModuleFragment = EAShopifyStoreNativeCheckoutSummaryModuleFragment.newInstance(b);
        // Making this fragment the target lets the summary find it with getTargetFragment; request
        // code 1 is only passed along.
        checkoutSummaryModuleFragment.setTargetFragment(this, 1);
        // The summary is shown as a dialog under the tag "summary" while this dialog stays open
        // beneath it.
        checkoutSummaryModuleFragment.show(fm, "summary");
    }

    private void goBackToSummaryFragment() {
        // The target fragment must be the checkout summary that opened this one, or this cast
        // fails.
        EAShopifyStoreNativeCheckoutSummaryModuleFragment parent = (EAShopifyStoreNativeCheckoutSummaryModuleFragment)getTargetFragment();
        // Hands back the same values goToSummaryFragment would send, apart from store name,
        // shipping flag and module identifier, then closes this dialog.
        parent.updatePaymentStuff(mCheckout.getToken(), creditCard.getNumber().substring(creditCard.getNumber().length() - 4), getCardType(), (new Gson().toJson(mPaymentToken)).toString());
        dismiss();
    }

    private CustomerToken getTokenFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Gson gson = new Gson();

        // A missing key or an empty string both return null, so a customer token is only restored
        // when non-empty JSON is saved.
        if (sharedPreferences.contains("customerToken")) {
            String json = sharedPreferences.getString("customerToken", "");
            if (json.length() > 0) {
                Type type = new TypeToken<CustomerToken>(){}.getType();
                // The deserialized token is also written to the token field, and then returned.
                token = gson.fromJson(json, type);
                return token;
            }
        }

        return null;
    }
}
