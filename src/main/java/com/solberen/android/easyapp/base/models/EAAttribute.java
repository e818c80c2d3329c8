package com.solberen.android.easyapp.base.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One named value of a trait, as the API proxy sends it inside "traits[].attributes[]".
 */
public class EAAttribute {

    /**
     * There are no setters. Jackson fills these fields through the annotations.
     */
    @JsonProperty("id")
    private String mId;
    @JsonProperty("attributeName")
    private String mAttributeName;
    @JsonProperty("attributeValue")
    private String mAttributeValue;

    public String getId() {
        return mId;
    }

    public String getAttributeName() {
        return mAttributeName;
    }

    public String getAttributeValue() {
        return mAttributeValue;
    }
}
