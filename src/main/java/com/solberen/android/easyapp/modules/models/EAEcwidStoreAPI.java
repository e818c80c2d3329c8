package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One Ecwid store trait of an integrated store module, kept as a child of the module.
 */
public class EAEcwidStoreAPI extends EAObject {

    /**
     * Public (EATrait, String) constructor, the one reflective child building looks up, as
     * EALocationFinderBranch does.
     */
    public EAEcwidStoreAPI(EATrait trait, String widgetID) {
        super(trait, widgetID);
    }

    private EAEcwidStoreAPI(Parcel in) {
        super(in);
    }

    /**
     * Unparcelling needs this CREATOR to bring the child back as this class.
     */
    public static final Parcelable.Creator<EAEcwidStoreAPI> CREATOR = new Parcelable.Creator<EAEcwidStoreAPI>() {
        public EAEcwidStoreAPI createFromParcel(Parcel in) {
            return new EAEcwidStoreAPI(in);
        }

        public EAEcwidStoreAPI[] newArray(int size) {
            return new EAEcwidStoreAPI[size];
        }
    };
}
