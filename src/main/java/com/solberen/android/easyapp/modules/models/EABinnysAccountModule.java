/*
 * Widget model that reads account settings out of its traits: an API URL and the lists of country
 * and state names. Each getter scans trait names first and then attribute names. Its updateData is
 * empty, so it builds no child objects, and callers use only these getters.
 */
package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAAttribute;
import com.solberen.android.easyapp.base.models.EATrait;
import com.solberen.android.easyapp.base.models.EAWidget;

import java.util.ArrayList;

public class EABinnysAccountModule extends EAWidget {

    @Override
    public void updateData() {

    }

    /**
     * Scans every trait named "Custom UC API" and keeps the last "URL" attribute seen, so a later
     * trait overrides an earlier one; returns "" when there is none.
     */
    public String getApiUrl() {
        String apiUrl = "";
        ArrayList<EATrait> traits = getTraits();
        for (EATrait trait : traits) {
            if (trait.getTraitName().equals("Custom UC API")) {
                ArrayList<EAAttribute> attributes = trait.getAttributes();
                for (EAAttribute attribute : attributes) {
                    if (attribute.getAttributeName().equals("URL")) {
                        apiUrl = attribute.getAttributeValue();
                    }
                }
            }
        }
        return apiUrl;
    }

    /**
     * Collects every "Category Name" value from traits named "Binny's Countries", in trait then
     * attribute order, keeping duplicates; returns a new empty list, never null, when nothing
     * matches.
     */
    public ArrayList<String> getCountries(){

        ArrayList<String> countries = new ArrayList<>();

        ArrayList<EATrait> traits = getTraits();

        for (EATrait trait : traits) {
            if (trait.getTraitName().equals("Binny's Countries")) {
                ArrayList<EAAttribute> attributes = trait.getAttributes();
                for (EAAttribute attribute : attributes) {
                    if (attribute.getAttributeName().equals("Category Name")) {
                        countries.add(attribute.getAttributeValue());
                    }
                }
            }
        }

        return countries;

    }

    /**
     * Same collection rule as getCountries, applied to traits named "Binny's States".
     */
    public ArrayList<String> getStates(){

        ArrayList<String> states = new ArrayList<>();

        ArrayList<EATrait> traits = getTraits();

        for (EATrait trait : traits) {
            if (trait.getTraitName().equals("Binny's States")) {
                ArrayList<EAAttribute> attributes = trait.getAttributes();
                for (EAAttribute attribute : attributes) {
                    if (attribute.getAttributeName().equals("Category Name")) {
                        states.add(attribute.getAttributeValue());
                    }
                }
            }
        }

        return states;

    }

}
