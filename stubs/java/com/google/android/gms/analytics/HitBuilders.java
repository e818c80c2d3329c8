// Stand-in for Google Analytics (Play services), written for this project: builds a hit as a map
// of measurement parameters.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of screen-view and event hits.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {

        protected final Map<String, String> mParams = new HashMap<>();
        private int mProductCount;

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        protected T set(String key, String value) {
            mParams.put(key, value);
            return self();
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public T addProduct(Product product) {
            mProductCount++;
            // The stub copies the product's parameters into the hit as soon as it is added; Play
            // services keeps the Product and writes it only in build.
            mParams.putAll(product.toParams("&pr" + mProductCount));
            return self();
        }

        public T setProductAction(ProductAction action) {
            mParams.putAll(action.toParams());
            return self();
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
