/*
 * Makes checking one option of a radio group or single buttonGroup uncheck every other compound
 * button among the group's direct children, then stores the checked button's tag as the key's
 * single value. Unchecks store nothing; chips are restyled on both checks and unchecks.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * A radio or single buttonGroup option: checking it unchecks the others in its group and stores
 * its tag, the option value.
 */
final class RadioCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final A2uiCardView view;
    private final ViewGroup group;
    private final String key;
    private final boolean chip;
    private final boolean whiteBackground;

    RadioCheckedListener(A2uiCardView view, ViewGroup group, String key, boolean chip, boolean whiteBackground) {
        this.view = view;
        this.group = group;
        this.key = key;
        this.chip = chip;
        this.whiteBackground = whiteBackground;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            // Each setChecked(false) fires that sibling's listener with false; for this listener
            // that skips storing, so only the checked tag is stored.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child != button && child instanceof CompoundButton) {
                    ((CompoundButton) child).setChecked(false);
                }
            }
            // The tag must be a String: any other type throws ClassCastException here, and a null
            // tag stores null.
            A2uiCardView.setSingleValue(view, key, (String) button.getTag());
        }
        if (chip) {
            A2uiCardView.restyleOptions(view, group, whiteBackground);
        }
    }
}
