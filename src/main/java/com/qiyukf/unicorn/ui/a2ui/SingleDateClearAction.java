/*
 * Clears a single date field by storing an empty string under its key and showing the placeholder
 * in the first view of the text array; later entries of the array are not touched.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.widget.TextView;

/**
 * Empties a single date field and shows its placeholder.
 */
final class SingleDateClearAction implements A2uiCardView.ClearAction {
    private final A2uiCardView view;
    private final String key;
    private final TextView[] text;
    private final String placeholder;

    SingleDateClearAction(A2uiCardView view, String key, TextView[] text, String placeholder) {
        this.view = view;
        this.key = key;
        this.text = text;
        this.placeholder = placeholder;
    }

    @Override
    public void clear() {
        A2uiCardView.setSingleValue(view, key, "");
        A2uiCardView.showValueOrPlaceholder(text[0], view, "", placeholder);
    }
}
