package com.qiyukf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves props against the current repeat item and the card data. A binding is an object
 * {"binding": "path"}, where the path uses dots and indexes such as "order.lines[0].name"; it is
 * looked up in the item first and in the card data when the item lacks its first segment.
 */
public final class A2uiBindings {

    public static Object resolveValue(Object literal, JSONObject binding, JSONObject item, JSONObject data) {
        if (binding == null || !binding.has("binding")) {
            return literal;
        }
        String path = binding.optString("binding");
        String first = path.split("[.\\[]", 2)[0];
        JSONObject source = item != null && item.has(first) ? item : data;
        return lookup(source, path);
    }

    /** The bound value as text, or the literal; a missing bound value gives null. */
    public static String resolveString(String literal, JSONObject binding, JSONObject item, JSONObject data) {
        Object value = resolveValue(literal, binding, item, data);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Options from an array of {"label", "value"} objects or of plain strings, which serve as both.
     */
    public static List<A2uiOption> resolveOptions(Object literal, JSONObject binding, JSONObject item,
            JSONObject data) {
        Object value = resolveValue(literal, binding, item, data);
        List<A2uiOption> options = new ArrayList<>();
        if (!(value instanceof JSONArray)) {
            return options;
        }
        JSONArray array = (JSONArray) value;
        for (int i = 0; i < array.length(); i++) {
            Object entry = array.opt(i);
            if (entry instanceof JSONObject) {
                JSONObject object = (JSONObject) entry;
                String optionValue = object.optString("value", object.optString("label"));
                options.add(new A2uiOption(object.optString("label", optionValue), optionValue));
            } else if (entry != null && entry != JSONObject.NULL) {
                options.add(new A2uiOption(String.valueOf(entry), String.valueOf(entry)));
            }
        }
        return options;
    }

    /**
     * The objects of the array that the repeat's binding names; other entries are skipped.
     */
    public static List<JSONObject> resolveRepeat(JSONObject repeat, JSONObject item, JSONObject data) {
        List<JSONObject> items = new ArrayList<>();
        Object value = resolveValue(null, repeat, item, data);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    items.add(entry);
                }
            }
        }
        return items;
    }

    private static Object lookup(Object source, String path) {
        Object current = source;
        for (String segment : path.replace("[", ".").replace("]", "").split("\\.")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).opt(segment);
            } else if (current instanceof JSONArray && segment.matches("\\d+")) {
                current = ((JSONArray) current).opt(Integer.parseInt(segment));
            } else {
                return null;
            }
        }
        return current == JSONObject.NULL ? null : current;
    }
}
