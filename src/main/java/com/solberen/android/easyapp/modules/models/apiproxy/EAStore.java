/*
 * Describes a store as the proxy's JSON gives it: Jackson fills the fields and skips unknown keys,
 * and the object then travels between screens as a Parcelable. The parcel holds the four strings
 * in field order, then a presence byte, then the currency's symbol and designator only when that
 * byte is 1. The getters return the fields as read, null where the JSON or the parcel had no
 * value.
 */
package com.solberen.android.easyapp.modules.models.apiproxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A web store as the API proxy describes it: where its cart is, the JavaScript that formats its
 * pages, and how it writes amounts of money.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EAStore implements Parcelable {

    // the getter is getCartUrl, so the JSON name is given here
    @JsonProperty("cart_url")
    private String cart_url;
    /**
     * Jackson finds these private fields through their public getters, so the JSON keys follow the
     * getter names: getThousands_seperator means the key thousands_seperator.
     */
    private String javascript;
    private String thousands_seperator;
    private String decimal_mark;
    private Currency currency;

    public EAStore() {
    }

    protected EAStore(Parcel in) {
        cart_url = in.readString();
        javascript = in.readString();
        thousands_seperator = in.readString();
        decimal_mark = in.readString();
        // A nested object can be null, so a byte tells whether a currency follows; on 0 the
        // currency stays null and nothing more is read.
        if (in.readByte() != 0) {
            currency = new Currency();
            currency.symbol = in.readString();
            currency.designator = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cart_url);
        dest.writeString(javascript);
        dest.writeString(thousands_seperator);
        dest.writeString(decimal_mark);
        // This must mirror the parcel constructor exactly: a 1 here is followed by both currency
        // strings, and a 0 by nothing.
        dest.writeByte((byte) (currency == null ? 0 : 1));
        if (currency != null) {
            dest.writeString(currency.symbol);
            dest.writeString(currency.designator);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EAStore> CREATOR = new Creator<EAStore>() {
        public EAStore createFromParcel(Parcel in) {
            return new EAStore(in);
        }

        public EAStore[] newArray(int size) {
            return new EAStore[size];
        }
    };

    public String getCartUrl() {
        return cart_url;
    }

    public String getJavascript() {
        return javascript;
    }

    public String getThousands_seperator() {
        return thousands_seperator;
    }

    public String getDecimal_mark() {
        return decimal_mark;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * The store's currency: its symbol ("$") and its code ("USD").
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Currency {
        private String symbol;
        private String designator;

        public String getSymbol() {
            return symbol;
        }

        public String getDesignator() {
            return designator;
        }
    }
}
