/*
 * Middle level of the location finder tree: the constructor passes EALocationFinderItem to
 * EALocationFinderBranch, which builds one item per nested trait of the given trait, and the
 * parcel constructor lets EAObject restore the children.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EATrait;

/**
 * Branch level below a category whose children are built as EALocationFinderItem objects.
 */
public class EALocationFinderGroup extends EALocationFinderBranch {

    /**
     * A trait with no nested traits gives a group with no items.
     */
    public EALocationFinderGroup(EATrait trait, String widgetID) {
        super(trait, widgetID, EALocationFinderItem.class);
    }

    protected EALocationFinderGroup(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<EALocationFinderGroup> CREATOR = new Parcelable.Creator<EALocationFinderGroup>() {
        public EALocationFinderGroup createFromParcel(Parcel in) {
            return new EALocationFinderGroup(in);
        }

        public EALocationFinderGroup[] newArray(int size) {
            return new EALocationFinderGroup[size];
        }
    };
}
