/*
 * Holds a card's config object and its parsed root node, both fixed once built; fromJson reads
 * them from the card JSON, where either may be absent.
 */
package com.qiyukf;

import org.json.JSONObject;

/**
 * A parsed card: {"config": {"theme": {...}, "requiredMark": {...}}, "root": {node}}.
 */
public final class A2uiCard {
    private final JSONObject config;
    private final A2uiNode root;

    public A2uiCard(JSONObject config, A2uiNode root) {
        this.config = config;
        this.root = root;
    }

    public static A2uiCard fromJson(JSONObject json) {
        // An absent "config" gives null, and an absent "root" gives a null root, since
        // A2uiNode.fromJson returns null for null.
        return new A2uiCard(json.optJSONObject("config"), A2uiNode.fromJson(json.optJSONObject("root")));
    }

    public JSONObject config() {
        return config;
    }

    public A2uiNode root() {
        return root;
    }
}
