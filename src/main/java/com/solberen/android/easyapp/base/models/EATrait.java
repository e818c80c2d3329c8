package com.solberen.android.easyapp.base.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * One entry of a widget's "traits": a named group of attributes, with the traits nested under it
 * for modules whose items form a tree (categories, groups, items).
 */
public class EATrait {

    @JsonProperty("traitID")
    private String mTraitID;
    @JsonProperty("widgetTraitID")
    private String mWidgetTraitID;
    @JsonProperty("traitName")
    private String mTraitName;
    @JsonProperty("attributes")
    private ArrayList<EAAttribute> mAttributes = new ArrayList<>();
    /**
     * When the JSON lacks "attributes" or "traits", the lists stay empty rather than null.
     */
    @JsonProperty("traits")
    private ArrayList<EATrait> mTraits = new ArrayList<>();

    public String getTraitID() {
        return mTraitID;
    }

    public String getWidgetTraitID() {
        return mWidgetTraitID;
    }

    public String getTraitName() {
        return mTraitName;
    }

    public ArrayList<EAAttribute> getAttributes() {
        return mAttributes;
    }

    public ArrayList<EATrait> getTraits() {
        return mTraits;
    }

    /**
     * The value of the first attribute with the given name, or null.
     */
    public String getAttributeValue(String attributeName) {
        for (EAAttribute attribute : mAttributes) {
            // attributeName must not be null. Matching is case-sensitive, and for duplicate names
            // the first one wins.
            if (attributeName.equals(attribute.getAttributeName())) {
                return attribute.getAttributeValue();
            }
        }
        return null;
    }
}
