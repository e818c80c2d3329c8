package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One contact of the Contact module: an address with its phone, fax, opening hours, e-mail
 * addresses, web site, picture and map position, read from the trait's attributes "Address",
 * "Phone", "Fax", "Hours", "Email", "Email 2", "Website", "Image URL", "Latitude" and "Longitude".
 */
public class EAContactItem extends EAObject {

    private String mAddress;
    private String mPhone;
    private String mFax;
    private String mHours;
    private String mEmail;
    private String mEmail2;
    private String mWebsite;
    private String mImageURL;
    private double mLatitude;
    private double mLongitude;

    /**
     * Text fields keep whatever getAttributeValue returns. Coordinates go through readCoordinate,
     * so unreadable input becomes 0 rather than throwing.
     */
    public EAContactItem(EATrait trait, String widgetID) {
        super(trait, widgetID);
        mAddress = trait.getAttributeValue("Address");
        mPhone = trait.getAttributeValue("Phone");
        mFax = trait.getAttributeValue("Fax");
        mHours = trait.getAttributeValue("Hours");
        mEmail = trait.getAttributeValue("Email");
        mEmail2 = trait.getAttributeValue("Email 2");
        mWebsite = trait.getAttributeValue("Website");
        mImageURL = trait.getAttributeValue("Image URL");
        mLatitude = readCoordinate(trait, "Latitude");
        mLongitude = readCoordinate(trait, "Longitude");
    }

    /**
     * Reads in exactly writeToParcel's order, after EAObject's own fields. A new field must be
     * added at the same place in both, or every later value shifts.
     */
    private EAContactItem(Parcel in) {
        super(in);
        mAddress = in.readString();
        mPhone = in.readString();
        mFax = in.readString();
        mHours = in.readString();
        mEmail = in.readString();
        mEmail2 = in.readString();
        mWebsite = in.readString();
        mImageURL = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mAddress);
        dest.writeString(mPhone);
        dest.writeString(mFax);
        dest.writeString(mHours);
        dest.writeString(mEmail);
        dest.writeString(mEmail2);
        dest.writeString(mWebsite);
        dest.writeString(mImageURL);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
    }

    public static final Parcelable.Creator<EAContactItem> CREATOR = new Parcelable.Creator<EAContactItem>() {
        public EAContactItem createFromParcel(Parcel in) {
            return new EAContactItem(in);
        }

        public EAContactItem[] newArray(int size) {
            return new EAContactItem[size];
        }
    };

    /**
     * A coordinate attribute as a number; a missing or unreadable value is 0, which the map and
     * directions treat as "no position".
     */
    static double readCoordinate(EATrait trait, String attributeName) {
        String value = trait.getAttributeValue(attributeName);
        try {
            // Examples: "51.5" gives 51.5, while null, "" or "north" give 0.0. The result is 0.0
            // for a missing value and for a real zero alike.
            return value == null ? 0.0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * The address as HTML: its text escaped, one line per address line. Empty when there is no
     * address.
     */
    public String getHTMLFormattedAddress() {
        if (mAddress == null) {
            return "";
        }
        // Trimming first means surrounding newlines make no leading or trailing <br/>. Escaping
        // before the replace keeps the inserted tags unescaped. "A & B\r\nSuite 2" becomes "A
        // &amp; B<br/>Suite 2".
        return TextUtils.htmlEncode(mAddress.trim()).replaceAll("\r?\n", "<br/>");
    }

    /**
     * The contact as plain text for sharing: the name, the address lines and the labelled phone,
     * fax, hours, e-mail and web site, one per line, leaving out what the contact doesn't have.
     */
    public String shareFormat() {
        // Example: name "Shop", phone "555", nothing else gives "Shop\nPhone: 555".
        StringBuilder text = new StringBuilder();
        appendLine(text, "", getObjectName());
        // The address is trimmed so its own trailing newline leaves no blank line; the other
        // values go in untrimmed.
        appendLine(text, "", mAddress == null ? null : mAddress.trim());
        appendLine(text, "Phone: ", mPhone);
        appendLine(text, "Fax: ", mFax);
        appendLine(text, "Hours: ", mHours);
        appendLine(text, "Email: ", mEmail);
        appendLine(text, "Other Email: ", mEmail2);
        appendLine(text, "", mWebsite);
        return text.toString();
    }

    /**
     * Null and empty values add nothing, and the newline goes in before a line only when text
     * already exists, so the result never starts with a newline. A value of only spaces still
     * counts as a line.
     */
    private static void appendLine(StringBuilder text, String label, String value) {
        if (value != null && value.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(label).append(value);
        }
    }

    public String getPhone() {
        return mPhone;
    }

    public String getFax() {
        return mFax;
    }

    public String getHours() {
        return mHours;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getEmail2() {
        return mEmail2;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
