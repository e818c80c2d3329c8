/*
 * A node is built either from a trait or from a parcel, and the parcel form carries the node's
 * whole subtree. writeToParcel and the Parcel constructor must agree field for field: six strings,
 * then two flag bytes, then the child list. Children are written with writeList, which records
 * each child's class so that readList can rebuild it through that class's CREATOR. Setters let
 * callers fill or reshape a node after construction.
 */
package com.solberen.android.easyapp.base.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A node of a module's data tree: a list row, a branch with children, or a leaf shown in a detail
 * page. The whole subtree goes into the parcel, each child with its own class.
 */
public class EAObject implements Parcelable {

    private String mWidgetID;
    private String mTraitID;
    private String mWidgetTraitID;
    private String mObjectName;
    private String mObjectDescription;
    private String mImageThumbnailURL;
    private boolean mHideDetailText;
    private boolean mHideThumbnail;
    private ArrayList<EAObject> mChildren = new ArrayList<>();

    public EAObject() {
    }

    /**
     * Reads the ids of the trait and its common attributes: "Name", "Description" and
     * "Thumbnail URL".
     */
    public EAObject(EATrait trait, String widgetID) {
        // An attribute that is missing from the trait leaves its string null. The hide flags are
        // true only for the exact value "1", so "true" or "yes" gives false.
        mWidgetID = widgetID;
        mTraitID = trait.getTraitID();
        mWidgetTraitID = trait.getWidgetTraitID();
        mObjectName = trait.getAttributeValue("Name");
        mObjectDescription = trait.getAttributeValue("Description");
        mImageThumbnailURL = trait.getAttributeValue("Thumbnail URL");
        mHideDetailText = "1".equals(trait.getAttributeValue("Hide Detail Text"));
        mHideThumbnail = "1".equals(trait.getAttributeValue("Hide Thumbnail"));
    }

    /**
     * The reads must keep the write order below; if a field is added, it has to go at the same
     * position in both methods.
     */
    protected EAObject(Parcel in) {
        mWidgetID = in.readString();
        mTraitID = in.readString();
        mWidgetTraitID = in.readString();
        mObjectName = in.readString();
        mObjectDescription = in.readString();
        mImageThumbnailURL = in.readString();
        mHideDetailText = in.readByte() != 0;
        mHideThumbnail = in.readByte() != 0;
        mChildren = new ArrayList<>();
        // A subclass needs its own CREATOR and Parcel constructor to come back as itself; the
        // lookup otherwise finds this class's inherited CREATOR and rebuilds a plain EAObject.
        in.readList(mChildren, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mWidgetID);
        dest.writeString(mTraitID);
        dest.writeString(mWidgetTraitID);
        dest.writeString(mObjectName);
        dest.writeString(mObjectDescription);
        dest.writeString(mImageThumbnailURL);
        // Parcel has no boolean writer here, so each flag is written as a byte 1 or 0 and read
        // back as "not zero".
        dest.writeByte((byte) (mHideDetailText ? 1 : 0));
        dest.writeByte((byte) (mHideThumbnail ? 1 : 0));
        dest.writeList(mChildren);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EAObject> CREATOR = new Creator<EAObject>() {
        public EAObject createFromParcel(Parcel in) {
            return new EAObject(in);
        }

        public EAObject[] newArray(int size) {
            return new EAObject[size];
        }
    };

    /**
     * This is the live list, not a copy, so callers that change it change this node.
     */
    public ArrayList<? extends EAObject> getChildren() {
        return mChildren;
    }

    @SuppressWarnings("unchecked")
    public void setChildren(ArrayList<? extends EAObject> children) {
        // The list is kept as given, not copied. The cast is unchecked because of erasure, so a
        // list of a subclass is accepted.
        mChildren = (ArrayList<EAObject>) children;
    }

    public String getWidgetID() {
        return mWidgetID;
    }

    public void setWidgetID(String widgetID) {
        mWidgetID = widgetID;
    }

    public String getTraitID() {
        return mTraitID;
    }

    public void setTraitID(String traitID) {
        mTraitID = traitID;
    }

    public String getWidgetTraitID() {
        return mWidgetTraitID;
    }

    public void setWidgetTraitID(String widgetTraitID) {
        mWidgetTraitID = widgetTraitID;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public void setObjectName(String objectName) {
        mObjectName = objectName;
    }

    public String getObjectDescription() {
        return mObjectDescription;
    }

    public void setObjectDescription(String objectDescription) {
        mObjectDescription = objectDescription;
    }

    public String getImageThumbnailURL() {
        return mImageThumbnailURL;
    }

    public boolean getHideDetailText() {
        return mHideDetailText;
    }

    public boolean getHideThumbnail() {
        return mHideThumbnail;
    }
}
