/*
 * Opens the end-date picker of a range when its text is tapped. open ignores its target and hands
 * the node, mode, scopes, both texts and both placeholders to bindDateRange with the flag false.
 * The texts array is shared with the other range handlers, so the picked end can be shown at index
 * 1.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.widget.TextView;

import com.qiyukf.A2uiNode;
import com.qiyukf.A2uiScope;

import java.util.List;

/**
 * Opens the picker for the end of a range.
 */
final class RangeEndClickListener implements A2uiCardView.PickerLauncher {
    private final A2uiCardView view;
    private final A2uiNode node;
    private final String mode;
    private final List<A2uiScope> scopes;
    private final TextView[] texts;
    private final String startPlaceholder;
    private final String endPlaceholder;

    RangeEndClickListener(A2uiCardView view, A2uiNode node, String mode, List<A2uiScope> scopes, TextView[] texts,
            String startPlaceholder, String endPlaceholder) {
        this.view = view;
        this.node = node;
        this.mode = mode;
        this.scopes = scopes;
        this.texts = texts;
        this.startPlaceholder = startPlaceholder;
        this.endPlaceholder = endPlaceholder;
    }

    @Override
    public void open(TextView target) {
        // target is unused because texts already carries both ends of the range.
        A2uiCardView.bindDateRange(view, node, mode, scopes, texts, false, startPlaceholder, endPlaceholder);
    }
}
