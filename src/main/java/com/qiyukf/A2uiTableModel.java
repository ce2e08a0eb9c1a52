package com.qiyukf;

import android.content.res.Resources;

import com.qiyukf.unicorn.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of a table node. Props: "rows", an array of row objects or a binding to one, and
 * "columns", each {"key", "title"} with an optional "cell" node rendered for the row, or an
 * optional "field", a number field ({"min", "max", "step", "required"}) that edits row[key].
 * A draft state, or else the stored rows, wins over the rows of the props.
 */
public final class A2uiTableModel {
    /** Set when "rows" is given but resolves to no array; the table then holds no rows. */
    public final String loadError;
    private final Resources resources;
    private final JSONArray columns;
    public final JSONObject data;
    private final JSONArray rows;

    public A2uiTableModel(Resources resources, JSONObject props, JSONObject item, JSONObject data, JSONArray stored,
            JSONObject state) {
        this.resources = resources;
        this.data = data;
        JSONArray columnList = props.optJSONArray("columns");
        columns = columnList == null ? new JSONArray() : columnList;
        Object source = state != null && state.optJSONArray("rows") != null ? state.optJSONArray("rows")
                : stored != null ? stored : resolve(props.opt("rows"), item, data, null);
        String error = null;
        JSONArray copy = new JSONArray();
        if (source instanceof JSONArray) {
            try {
                copy = new JSONArray(source.toString());
            } catch (JSONException e) {
                error = resources.getString(R.string.ysf_a2ui_table_load_failed);
            }
        } else if (source != null) {
            error = resources.getString(R.string.ysf_a2ui_table_load_failed);
        }
        loadError = error;
        rows = copy;
    }

    /**
     * A binding object resolves against the item and card data, any other value is taken as it
     * is; a missing value gives the fallback.
     */
    public static Object resolve(Object prop, JSONObject item, JSONObject data, Object fallback) {
        Object value = prop instanceof JSONObject && ((JSONObject) prop).has("binding")
                ? A2uiBindings.resolveValue(null, (JSONObject) prop, item, data) : prop;
        return value == null || value == JSONObject.NULL ? fallback : value;
    }

    public JSONArray columns() {
        return columns;
    }

    public JSONArray rows() {
        return rows;
    }

    public void setValue(int row, String key, Object value) {
        try {
            rows.getJSONObject(row).put(key, value);
        } catch (JSONException e) {
            com.qiyukf.module.log.base.AbsUnicornLog.e("A2uiTableModel", "cell not stored: " + key, e);
        }
    }

    /** The first failing field message, row by row, or null when every field is valid. */
    public String validate() {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            for (int j = 0; row != null && j < columns.length(); j++) {
                JSONObject column = columns.optJSONObject(j);
                JSONObject field = column == null ? null : column.optJSONObject("field");
                if (field != null) {
                    String message = new FieldSpec(resources, field, row, data).validate(row.opt(column.optString("key")));
                    if (message != null) {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    /** The draft kept across renders: {"rows": [...]}. */
    public JSONObject state() {
        JSONObject state = new JSONObject();
        try {
            state.put("rows", new JSONArray(rows.toString()));
        } catch (JSONException e) {
            com.qiyukf.module.log.base.AbsUnicornLog.e("A2uiTableModel", "state not kept", e);
        }
        return state;
    }

    /**
     * A number field: "min" and "max" bound it, "step" (1 by default) moves it, "required" refuses
     * a missing value. Whole numbers are kept as longs, so 3.0 is stored as 3.
     */
    public static final class FieldSpec {
        public final Double min;
        public final Double max;
        public final double step;
        private final boolean required;
        private final Resources resources;

        public FieldSpec(Resources resources, JSONObject props, JSONObject item, JSONObject data) {
            this.resources = resources;
            min = toNumber(resolve(props.opt("min"), item, data, null));
            max = toNumber(resolve(props.opt("max"), item, data, null));
            Double stepValue = toNumber(resolve(props.opt("step"), item, data, null));
            step = stepValue == null || stepValue <= 0 ? 1 : stepValue;
            required = Boolean.TRUE.equals(resolve(props.opt("required"), item, data, Boolean.FALSE));
        }

        /** The minimum, or 0 without one. */
        public Object defaultValue() {
            return box(min == null ? 0 : min);
        }

        /** Null when valid; otherwise the range message. */
        public String validate(Object value) {
            Double number = toNumber(value);
            if (number == null ? !required
                    : (min == null || number >= min) && (max == null || number <= max)) {
                return null;
            }
            return resources.getString(R.string.ysf_a2ui_number_range, min == null ? "-∞" : String.valueOf(box(min)),
                    max == null ? "∞" : String.valueOf(box(max)));
        }

        public static Object box(double value) {
            return value == Math.rint(value) ? (Object) (long) value : (Object) value;
        }

        public static Double toNumber(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return value == null ? null : Double.valueOf(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
