// Stand-in for Google Analytics (Play services) enhanced e-commerce, written for this project.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * A product sent with a hit.
 */
public class Product {

    private final Map<String, String> mValues = new HashMap<>();

    public Product setPrice(double price) {
        mValues.put("pr", Double.toString(price));
        return this;
    }

    public Map<String, String> toParams(String prefix) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> value : mValues.entrySet()) {
            params.put(prefix + value.getKey(), value.getValue());
        }
        return params;
    }

    @Override
    public String toString() {
        return "Product" + mValues;
    }
}
