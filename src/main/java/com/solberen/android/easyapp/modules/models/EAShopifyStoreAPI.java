/*
 * Wraps one Shopify trait as an EAObject child with no fields of its own, built from the trait and
 * restored from a parcel entirely by EAObject.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One Shopify store trait of an integrated store module, kept as a child of the module.
 */
public class EAShopifyStoreAPI extends EAObject {

    /**
     * Any trait is accepted; nothing here checks that it describes a Shopify store.
     */
    public EAShopifyStoreAPI(EATrait trait, String widgetID) {
        super(trait, widgetID);
    }

    private EAShopifyStoreAPI(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<EAShopifyStoreAPI> CREATOR = new Parcelable.Creator<EAShopifyStoreAPI>() {
        public EAShopifyStoreAPI createFromParcel(Parcel in) {
            return new EAShopifyStoreAPI(in);
        }

        public EAShopifyStoreAPI[] newArray(int size) {
            return new EAShopifyStoreAPI[size];
        }
    };
}
