package com.qiyukf.unicorn.ui.a2ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.DensityUtils;
import com.qiyukf.unicorn.R;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Applies A2UI style keys to views. Sizes are numbers in dp, optionally suffixed "px" or "dp"
 * (both dp), or "sp"; width and height also take percentages of the parent container.
 */
final class LayoutValues {

    /** The size in pixels, or the fallback for a missing, percent or unparsable value. */
    static int parseSize(Context context, String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        String text = value.trim().toLowerCase(Locale.US);
        boolean sp = text.endsWith("sp");
        if (sp || text.endsWith("px") || text.endsWith("dp")) {
            text = text.substring(0, text.length() - 2).trim();
        }
        try {
            float number = Float.parseFloat(text);
            if (Float.isNaN(number) || Float.isInfinite(number)) {
                return fallback;
            }
            return sp ? Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, number,
                    context.getResources().getDisplayMetrics())) : DensityUtils.dpToPx(context, number);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The width percentage as a ratio (0.5 for "50%"), or -1 when the width is not a percentage. */
    static float widthRatio(View view) {
        Object ratio = view.getTag(R.id.ysf_a2ui_width_ratio);
        return ratio instanceof Float ? (Float) ratio : -1f;
    }

    static float heightRatio(View view) {
        Object ratio = view.getTag(R.id.ysf_a2ui_height_ratio);
        return ratio instanceof Float ? (Float) ratio : -1f;
    }

    /** Drops the percentage sizes that applyStyle kept on the view. */
    static void clearStyle(View view) {
        view.setTag(R.id.ysf_a2ui_width_ratio, null);
        view.setTag(R.id.ysf_a2ui_height_ratio, null);
    }

    /**
     * Sizes (width, height, minWidth, minHeight), padding and, on text views, color, fontSize,
     * fontWeight and textAlign; a container also takes maxWidth.
     */
    static void applyStyle(View view, JSONObject style, A2uiTheme theme) {
        Context context = view.getContext();
        // A view without params keeps none unless the style sizes it, so its container still
        // picks the default size for its orientation.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null || style.has("width") || style.has("height")) {
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.width = size(view, style.optString("width", null), lp.width, R.id.ysf_a2ui_width_ratio);
            lp.height = size(view, style.optString("height", null), lp.height, R.id.ysf_a2ui_height_ratio);
            view.setLayoutParams(lp);
        }
        if (style.has("minWidth")) {
            view.setMinimumWidth(parseSize(context, style.optString("minWidth"), 0));
        }
        if (style.has("minHeight")) {
            view.setMinimumHeight(parseSize(context, style.optString("minHeight"), 0));
        }
        int padding = parseSize(context, style.optString("padding", null), -1);
        view.setPadding(edge(view, style, "paddingLeft", padding, view.getPaddingLeft()),
                edge(view, style, "paddingTop", padding, view.getPaddingTop()),
                edge(view, style, "paddingRight", padding, view.getPaddingRight()),
                edge(view, style, "paddingBottom", padding, view.getPaddingBottom()));
        if (view instanceof A2uiContainerLayout && style.has("maxWidth")) {
            ((A2uiContainerLayout) view).setMaxWidth(style.optString("maxWidth"));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (style.has("color")) {
                text.setTextColor(A2uiTheme.parseColor(theme.textColor(), style.optString("color")));
            }
            int fontSize = parseSize(context, style.optString("fontSize", null), -1);
            if (fontSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
            String weight = style.optString("fontWeight");
            if ("bold".equals(weight) || weight.matches("[6-9]00")) {
                text.setTypeface(Typeface.DEFAULT_BOLD);
            }
            String align = style.optString("textAlign");
            if ("center".equals(align)) {
                text.setGravity(Gravity.CENTER);
            } else if ("right".equals(align) || "end".equals(align)) {
                text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * Draws the style's box: fill (background or backgroundColor), borderWidth, borderColor and
     * borderRadius, with the given radius and border width as defaults. Nothing changes when the
     * style names none of them. A field box keeps a white fill and a light border by default;
     * otherwise the fill of a GradientDrawable or color background already set is kept.
     */
    static void applyBox(View view, JSONObject style, int radius, int borderWidth, boolean field) {
        if (!hasBackground(style) && !style.has("borderWidth") && !style.has("borderColor")
                && !style.has("borderRadius")) {
            return;
        }
        Drawable current = view.getBackground();
        int fill = field ? Color.WHITE : Color.TRANSPARENT;
        if (!field && current instanceof ColorDrawable) {
            fill = ((ColorDrawable) current).getColor();
        } else if (!field && current instanceof GradientDrawable && ((GradientDrawable) current).getColor() != null) {
            fill = ((GradientDrawable) current).getColor().getDefaultColor();
        }
        String background = style.has("background") ? style.optString("background") : style.optString("backgroundColor");
        A2uiCardBackground box = new A2uiCardBackground(A2uiTheme.parseColor(fill, background));
        box.setCornerRadius(parseSize(view.getContext(), style.optString("borderRadius", null), radius));
        int width = parseSize(view.getContext(), style.optString("borderWidth", null), borderWidth);
        if (width > 0) {
            box.setStroke(width, A2uiTheme.parseColor(Color.rgb(229, 229, 229), style.optString("borderColor")));
        }
        view.setBackground(box);
    }

    /**
     * alignItems and justifyContent (center, flex-end, space-between, space-around, stretch) set the
     * gravity of a linear layout; a container also takes flexWrap with its gaps.
     */
    static void applyFlex(LinearLayout layout, JSONObject style) {
        boolean row = layout.getOrientation() == LinearLayout.HORIZONTAL;
        String align = style.optString("alignItems");
        String justify = style.optString("justifyContent");
        int gravity = 0;
        if ("center".equals(align)) {
            gravity |= row ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
        } else if ("flex-end".equals(align) || "end".equals(align)) {
            gravity |= row ? Gravity.BOTTOM : Gravity.END;
        }
        if ("center".equals(justify)) {
            gravity |= row ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL;
        } else if ("flex-end".equals(justify) || "end".equals(justify)) {
            gravity |= row ? Gravity.END : Gravity.BOTTOM;
        }
        if (gravity != 0) {
            layout.setGravity(gravity);
        }
        if (layout instanceof A2uiContainerLayout) {
            A2uiContainerLayout container = (A2uiContainerLayout) layout;
            container.setStretch(align);
            container.setJustify(justify);
            Context context = layout.getContext();
            int gap = parseSize(context, style.optString("gap", null), 0);
            container.setWrapMode(style.optString("flexWrap", null),
                    parseSize(context, style.optString("columnGap", null), gap),
                    parseSize(context, style.optString("rowGap", null), gap));
        }
    }

    /** margin, then marginTop, marginRight, marginBottom and marginLeft, on margin params only. */
    static void applyMargins(View view, JSONObject style) {
        if (style == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int margin = parseSize(view.getContext(), style.optString("margin", null), -1);
        lp.leftMargin = edge(view, style, "marginLeft", margin, lp.leftMargin);
        lp.topMargin = edge(view, style, "marginTop", margin, lp.topMargin);
        lp.rightMargin = edge(view, style, "marginRight", margin, lp.rightMargin);
        lp.bottomMargin = edge(view, style, "marginBottom", margin, lp.bottomMargin);
        view.setLayoutParams(lp);
    }

    static boolean hasBackground(JSONObject style) {
        return style.has("background") || style.has("backgroundColor");
    }

    /** gap, overridden by columnGap in a row or rowGap in a column; 0 without either. */
    static int resolveGap(Context context, JSONObject style, int orientation) {
        int gap = parseSize(context, style.optString("gap", null), 0);
        return parseSize(context, style.optString(orientation == LinearLayout.HORIZONTAL ? "columnGap" : "rowGap",
                null), gap);
    }

    private static int size(View view, String value, int current, int ratioKey) {
        if (value == null) {
            return current;
        }
        String text = value.trim();
        if (text.endsWith("%")) {
            try {
                view.setTag(ratioKey, Float.parseFloat(text.substring(0, text.length() - 1)) / 100f);
            } catch (NumberFormatException e) {
                return current;
            }
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if ("auto".equals(text)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return parseSize(view.getContext(), text, current);
    }

    private static int edge(View view, JSONObject style, String key, int all, int current) {
        int value = parseSize(view.getContext(), style.optString(key, null), all);
        return value >= 0 ? value : current;
    }
}
