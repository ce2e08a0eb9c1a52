/*
 * Receives the date picked for a range's end. A null date is ignored. When a start is known, both
 * dates are formatted in the same mode and compared as strings, and an earlier end is refused with
 * a toast and not stored. An accepted end is stored under endKey and shown in texts[1].
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.widget.TextView;
import android.widget.Toast;

import com.qiyukf.unicorn.R;

import java.util.Date;

/**
 * Stores the picked end of a range; an end before the start is refused with a message.
 */
final class RangeEndPickedHandler implements A2uiCardView.DateCallback {
    private final A2uiCardView view;
    private final Date start;
    private final String mode;
    private final String startKey;
    private final String endKey;
    private final TextView[] texts;
    private final String startPlaceholder;
    private final String endPlaceholder;

    RangeEndPickedHandler(A2uiCardView view, Date start, String mode, String startKey, String endKey,
            TextView[] texts, String startPlaceholder, String endPlaceholder) {
        this.view = view;
        this.start = start;
        this.mode = mode;
        this.startKey = startKey;
        this.endKey = endKey;
        this.texts = texts;
        this.startPlaceholder = startPlaceholder;
        this.endPlaceholder = endPlaceholder;
    }

    @Override
    public void onDateSelected(Date date) {
        if (date == null) {
            return;
        }
        // A null start means none is chosen, so any end passes. Compared at the mode's formatted
        // precision, an end equal to the start passes, e.g. two times on the same day when the
        // format holds only the date.
        if (start != null && SingleDatePickedHandler.format(date, mode)
                .compareTo(SingleDatePickedHandler.format(start, mode)) < 0) {
            Toast.makeText(view.getContext(), R.string.ysf_a2ui_range_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        SingleDatePickedHandler.store(view, texts[1], mode, endKey, date);
    }
}
