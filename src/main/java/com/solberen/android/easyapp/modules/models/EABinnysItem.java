/*
 * Child object that wraps a single trait. It records the owning widget ID and the trait's two IDs,
 * stores the trait's URL in the object description, and can be passed through a Parcel.
 */
package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberen.android.easyapp.base.models.EAAttribute;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

import java.util.ArrayList;

public class EABinnysItem extends EAObject {

    public EABinnysItem() {
        super();
    }

    /**
     * If several "URL" attributes exist, the last one wins; with none, the description is not set
     * here.
     */
    public EABinnysItem(EATrait trait, String widgetID) {
        setWidgetID(widgetID);
        setTraitID(trait.getTraitID());
        setWidgetTraitID(trait.getWidgetTraitID());

        ArrayList<EAAttribute> attributes = trait.getAttributes();
        for (EAAttribute attribute : attributes) {
            if (attribute.getAttributeName().equals("URL")) {
                setObjectDescription(attribute.getAttributeValue());
            }
        }
    }

    private EABinnysItem(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds through EAObject's Parcel constructor, because this class adds no fields of its
     * own.
     */
    public static final Parcelable.Creator<EABinnysItem> CREATOR = new Parcelable.Creator<EABinnysItem>() {
        public EABinnysItem createFromParcel(Parcel in) {
            return new EABinnysItem(in);
        }

        public EABinnysItem[] newArray(int size) {
            return new EABinnysItem[size];
        }
    };

}
