package com.solberen.android.easyapp.base.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The module data the API proxy sends for one widget; the Jackson target of every module model.
 * updateData() builds the typed children from the traits once the JSON has been read.
 */
public class EAWidget {

    @JsonProperty("applicationID")
    private int mApplicationID;
    @JsonProperty("widgetID")
    private String mWidgetID;
    @JsonProperty("widgetTypeID")
    private String mWidgetTypeID;
    @JsonProperty("widget_type_config")
    private Map<String, Object> mWidgetTypeConfig = new HashMap<>();
    @JsonProperty("traits")
    private ArrayList<EATrait> mTraits = new ArrayList<>();

    @JsonIgnore
    private ArrayList<?> mChildren = new ArrayList<>();

    public EAWidget() {
    }

    /**
     * Builds the children; the base widget has none.
     */
    public void updateData() {
    }

    /**
     * Builds one child of childClass per trait through its (EATrait, String widgetID) constructor.
     */
    protected void buildChildren(Class<? extends EAObject> childClass) {
        ArrayList<EAObject> children = new ArrayList<>();
        try {
            // getConstructor only finds a public constructor. A child class without a public
            // (EATrait, String) one fails here.
            Constructor<? extends EAObject> ctor = childClass.getConstructor(EATrait.class, String.class);
            for (EATrait trait : mTraits) {
                // Only the top-level traits become children. Nested traits are left to each
                // child's constructor.
                children.add(ctor.newInstance(trait, mWidgetID));
            }
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the child's constructor arrives here too, wrapped as an
            // InvocationTargetException.
            throw new IllegalStateException(childClass.getName() + " cannot be built from a trait", e);
        }
        // The children are replaced only after every child was built. A failure leaves the
        // previous children in place.
        setChildren(children);
    }

    @JsonIgnore
    public ArrayList<?> getChildren() {
        return mChildren;
    }

    @JsonIgnore
    public void setChildren(ArrayList<?> children) {
        mChildren = children;
    }

    public ArrayList<EATrait> getTraits() {
        return mTraits;
    }

    public Map<String, Object> getWidget_type_config() {
        return mWidgetTypeConfig;
    }

    public int getApplicationID() {
        return mApplicationID;
    }

    public String getWidgetTypeID() {
        return mWidgetTypeID;
    }

    public String getWidgetID() {
        return mWidgetID;
    }
}
