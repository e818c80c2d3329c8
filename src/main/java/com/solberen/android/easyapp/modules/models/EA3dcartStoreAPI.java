/*
 * Wraps one 3dcart trait as an EAObject child with no fields of its own; both constructors defer
 * to EAObject, so the parcel holds only what the base writes.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One 3dcart store trait of an integrated store module, kept as a child of the module.
 */
public class EA3dcartStoreAPI extends EAObject {

    public EA3dcartStoreAPI(EATrait trait, String widgetID) {
        super(trait, widgetID);
    }

    /**
     * Private, so only CREATOR rebuilds the object from a parcel.
     */
    private EA3dcartStoreAPI(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<EA3dcartStoreAPI> CREATOR = new Parcelable.Creator<EA3dcartStoreAPI>() {
        public EA3dcartStoreAPI createFromParcel(Parcel in) {
            return new EA3dcartStoreAPI(in);
        }

        public EA3dcartStoreAPI[] newArray(int size) {
            return new EA3dcartStoreAPI[size];
        }
    };
}
