package com.qiyukf.unicorn.ui.a2ui;

import android.widget.CompoundButton;

import com.qiyukf.A2uiOption;

/**
 * A checkbox of a checkboxGroup or multiple buttonGroup: toggles its option in the comma list and
 * redraws its chip.
 */
final class CheckboxGroupListener implements CompoundButton.OnCheckedChangeListener {
    private final A2uiCardView view;
    private final String key;
    private final A2uiOption option;
    private final boolean chip;
    private final boolean whiteBackground;

    CheckboxGroupListener(A2uiCardView view, String key, A2uiOption option, boolean chip, boolean whiteBackground) {
        this.view = view;
        this.key = key;
        this.option = option;
        this.chip = chip;
        this.whiteBackground = whiteBackground;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        A2uiCardView.toggleValue(view, key, option.value());
        if (chip) {
            A2uiCardView.restyleOption(view, button, whiteBackground);
        }
    }
}
