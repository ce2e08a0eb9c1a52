package com.qiyukf;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of a card's fields in insertion order, keyed by scoped path such as "items[0].qty".
 * Values are strings, booleans, numbers or JSON arrays.
 */
public final class A2uiFormValues {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** The value as text, or null when absent. */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void put(Object value, String key) {
        values.put(key, value);
    }

    public void putDefault(String key, String value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }

    public A2uiFormValues copy() {
        A2uiFormValues copy = new A2uiFormValues();
        copy.values.putAll(values);
        return copy;
    }

    public LinkedHashMap<String, Object> asMap() {
        return new LinkedHashMap<>(values);
    }

    /** Splits a comma list into its trimmed, non-empty parts: " a, ,b" gives [a, b]. */
    public static ArrayList<String> splitValues(String text) {
        ArrayList<String> parts = new ArrayList<>();
        if (text == null) {
            return parts;
        }
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /**
     * Reads values stored by toJson. JSON null entries are dropped; a key that names a repeat item
     * field ("list[0].name") is kept as it is, since the paths are flat.
     */
    public static A2uiFormValues fromJson(JSONObject json, A2uiNode root) {
        A2uiFormValues result = new A2uiFormValues();
        if (json == null) {
            return result;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value != null && value != JSONObject.NULL) {
                result.values.put(key, value);
            }
        }
        return result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                com.qiyukf.module.log.base.AbsUnicornLog.e("A2uiFormValues", "value not stored: " + entry.getKey(), e);
            }
        }
        return json;
    }
}
