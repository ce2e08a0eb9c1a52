/*
 * Opens the picker of a single date field by passing the tapped view, key, mode and placeholder to
 * A2uiCardView.bindDatePicker; it keeps no state beyond those values.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.widget.TextView;

/**
 * Opens the picker of a single date field.
 */
final class SingleDateClickListener implements A2uiCardView.PickerLauncher {
    private final A2uiCardView view;
    private final String key;
    private final String mode;
    private final String placeholder;

    SingleDateClickListener(A2uiCardView view, String key, String mode, String placeholder) {
        this.view = view;
        this.key = key;
        this.mode = mode;
        this.placeholder = placeholder;
    }

    @Override
    public void open(TextView target) {
        A2uiCardView.bindDatePicker(view, target, key, mode, placeholder);
    }
}
