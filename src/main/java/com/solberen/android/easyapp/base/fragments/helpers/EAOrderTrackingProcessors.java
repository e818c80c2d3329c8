package com.solberen.android.easyapp.base.fragments.helpers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Tells from the URL of a store page that an order was placed, and reads the order's amount from
 * it. Built from the module's "EAOrderTrackingProcessors" config value, a JSON array with one
 * processor per order-confirmation page:
 * [{"url_pattern": "/order-confirmation[.]html", "amount_parameter": "total"}]
 * url_pattern is a regular expression found anywhere in the URL; amount_parameter names the query
 * parameter holding the amount as the store shows it, e.g. "$1,249.00".
 */
public class EAOrderTrackingProcessors implements Parcelable {

    /**
     * Parallel lists: index i of each belongs to processor i. The parcel code writes and reads
     * them in this order.
     */
    private ArrayList<String> mUrlPatterns = new ArrayList<>();
    private ArrayList<String> mAmountParameters = new ArrayList<>();

    private EAOrderTrackingProcessors() {
    }

    /**
     * A malformed value is logged and gives no processors, so no page counts as an order.
     */
    public static EAOrderTrackingProcessors buildOrderTrackingProcessorsFromJson(String json) {
        EAOrderTrackingProcessors processors = new EAOrderTrackingProcessors();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject processor = array.getJSONObject(i);
                processors.mUrlPatterns.add(processor.getString("url_pattern"));
                processors.mAmountParameters.add(processor.getString("amount_parameter"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return processors;
    }

    /**
     * The index of the first processor whose pattern is found in url, or -1.
     */
    private int findProcessor(String url) {
        for (int i = 0; i < mUrlPatterns.size(); i++) {
            // find matches anywhere in the URL, and the first processor that matches wins. An
            // invalid pattern throws PatternSyntaxException here, not while parsing. The pattern
            // is compiled again on each call.
            if (Pattern.compile(mUrlPatterns.get(i)).matcher(url).find()) {
                return i;
            }
        }
        return -1;
    }

    public boolean isOrderPlaced(String url) {
        return findProcessor(url) > -1;
    }

    /**
     * The decoded amount parameter of the first matching processor; null when url is no
     * order-confirmation page or carries no amount.
     */
    public String getOrderAmount(String url) {
        int processor = findProcessor(url);
        if (processor < 0) {
            return null;
        }
        // getQueryParameter decodes the value. For "/order-confirmation.html?total=%241%2C249.00"
        // it gives "$1,249.00".
        return Uri.parse(url).getQueryParameter(mAmountParameters.get(processor));
    }

    private EAOrderTrackingProcessors(Parcel in) {
        // Must read in the order writeToParcel writes.
        in.readStringList(mUrlPatterns);
        in.readStringList(mAmountParameters);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mUrlPatterns);
        dest.writeStringList(mAmountParameters);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    public static final Parcelable.Creator<EAOrderTrackingProcessors> CREATOR = new Parcelable.Creator<EAOrderTrackingProcessors>() {
        public EAOrderTrackingProcessors createFromParcel(Parcel in) {
            return new EAOrderTrackingProcessors(in);
        }

        public EAOrderTrackingProcessors[] newArray(int size) {
            return new EAOrderTrackingProcessors[size];
        }
    };
}
