/*
 * Wraps one Specials trait as an EAObject child; both constructors defer to EAObject, and CREATOR
 * restores the object as this class from a parcel.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One trait of the Specials module; it adds nothing to the common object fields.
 */
public class EASpecialsModuleItem extends EAObject {

    public EASpecialsModuleItem(EATrait trait, String widgetID) {
        super(trait, widgetID);
    }

    /**
     * Private, so a parcel becomes this class only through CREATOR, which reads exactly what
     * EAObject wrote.
     */
    private EASpecialsModuleItem(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<EASpecialsModuleItem> CREATOR = new Parcelable.Creator<EASpecialsModuleItem>() {
        public EASpecialsModuleItem createFromParcel(Parcel in) {
            return new EASpecialsModuleItem(in);
        }

        public EASpecialsModuleItem[] newArray(int size) {
            return new EASpecialsModuleItem[size];
        }
    };
}
