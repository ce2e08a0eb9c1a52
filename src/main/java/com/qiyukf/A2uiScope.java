package com.qiyukf;

import org.json.JSONObject;

/**
 * One level of repeat: the item's index, the binding it was repeated over and the item itself.
 */
public final class A2uiScope {
    private final int index;
    private final String binding;
    private final JSONObject item;

    public A2uiScope(int index, String binding, JSONObject item) {
        this.index = index;
        this.binding = binding == null ? "" : binding;
        this.item = item;
    }

    public int index() {
        return index;
    }

    public String binding() {
        return binding;
    }

    public JSONObject item() {
        return item;
    }
}
