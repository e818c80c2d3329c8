package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One message: its name is the title and its description the text. Its widgetTraitID is the id a
 * push message names to open it.
 */
public class EAMessagesItem extends EAObject {

    /**
     * Adds no fields; the title, text and widgetTraitID all come from EAObject.
     */
    public EAMessagesItem(EATrait trait, String widgetID) {
        super(trait, widgetID);
    }

    private EAMessagesItem(Parcel in) {
        super(in);
    }

    /**
     * Required so a message passed through a Bundle or Intent comes back as an EAMessagesItem.
     */
    public static final Parcelable.Creator<EAMessagesItem> CREATOR = new Parcelable.Creator<EAMessagesItem>() {
        public EAMessagesItem createFromParcel(Parcel in) {
            return new EAMessagesItem(in);
        }

        public EAMessagesItem[] newArray(int size) {
            return new EAMessagesItem[size];
        }
    };
}
