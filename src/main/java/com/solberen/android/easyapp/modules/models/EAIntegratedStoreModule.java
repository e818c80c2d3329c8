/*
 * Base for store widgets whose subclass constructor fixes three keys into the widget type config
 * plus an API class. The URL getters read a template under a key and fill in its %@ placeholders.
 * updateData reflectively creates one API object per trait and sets them as the widget's children.
 * The remaining getters scan every trait's attributes for a named setting. Nothing is cached, so
 * each getter rescans the current traits on every call.
 */
package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAAttribute;
import com.solberen.android.easyapp.base.models.EATrait;
import com.solberen.android.easyapp.base.models.EAWidget;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * The generic and parent class for all integrated e-commerce models.
 */
public class EAIntegratedStoreModule extends EAWidget {

    /**
     * Keys looked up in getWidget_type_config() for the base URL, JavaScript format and search URL
     * templates; the constructor sets them once.
     */
    private String mBaseUrlIdentifier = null;
    private String mStoreFormatJSIdentifier = null;
    private String mSearchUrlIdentifier = null;
    /**
     * Class instantiated per trait in updateData; getConstructor only finds it if it has a public
     * constructor taking (EATrait, String).
     */
    private Class<?> mApi = null;

    public EAIntegratedStoreModule(String baseURLIdentifier, String storeFormatJSIdentifier,
                                   String searchURLIdentifier, Class apiModel) {

        mBaseUrlIdentifier = baseURLIdentifier;
        mStoreFormatJSIdentifier = storeFormatJSIdentifier;
        mSearchUrlIdentifier = searchURLIdentifier;
        mApi = apiModel;
    }

    /**
     * The first %@ becomes the application ID and every later %@ becomes the widget type ID, so
     * "a/%@/b/%@" yields "a/<appId>/b/<typeId>". replaceFirst must run first, because replace on
     * its own would put the type ID in every slot.
     */
    public String getBaseUrl() {
        String url = String.valueOf(getWidget_type_config().get(mBaseUrlIdentifier));
        url = url.replaceFirst("%@", String.valueOf(getApplicationID()));
        return url.replace("%@", getWidgetTypeID());
    }

    public String getJavascriptFormat() {
        return String.valueOf(getWidget_type_config().get(mStoreFormatJSIdentifier));
    }

    /**
     * Fills the placeholders with the same two-step rule as getBaseUrl.
     */
    public String getSearchUrl() {

        String url = String.valueOf(getWidget_type_config().get(mSearchUrlIdentifier));
        url = url.replaceFirst("%@", String.valueOf(getApplicationID()));
        return url.replace("%@", getWidgetTypeID());
    }

    @Override
    public void updateData() {
        // The constructor is looked up once here and reused for every trait in the loop below.
        Constructor ctor = null;
        try {
            ctor = mApi.getConstructor(EATrait.class, String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        ArrayList<Object> storeAPIs;

        storeAPIs = new ArrayList<>();

        // Each trait yields one instance, built from the trait and this widget's ID. A trait whose
        // construction throws one of the caught exceptions is logged and left out. The children
        // can therefore be fewer than the traits, but they keep trait order.
        for (EATrait eaTrait : getTraits()) {
            try {
                storeAPIs.add(ctor.newInstance(eaTrait, getWidgetID()));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        setChildren(storeAPIs);

    }

    /**
     * Only the first "advanced_checkout" attribute whose value is "1" or "0" decides the result;
     * other values are skipped and the scan goes on. Example: values "yes" then "1" give true, and
     * no "1" or "0" at all gives false.
     */
    public boolean getAdvancedCheckoutStatus() {
        boolean advancedCheckout = false;

        ArrayList<EATrait> traits = getTraits();

        for (EATrait trait : traits) {
            ArrayList<EAAttribute> attributes = trait.getAttributes();
            for (EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("advanced_checkout")) {
                    String val = attribute.getAttributeValue();
                    if (val.equals("1")) {
                        advancedCheckout = true;
                        return advancedCheckout;
                    } else if (val.equals("0")) {
                        return advancedCheckout;
                    }
                }
            }
        }

        return advancedCheckout;
    }

    /**
     * Searches all traits regardless of trait name; the last "apikey" value seen wins, and ""
     * means none was found. getChannelId, getShop and getAppId follow the same rule for their own
     * attribute names.
     */
    public String getApiKey() {

        String apikey = "";

        ArrayList<EATrait> traits = getTraits();

        for (EATrait trait : traits) {
            ArrayList<EAAttribute> attributes = trait.getAttributes();
            for (EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("apikey")) {
                    apikey = attribute.getAttributeValue();
                }
            }
        }

        return apikey;

    }

    public String getChannelId() {

        String channelId = "";

        ArrayList<EATrait> traits = getTraits();

        for (EATrait trait : traits) {
            ArrayList<EAAttribute> attributes = trait.getAttributes();
            for (EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("channel_id")) {
                    channelId = attribute.getAttributeValue();
                }
            }
        }

        return channelId;

    }

    public String getShop() {

        String shop = "";

        ArrayList<EATrait> traits = getTraits();

        for (EATrait trait : traits) {
            ArrayList<EAAttribute> attributes = trait.getAttributes();
            for (EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("shop")) {
                    shop = attribute.getAttributeValue();
                }
            }
        }

        return shop;

    }

    public String getAppId() {

        String appId = "";

        ArrayList<EATrait> traits = getTraits();

        for (EATrait trait : traits) {
            ArrayList<EAAttribute> attributes = trait.getAttributes();
            for (EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("app_id")) {
                    appId = attribute.getAttributeValue();
                }
            }
        }

        return appId;

    }

    /**
     * Matches on attribute ID rather than name; the last match wins, and the result is null, not
     * "", when nothing matches.
     */
    public String getShopImageUrl() {
        String shopImageUrl = null;
        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();
        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getId().equals("184")) {
                    shopImageUrl = attribute.getAttributeValue();
                }
            }
        }
        return shopImageUrl;
    }

    /**
     * Same rule as getShopImageUrl, applied to a different attribute ID.
     */
    public String getMoreImageUrl() {
        String moreImageUrl = null;
        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();
        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getId().equals("183")) {
                    moreImageUrl = attribute.getAttributeValue();
                }
            }
        }
        return moreImageUrl;
    }
}
