package com.qiyukf;

import org.json.JSONObject;

/**
 * A map node's location card: an image of the map, the place's name and address; each prop may
 * be a literal or a binding.
 */
public final class A2uiMapInfo {
    public final boolean hidden;
    public final String imageUrl;
    public final String name;
    public final String address;

    private A2uiMapInfo(boolean hidden, String imageUrl, String name, String address) {
        this.hidden = hidden;
        this.imageUrl = imageUrl;
        this.name = name;
        this.address = address;
    }

    public static A2uiMapInfo resolve(A2uiNode node, JSONObject item, JSONObject data) {
        return new A2uiMapInfo("true".equals(text(node, "hidden", item, data)), text(node, "imageUrl", item, data),
                text(node, "name", item, data), text(node, "address", item, data));
    }

    private static String text(A2uiNode node, String name, JSONObject item, JSONObject data) {
        String value = A2uiBindings.resolveString(node.literalProp(name), node.objectProp(name), item, data);
        return value == null ? "" : value.trim();
    }
}
