/*
 * Settings item that adds two e-mail strings to the EAObject fields: the trait constructor reads
 * them from attributes, the parcel constructor and writeToParcel carry them after the base fields,
 * and the getters return them unchanged.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * The Settings module's item: the two addresses the device ID is e-mailed to, from the
 * attributes "Email One" and "Email Two" (null when missing).
 */
public class EASettingsItem extends EAObject {

    private String mEmailOne;
    private String mEmailTwo;

    public EASettingsItem(EATrait trait, String widgetID) {
        super(trait, widgetID);
        // The attribute values are stored as they come, untrimmed, so callers see exactly what the
        // trait holds.
        mEmailOne = trait.getAttributeValue("Email One");
        mEmailTwo = trait.getAttributeValue("Email Two");
    }

    private EASettingsItem(Parcel in) {
        super(in);
        mEmailOne = in.readString();
        mEmailTwo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeString keeps null, so a missing address stays null after restoring; these two
        // writes must stay in the order the parcel constructor reads them.
        dest.writeString(mEmailOne);
        dest.writeString(mEmailTwo);
    }

    public static final Parcelable.Creator<EASettingsItem> CREATOR = new Parcelable.Creator<EASettingsItem>() {
        public EASettingsItem createFromParcel(Parcel in) {
            return new EASettingsItem(in);
        }

        public EASettingsItem[] newArray(int size) {
            return new EASettingsItem[size];
        }
    };

    public String getEmailOne() {
        return mEmailOne;
    }

    public String getEmailTwo() {
        return mEmailTwo;
    }
}
