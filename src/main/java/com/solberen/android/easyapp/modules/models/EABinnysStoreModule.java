/*
 * Widget model that turns each of its traits into an EABinnysItem child. It also answers URL
 * lookups by scanning trait and attribute names: a search base URL, a per-category link and an API
 * URL. Children are set only in updateData, so they reflect the current traits only after
 * updateData has run.
 */
package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAAttribute;
import com.solberen.android.easyapp.base.models.EATrait;
import com.solberen.android.easyapp.base.models.EAWidget;

import java.util.ArrayList;

/**
 * The generic store model.
 */
public class EABinnysStoreModule extends EAWidget {

    /**
     * Builds one EABinnysItem per trait, in trait order and whatever the trait's name, then
     * replaces the children with the new list; no traits gives an empty list.
     */
    @Override
    public void updateData() {

        ArrayList<EABinnysItem> binnysItems = new ArrayList<>();

        for (EATrait binnysTrait : getTraits()) {
            EABinnysItem binnysItem = new EABinnysItem(binnysTrait, getWidgetID());
            binnysItems.add(binnysItem);
        }

        setChildren(binnysItems);
    }

    /**
     * Keeps the last "URL" attribute across traits named "HawkSearch Account", or "" when there is
     * none.
     */
    public String getBaseUrl() {
        String baseUrl = "";
        ArrayList<EATrait> traits = getTraits();
        for (EATrait trait : traits) {
            if (trait.getTraitName().equals("HawkSearch Account")) {
                ArrayList<EAAttribute> attributes = trait.getAttributes();
                for (EAAttribute attribute : attributes) {
                    if (attribute.getAttributeName().equals("URL")) {
                        baseUrl = attribute.getAttributeValue();
                    }
                }
            }
        }
        return baseUrl;
    }

    /**
     * Title and URL are tracked per "Web Link" trait and reset for the next one. The check runs
     * after each attribute, so their order inside the trait doesn't matter. Example: URL "u"
     * followed by a Title equal to categoryName returns "u" as soon as the title is read. Returns
     * "" when no trait pairs both.
     */
    public String getCategoryUrl(String categoryName) {
        String categoryUrl = "";

        ArrayList<EATrait> traits = getTraits();
        for (EATrait trait : traits) {
            if (trait.getTraitName().equals("Web Link")) {
                ArrayList<EAAttribute> attributes = trait.getAttributes();
                String title = "";
                String url = "";
                for (EAAttribute attribute : attributes) {
                    if (attribute.getAttributeName().equals("Title")) {
                        title = attribute.getAttributeValue();
                    }
                    if (attribute.getAttributeName().equals("URL")) {
                        url = attribute.getAttributeValue();
                    }
                    // Return as soon as a matching title and a URL have both been seen.
                    if (title.equals(categoryName) && url.length() > 0) {
                        return url;
                    }
                }
            }
        }
        return categoryUrl;
    }

    /**
     * Same lookup as EABinnysAccountModule.getApiUrl: the last "Custom UC API" URL, else "".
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
}
