/*
 * Leaf of the location finder tree that adds a latitude and longitude to the EAObject fields,
 * parsed from the trait and carried after the base fields in the parcel.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

/**
 * One location of the location finder: a leaf with a map position read from the trait's
 * attributes "Latitude" and "Longitude" (0 when missing).
 */
public class EALocationFinderItem extends EAObject {

    private double mLatitude;
    private double mLongitude;

    public EALocationFinderItem(EATrait trait, String widgetID) {
        super(trait, widgetID);
        // readCoordinate trims the value and gives 0.0 for a missing or unparsable one, so " 41.9
        // " becomes 41.9 and "n/a" becomes 0.0.
        mLatitude = EAContactItem.readCoordinate(trait, "Latitude");
        mLongitude = EAContactItem.readCoordinate(trait, "Longitude");
    }

    private EALocationFinderItem(Parcel in) {
        super(in);
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first because the parcel constructor calls super(in) before reading
        // the two doubles; changing the order on either side would misread them.
        super.writeToParcel(dest, flags);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
    }

    public static final Parcelable.Creator<EALocationFinderItem> CREATOR = new Parcelable.Creator<EALocationFinderItem>() {
        public EALocationFinderItem createFromParcel(Parcel in) {
            return new EALocationFinderItem(in);
        }

        public EALocationFinderItem[] newArray(int size) {
            return new EALocationFinderItem[size];
        }
    };

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
