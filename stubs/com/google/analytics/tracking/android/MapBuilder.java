/*
 * Stand-in for Google Analytics v3's MapBuilder, which no registry serves: builds the fields of a
 * hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MapBuilder {
    private final Map<String, String> mFields = new HashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.mFields.put("category", category);
        builder.mFields.put("action", action);
        builder.mFields.put("label", label);
        builder.mFields.put("value", Objects.toString(value, null));
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<>(mFields);
    }
}
