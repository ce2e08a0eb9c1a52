/*
 * Turns a picked date into the form value of one field. format builds the text with the pattern
 * A2uiDateModes.parseMode gives for the mode, and store saves that text under the key and shows
 * the mode's display form in the target view. The range start handler also calls store directly.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.widget.TextView;

import com.qiyukf.A2uiDateModes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores a picked date in the mode's format and shows it.
 */
final class SingleDatePickedHandler implements A2uiCardView.DateCallback {
    private final TextView target;
    private final A2uiCardView view;
    private final String mode;
    private final String key;

    SingleDatePickedHandler(TextView target, A2uiCardView view, String mode, String key) {
        this.target = target;
        this.view = view;
        this.mode = mode;
        this.key = key;
    }

    @Override
    public void onDateSelected(Date date) {
        if (date != null) {
            store(view, target, mode, key, date);
        }
    }

    static String format(Date date, String mode) {
        // Locale.US keeps the digits and separators fixed, so the stored text does not depend on
        // the device locale.
        return new SimpleDateFormat(A2uiDateModes.parseMode(mode), Locale.US).format(date);
    }

    static void store(A2uiCardView view, TextView target, String mode, String key, Date date) {
        String value = format(date, mode);
        A2uiCardView.setSingleValue(view, key, value);
        A2uiCardView.showValueOrPlaceholder(target, view, A2uiDateModes.formatDisplay(mode, value), "");
    }
}
