/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google Play services (Google
 * Analytics for Android), which is not served here. Builds a hit's parameters under their
 * measurement protocol names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Only custom dimensions can be set here; the real HitBuilder also has setters such as
     * setCustomMetric and setNewSession.
     */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<String, String>();

        /**
         * A null value leaves the parameter out.
         */
        protected final T set(String key, String value) {
            if (value != null) {
                params.put(key, value);
            }
            @SuppressWarnings("unchecked")
            T self = (T) this;
            return self;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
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
