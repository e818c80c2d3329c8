/*
 * Store widget bound to the Shopify config keys and EAShopifyStoreAPI. It adds process-wide cart
 * and promo code state, plus getters for image sizing and policy link settings. Every getter scans
 * all traits' attributes on each call, regardless of trait name, and the overrides repeat the base
 * class's lookup rules unchanged. The static fields are shared by this class, its subclasses and
 * every instance, so a value stored through one instance is seen by all the others.
 */
package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAAttribute;
import com.solberen.android.easyapp.base.models.EATrait;
import com.shopify.buy.model.Cart;

import java.util.ArrayList;

public class EAShopifyStoreModule extends EAIntegratedStoreModule {

    /**
     * Static, so one cart object is shared by every instance and subclass; it stays null until
     * some other code assigns it.
     */
    public static Cart nativeShopifyCart;
    /**
     * Shared promo code that starts empty; whatever is stored here persists across instances for
     * the life of the class.
     */
    public static String promoCode = "";

    public EAShopifyStoreModule() {
        super("EAShopifyStoreBaseUrl2", "EAShopifyFormatJS", "EAShopifyStoreSearchUrl", EAShopifyStoreAPI.class);
    }

    /**
     * The first "advanced_checkout" value equal to "1" returns true and the first equal to "0"
     * returns false; any other value is passed over, and no decisive value gives false. Example:
     * values "2", "0", "1" in that order give false, because "0" is reached first.
     */
    @Override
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
     * The last "apikey" value across all traits wins, or "" when absent.
     */
    @Override
    public String getApiKey() {

        String apikey = "";

        ArrayList<EATrait> traits = getTraits();

        for (EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("apikey")) {
                    apikey = attribute.getAttributeValue();
                }
            }
        }

        return apikey;

    }

    /**
     * The last "channel_id" value wins, or "" when absent.
     */
    @Override
    public String getChannelId() {

        String channelId = "";

        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();

        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("channel_id")) {
                    channelId = attribute.getAttributeValue();
                }
            }
        }

        return channelId;

    }

    /**
     * The last "shop" value wins, or "" when absent.
     */
    @Override
    public String getShop() {

        String shop = "";

        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();

        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("shop")) {
                    shop = attribute.getAttributeValue();
                }
            }
        }

        return shop;

    }

    /**
     * The last "app_id" value wins, or "" when absent.
     */
    @Override
    public String getAppId() {

        String appId = "";

        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();

        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("app_id")) {
                    appId = attribute.getAttributeValue();
                }
            }
        }

        return appId;

    }

    /**
     * Returns the last "product_image_size" value as raw text without parsing it; "" means no
     * trait sets it.
     */
    public String getImageHeightPercentage() {

        String heightPercentage = "";

        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();

        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("product_image_size")) {
                    heightPercentage = attribute.getAttributeValue();
                }
            }
        }

        return heightPercentage;

    }

    /**
     * Raw "product_image_ratio" text; the last match wins, "" means unset, and no parsing happens
     * here.
     */
    public String getImageRatio() {

        String ratio = "";

        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();

        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("product_image_ratio")) {
                    ratio = attribute.getAttributeValue();
                }
            }
        }

        return ratio;
    }

    /**
     * Returns the last "return_policy_url" value found across all traits, or "" when no trait
     * carries one.
     */
    public String getReturnPolicy() {

        String returnPolicy = "";

        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();

        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("return_policy_url")) {
                    returnPolicy = attribute.getAttributeValue();
                }
            }
        }

        return returnPolicy;

    }

    /**
     * Same last-match rule, applied to "privacy_policy_url".
     */
    public String getPrivacyPolicy() {

        String privacyPolicy = "";

        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();

        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("privacy_policy_url")) {
                    privacyPolicy = attribute.getAttributeValue();
                }
            }
        }

        return privacyPolicy;

    }

    /**
     * Same last-match rule, applied to "tos_url".
     */
    public String getTermsAndConditions() {

        String tos = "";

        ArrayList<com.solberen.android.easyapp.base.models.EATrait> traits = getTraits();

        for (com.solberen.android.easyapp.base.models.EATrait trait : traits) {
            ArrayList<com.solberen.android.easyapp.base.models.EAAttribute> attributes = trait.getAttributes();
            for (com.solberen.android.easyapp.base.models.EAAttribute attribute : attributes) {
                if (attribute.getAttributeName().equals("tos_url")) {
                    tos = attribute.getAttributeValue();
                }
            }
        }

        return tos;

    }
}
