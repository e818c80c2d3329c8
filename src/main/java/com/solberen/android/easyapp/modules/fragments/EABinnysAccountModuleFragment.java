package com.solberen.android.easyapp.modules.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.fragments.helpers.NonSwipeableViewPager;
import com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EABinnysAccountModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

/**
 * The Binny's account tab (module 95). Signed out, it offers to create an account; signed in
 * (prefs binnysAccountEmailAddress and binnysAccountToken), it shows the account from the store
 * server and offers to update it, or the account's orders when the drawer's Order History set the
 * pref openOrderHistory. It follows the prefs each time it is shown, and that flag while it is
 * showing. It also keeps the module's countries and states in the prefs binnysCountries and
 * binnysStates (Gson arrays), which the create-account forms offer.
 */
public class EABinnysAccountModuleFragment extends EAUIFragment implements EAWdgetDataJsonResponseCallback {

    private EABinnysAccountModule mAccountModule;
    private TextView nameText;
    private TextView detailsText;
    private Button accountButton;

    /**
     * Reads the order history flag when the drawer sets it while this tab is the one showing, as
     * the pager then selects no page. Kept in a field because the prefs hold listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener orderHistoryListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("openOrderHistory".equals(key) && prefs.getBoolean(key, false) && getUserVisibleHint()) {
                showAccount();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.binnys_account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        nameText = (TextView) view.findViewById(R.id.binnys_account_name);
        detailsText = (TextView) view.findViewById(R.id.binnys_account_details);
        accountButton = (Button) view.findViewById(R.id.binnys_account_button);
        if (mAccountModule != null) {
            showAccount();
        }
        return view;
    }

    /**
     * Requests the module's data once, and listens for the order history flag while started.
     */
    @Override
    public void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(orderHistoryListener);
        if (mAccountModule == null) {
            String appID = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                    mViewControllerIdentifier, mModuleIdentifier, "EAAppID");
            mParentActivity.getNetworkingManager().requestDataAsString(getActivity(),
                    EAUtils.createUrl(getActivity(), appID, mModuleID),
                    "com.solberen.android.easyapp.modules.models." + mModuleClassName, this,
                    mModuleNetworkCacheEnabled, getUserVisibleHint());
        }
    }

    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(orderHistoryListener);
        super.onStop();
    }

    /**
     * Keeps the module, stores its countries and states for the create-account forms, and shows
     * the account.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        if (!(widget instanceof EABinnysAccountModule)) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Your account could not be loaded.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        mAccountModule = (EABinnysAccountModule) widget;
        Gson gson = new Gson();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("binnysCountries", gson.toJson(mAccountModule.getCountries()))
                .putString("binnysStates", gson.toJson(mAccountModule.getStates()))
                .apply();
        showAccount();
    }

    /**
     * Shows the tab as the prefs are now.
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        showAccount();
    }

    /**
     * Signed out: the offer to create an account. Signed in: the account is fetched, or its orders
     * when the order history flag is set; the flag is cleared.
     */
    private void showAccount() {
        if (nameText == null || mAccountModule == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean orderHistory = prefs.getBoolean("openOrderHistory", false);
        prefs.edit().remove("openOrderHistory").apply();
        String email = prefs.getString("binnysAccountEmailAddress", null);
        String token = prefs.getString("binnysAccountToken", null);
        if (email == null || token == null) {
            showSignedOut("");
        } else if (orderHistory) {
            new UserRequest(true).execute(mAccountModule.getApiUrl() + "/order/getOrders", email, token);
        } else {
            callGetUserFromDialogFragment(email, token, false);
        }
    }

    private void showSignedOut(String message) {
        nameText.setText("Create your account");
        detailsText.setText(message);
        setButton("Create Account", false);
    }

    private void setButton(String text, final boolean isEditing) {
        accountButton.setText(text);
        accountButton.setVisibility(View.VISIBLE);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountDialog(isEditing);
            }
        });
    }

    /**
     * The create (or, when editing, update) form, with this tab as its target so that it reloads
     * the account when the form is done.
     */
    public void openAccountDialog(boolean isEditing) {
        Bundle args = new Bundle();
        args.putBoolean("isEditing", isEditing);
        EABinnysStoreCreateAccountModuleDialogFragment dialog = EABinnysStoreCreateAccountModuleDialogFragment.newInstance(args);
        dialog.setTargetFragment(this, 1);
        dialog.show(getFragmentManager(), "createaccount");
    }

    /**
     * Fetches the account with these credentials from the store server and shows it.
     */
    public void callGetUserFromDialogFragment(String email, String token, boolean isEditing) {
        if (mAccountModule == null) {
            return;
        }
        if (isEditing && getActivity() != null) {
            Toast.makeText(getActivity(), "Your account was updated.", Toast.LENGTH_SHORT).show();
        }
        new UserRequest(false).execute(mAccountModule.getApiUrl() + "/user/getUser", email, token);
    }

    private void userAnswered(String response) {
        try {
            JSONObject user = new JSONObject(response).getJSONObject("user");
            JSONObject address = user.getJSONObject("address");
            nameText.setText(user.getString("firstName") + " " + user.getString("lastName"));
            String street2 = address.optString("street2");
            detailsText.setText(user.optString("emailAddress") + "\n"
                    + address.getString("phoneNumber") + "\n\n"
                    + address.getString("street1") + (street2.length() > 0 ? "\n" + street2 : "") + "\n"
                    + address.getString("city") + ", " + address.getString("state") + " " + address.getString("postalCode") + "\n\n"
                    + "Binny's card: " + (user.optLong("cardNumber") != 0 ? user.optString("cardNumber") : "none") + "\n"
                    + "Date of birth: " + user.getString("month") + "/" + user.getString("day") + "/" + user.getString("year"));
            setButton("Update Account", true);
        } catch (JSONException e) {
            showSignedOut("Your account could not be loaded. " + messageOf(response));
        }
    }

    /**
     * Lists the orders: number, store, number of items and total.
     */
    private void ordersAnswered(String response) {
        try {
            JSONArray orders = new JSONObject(response).getJSONArray("orders");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                int items = order.getInt("itemCount");
                text.append(i > 0 ? "\n\n" : "").append("Order ").append(order.getString("orderNumber"))
                        .append("\n").append(order.getString("storeName"))
                        .append("\n").append(items).append(items == 1 ? " item, $" : " items, $").append(order.getString("total"));
            }
            nameText.setText("Order History");
            detailsText.setText(orders.length() > 0 ? text.toString() : "You have no orders yet.");
            setButton("Update Account", true);
        } catch (JSONException e) {
            showSignedOut("Your orders could not be loaded. " + messageOf(response));
        }
    }

    private static String messageOf(String response) {
        try {
            return new JSONObject(response).optString("message");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int maxColor) {
        EABinnysStoreModuleFragment.addScanMenuItem(menu, this, new Runnable() {
            @Override
            public void run() {
                scanFromFragment();
            }
        });
    }

    /**
     * Scans a product's barcode; the first store tab shows the product.
     */
    public void scanFromFragment() {
        IntentIntegrator.forSupportFragment(this).initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Fragment storeTab = getFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":0");
        if (result.getContents() != null && storeTab instanceof EABinnysStoreModuleFragment) {
            ((NonSwipeableViewPager) getActivity().findViewById(R.id.tablayout_viewpager)).setCurrentItem(0);
            ((EABinnysStoreModuleFragment) storeTab).showProduct(result.getContents());
        }
    }

    /**
     * POSTs {userName, token} (params: URL, email, token) and shows the answer, the account's
     * orders or the account; a refusal's body is read from the error stream.
     */
    private class UserRequest extends AsyncTask<String, Void, String> {

        private final boolean mOrders;

        UserRequest(boolean orders) {
            mOrders = orders;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject body = new JSONObject();
                body.put("userName", params[1]);
                body.put("token", params[2]);
                return EAUtils.postJson(params[0], body.toString());
            } catch (Exception e) {
                Log.e("ERROR", String.valueOf(e.getMessage()), e);
                return "{}";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (getActivity() != null && nameText != null) {
                if (mOrders) {
                    ordersAnswered(response);
                } else {
                    userAnswered(response);
                }
            }
        }
    }
}
