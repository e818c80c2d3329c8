/*
 * Wraps one Magento trait as an EAObject child with no extra fields; EAObject does everything,
 * including parcelling.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One Magento store trait of an integrated store module, kept as a child of the module.
 */
public class EAMagentoStoreAPI extends EAObject {

    public EAMagentoStoreAPI(EATrait trait, String widgetID) {
        super(trait, widgetID);
    }

    private EAMagentoStoreAPI(Parcel in) {
        super(in);
    }

    /**
     * Unparcelling through this creator gives back an EAMagentoStoreAPI, not a plain EAObject,
     * since the private parcel constructor is reachable only from here.
     */
    public static final Parcelable.Creator<EAMagentoStoreAPI> CREATOR = new Parcelable.Creator<EAMagentoStoreAPI>() {
        public EAMagentoStoreAPI createFromParcel(Parcel in) {
            return new EAMagentoStoreAPI(in);
        }

        public EAMagentoStoreAPI[] newArray(int size) {
            return new EAMagentoStoreAPI[size];
        }
    };
}
