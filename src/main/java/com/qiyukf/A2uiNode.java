package com.qiyukf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One node of a card: a JSON object whose "type" and "id" name it, whose "children" array holds
 * the nested nodes, and whose other keys are its props, for example
 * {"type": "text", "text": "Hello", "style": {"color": "#333333"}}. A prop is either a literal or a
 * binding object such as {"binding": "order.id"}.
 */
public final class A2uiNode {
    private final String type;
    private final String id;
    private final JSONObject props;
    private final List<A2uiNode> children;

    private A2uiNode(JSONObject json) {
        props = json;
        type = json.optString("type", "");
        id = json.optString("id", "");
        JSONArray array = json.optJSONArray("children");
        List<A2uiNode> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            A2uiNode child = fromJson(array.optJSONObject(i));
            if (child != null) {
                list.add(child);
            }
        }
        children = Collections.unmodifiableList(list);
    }

    public static A2uiNode fromJson(JSONObject json) {
        return json == null ? null : new A2uiNode(json);
    }

    public String type() {
        return type;
    }

    public String id() {
        return id;
    }

    public JSONObject props() {
        return props;
    }

    public List<A2uiNode> children() {
        return children;
    }

    /** The raw value, or null when absent or JSON null. */
    public Object prop(String name) {
        Object value = props.opt(name);
        return value == JSONObject.NULL ? null : value;
    }

    /** A string, number or boolean as text; null for objects, arrays and absent props. */
    public String literalProp(String name) {
        Object value = prop(name);
        return value == null || value instanceof JSONObject || value instanceof JSONArray ? null
                : String.valueOf(value);
    }

    public JSONObject objectProp(String name) {
        return props.optJSONObject(name);
    }

    /** Only a string value; anything else gives null. */
    public String stringProp(String name) {
        Object value = prop(name);
        return value instanceof String ? (String) value : null;
    }

    public int intProp(int fallback, String name) {
        return props.optInt(name, fallback);
    }

    /** Any present value in its text form, objects included. */
    public String rawString(String name) {
        Object value = prop(name);
        return value == null ? null : String.valueOf(value);
    }
}
