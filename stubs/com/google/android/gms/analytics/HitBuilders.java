// Stand-in for Google Play services' Analytics HitBuilders: the two hits this project sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hits here use plain keys such as "type" and "category"; the library's builders use parameter
 * keys such as "&t" and "&ec".
 */
public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final String categoria;
        private final String accion;

        public EventBuilder(String category, String action) {
            this.categoria = category;
            this.accion = action;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "event");
            hit.put("category", categoria);
            hit.put("action", accion);
            return hit;
        }
    }
}
