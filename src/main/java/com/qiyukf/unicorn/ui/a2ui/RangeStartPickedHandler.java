/*
 * Reacts to a date chosen in one half of a range picker. For the start half it stores the date
 * through SingleDatePickedHandler.store into texts[0] and empties a stored end that no longer
 * forms a valid range with the new start. It then calls bindDateRangeEnd with the new date so the
 * end half is offered next. For the end half it builds a RangeEndPickedHandler from the captured
 * start and delegates to it.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.widget.TextView;

import com.qiyukf.A2uiDateModes;
import com.qiyukf.A2uiNode;
import com.qiyukf.A2uiScope;

import java.util.Date;
import java.util.List;

/**
 * A date picked for one half of a range. A new start is stored, an end that now lies before it is
 * emptied, and the end picker opens next; an end goes through the same check as the end picker.
 */
final class RangeStartPickedHandler implements A2uiCardView.DateCallback {
    private final A2uiCardView view;
    private final boolean editStart;
    private final A2uiNode node;
    private final String mode;
    private final List<A2uiScope> scopes;
    private final TextView[] texts;
    private final String startPlaceholder;
    private final String endPlaceholder;
    private final Date start;
    private final String startKey;
    private final String endKey;

    RangeStartPickedHandler(A2uiCardView view, boolean editStart, A2uiNode node, String mode, List<A2uiScope> scopes,
            TextView[] texts, String startPlaceholder, String endPlaceholder, Date start, String startKey,
            String endKey) {
        this.view = view;
        this.editStart = editStart;
        this.node = node;
        this.mode = mode;
        this.scopes = scopes;
        this.texts = texts;
        this.startPlaceholder = startPlaceholder;
        this.endPlaceholder = endPlaceholder;
        this.start = start;
        this.startKey = startKey;
        this.endKey = endKey;
    }

    @Override
    public void onDateSelected(Date date) {
        // A null date leaves the values and both texts untouched.
        if (date == null) {
            return;
        }
        if (!editStart) {
            new RangeEndPickedHandler(view, start, mode, startKey, endKey, texts, startPlaceholder, endPlaceholder)
                    .onDateSelected(date);
            return;
        }
        SingleDatePickedHandler.store(view, texts[0], mode, startKey, date);
        // The end is read only after the start is stored, so the range check compares against the
        // new start. An end that is empty or not valid for the mode is left alone. A valid end
        // that the new start overtakes is emptied and texts[1] shows endPlaceholder, for example
        // start 2024-01-02 against end 2024-01-01 in dateRange mode.
        String end = view.formValues.getString(endKey);
        if (A2uiDateModes.isValid(mode, end)
                && !A2uiDateModes.isValidRange(mode, view.formValues.getString(startKey), end)) {
            A2uiCardView.setSingleValue(view, endKey, "");
            A2uiCardView.showValueOrPlaceholder(texts[1], view, "", endPlaceholder);
        }
        A2uiCardView.bindDateRangeEnd(view, node, mode, scopes, texts, date, startPlaceholder, endPlaceholder);
    }
}
