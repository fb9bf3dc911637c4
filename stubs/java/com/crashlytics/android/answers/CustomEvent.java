package com.crashlytics.android.answers;

import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for a Crashlytics Answers custom event: a name with text and number attributes. Text
 * is written quoted, numbers as they are.
 */
public class CustomEvent {
    private final String name;
    private final Map<String, String> attributes = new TreeMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, "\"" + value + "\"");
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, String.valueOf(value));
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
