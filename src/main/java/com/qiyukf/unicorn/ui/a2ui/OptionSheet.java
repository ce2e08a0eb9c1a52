/*
 * Shows a select's options as a bottom dialog of checkboxes inside a scroll view, pre-ticked from
 * the selected values. Every tick change reports its option to onPick; a single select dismisses
 * right after, while a multiple select stays open until its Done button. The sheet only passes the
 * option along, so the caller decides what a pick means. Holder lets one select keep its open
 * sheet.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qiyukf.A2uiOption;
import com.qiyukf.DensityUtils;
import com.qiyukf.unicorn.R;

import java.util.List;

/**
 * The option list of a select, shown at the bottom of the screen. A single select closes on the
 * first pick; a multiple select ticks options until Done is tapped.
 */
final class OptionSheet extends Dialog {

    OptionSheet(Context context, String title, List<A2uiOption> options, List<String> selected, boolean multiple,
            OnPick onPick) {
        super(context);
        int padding = DensityUtils.dpToPx(context, 16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        if (title != null && !title.isEmpty()) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(16);
            content.addView(titleView);
        }
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (A2uiOption option : options) {
            CheckBox box = new CheckBox(context);
            box.setText(option.label());
            // Ticked by value, so a selected value matching no option ticks nothing; this runs
            // before the listener is set, so building the sheet reports no picks.
            box.setChecked(selected.contains(option.value()));
            // Fires on unticking too, so onPick gets the option both ways; in a single select,
            // unticking the current option also reports it and closes.
            box.setOnCheckedChangeListener((button, checked) -> {
                onPick.onPick(option);
                if (!multiple) {
                    dismiss();
                }
            });
            list.addView(box);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        content.addView(scroll);
        if (multiple) {
            Button done = new Button(context);
            done.setText(R.string.ysf_a2ui_done);
            done.setOnClickListener(v -> dismiss());
            content.addView(done);
        }
        setContentView(content);
        // Placement and full width are applied after setContentView and only when a window exists.
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    interface OnPick {
        void onPick(A2uiOption option);
    }

    /** The sheet of one select, so a second tap does not open another while it shows. */
    static final class Holder {
        OptionSheet sheet;
    }
}
