/*
 * Parcelable location finder node built from a trait. All of its behaviour comes from
 * EALocationFinderBranch, which receives the trait, the widget ID and EALocationFinderGroup.class.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EATrait;

public class EALocationFinderCategory extends EALocationFinderBranch {

    public EALocationFinderCategory() {
        super();
    }

    /**
     * Protected, so subclasses can also restore themselves from a Parcel through it.
     */
    protected EALocationFinderCategory(Parcel in) {
        super(in);
    }

    public EALocationFinderCategory(EATrait trait, String widgetID) {
        super(trait, widgetID, EALocationFinderGroup.class);
    }

    /**
     * Lets Android recreate instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<EALocationFinderCategory> CREATOR = new Parcelable.Creator<EALocationFinderCategory>() {
        public EALocationFinderCategory createFromParcel(Parcel in) {
            return new EALocationFinderCategory(in);
        }

        public EALocationFinderCategory[] newArray(int size) {
            return new EALocationFinderCategory[size];
        }
    };
}
