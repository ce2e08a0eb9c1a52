/*
 * Turns JSON object text into a JSONObject, giving null instead of throwing when the text is null
 * or not a valid object.
 */
package com.qiyukf;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Returns null for null or malformed text.
     */
    public static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
