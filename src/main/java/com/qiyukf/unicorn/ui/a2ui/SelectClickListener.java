/*
 * Handles a tap on a select box. It reads the field's current value from the card's form values,
 * opens an OptionSheet with that value preselected, and on each pick writes the option value back
 * under the same key and refreshes the box text. The OptionSheet.Holder keeps the open sheet so
 * that later taps can see it.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.view.View;
import android.widget.TextView;

import com.qiyukf.A2uiFormValues;
import com.qiyukf.A2uiNode;
import com.qiyukf.A2uiOption;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Opens the option sheet of a select; each pick updates the value and the text of the box.
 */
final class SelectClickListener implements View.OnClickListener {
    private final A2uiCardView view;
    private final List<A2uiOption> options;
    private final A2uiNode node;
    private final JSONObject item;
    private final String key;
    private final boolean multiple;
    private final OptionSheet.Holder holder;
    private final TextView target;
    private final String placeholder;

    SelectClickListener(A2uiCardView view, List<A2uiOption> options, A2uiNode node, JSONObject item, String key,
            boolean multiple, OptionSheet.Holder holder, TextView target, String placeholder) {
        this.view = view;
        this.options = options;
        this.node = node;
        this.item = item;
        this.key = key;
        this.multiple = multiple;
        this.holder = holder;
        this.target = target;
        this.placeholder = placeholder;
    }

    @Override
    public void onClick(View clicked) {
        // Taps are ignored on a read-only card and while a sheet from this holder is still
        // showing, so one select never stacks two sheets.
        if (view.readOnly || holder.sheet != null && holder.sheet.isShowing()) {
            return;
        }
        String value = view.formValues.getString(key);
        // Multiple selection splits the stored text into values, so " a, ,b" gives a and b; a
        // single value is trimmed, and a missing one gives no preselection.
        List<String> selected = multiple ? A2uiFormValues.splitValues(value)
                : value == null ? Collections.emptyList() : Collections.singletonList(value.trim());
        holder.sheet = new OptionSheet(view.getContext(), A2uiCardView.resolveLabel(view, node, item), options,
                selected, multiple, option -> {
                    if (multiple) {
                        A2uiCardView.toggleValue(view, key, option.value());
                    } else {
                        A2uiCardView.setSingleValue(view, key, option.value());
                    }
                    A2uiCardView.updateOptionText(view, target, view.formValues.getString(key), options, placeholder,
                            multiple);
                });
        holder.sheet.show();
    }
}
