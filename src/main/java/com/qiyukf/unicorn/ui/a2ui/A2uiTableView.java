/*
 * Builds a card's table in code as a vertical stack of horizontal lines. The constructor lays out
 * a header from the model's columns, then chooses each row's cells: a stepper when the column has
 * a field spec, the caller's renderer for a cell node, otherwise plain text. Stepper edits go into
 * the model through table.setValue and then onChanged, so the caller can store or re-render. Every
 * cell shares its line's width equally through zero-width weighted layout params.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.A2uiTableModel;
import com.qiyukf.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A table node: a header of column titles, then one line per row whose cells are number fields,
 * rendered cell nodes or the row's text; a table that failed to load shows its error instead.
 */
final class A2uiTableView extends LinearLayout {

    A2uiTableView(Context context, JSONObject props, A2uiTableModel table, boolean disabled, A2uiTheme theme,
            Runnable onChanged, CellRenderer renderer) {
        super(context);
        setOrientation(VERTICAL);
        // A load error replaces the whole table; no header or rows are built.
        if (table.loadError != null) {
            TextView error = new TextView(context);
            error.setText(table.loadError);
            error.setTextColor(Color.rgb(245, 34, 45));
            addView(error);
            return;
        }
        JSONArray columns = table.columns();
        LinearLayout header = line(context);
        for (int j = 0; j < columns.length(); j++) {
            TextView title = cellText(context, columns.optJSONObject(j).optString("title"), theme.hintColor());
            title.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(title, cellParams());
        }
        addView(header);
        JSONArray rows = table.rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            LinearLayout line = line(context);
            // A row that isn't a JSON object gets an empty line, so line positions still match the
            // model's row indices.
            for (int j = 0; row != null && j < columns.length(); j++) {
                JSONObject column = columns.optJSONObject(j);
                String key = column.optString("key");
                JSONObject field = column.optJSONObject("field");
                View cell = null;
                if (field != null) {
                    // Copied into an effectively final local so the lambda captures this row's
                    // index.
                    int index = i;
                    // The spec is built per cell from the field JSON together with this row and
                    // the table data.
                    A2uiTableModel.FieldSpec spec = new A2uiTableModel.FieldSpec(getResources(), field, row, table.data);
                    cell = createValueField(context, column.optString("title"), row.opt(key), spec, disabled, theme,
                            value -> {
                                table.setValue(index, key, value);
                                onChanged.run();
                            });
                } else if (column.optJSONObject("cell") != null) {
                    // The renderer gets the line as parent and the row as its item; a null result
                    // falls back to the row's text.
                    cell = renderer.render(column.optJSONObject("cell"), line, row);
                }
                // optString gives empty text when the row lacks the key.
                line.addView(cell != null ? cell : cellText(context, row.optString(key), theme.textColor()),
                        cellParams());
            }
            addView(line);
        }
    }

    /**
     * A number stepper: minus, the value, plus. Each tap moves the value by the step within the
     * spec's bounds and hands it on; a disabled field only shows the value.
     */
    static LinearLayout createValueField(Context context, String label, Object value, A2uiTableModel.FieldSpec spec,
            boolean disabled, A2uiTheme theme, ValueListener listener) {
        LinearLayout field = new LinearLayout(context);
        field.setOrientation(HORIZONTAL);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setContentDescription(label);
        // A value that isn't a number starts the stepper at 0, while the label still shows the raw
        // value until the first tap.
        Double start = A2uiTableModel.FieldSpec.toNumber(value);
        // A one-element array holds the current number, so both click handlers can read and update
        // it.
        double[] current = {start == null ? 0 : start};
        TextView text = cellText(context, value == null ? "" : String.valueOf(value), theme.textColor());
        text.setGravity(Gravity.CENTER);
        // Runs twice, sign -1 then +1, giving the order minus button, value text, plus button.
        for (int sign = -1; sign <= 1; sign += 2) {
            Button button = new Button(context);
            button.setText(sign < 0 ? "-" : "+");
            button.setEnabled(!disabled);
            button.setPadding(0, 0, 0, 0);
            int direction = sign;
            button.setOnClickListener(v -> {
                // Step first, then clamp: with step 1, min 0 and value 0, minus gives -1, which is
                // raised back to 0 and still reported.
                double next = current[0] + direction * spec.step;
                if (spec.min != null) {
                    next = Math.max(spec.min, next);
                }
                if (spec.max != null) {
                    next = Math.min(spec.max, next);
                }
                current[0] = next;
                // box decides the stored form of the number; the shown text and the listener get
                // the same object.
                Object boxed = A2uiTableModel.FieldSpec.box(next);
                text.setText(String.valueOf(boxed));
                listener.onValueChanged(boxed);
            });
            field.addView(button, cellParams());
            if (sign < 0) {
                field.addView(text, cellParams());
            }
        }
        return field;
    }

    private static LinearLayout line(Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DensityUtils.dpToPx(context, 4);
        line.setPadding(0, padding, 0, padding);
        return line;
    }

    private static TextView cellText(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(13);
        return view;
    }

    private static LayoutParams cellParams() {
        return new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    interface ValueListener {
        void onValueChanged(Object value);
    }

    interface CellRenderer {
        View render(JSONObject json, ViewGroup parent, JSONObject item);
    }
}
