/*
 * Wraps one Bigcommerce trait as an EAObject child that adds no state; the trait constructor and
 * the parcel constructor both hand everything to EAObject.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One Bigcommerce store trait of an integrated store module, kept as a child of the module.
 */
public class EABigcommerceStoreAPI extends EAObject {

    public EABigcommerceStoreAPI(EATrait trait, String widgetID) {
        super(trait, widgetID);
    }

    private EABigcommerceStoreAPI(Parcel in) {
        super(in);
    }

    /**
     * Android finds this creator by the field name CREATOR when it unparcels the class, so it must
     * keep returning this type rather than the base.
     */
    public static final Parcelable.Creator<EABigcommerceStoreAPI> CREATOR = new Parcelable.Creator<EABigcommerceStoreAPI>() {
        public EABigcommerceStoreAPI createFromParcel(Parcel in) {
            return new EABigcommerceStoreAPI(in);
        }

        public EABigcommerceStoreAPI[] newArray(int size) {
            return new EABigcommerceStoreAPI[size];
        }
    };
}
