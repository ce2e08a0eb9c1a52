/*
 * Reads the card's three colors once from the config and keeps them as ints; from() tolerates a
 * null config or a missing theme object, and parseColor handles each value.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * Card colors from config.theme: textColor, hintColor and primaryColor, each falling back to the
 * default when missing or unparsable.
 */
final class A2uiTheme {
    private final int textColor;
    private final int hintColor;
    private final int primaryColor;

    private A2uiTheme(int textColor, int hintColor, int primaryColor) {
        this.textColor = textColor;
        this.hintColor = hintColor;
        this.primaryColor = primaryColor;
    }

    static A2uiTheme from(JSONObject config) {
        // optString returns empty text for a missing key, which parseColor turns into the
        // fallback.
        JSONObject theme = config == null ? null : config.optJSONObject("theme");
        return new A2uiTheme(parseColor(Color.rgb(51, 51, 51), theme == null ? null : theme.optString("textColor")),
                parseColor(Color.rgb(153, 153, 153), theme == null ? null : theme.optString("hintColor")),
                parseColor(Color.rgb(51, 126, 255), theme == null ? null : theme.optString("primaryColor")));
    }

    /** "#RGB" is widened to "#RRGGBB"; other forms go to Color.parseColor. */
    static int parseColor(int fallback, String color) {
        if (color == null || color.trim().isEmpty()) {
            return fallback;
        }
        String value = color.trim();
        // Only the four-character form is rewritten; "#RRGGBB", "#AARRGGBB" and color names go
        // straight through.
        if (value.length() == 4 && value.charAt(0) == '#') {
            // Each digit is doubled, e.g. "#1af" becomes "#11aaff".
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3)
                    + value.charAt(3);
        }
        // Unknown names or bad hex digits also give the fallback rather than throwing.
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    int textColor() {
        return textColor;
    }

    int hintColor() {
        return hintColor;
    }

    int primaryColor() {
        return primaryColor;
    }
}
