/*
 * Shows what is about to be ordered and places the order once the module data has supplied the
 * store server's address. onCreateView fills the summary from the arguments and prefs, and
 * dataReceived keeps the address and enables the button. One button does two things, chosen by
 * mOrderPlaced. Before an order is placed, it builds the order JSON and posts it on a background
 * task. orderAnswered handles the answer, and after a placed order the same button closes this
 * dialog and its target.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreCheckoutConfirmModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

/**
 * Confirms the order of the cart at the current store and places it with the store server. The
 * customer is a guest (arguments ccFullName, ccEmail, ccPhoneNumber) or, with no arguments, the
 * signed-in account (prefs binnysAccountEmailAddress and binnysAccountToken). A placed order empties
 * the cart and shows its number.
 */
public class EABinnysStoreCheckoutConfirmModuleDialogFragment extends EASingleSectionListViewDialogFragment {

    private View view;
    private String apiUrl;
    private String mFullName;
    private String mEmail;
    private String mPhoneNumber;
    /**
     * Set only when the server's answer carries an orderNumber; from then on the button closes the
     * dialogs instead of ordering again.
     */
    private boolean mOrderPlaced = false;
    /**
     * The elapsedRealtime of the last tap that got through, used by the one-second guard in the
     * click listener.
     */
    private long mLastClickTime = 0;
    private EAProgressViewController mProgressViewController;
    private Button placeOrderButton;
    private TextView resultText;

    public static EABinnysStoreCheckoutConfirmModuleDialogFragment newInstance(Bundle b) {
        EABinnysStoreCheckoutConfirmModuleDialogFragment frag = new EABinnysStoreCheckoutConfirmModuleDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.binnys_checkout_confirm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Bundle args = getArguments();
        // newInstance supplies the arguments. A signed-in checkout is opened with an empty bundle,
        // so all three stay null, and mFullName alone picks guest or account here and in
        // placeOrder.
        mFullName = args.getString("ccFullName");
        mEmail = args.getString("ccEmail");
        mPhoneNumber = args.getString("ccPhoneNumber");
        String storeName = prefs.getString("binnysCurrentStoreName", null);

        // Null view controller and module identifiers ask for the app-wide tint, so the fake
        // toolbar matches the navigation bar.
        int navbarTintColor = EAVirtualApp.getColorFromAppSetting(
                mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.binnys_fake_toolbar);
        fakeToolbar.setBackgroundColor(navbarTintColor);
        ((TextView) view.findViewById(R.id.binnys_fake_toolbar_title)).setText(storeName + " Checkout");
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.binnys_fake_back_button);
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A guest is shown by name, email and phone; an account only by its email pref.
        String customer = mFullName != null
                ? mFullName + "\n" + mEmail + "\n" + mPhoneNumber
                : prefs.getString("binnysAccountEmailAddress", null);
        // Counts barcodes, not distinct products: addToCart appends without merging, so a cart of
        // ["A","B","A"] shows "Items: 3".
        int items = EABinnysStoreModuleFragment.getCart(getContext()).size();
        ((TextView) view.findViewById(R.id.binnys_confirm_summary)).setText(
                "Pick up at: " + storeName + "\n\nFor: " + customer + "\n\nItems: " + items);

        resultText = (TextView) view.findViewById(R.id.binnys_confirm_result);
        placeOrderButton = (Button) view.findViewById(R.id.binnys_place_order_button);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps within 1000 ms of the last accepted one, so a double tap cannot post
                // the order twice. For example, after a tap at 5000 ms, a tap at 5800 is ignored
                // and one at 6100 goes through.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                if (mOrderPlaced) {
                    finishCheckout();
                } else {
                    placeOrder();
                }
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty placeholder: DialogFragment later puts the view from onCreateView in as the
        // content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Full-screen and white, so the dialog covers the tab like a page of its own.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        }
        return dialog;
    }

    @Override
    public void onStart() {
        // Set before super.onStart so they are in place when it runs; this form has no module
        // settings of its own.
        this.mModuleID = "93";
        this.mModuleClassName = "EABinnysStoreCheckoutConfirmModule";
        super.onStart();
    }

    /**
     * The module data gives the store server's address; the order can be placed from then on.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        // A null widget leaves apiUrl unset and the button as the layout made it. A widget of
        // another type would fail the cast.
        if (widget != null) {
            apiUrl = ((EABinnysStoreCheckoutConfirmModule) widget).getApiUrl();
            placeOrderButton.setEnabled(true);
        }
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    /**
     * The order: the current store, the cart, and the guest's details or the account's name and
     * token.
     */
    private void placeOrder() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        JSONObject order = new JSONObject();
        try {
            // -1 when no store has been chosen, the same default getCurrentStoreId uses.
            order.put("storeId", prefs.getInt("binnysCurrentStoreId", -1));
            // The barcodes go as plain strings in cart order, duplicates included.
            order.put("items", new JSONArray(EABinnysStoreModuleFragment.getCart(getContext())));
            if (mFullName != null) {
                JSONObject guest = new JSONObject();
                guest.put("fullName", mFullName);
                guest.put("email", mEmail);
                guest.put("phoneNumber", mPhoneNumber);
                order.put("guest", guest);
            } else {
                // If either pref is missing its key is simply left out, because JSONObject.put
                // with a null value removes the mapping.
                order.put("userName", prefs.getString("binnysAccountEmailAddress", null));
                order.put("token", prefs.getString("binnysAccountToken", null));
            }
        } catch (JSONException e) {
            // Nothing is posted and no progress is shown, so the button stays ready for another
            // try.
            Log.e("ERROR", e.getMessage());
            return;
        }
        // A new controller for each order; orderAnswered both hides and dismisses it.
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Placing your order...");
        mProgressViewController.show();
        new PlaceOrder().execute(apiUrl + "/order/placeOrder", order.toString());
    }

    /**
     * A placed order empties the cart and offers Done; a refusal shows the server's message.
     */
    private void orderAnswered(String response) {
        // Done before parsing, so the progress view goes away on success and on every failure
        // alike.
        mProgressViewController.hide();
        mProgressViewController.dismissDialog();
        try {
            JSONObject resp = new JSONObject(response);
            // Success is judged only by this key. The "{}" that PlaceOrder returns on an exception
            // lacks it and shows the default text.
            if (resp.has("orderNumber")) {
                mOrderPlaced = true;
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .remove(EABinnysStoreModuleFragment.PREF_CART).apply();
                resultText.setText("Thank you! Your order number is " + resp.getString("orderNumber")
                        + ". Total: $" + resp.getString("total")
                        + ". Pick it up at " + resp.getString("storeName") + ".");
                placeOrderButton.setText("Done");
                // Rebuilds the options menu so the cart item's quantity, read from the now-empty
                // pref, drops to zero.
                getActivity().supportInvalidateOptionsMenu();
            } else {
                resultText.setText(resp.optString("message", "The order could not be placed."));
            }
        } catch (JSONException e) {
            // Reached when the answer is not JSON at all, or when a placed order lacks total or
            // storeName.
            resultText.setText("The order could not be placed.");
        }
    }

    /**
     * Closes this dialog and the checkout form that opened it.
     */
    private void finishCheckout() {
        // The guest and create-account forms that lead here set themselves as target. A signed-in
        // checkout opened straight from the store tab has none, so only this dialog closes.
        if (getTargetFragment() instanceof DialogFragment) {
            ((DialogFragment) getTargetFragment()).dismiss();
        }
        dismiss();
    }

    /**
     * POSTs the order (params: URL, JSON body); a refusal's body is read from the error stream.
     */
    private class PlaceOrder extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                return EAUtils.postJson(params[0], params[1]);
            } catch (Exception e) {
                Log.e("ERROR", String.valueOf(e.getMessage()), e);
                // "{}" lets orderAnswered treat a network or server failure like any refusal
                // without a message.
                return "{}";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // If the dialog is already detached, the answer is dropped and the cart pref is left
            // untouched.
            if (getActivity() != null) {
                orderAnswered(response);
            }
        }
    }
}
