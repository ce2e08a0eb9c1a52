/*
 * Clears both ends of a range: each key is set to an empty string and each text falls back to its
 * placeholder. texts must hold the start text at index 0 and the end text at index 1.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.widget.TextView;

/**
 * Empties both ends of a range and shows their placeholders.
 */
final class RangeClearAction implements A2uiCardView.ClearAction {
    private final A2uiCardView view;
    private final String startKey;
    private final String endKey;
    private final TextView[] texts;
    private final String startPlaceholder;
    private final String endPlaceholder;

    RangeClearAction(A2uiCardView view, String startKey, String endKey, TextView[] texts, String startPlaceholder,
            String endPlaceholder) {
        this.view = view;
        this.startKey = startKey;
        this.endKey = endKey;
        this.texts = texts;
        this.startPlaceholder = startPlaceholder;
        this.endPlaceholder = endPlaceholder;
    }

    @Override
    public void clear() {
        // Both values are emptied before either text is redrawn, so the texts never show a value
        // the card no longer holds.
        A2uiCardView.setSingleValue(view, startKey, "");
        A2uiCardView.setSingleValue(view, endKey, "");
        A2uiCardView.showValueOrPlaceholder(texts[0], view, "", startPlaceholder);
        A2uiCardView.showValueOrPlaceholder(texts[1], view, "", endPlaceholder);
    }
}
