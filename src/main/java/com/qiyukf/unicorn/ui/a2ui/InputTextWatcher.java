/*
 * Writes the whole input text to the card's value for its key after every edit, so the stored
 * value follows the field.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.text.Editable;

/**
 * Stores each edit of an input under its key.
 */
final class InputTextWatcher extends A2uiCardView.SimpleTextWatcher {
    private final A2uiCardView view;
    private final String key;

    InputTextWatcher(A2uiCardView view, String key) {
        // SimpleTextWatcher is an inner class of A2uiCardView, so it needs this card as its
        // enclosing instance.
        view.super();
        this.view = view;
        this.key = key;
    }

    @Override
    public void afterTextChanged(Editable s) {
        A2uiCardView.setSingleValue(view, key, s.toString());
    }
}
