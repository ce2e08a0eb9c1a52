package com.qiyukf.unicorn.ui.a2ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qiyukf.A2uiBindings;
import com.qiyukf.A2uiCard;
import com.qiyukf.A2uiDateModes;
import com.qiyukf.A2uiFormValues;
import com.qiyukf.A2uiMapInfo;
import com.qiyukf.A2uiNode;
import com.qiyukf.A2uiOption;
import com.qiyukf.A2uiScope;
import com.qiyukf.A2uiTableModel;
import com.qiyukf.DensityUtils;
import com.qiyukf.ImageLoaders;
import com.qiyukf.JsonUtils;
import com.qiyukf.module.log.base.AbsUnicornLog;
import com.qiyukf.uikit.common.ui.MsgContainerLayout;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.protocol.attach.notification.A2uiCardAttachment;
import com.qiyukf.unicorn.widget.flowlayout.FlowLayout;
import com.qiyukf.unicorn.widget.timepicker.TimeSelector;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A2uiCardView extends LinearLayout {

    public static final int NO_FLAGS = 0;
    /**
     * When true, buildTable drops a stored table value whose draft key appears in the attachment's
     * tableDrafts, so that table is rebuilt from its FormState draft instead of the stored rows.
     */
    private boolean restoreDrafts;
    /**
     * Source of stored field errors, upload sessions and card message settings; when null, uploads
     * fall back to the local uploadSessions map and stored errors are neither read nor written.
     */
    private A2uiCardAttachment attachment;
    /**
     * Run after an upload session's value has been copied into the attachment's stored form
     * values; buildUpload captures it when the view is built, so a later change affects only views
     * built afterwards.
     */
    private Runnable afterUpload;
    /**
     * The card being rendered; its config supplies the required-mark options and the theme, its
     * root is compared by identity in resolveStyle and walked by pruneDates.
     */
    private A2uiCard formModel;
    /**
     * When true, inputs are disabled, the checkbox, stepper and table builders leave formValues
     * and errors untouched, and setSingleValue and toggleValue ignore edits.
     */
    boolean readOnly;
    /**
     * Receives value changes and map taps; null until renderForm sets it and again after reset, so
     * it is checked before each call made here.
     */
    CardListener listener;
    // Bumped on every render/reset; async callbacks compare against it to drop stale results.
    long generation;
    /**
     * The rendered root, kept only when it is an unscrolled card or column; applyBackground takes
     * its A2uiCardBackground from here.
     */
    private View cardRoot;
    /**
     * The message container the saved background was last attached to; reset and renderForm clear
     * its background only if it still shows the saved one.
     */
    private View backgroundView;
    /**
     * The root's background after applyBackground moved it off the root; released and dropped on
     * each reset or render.
     */
    private A2uiCardBackground savedBackground;
    /**
     * True when the root is a row without a repeat; buildContainer then turns a card's minWidth
     * into its width when the card sets no width of its own.
     */
    private boolean isRowRoot;
    /**
     * Draft values meant to outlive a render: table states by draft key and checkbox or stepper
     * values by scoped path. Replaced by setFormState, not by renderForm.
     */
    private FormState formState = new FormState();
    /**
     * For each checkbox, stepper and table key, the value formValues held before this render wrote
     * to it, or null when the key was absent; mergeValues puts these back into the value sets it
     * returns.
     */
    private final LinkedHashMap<String, Object> valueSnapshot = new LinkedHashMap<>();
    /**
     * Every field wrapped by wrapField, in build order; refreshErrors and validateFields walk this
     * list to hide or show the error labels.
     */
    private final ArrayList<FormField> fields = new ArrayList<>();
    /**
     * Upload sessions by key, used only while no attachment is set; with an attachment the
     * sessions are kept on it instead, so they survive a re-render.
     */
    private final LinkedHashMap<String, Object> uploadSessions = new LinkedHashMap<>();
    /**
     * Validation message per key for checkboxes, steppers and tables, null meaning valid;
     * validateAndToast shows the first non-null message that is in scope.
     */
    private final LinkedHashMap<String, String> errors = new LinkedHashMap<>();
    /**
     * Maps each enabled button that has a disabledWhenEmpty rule to the scoped key it watches;
     * refreshButtons enables the button only while that value is non-empty.
     */
    private final LinkedHashMap<Button, String> buttonRules = new LinkedHashMap<>();
    /**
     * The card data that bindings resolve against; reset and renderForm never leave it null.
     */
    private JSONObject data = new JSONObject();
    /**
     * Working values keyed by scoped path; renderForm stores values.copy() of the caller's set, or
     * an empty set when given null.
     */
    A2uiFormValues formValues = new A2uiFormValues();
    /**
     * Colors for text, hints and accents; rebuilt from the card config on each render but left as
     * is by reset.
     */
    A2uiTheme theme = A2uiTheme.from(null);

    /**
     * Each constructor forces vertical orientation so the root view, or its scroll wrapper, stacks
     * top to bottom inside this view.
     */
    public A2uiCardView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public A2uiCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public A2uiCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * The static methods from here down take the view as an explicit argument and forward to its
     * private members or state.
     */
    static boolean validate(A2uiCardView view, List<A2uiScope> list) {
        return view.validateFields(list);
    }

    /**
     * The view argument plays no part; the mapping comes from toPickerType alone.
     */
    static String pickerTypeOf(A2uiCardView view, String mode) {
        return toPickerType(mode);
    }

    static void updateOptionText(A2uiCardView view, TextView target, String value, List<A2uiOption> list,
            String placeholder, boolean isMultiple) {
        view.bindOptionText(target, value, list, placeholder, isMultiple);
    }

    static void restyleOption(A2uiCardView view, CompoundButton button, boolean whiteBackground) {
        view.styleOption(button, whiteBackground);
    }

    /**
     * Only CompoundButton children are restyled, so labels or other views in the group keep their
     * look.
     */
    static void restyleOptions(A2uiCardView view, ViewGroup group, boolean whiteBackground) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CompoundButton) {
                view.styleOption((CompoundButton) child, whiteBackground);
            }
        }
    }

    /**
     * A null target does nothing; a null or empty value shows the placeholder in the hint color,
     * anything else shows in the text color.
     */
    static void showValueOrPlaceholder(TextView target, A2uiCardView view, String value, String placeholder) {
        if (target == null) {
            return;
        }
        if (value != null && value.length() != 0) {
            target.setText(value);
            target.setTextColor(view.theme.textColor());
            return;
        }
        target.setText(placeholder);
        target.setTextColor(view.theme.hintColor());
    }

    /**
     * Walks by code point, so a surrogate pair advances two chars. The string is blank when each
     * code point is whitespace, a space char or one of two extra listed code points; an empty
     * string is blank.
     */
    static boolean isBlank(A2uiCardView view, String value) {
        int codePoint;
        for (int i = 0; i < value.length(); i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint) && codePoint != 65279
                    && codePoint != 133) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ignored while read-only or for an empty key; a null value is stored as an empty string. It
     * writes and refreshes only when the key is absent or the value differs, so re-selecting the
     * same option does not notify the listener again.
     */
    static void setSingleValue(A2uiCardView view, String key, String value) {
        if (!view.readOnly && key != null && key.length() != 0) {
            if (value == null) {
                value = "";
            }
            if (!view.formValues.has(key) || !value.equals(view.formValues.getString(key))) {
                view.formValues.putString(key, value);
                view.refreshErrors();
            }
        }
    }

    /**
     * Treats the stored value as a comma list, removing the option if present and appending it
     * otherwise. Example: with "a,b", toggling "b" gives "a" and toggling "c" gives "a,b,c". An
     * option that is blank after trimming or holds a comma is not stored, but refreshErrors still
     * runs.
     */
    static void toggleValue(A2uiCardView view, String key, String option) {
        if (!view.readOnly) {
            A2uiFormValues values = view.formValues;
            if (key != null && key.length() != 0 && option != null) {
                String trimmed = option.trim();
                // An option holding a comma would split into two values the next time splitValues
                // reads the list, so it is rejected.
                if (trimmed.length() != 0 && trimmed.indexOf(',') < 0) {
                    ArrayList<String> selected = A2uiFormValues.splitValues(values.getString(key));
                    StringBuilder builder = new StringBuilder();
                    boolean contains = selected.contains(trimmed);
                    for (String value : selected) {
                        if (contains && trimmed.equals(value)) {
                            continue;
                        }
                        if (builder.length() > 0) {
                            builder.append(',');
                        }
                        builder.append(value);
                    }
                    if (!contains) {
                        if (builder.length() > 0) {
                            builder.append(',');
                        }
                        builder.append(trimmed);
                    }
                    values.putString(key, builder.toString());
                }
            }
            view.refreshErrors();
        }
    }

    /**
     * Scans the stored errors in insertion order and toasts the first one whose key is visible
     * from the given scopes, that is, relativePath returns non-null; returns true when no such
     * error exists.
     */
    static boolean validateAndToast(A2uiCardView view, List<A2uiScope> list) {
        ArrayList<String> scopes = buildPaths(list);
        for (Map.Entry<String, String> entry : view.errors.entrySet()) {
            String message = entry.getValue();
            if (message != null && relativePath(entry.getKey(), scopes) != null) {
                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the literal or bound label against the item and card data; a null result becomes an
     * empty string.
     */
    static String resolveLabel(A2uiCardView view, A2uiNode node, JSONObject item) {
        String label = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item,
                view.data);
        return label == null ? "" : label;
    }

    /**
     * A url key holding an object is resolved as a binding, otherwise its string is taken as a
     * literal; without an action or url key the result is null.
     */
    static String resolveUrl(A2uiCardView view, JSONObject action, JSONObject item) {
        if (action != null && action.has("url")) {
            JSONObject binding = action.optJSONObject("url");
            return A2uiBindings.resolveString(binding == null ? action.optString("url", null) : null, binding, item,
                    view.data);
        }
        return null;
    }

    /**
     * A null date, or one before minDate, becomes minDate, which may itself be null; a date after
     * maxDate becomes maxDate. Example: bounds 09:00 to 18:00 turn 20:00 into 18:00.
     */
    static Date clampDate(A2uiCardView view, Date date, Date minDate, Date maxDate) {
        if (date == null || minDate != null && date.before(minDate)) {
            return minDate;
        }
        if (maxDate != null && date.after(maxDate)) {
            return maxDate;
        }
        return date;
    }

    /**
     * Builders read formState and restoreDrafts while building, so this has to run before
     * renderForm for drafts to apply; null installs an empty state.
     */
    public final void setFormState(FormState state, boolean restoreDrafts) {
        this.formState = state == null ? new FormState() : state;
        this.restoreDrafts = restoreDrafts;
    }

    /**
     * Returns base.copy() with each snapshotted key put back to its pre-render value, or removed
     * when it had none. Example: a checkbox key absent before rendering is removed from the result
     * even though the builder has since written true into formValues.
     */
    public final A2uiFormValues mergeValues(A2uiFormValues base) {
        A2uiFormValues merged = base.copy();
        for (Map.Entry<String, Object> entry : valueSnapshot.entrySet()) {
            if (entry.getValue() == null) {
                merged.remove(entry.getKey());
                continue;
            }
            String key = entry.getKey();
            merged.put(entry.getValue(), key);
        }
        return merged;
    }

    /**
     * buildUpload captures both values at build time, so they should be set before renderForm.
     */
    public final void setAttachment(A2uiCardAttachment attachment, Runnable afterUpload) {
        this.attachment = attachment;
        this.afterUpload = afterUpload;
    }

    /**
     * Bumps generation first so listeners and image callbacks from the old views drop their
     * results, then releases the saved background, clears the per-render state, the attachment,
     * upload sessions and form state, and removes the child views. The theme is left as it was.
     */
    public final void reset() {
        generation += 1L;
        cardRoot = null;
        // The container's background is cleared only if it still shows the saved one, so a
        // container given another background since then keeps it.
        if (savedBackground != null) {
            if (backgroundView != null && backgroundView.getBackground() == savedBackground) {
                backgroundView.setBackground(null);
            }
            savedBackground.release();
        }
        savedBackground = null;
        backgroundView = null;
        fields.clear();
        errors.clear();
        buttonRules.clear();
        valueSnapshot.clear();
        listener = null;
        formModel = null;
        data = new JSONObject();
        formValues = new A2uiFormValues();
        readOnly = false;
        attachment = null;
        afterUpload = null;
        uploadSessions.clear();
        setFormState(null, false);
        isRowRoot = false;
        LayoutValues.clearStyle(this);
        removeAllViews();
    }

    /**
     * Rebuilds the view: it clears the previous views and per-render maps as reset does, but keeps
     * the attachment, upload sessions and form state. A repeated root yields one container per
     * item, stacked in a vertical wrapper when there is more than one; a row root that is not
     * repeated, or repeated with exactly one item, is placed in a horizontal scroll view.
     */
    public final void renderForm(A2uiCard cardModel, JSONObject cardData, A2uiFormValues values, boolean isReadOnly,
            CardListener cardListener) {
        generation += 1L;
        cardRoot = null;
        if (savedBackground != null) {
            if (backgroundView != null && backgroundView.getBackground() == savedBackground) {
                backgroundView.setBackground(null);
            }
            savedBackground.release();
        }
        savedBackground = null;
        backgroundView = null;
        fields.clear();
        errors.clear();
        buttonRules.clear();
        valueSnapshot.clear();
        formModel = cardModel;
        data = cardData == null ? new JSONObject() : cardData;
        formValues = values == null ? new A2uiFormValues() : values.copy();
        readOnly = isReadOnly;
        listener = cardListener;
        theme = A2uiTheme.from(cardModel == null ? null : cardModel.config());
        // Set before any building because buildContainer reads it while the tree is rendered.
        isRowRoot = cardModel != null && cardModel.root() != null && "row".equals(cardModel.root().type())
                && cardModel.root().objectProp("repeat") == null;
        LayoutValues.clearStyle(this);
        removeAllViews();
        if (cardModel != null && cardModel.root() != null) {
            A2uiNode root = cardModel.root();
            boolean repeated;
            // Only container types can repeat at the root; a repeat on any other type is ignored
            // and the node is rendered once through renderNode.
            if (root != null && root.objectProp("repeat") != null) {
                String type = root.type();
                repeated = "card".equals(type) || "column".equals(type) || "row".equals(type);
            } else {
                repeated = false;
            }
            boolean single;
            View buildNode;
            boolean rowScroll;
            if (repeated) {
                JSONObject emptyItem = new JSONObject();
                // Each repeated copy is horizontal for a row root and vertical otherwise; the root
                // repeat resolves against an empty item, so its bindings see only the card data.
                int orientation = "row".equals(root.type()) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
                List<A2uiScope> parentScopes = Collections.emptyList();
                JSONObject repeat = root.objectProp("repeat");
                List<JSONObject> items = A2uiBindings.resolveRepeat(repeat, emptyItem, data);
                String binding = repeat.optString("binding", "");
                ArrayList<A2uiContainerLayout> rowsList = new ArrayList<>();
                // Each item gets the parent scopes plus its own A2uiScope of index, binding and
                // item, which later turns field names into paths such as list[0].name.
                for (int i = 0; i < items.size(); i++) {
                    JSONObject itemData = items.get(i);
                    ArrayList<A2uiScope> itemScopes = new ArrayList<>(parentScopes);
                    itemScopes.add(new A2uiScope(i, binding, itemData));
                    A2uiContainerLayout container = buildContainer(root, orientation, this);
                    fillContainer(root, container, itemData, itemScopes);
                    rowsList.add(container);
                }
                single = true;
                // A single item is treated like a non-repeated root, so it keeps margins, can
                // scroll and can become cardRoot; several items are stacked in a vertical wrapper
                // with no gap between them.
                if (rowsList.size() == 1) {
                    buildNode = rowsList.get(0);
                    rowScroll = true;
                } else {
                    A2uiContainerLayout wrapper = (A2uiContainerLayout) inflateLayout(null,
                            R.layout.ysf_a2ui_container);
                    wrapper.setOrientation(LinearLayout.VERTICAL);
                    for (int i = 0; i < rowsList.size(); i++) {
                        View child = rowsList.get(i);
                        JSONObject rootStyle = resolveStyle(root);
                        if ("select".equals(root.type())) {
                            rootStyle = extractSizeMargins(rootStyle);
                        }
                        // Each copy is added with the root's style, which carries no margins
                        // because resolveStyle strips them from the root; a select root passes
                        // only its size keys.
                        addChild(wrapper, child, rootStyle, LinearLayout.VERTICAL, 0, i == rowsList.size() - 1);
                    }
                    rowScroll = true;
                    buildNode = wrapper;
                    single = false;
                }
            } else {
                rowScroll = true;
                buildNode = renderNode(cardModel.root(), this, null, Collections.emptyList());
                single = false;
            }
            if (buildNode != null) {
                // Horizontal scrolling only applies to a row root that is not a multi-item repeat;
                // anything else is added directly at full width.
                if (!"row".equals(cardModel.root().type()) || repeated && !single) {
                    rowScroll = false;
                }
                if (rowScroll) {
                    HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
                    scrollView.setHorizontalScrollBarEnabled(false);
                    scrollView.setFillViewport(false);
                    // The scroll child wraps its content in both directions, so a row wider than
                    // the card scrolls instead of squeezing its children.
                    scrollView.addView(buildNode, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    addView(scrollView, matchWidthParams());
                } else {
                    addView(buildNode, matchWidthParams());
                }
                if (!repeated || single) {
                    JSONObject rootStyle = resolveStyle(root);
                    LayoutValues.applyMargins(buildNode,
                            "select".equals(root.type()) ? extractSizeMargins(rootStyle) : rootStyle);
                }
                // A scrolled row keeps its own width only when the style names one, otherwise it
                // wraps its content; an unscrolled root is stretched to the full width.
                if (rowScroll) {
                    JSONObject rootStyle = resolveStyle(root);
                    if (!("select".equals(root.type()) ? extractSizeMargins(rootStyle) : rootStyle)
                            .has("width")) {
                        ViewGroup.LayoutParams params = buildNode.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        buildNode.setLayoutParams(params);
                    }
                } else {
                    ViewGroup.LayoutParams params = buildNode.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    buildNode.setLayoutParams(params);
                }
                // The root view ends with zero margins whatever applyMargins set above.
                ViewGroup.LayoutParams layoutParams = buildNode.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                    params.setMargins(0, 0, 0, 0);
                    buildNode.setLayoutParams(params);
                }
                String type = cardModel.root().type();
                // cardRoot is recorded only for an unscrolled card or column root that is not a
                // multi-item repeat, which is the only case applyBackground can use.
                if (!rowScroll && (!repeated || single) && ("card".equals(type) || "column".equals(type))) {
                    cardRoot = buildNode;
                }
            }
            // Buttons are built enabled; this pass disables those whose watched value is already
            // empty at render time.
            refreshButtons();
        }
    }

    /**
     * Dispatches on the node type to the matching builder, with containers recursing through
     * fillContainer. A null node, an empty type or an unknown type gives null, which fillContainer
     * skips. Any exception is logged with the node id and type and also yields null, so one broken
     * node drops only itself.
     */
    private View renderNode(A2uiNode node, ViewGroup parent, JSONObject item, List<A2uiScope> scopes) {
        if (node != null && node.type().length() != 0) {
            try {
                // A missing item becomes an empty object so item bindings see no fields rather
                // than a null item.
                if (item == null) {
                    item = new JSONObject();
                }
                String type = node.type();
                // Cards and columns both build vertical containers; buildContainer adds a default
                // padding only for cards.
                if ("card".equals(type)) {
                    A2uiContainerLayout container = buildContainer(node, LinearLayout.VERTICAL, parent);
                    fillContainer(node, container, item, scopes);
                    return container;
                }
                if ("column".equals(type)) {
                    A2uiContainerLayout container = buildContainer(node, LinearLayout.VERTICAL, parent);
                    fillContainer(node, container, item, scopes);
                    return container;
                }
                if ("row".equals(type)) {
                    A2uiContainerLayout container = buildContainer(node, LinearLayout.HORIZONTAL, parent);
                    fillContainer(node, container, item, scopes);
                    return container;
                }
                if ("text".equals(type)) {
                    return buildText(node, parent, item);
                }
                if ("table".equals(type)) {
                    return buildTable(node, item, scopes);
                }
                if ("checkbox".equals(type)) {
                    return buildCheckbox(node, item, scopes);
                }
                if ("numberStepper".equals(type)) {
                    return buildValueField(node, item, scopes);
                }
                // Form fields go through wrapField, which adds the error label and registers them
                // for validation; checkbox, numberStepper and table keep their validity in the
                // errors map instead.
                if ("upload".equals(type)) {
                    return wrapField(node, item, scopes, buildUpload(node, item, scopes));
                }
                if ("input".equals(type)) {
                    return wrapField(node, item, scopes, buildInput(node, parent, item, scopes));
                }
                if ("button".equals(type)) {
                    return buildButton(node, parent, item, scopes);
                }
                if ("divider".equals(type)) {
                    JSONObject style = resolveStyle(node);
                    View divider = inflateLayout(parent, R.layout.ysf_a2ui_divider);
                    LayoutValues.applyStyle(divider, style, theme);
                    LayoutValues.applyBox(divider, style, 0, 0, false);
                    return divider;
                }
                if ("badge".equals(type)) {
                    return buildBadge(node, parent, item);
                }
                if ("image".equals(type)) {
                    return buildImage(node, parent, item);
                }
                if ("map".equals(type)) {
                    return buildMap(node, parent, item);
                }
                if ("select".equals(type)) {
                    return wrapField(node, item, scopes, buildSelect(node, item, scopes));
                }
                if ("buttonGroup".equals(type)) {
                    return wrapField(node, item, scopes, buildOptionGroup(node, item, 1, scopes));
                }
                if ("radio".equals(type)) {
                    return wrapField(node, item, scopes, buildOptionGroup(node, item, 2, scopes));
                }
                if ("checkboxGroup".equals(type)) {
                    return wrapField(node, item, scopes, buildOptionGroup(node, item, 3, scopes));
                }
                if ("dateTimePicker".equals(type)) {
                    return wrapField(node, item, scopes, buildDatePicker(node, parent, item, scopes));
                }
                return null;
            } catch (Exception e) {
                AbsUnicornLog.e("A2uiCardView", "node render failed, nodeId=" + node.id() + ", type=" + node.type(),
                        e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null when the builder returned null, so the node drops out. Otherwise it registers a
     * FormField for validation and stacks the view above an error label that starts hidden. Range
     * date pickers validate under their start key and also check the end key through endKey.
     */
    private LinearLayout wrapField(A2uiNode node, JSONObject item, List<A2uiScope> scopes, View view) {
        if (view == null) {
            return null;
        }
        FormField field = new FormField();
        // Only a dateTimePicker in dateRange or datetimeRange mode gets an end key.
        boolean isRange = "dateTimePicker".equals(node.type())
                && ("dateRange".equals(node.stringProp("mode")) || "datetimeRange".equals(node.stringProp("mode")));
        field.key = buildPath(isRange ? resolveBindingName(node, "startName") : resolveName(node), scopes);
        field.endKey = isRange ? buildPath(resolveBindingName(node, "endName"), scopes) : null;
        String label = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        field.label = label == null ? "" : label;
        // The required flag comes from the literal string "true"; the asterisk appears only if
        // markRequired finds a view showing exactly the label text.
        if ((field.required = "true".equals(node.literalProp("required"))) && field.label.length() > 0) {
            markRequired(view, field.label);
        }
        // A field without a label uses its unscoped binding name in the required message, e.g.
        // name "phone" gives a message naming "phone".
        if (field.label.length() == 0) {
            field.label = isRange ? resolveBindingName(node, "startName") : resolveName(node);
        }
        field.path = new ArrayList<>(scopes);
        LinearLayout outerContainer = new LinearLayout(getContext());
        outerContainer.setOrientation(LinearLayout.VERTICAL);
        outerContainer.addView(view, matchWidthParams());
        field.errorView = new TextView(getContext());
        field.errorView.setTextSize(12.0F);
        JSONObject markCfg;
        if (formModel != null && formModel.config() != null) {
            markCfg = formModel.config().optJSONObject("requiredMark");
        } else {
            markCfg = null;
        }
        String color = markCfg != null ? markCfg.optString("color") : null;
        // The error color follows requiredMark.color when A2uiTheme.parseColor accepts it, with a
        // fixed default otherwise.
        field.errorView.setTextColor(A2uiTheme.parseColor(Color.rgb(245, 34, 45), color));
        field.errorView.setPadding(0, dp(4), 0, 0);
        field.errorView.setVisibility(View.GONE);
        outerContainer.addView(field.errorView, matchWidthParams());
        // An error stored on the attachment by an earlier validation is shown again unless
        // read-only, so it survives the card being rebuilt.
        if (!readOnly) {
            if (attachment != null && attachment.getFieldErrors().containsKey(field.key)) {
                field.errorView.setText(attachment.getFieldErrors().get(field.key));
                field.errorView.setVisibility(View.VISIBLE);
            }
        }
        fields.add(field);
        return outerContainer;
    }

    /**
     * Depth-first search for the first plain TextView whose whole text equals the label; edit
     * boxes and buttons are skipped. The match gets an asterisk before or after the label, colored
     * and optionally resized from requiredMark, and the search stops there. Example: label "Name"
     * with the default position becomes "Name *", and the span covers index 5 to 6, the asterisk
     * alone.
     */
    private boolean markRequired(View child, String label) {
        if (child instanceof TextView && !(child instanceof EditText) && !(child instanceof Button)) {
            TextView textView = (TextView) child;
            if (label.equals(textView.getText().toString())) {
                JSONObject config = formModel.config();
                JSONObject reqCfg;
                if (config == null) {
                    reqCfg = null;
                } else {
                    reqCfg = formModel.config().optJSONObject("requiredMark");
                }
                boolean isBefore = reqCfg != null && "before".equals(reqCfg.optString("position"));
                String markText = isBefore ? "* ".concat(label) : label.concat(" *");
                SpannableString ss = new SpannableString(markText);
                int start;
                if (isBefore) {
                    start = 0;
                } else {
                    start = ss.length() - 1;
                }
                JSONObject colorCfg;
                if (formModel != null && formModel.config() != null) {
                    colorCfg = formModel.config().optJSONObject("requiredMark");
                } else {
                    colorCfg = null;
                }
                String color = colorCfg != null ? colorCfg.optString("color") : null;
                int markColor = A2uiTheme.parseColor(Color.rgb(245, 34, 45), color);
                int end = start + 1;
                ss.setSpan(new ForegroundColorSpan(markColor), start, end, 0);
                // fontSize is parsed against the view's current text size; a non-positive result
                // leaves the asterisk at the text's size.
                if (reqCfg != null && reqCfg.has("fontSize")) {
                    int size = LayoutValues.parseSize(getContext(), reqCfg.optString("fontSize"),
                            (int) textView.getTextSize());
                    if (size > 0) {
                        ss.setSpan(new AbsoluteSizeSpan(size), start, end, 0);
                    }
                }
                textView.setText(ss);
                return true;
            }
        }
        if (child instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) child;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (markRequired(parent.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds choices for buttonGroup (mode 1), radio (mode 2) and checkboxGroup (mode 3).
     * checkboxGroup and multiple-mode buttonGroup use CheckBoxes whose checked set comes from the
     * comma list in formValues; radio and single-mode buttonGroup use RadioButtons with at most
     * one checked. For buttonGroup the check drawable is removed and each option is drawn as a
     * bordered chip by styleOption. A non-empty label is placed above the group.
     */
    private View buildOptionGroup(A2uiNode node, JSONObject item, int mode, List<A2uiScope> scopes) {
        // The node's value seeds formValues only when the key has no value yet, so earlier edits
        // survive a re-render.
        String name = buildPath(resolveName(node), scopes);
        storeValue(name, A2uiBindings.resolveString(node.literalProp("value"), node.objectProp("value"), item, data),
                true);
        List<A2uiOption> options = A2uiBindings.resolveOptions(node.prop("options"), node.objectProp("options"), item,
                data);
        ViewGroup group;
        // The checkbox branch covers every case except radio and single-mode buttonGroup.
        if (mode != 2 && (mode != 1 || "multiple".equals(node.stringProp("mode")))) {
            // chip is true whenever mode is 1, buttonGroup, and turns on the chip styling below.
            boolean chip = mode == 1;
            String direction = node.stringProp("direction");
            // Options run horizontally unless direction is exactly "column"; a missing or other
            // direction counts as horizontal.
            boolean horizontal = "row".equals(direction) || !"column".equals(direction);
            group = buildOptionContainer(node, horizontal);
            // Chips get a white fill only when the node style sets no background of its own.
            boolean whiteBackground = !LayoutValues.hasBackground(resolveStyle(node));
            ArrayList<String> selected = A2uiFormValues.splitValues(formValues.getString(name));
            for (int i = 0; i < options.size(); i++) {
                A2uiOption option = options.get(i);
                CheckBox checkbox = (CheckBox) inflateLayout(group, R.layout.ysf_a2ui_checkbox_item);
                checkbox.setButtonTintList(null);
                checkbox.setButtonDrawable(buildCheckDrawable(true));
                checkbox.setText(option.label());
                checkbox.setTextColor(theme.textColor());
                checkbox.setChecked(selected.contains(option.value()));
                checkbox.setEnabled(!readOnly);
                if (chip) {
                    checkbox.setButtonDrawable(null);
                    checkbox.setMinWidth(0);
                    checkbox.setMinHeight(0);
                    checkbox.setTextSize(13.0F);
                    checkbox.setPadding(dp(14), dp(6), dp(14), dp(6));
                    styleOption(checkbox, whiteBackground);
                }
                checkbox.setOnCheckedChangeListener(
                        new CheckboxGroupListener(this, name, option, chip, whiteBackground));
                addOption(group, checkbox, node, horizontal, i == options.size() - 1);
            }
            LayoutValues.applyStyle(group, resolveStyle(node), theme);
            LayoutValues.applyBox(group, resolveStyle(node), 0, 0, false);
            if (group instanceof LinearLayout) {
                LayoutValues.applyFlex((LinearLayout) group, resolveStyle(node));
            }
        } else {
            boolean chip = mode == 1;
            boolean horizontal = !"column".equals(node.stringProp("direction"));
            group = buildOptionContainer(node, horizontal);
            boolean whiteBackground = !LayoutValues.hasBackground(resolveStyle(node));
            String selectedKey = formValues.getString(name);
            // If several options share the stored value, the last match wins since the loop keeps
            // overwriting valIdx; -1 leaves all of them unchecked.
            int valIdx = -1;
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).value().equals(selectedKey)) {
                    valIdx = i;
                }
            }
            for (int i = 0; i < options.size(); i++) {
                A2uiOption option = options.get(i);
                RadioButton radio = (RadioButton) inflateLayout(group, R.layout.ysf_a2ui_radio_item);
                radio.setButtonTintList(null);
                radio.setButtonDrawable(buildCheckDrawable(false));
                // Each radio gets a generated id and carries its option value as its tag.
                radio.setId(View.generateViewId());
                radio.setText(option.label());
                radio.setTextColor(theme.textColor());
                radio.setTag(option.value());
                radio.setEnabled(!readOnly);
                radio.setChecked(i == valIdx);
                if (chip) {
                    radio.setButtonDrawable(null);
                    radio.setMinWidth(0);
                    radio.setMinHeight(0);
                    radio.setTextSize(13.0F);
                    radio.setPadding(dp(14), dp(6), dp(14), dp(6));
                    styleOption(radio, whiteBackground);
                }
                radio.setOnCheckedChangeListener(new RadioCheckedListener(this, group, name, chip, whiteBackground));
                addOption(group, radio, node, horizontal, i == options.size() - 1);
            }
            LayoutValues.applyStyle(group, resolveStyle(node), theme);
            LayoutValues.applyBox(group, resolveStyle(node), 0, 0, false);
            if (group instanceof LinearLayout) {
                LayoutValues.applyFlex((LinearLayout) group, resolveStyle(node));
            }
        }
        String label = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        if (label == null) {
            label = "";
        }
        // Without a label the bare group is returned; otherwise a wrapper holds the label in the
        // hint color above the group.
        if (label.length() == 0) {
            return group;
        }
        LinearLayout wrapper = (LinearLayout) inflateLayout(null, R.layout.ysf_a2ui_container);
        TextView labelView = (TextView) inflateLayout(this, R.layout.ysf_a2ui_label);
        labelView.setText(label);
        labelView.setTextColor(theme.hintColor());
        labelView.setTextSize(13.0F);
        wrapper.addView(labelView, matchWidthParams());
        wrapper.addView(group, matchWidthParams());
        return wrapper;
    }

    /**
     * A horizontal group wraps onto new lines in a FlowLayout unless flexWrap is nowrap; vertical
     * or nowrap groups use a LinearLayout.
     */
    private ViewGroup buildOptionContainer(A2uiNode node, boolean horizontal) {
        JSONObject style = resolveStyle(node);
        if (horizontal && !"nowrap".equalsIgnoreCase(style.optString("flexWrap"))) {
            return (FlowLayout) inflateLayout(null, R.layout.ysf_a2ui_option_group);
        }
        LinearLayout linearLayout = (LinearLayout) inflateLayout(null, R.layout.ysf_a2ui_linear_option_group);
        linearLayout.setOrientation(!horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        linearLayout.setGravity(horizontal ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        return linearLayout;
    }

    /**
     * The spacing starts from the style gap, 8dp by default, then columnGap for horizontal or
     * rowGap for vertical overrides it. Each option except the last gets the gap as a right or
     * bottom margin. Example: three horizontal options with gap 8dp give the first two an 8dp
     * right margin and the third none.
     */
    private void addOption(ViewGroup container, CompoundButton optionButton, A2uiNode node, boolean horizontal,
            boolean isLast) {
        JSONObject style = resolveStyle(node);
        int defaultGap = LayoutValues.parseSize(getContext(), style.optString("gap"), dp(8));
        int gap = LayoutValues.parseSize(getContext(), style.optString(horizontal ? "columnGap" : "rowGap"),
                defaultGap);
        if (horizontal && container instanceof A2uiOptionFlowLayout) {
            ((A2uiOptionFlowLayout) container).setLineGap(gap);
        }
        ViewGroup.MarginLayoutParams lp;
        // Reuses the inflated margin params when present; otherwise new params wrap both
        // dimensions.
        if (optionButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            lp = (ViewGroup.MarginLayoutParams) optionButton.getLayoutParams();
        } else {
            lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (!isLast && gap > 0) {
            if (horizontal) {
                lp.rightMargin = gap;
            } else {
                lp.bottomMargin = gap;
            }
        }
        container.addView(optionButton, lp);
    }

    /**
     * Draws the chip from the button's current checked state, so it must run again after each
     * toggle. Checked chips get a 1dp border and text in the primary color, others a faint border
     * and normal text. A disabled chip keeps its RGB with alpha scaled to 60%, e.g. alpha 255
     * becomes 153.
     */
    private void styleOption(CompoundButton optionButton, boolean whiteBackground) {
        int accentColor = theme.primaryColor();
        boolean checked = optionButton.isChecked();
        GradientDrawable gradient = new GradientDrawable();
        gradient.setCornerRadius(dp(4));
        gradient.setColor(whiteBackground ? Color.WHITE : Color.TRANSPARENT);
        if (checked) {
            gradient.setStroke(dp(1), accentColor);
            optionButton.setTextColor(accentColor);
        } else {
            gradient.setStroke(dp(1), Color.argb(31, 0, 0, 0));
            optionButton.setTextColor(theme.textColor());
        }
        optionButton.setBackground(gradient);
        if (!optionButton.isEnabled()) {
            int textColor = optionButton.getCurrentTextColor();
            optionButton.setTextColor(Math.round(Color.alpha(textColor) * 0.6F) << 24 | 0xffffff & textColor);
        }
    }

    /**
     * Builds a two-state 16dp indicator: a square for checkboxes, a ring for radios. The checked
     * square is filled with the primary color under the check icon; the checked ring holds a 7dp
     * dot in the primary color. Both states get a wider inset on the right to keep the indicator
     * away from the text.
     */
    private StateListDrawable buildCheckDrawable(boolean square) {
        StateListDrawable drawable = new StateListDrawable();
        int[] checkedState = {android.R.attr.state_checked};
        LayerDrawable checkedLayers;
        if (square) {
            GradientDrawable box = new GradientDrawable();
            box.setShape(GradientDrawable.RECTANGLE);
            box.setColor(theme.primaryColor());
            box.setCornerRadius(dp(2));
            box.setSize(dp(16), dp(16));
            Drawable check = getResources().getDrawable(R.drawable.ysf_a2ui_checkbox_check);
            checkedLayers = new LayerDrawable(new Drawable[]{box, check});
        } else {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(Color.TRANSPARENT);
            ring.setStroke(Math.max(1, dp(1)), theme.primaryColor());
            ring.setSize(dp(16), dp(16));
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(theme.primaryColor());
            int dotSize = dp(7);
            dot.setSize(dotSize, dotSize);
            checkedLayers = new LayerDrawable(new Drawable[]{ring, dot});
            // Centers the dot with equal insets: at density 2, (32 − 14) / 2 = 9 px on each side.
            int inset = (dp(16) - dotSize) / 2;
            checkedLayers.setLayerInset(1, inset, inset, inset, inset);
        }
        drawable.addState(checkedState, new InsetDrawable(checkedLayers, dp(1), dp(1), dp(6), dp(1)));
        // The empty state set matches any state, so it is added after the checked entry;
        // StateListDrawable uses the first entry that matches.
        int[] defaultState = new int[0];
        GradientDrawable unchecked;
        if (square) {
            unchecked = new GradientDrawable();
            unchecked.setShape(GradientDrawable.RECTANGLE);
            unchecked.setColor(Color.TRANSPARENT);
            unchecked.setStroke(Math.max(1, dp(1)), Color.rgb(118, 118, 118));
            unchecked.setCornerRadius(dp(2));
            unchecked.setSize(dp(16), dp(16));
        } else {
            unchecked = new GradientDrawable();
            unchecked.setShape(GradientDrawable.OVAL);
            unchecked.setColor(Color.TRANSPARENT);
            unchecked.setStroke(Math.max(1, dp(1)), Color.rgb(118, 118, 118));
            unchecked.setSize(dp(16), dp(16));
        }
        drawable.addState(defaultState, new InsetDrawable(unchecked, dp(1), dp(1), dp(6), dp(1)));
        return drawable;
    }

    /**
     * Value precedence is a FormState draft, then formValues, then the node's value binding with
     * false as default; only Boolean.TRUE counts as checked. When not read-only the result is
     * written back to formValues, and an enabled, required, unchecked box records the required
     * message in errors.
     */
    private CheckBox buildCheckbox(A2uiNode node, JSONObject item, List<A2uiScope> scopes) {
        String key = buildPath(resolveName(node), scopes);
        JSONObject props = node.props();
        // The snapshot is taken before any write below so mergeValues can restore the key's
        // earlier state.
        valueSnapshot.put(key, formValues.has(key) ? formValues.get(key) : null);
        Object value = A2uiTableModel.resolve(props.opt("value"), item, data, Boolean.FALSE);
        if (formState.fieldValues.containsKey(key)) {
            value = formState.fieldValues.get(key);
        } else if (formValues.has(key)) {
            value = formValues.get(key);
        }
        boolean checked = Boolean.TRUE.equals(value);
        boolean disabled = readOnly
                || Boolean.TRUE.equals(A2uiTableModel.resolve(props.opt("disabled"), item, data, Boolean.FALSE));
        if (!readOnly) {
            if (disabled) {
                formValues.put(checked, key);
            } else {
                formValues.put(checked, key);
                String message = null;
                if (props.optBoolean("required") && !checked) {
                    message = getResources().getString(R.string.ysf_a2ui_checkbox_required);
                }
                errors.put(key, message);
            }
        }
        CheckBox checkBox = new CheckBox(getContext());
        String label = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        checkBox.setText(label == null ? "" : label);
        checkBox.setChecked(checked);
        checkBox.setEnabled(!disabled);
        // Captures the generation so a toggle on a view from an older render is ignored.
        long gen = generation;
        checkBox.setOnCheckedChangeListener(
                (button, isChecked) -> onCheckboxChanged(gen, disabled, key, props, button, isChecked));
        return checkBox;
    }

    /**
     * Ignored when the view has been re-rendered since; numbers and booleans are stored as strings
     * and other values as is, then errors, buttons and the listener refresh.
     */
    private void onUploadChanged(long gen, String key, A2uiUploadSession session) {
        if (gen != generation) {
            return;
        }
        Object value = session.value();
        formValues.put(value instanceof Number || value instanceof Boolean ? String.valueOf(value) : value, key);
        refreshErrors();
    }

    /**
     * Records the draft in formState so it survives a re-render, writes formValues, recomputes the
     * required message and re-evaluates buttons. Unlike refreshErrors it does not notify the
     * listener.
     */
    private void onCheckboxChanged(long gen, boolean disabled, String key, JSONObject props, CompoundButton button,
            boolean isChecked) {
        if (gen == generation && !disabled) {
            formState.fieldValues.put(key, isChecked);
            formValues.put(isChecked, key);
            String message;
            if (props.optBoolean("required") && !isChecked) {
                message = getResources().getString(R.string.ysf_a2ui_checkbox_required);
            } else {
                message = null;
            }
            errors.put(key, message);
            refreshButtons();
        }
    }

    /**
     * Same value precedence as buildCheckbox, with FieldSpec supplying the default and validation.
     * The inner field gets the key as its label when the node has none; a non-empty label is also
     * shown above it in a wrapper.
     */
    private View buildValueField(A2uiNode node, JSONObject item, List<A2uiScope> scopes) {
        JSONObject props = node.props();
        String key = buildPath(resolveName(node), scopes);
        A2uiTableModel.FieldSpec spec = new A2uiTableModel.FieldSpec(getResources(), props, item, data);
        valueSnapshot.put(key, formValues.has(key) ? formValues.get(key) : null);
        Object defaultValue = A2uiTableModel.resolve(props.opt("value"), item, data, spec.defaultValue());
        if (formState.fieldValues.containsKey(key)) {
            defaultValue = formState.fieldValues.get(key);
        } else if (formValues.has(key)) {
            defaultValue = formValues.get(key);
        }
        boolean disabled = readOnly
                || Boolean.TRUE.equals(A2uiTableModel.resolve(props.opt("disabled"), item, data, Boolean.FALSE));
        if (!readOnly) {
            if (disabled) {
                formValues.put(defaultValue, key);
            } else {
                formValues.put(defaultValue, key);
                errors.put(key, spec.validate(defaultValue));
            }
        }
        String labelStr = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        String label = labelStr == null ? "" : labelStr;
        long gen = generation;
        LinearLayout valueView = A2uiTableView.createValueField(getContext(), label.isEmpty() ? key : label,
                defaultValue, spec, disabled, theme, changed -> onValueChanged(gen, disabled, key, spec, changed));
        if (label.length() == 0) {
            return valueView;
        }
        LinearLayout wrapper = (LinearLayout) inflateLayout(null, R.layout.ysf_a2ui_container);
        TextView labelView = (TextView) inflateLayout(this, R.layout.ysf_a2ui_label);
        labelView.setText(label);
        labelView.setTextColor(theme.hintColor());
        labelView.setTextSize(13.0F);
        wrapper.addView(labelView, matchWidthParams());
        wrapper.addView(valueView, matchWidthParams());
        return wrapper;
    }

    private void onValueChanged(long gen, boolean disabled, String key, A2uiTableModel.FieldSpec spec, Object value) {
        if (gen == generation && !disabled) {
            formState.fieldValues.put(key, value);
            formValues.put(value, key);
            errors.put(key, spec.validate(value));
            refreshButtons();
        }
    }

    /**
     * draftKey is the scoped node id, or the value key when the id is empty; it indexes table
     * drafts both in formState and in the attachment's tableDrafts.
     */
    private View buildTable(A2uiNode node, JSONObject item, List<A2uiScope> scopes) {
        String key = buildPath(resolveName(node), scopes);
        String draftKey;
        if (node.id().isEmpty()) {
            draftKey = key;
        } else {
            draftKey = buildPath(node.id(), scopes);
        }
        JSONObject cardMsg = attachment == null ? null : attachment.getCardMsg();
        JSONObject drafts = cardMsg == null ? null : cardMsg.optJSONObject("tableDrafts");
        // When drafts are being restored and the attachment has one for this table, the stored
        // rows are removed so the table is built from the FormState draft alone.
        if (restoreDrafts && drafts != null && drafts.has(draftKey)) {
            formValues.remove(key);
        }
        valueSnapshot.put(key, formValues.has(key) ? formValues.get(key) : null);
        Object value = formValues.get(key);
        JSONArray rows = value instanceof JSONArray ? (JSONArray) value : null;
        A2uiTableModel table = new A2uiTableModel(getResources(), node.props(), item, data, rows,
                formState.tableStates.get(draftKey));
        boolean disabled = readOnly || Boolean.TRUE
                .equals(A2uiTableModel.resolve(node.props().opt("disabled"), item, data, Boolean.FALSE));
        long gen = generation;
        if (!readOnly) {
            // A table that failed to load stores an empty array instead of its rows.
            formValues.put(table.loadError == null ? table.rows() : new JSONArray(), key);
            if (!disabled) {
                errors.put(key, table.validate());
            }
        }
        // Cell content is rendered through renderNode with this table's scopes, so fields inside
        // cells get paths under the same repeat item.
        A2uiTableView tableView = new A2uiTableView(getContext(), node.props(), table, disabled, theme,
                () -> onTableChanged(gen, disabled, draftKey, table, key),
                (childJson, childParent, childItem) -> renderNode(A2uiNode.fromJson(childJson), childParent, childItem,
                        scopes));
        LayoutValues.applyStyle(tableView, resolveStyle(node), theme);
        LayoutValues.applyBox(tableView, resolveStyle(node), 0, 0, false);
        return tableView;
    }

    /**
     * Saves the table's state as a draft, stores its rows again, revalidates and re-evaluates
     * buttons; stale or disabled tables are ignored.
     */
    private void onTableChanged(long gen, boolean disabled, String draftKey, A2uiTableModel table, String key) {
        if (gen == generation && !disabled) {
            formState.tableStates.put(draftKey, table.state());
            formValues.put(table.loadError == null ? table.rows() : new JSONArray(), key);
            errors.put(key, table.validate());
            refreshButtons();
        }
    }

    /**
     * Builds a box showing the selected option labels or a placeholder; clicks go to
     * SelectClickListener with a fresh OptionSheet.Holder. It is disabled while read-only or when
     * there are no options, and then its arrow and text are drawn at 60% alpha (153 of 255).
     * Width, maxWidth and margins go on the outer wrapper and the rest of the style on the box.
     */
    private LinearLayout buildSelect(A2uiNode node, JSONObject item, List<A2uiScope> scopes) {
        List<A2uiOption> options = A2uiBindings.resolveOptions(node.prop("options"), node.objectProp("options"), item,
                data);
        String name = buildPath(resolveName(node), scopes);
        storeValue(name, A2uiBindings.resolveString(node.literalProp("value"), node.objectProp("value"), item, data),
                true);
        boolean isMultiple = "multiple".equals(node.stringProp("mode"));
        String placeholder = A2uiBindings.resolveString(node.literalProp("placeholder"),
                node.objectProp("placeholder"), item, data);
        if (placeholder == null) {
            placeholder = "";
        }
        // An empty placeholder falls back to the ysf_please_choose_str resource.
        if (placeholder.length() == 0) {
            placeholder = getResources().getString(R.string.ysf_please_choose_str);
        }
        TextView target = (TextView) inflateLayout(null, R.layout.ysf_a2ui_select);
        target.setGravity(Gravity.CENTER_VERTICAL);
        target.setTextSize(14.0F);
        target.setPadding(dp(16), dp(12), dp(16), dp(12));
        target.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ysf_ic_arrow_right, 0);
        target.setCompoundDrawablePadding(dp(8));
        target.setBackgroundResource(R.drawable.ysf_leave_msg_item_back);
        boolean enabled = !readOnly && !options.isEmpty();
        target.setEnabled(enabled);
        bindOptionText(target, formValues.getString(name), options, placeholder, isMultiple);
        if (!enabled) {
            for (Drawable drawable : target.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.mutate().setAlpha(153);
                }
            }
        }
        OptionSheet.Holder sheetHolder = new OptionSheet.Holder();
        target.setOnClickListener(new SelectClickListener(this, options, node, item, name, isMultiple, sheetHolder,
                target, placeholder));
        LayoutValues.applyStyle(target, stripSizeMargins(resolveStyle(node)), theme);
        LayoutValues.applyBox(target, stripSizeMargins(resolveStyle(node)), dp(5), dp(1), true);
        if (!enabled) {
            int textColor = target.getCurrentTextColor();
            target.setTextColor(Math.round(Color.alpha(textColor) * 0.6F) << 24 | 0xffffff & textColor);
        }
        String labelStr = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        if (labelStr == null) {
            labelStr = "";
        }
        LinearLayout wrapper = (LinearLayout) inflateLayout(null, R.layout.ysf_a2ui_container);
        if (labelStr.length() > 0) {
            TextView labelView = (TextView) inflateLayout(this, R.layout.ysf_a2ui_label);
            labelView.setText(labelStr);
            labelView.setTextColor(theme.hintColor());
            labelView.setTextSize(13.0F);
            wrapper.addView(labelView, matchWidthParams());
        }
        wrapper.addView(target, matchWidthParams());
        LayoutValues.applyStyle(wrapper, extractSizeMargins(resolveStyle(node)), theme);
        LayoutValues.applyMargins(target, stripSizeMargins(resolveStyle(node)));
        return wrapper;
    }

    /**
     * Multi-select splits the comma list; single select uses the trimmed value alone, and a blank
     * value selects nothing. Labels of selected options are joined with '、' in option order,
     * single mode stopping at the first. Example: value "a,c" with options a→A, b→B, c→C shows
     * "A、C". No match shows the placeholder in the hint color.
     */
    private void bindOptionText(TextView target, String currentValue, List<A2uiOption> optionList, String placeholder,
            boolean isMultiple) {
        List<String> selectedValues = isMultiple ? A2uiFormValues.splitValues(currentValue)
                : currentValue != null && currentValue.trim().length() != 0
                        ? Collections.singletonList(currentValue.trim()) : Collections.emptyList();
        StringBuilder labels = new StringBuilder();
        for (A2uiOption option : optionList) {
            if (!selectedValues.contains(option.value())) {
                continue;
            }
            if (labels.length() > 0) {
                labels.append('、');
            }
            labels.append(option.label());
            if (!isMultiple) {
                break;
            }
        }
        if (labels.length() == 0) {
            target.setText(placeholder);
            target.setTextColor(theme.hintColor());
            return;
        }
        target.setText(labels);
        target.setTextColor(theme.textColor());
    }

    /**
     * The EditText shows formValues after the node's default has been seeded, and InputTextWatcher
     * receives edits for the scoped key. inputType picks password, email, multi-line textarea or
     * plain text. A textarea gets at least one line, 3 rows by default, and a bordered container
     * whose height is the style height or 40dp per row, e.g. rows 3 gives 120dp.
     */
    private LinearLayout buildInput(A2uiNode node, ViewGroup parent, JSONObject item, List<A2uiScope> scopes) {
        LinearLayout layout = (LinearLayout) inflateLayout(parent, R.layout.ysf_a2ui_input);
        TextView labelView = layout.findViewById(R.id.ysf_a2ui_input_label);
        String label = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        if (label == null) {
            label = "";
        }
        if (label.length() > 0) {
            labelView.setText(label);
            labelView.setTextColor(theme.hintColor());
            labelView.setVisibility(View.VISIBLE);
        }
        String key = buildPath(resolveName(node), scopes);
        EditText field = layout.findViewById(R.id.ysf_a2ui_input_field);
        field.setTextColor(theme.textColor());
        field.setHintTextColor(theme.hintColor());
        String placeholder = A2uiBindings.resolveString(node.literalProp("placeholder"),
                node.objectProp("placeholder"), item, data);
        field.setHint(placeholder != null ? placeholder : "");
        storeValue(key, A2uiBindings.resolveString(node.literalProp("value"), node.objectProp("value"), item, data),
                true);
        field.setText(formValues.getString(key));
        String inputType = node.stringProp("inputType");
        boolean isTextarea = "textarea".equals(inputType);
        if ("password".equals(inputType)) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if ("email".equals(inputType)) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (isTextarea) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            field.setSingleLine(false);
            field.setMinLines(Math.max(1, node.intProp(3, "rows")));
        } else {
            field.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        field.setEnabled(!readOnly);
        field.addTextChangedListener(new InputTextWatcher(this, key));
        if (isTextarea) {
            field.setPadding(dp(10), dp(10), dp(10), dp(10));
        }
        // Background and border keys are stripped from the field's own style since applyBox draws
        // the box on the container below.
        LayoutValues.applyStyle(field, stripBorderStyles(resolveStyle(node)), theme);
        LinearLayout fieldContainer = layout.findViewById(R.id.ysf_a2ui_input_field_container);
        if (isTextarea) {
            fieldContainer.setBackgroundResource(R.drawable.ysf_evaluation_remark_border);
            fieldContainer.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams containerParams = fieldContainer.getLayoutParams();
            int rows = Math.max(1, node.intProp(3, "rows"));
            int height = LayoutValues.parseSize(getContext(), resolveStyle(node).optString("height"), -1);
            containerParams.height = height <= 0 ? dp(rows * 40) : height;
            fieldContainer.setLayoutParams(containerParams);
            field.setGravity(Gravity.TOP);
            ViewGroup.LayoutParams fieldParams = field.getLayoutParams();
            fieldParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            field.setLayoutParams(fieldParams);
        }
        LayoutValues.applyBox(fieldContainer, resolveStyle(node), dp(isTextarea ? 2 : 5), dp(1), true);
        return layout;
    }

    /**
     * An unknown mode gives null, which drops the field. Single modes bind one text to the name
     * key; dateRange and datetimeRange bind start and end texts in a shared row under startName
     * and endName. Clear actions and click listeners get TextView arrays that are filled only
     * after binding, so the callbacks reach the views when they run later.
     */
    private LinearLayout buildDatePicker(A2uiNode node, ViewGroup parent, JSONObject item,
            List<A2uiScope> scopes) {
        String mode = node.stringProp("mode");
        if (A2uiDateModes.parseMode(mode) == null) {
            return null;
        }
        String labelStr = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        if (labelStr == null) {
            labelStr = "";
        }
        if (!"dateRange".equals(mode) && !"datetimeRange".equals(mode)) {
            LinearLayout singleField = (LinearLayout) inflateLayout(parent, R.layout.ysf_a2ui_date_single);
            TextView labelView = singleField.findViewById(R.id.ysf_a2ui_date_label);
            if (labelStr.length() > 0) {
                labelView.setText(labelStr);
                labelView.setTextColor(theme.hintColor());
                labelView.setVisibility(View.VISIBLE);
            }
            TextView[] singleText = new TextView[1];
            String key = buildPath(resolveBindingName(node, "name"), scopes);
            String placeholder = A2uiBindings.resolveString(node.literalProp("placeholder"),
                    node.objectProp("placeholder"), item, data);
            String clearPlaceholder = defaultPlaceholder(mode, "name", placeholder == null ? "" : placeholder);
            SingleDateClearAction clearAction = new SingleDateClearAction(this, key, singleText, clearPlaceholder);
            TextView target = singleField.findViewById(R.id.ysf_a2ui_date_field);
            String value = A2uiBindings.resolveString(node.literalProp("value"), node.objectProp("value"), item, data);
            // The node's value seeds formValues only when it is valid for the mode, so a malformed
            // default is never shown.
            bindDateField(target, node, "name", "value", "placeholder", mode, item, scopes,
                    A2uiDateModes.isValid(mode, value != null ? value : ""), clearAction,
                    new SingleDateClickListener(this, key, mode, clearPlaceholder));
            singleText[0] = target;
            LayoutValues.applyBox(target, resolveStyle(node), dp(5), dp(1), true);
            return singleField;
        }
        LinearLayout rangeField = (LinearLayout) inflateLayout(parent, R.layout.ysf_a2ui_date_range);
        TextView labelView = rangeField.findViewById(R.id.ysf_a2ui_date_range_label);
        if (labelStr.length() > 0) {
            labelView.setText(labelStr);
            labelView.setTextColor(theme.hintColor());
            labelView.setVisibility(View.VISIBLE);
        }
        LinearLayout rangeLayout = rangeField.findViewById(R.id.ysf_a2ui_date_range_row);
        String startValue = A2uiBindings.resolveString(node.literalProp("startValue"), node.objectProp("startValue"),
                item, data);
        String startText = startValue == null ? "" : startValue;
        String endValue = A2uiBindings.resolveString(node.literalProp("endValue"), node.objectProp("endValue"), item,
                data);
        boolean isValid = A2uiDateModes.isValidRange(mode, startText, endValue == null ? "" : endValue);
        TextView[] pairTexts = new TextView[2];
        String startKey = buildPath(resolveBindingName(node, "startName"), scopes);
        String endKey = buildPath(resolveBindingName(node, "endName"), scopes);
        String startPlaceholder = A2uiBindings.resolveString(node.literalProp("startPlaceholder"),
                node.objectProp("startPlaceholder"), item, data);
        String startPlaceholderText = defaultPlaceholder(mode, "startName",
                startPlaceholder == null ? "" : startPlaceholder);
        String endPlaceholder = A2uiBindings.resolveString(node.literalProp("endPlaceholder"),
                node.objectProp("endPlaceholder"), item, data);
        String endPlaceholderText = defaultPlaceholder(mode, "endName", endPlaceholder != null ? endPlaceholder : "");
        TextView startView = rangeLayout.findViewById(R.id.ysf_a2ui_date_start_field);
        TextView endView = rangeLayout.findViewById(R.id.ysf_a2ui_date_end_field);
        rangeLayout.setBackgroundResource(R.drawable.ysf_leave_msg_item_back);
        // Range defaults are seeded only when the pair is valid and neither end already has a
        // stored value, so a half-edited range is not refilled from defaults.
        boolean hasStoredValue = formValues.has(startKey) || formValues.has(endKey);
        boolean useDefaults = isValid && !hasStoredValue;
        RangeClearAction clearAction = new RangeClearAction(this, startKey, endKey, pairTexts, startPlaceholderText,
                endPlaceholderText);
        bindDateField(startView, node, "startName", "startValue", "startPlaceholder", mode, item, scopes, useDefaults,
                clearAction, new RangeStartClickListener(this, node, mode, scopes, pairTexts, startPlaceholderText,
                        endPlaceholderText));
        bindDateField(endView, node, "endName", "endValue", "endPlaceholder", mode, item, scopes, useDefaults,
                clearAction, new RangeEndClickListener(this, node, mode, scopes, pairTexts, startPlaceholderText,
                        endPlaceholderText));
        // Each half drops its arrow and background because the row itself carries the box.
        startView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        endView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        startView.setCompoundDrawablePadding(0);
        endView.setCompoundDrawablePadding(0);
        startView.setBackgroundResource(0);
        endView.setBackgroundResource(0);
        LayoutValues.applyBox(rangeLayout, resolveStyle(node), dp(5), dp(1), true);
        startView.setGravity(Gravity.CENTER);
        endView.setGravity(Gravity.CENTER);
        pairTexts[0] = startView;
        pairTexts[1] = endView;
        TextView separator = rangeLayout.findViewById(R.id.ysf_a2ui_date_range_separator);
        separator.setTextColor(theme.hintColor());
        separator.setGravity(Gravity.CENTER);
        return rangeField;
    }

    /**
     * Only link and submit actions enable the button; any other or missing action leaves it
     * disabled, as does read-only mode. An enabled button with disabledWhenEmpty is registered in
     * buttonRules under the scoped key. The secondary variant is outlined in the primary color;
     * any other variant is filled with it and uses white text.
     */
    private Button buildButton(A2uiNode node, ViewGroup parent, JSONObject item, List<A2uiScope> scopes) {
        Button customButton = (Button) inflateLayout(parent, R.layout.ysf_a2ui_button);
        String label = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        String actionType = "";
        customButton.setText(label == null ? "" : label);
        JSONObject action = node.objectProp("action");
        if (action != null) {
            actionType = action.optString("type", "");
        }
        boolean isLinkOrSubmit = "link".equals(actionType) || "submit".equals(actionType);
        boolean enabled = !readOnly && isLinkOrSubmit;
        customButton.setEnabled(enabled);
        String buttonRuleKey = node.rawString("disabledWhenEmpty");
        if (enabled && buttonRuleKey != null && !buttonRuleKey.isEmpty()) {
            buttonRules.put(customButton, buildPath(buttonRuleKey, scopes));
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(4));
        if ("secondary".equals(node.stringProp("variant"))) {
            customButton.setTextColor(theme.primaryColor());
            background.setColor(Color.TRANSPARENT);
            background.setStroke(Math.max(1, dp(1)), theme.primaryColor());
        } else {
            customButton.setTextColor(Color.WHITE);
            background.setColor(theme.primaryColor());
        }
        customButton.setBackground(background);
        LayoutValues.applyStyle(customButton, resolveStyle(node), theme);
        LayoutValues.applyBox(customButton, resolveStyle(node), dp(4),
                "secondary".equals(node.stringProp("variant")) ? Math.max(1, dp(1)) : 0, false);
        // A disabled button keeps its text color at 60% alpha.
        if (!enabled) {
            int textColor = customButton.getCurrentTextColor();
            customButton.setTextColor(Math.round(Color.alpha(textColor) * 0.6F) << 24 | 0xffffff & textColor);
        }
        // A button with an action gets a ButtonClickListener carrying its item and scopes, even
        // when it is disabled.
        if (action != null) {
            customButton.setOnClickListener(new ButtonClickListener(this, node, item, scopes));
        }
        return customButton;
    }

    /**
     * Seeds the value when useDefault allows, then shows it formatted for the mode, or the
     * placeholder in the hint color. Taps open the launcher and long presses run the clear action,
     * both ignored while read-only. If formatDisplay returns null the raw stored text is shown.
     */
    private void bindDateField(TextView target, A2uiNode node, String nameKey, String valueKey, String placeholderKey,
            String mode, JSONObject item, List<A2uiScope> scopes, boolean useDefault, ClearAction clearAction,
            PickerLauncher launcher) {
        if (target == null) {
            return;
        }
        String key = buildPath(resolveBindingName(node, nameKey), scopes);
        target.setTextColor(theme.textColor());
        storeValue(key, A2uiBindings.resolveString(node.literalProp(valueKey), node.objectProp(valueKey), item, data),
                useDefault);
        String value = formValues.getString(key);
        String placeholder = A2uiBindings.resolveString(node.literalProp(placeholderKey),
                node.objectProp(placeholderKey), item, data);
        String placeholderText = defaultPlaceholder(mode, nameKey, placeholder == null ? "" : placeholder);
        if (value != null && value.length() != 0) {
            String formatted = A2uiDateModes.formatDisplay(mode, value);
            if (formatted != null) {
                value = formatted;
            }
        } else {
            value = "";
        }
        if (value.length() == 0) {
            target.setText(placeholderText);
            target.setTextColor(theme.hintColor());
        } else {
            target.setText(value);
            target.setTextColor(theme.textColor());
        }
        target.setGravity(Gravity.CENTER_VERTICAL);
        target.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ysf_ic_arrow_right, 0);
        target.setCompoundDrawablePadding(dp(8));
        target.setEnabled(!readOnly);
        target.setBackgroundResource(R.drawable.ysf_leave_msg_item_back);
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!A2uiCardView.this.readOnly) {
                    if (launcher != null) {
                        launcher.open(target);
                    }
                }
            }
        });
        target.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                if (A2uiCardView.this.readOnly) {
                    return false;
                }
                clearAction.clear();
                return true;
            }
        });
        // Range halves drop background and border keys so only the shared row draws a box.
        LayoutValues.applyStyle(target, !"dateRange".equals(mode) && !"datetimeRange".equals(mode)
                ? resolveStyle(node) : stripBorderStyles(resolveStyle(node)), theme);
    }

    /**
     * Does nothing unless the current date and both bounds are non-null. The picker shows date
     * columns except in time mode and time columns except in date mode. The chosen date is clamped
     * to the bounds before reaching the callback, and a result arriving after a re-render is
     * dropped by the generation check. The initial date is clamped the same way.
     */
    private void showDatePicker(String mode, String title, Date current, Date minDate, Date maxDate,
            DateCallback callback) {
        Date initDate = current;
        if (current != null && minDate != null && maxDate != null) {
            String pickerType = toPickerType(mode);
            boolean isTimeMode = "time".equals(pickerType);
            boolean isDateMode = "date".equals(pickerType);
            boolean showTime = !isDateMode;
            boolean showDate = !isTimeMode;
            long gen = generation;
            Locale locale = Locale.US;
            TimeSelector selector = new TimeSelector(getContext(), new TimeSelector.ResultHandler() {
                @Override
                public final void handle(String time, Date date) {
                    if (gen == A2uiCardView.this.generation) {
                        if (date != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            calendar.set(Calendar.MILLISECOND, 0);
                            Date picked = calendar.getTime();
                            date = A2uiCardView.clampDate(A2uiCardView.this, picked, minDate, maxDate);
                        }
                        if (callback != null) {
                            callback.onDateSelected(date);
                        }
                    }
                }
            }, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(minDate),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(maxDate), showDate, showDate, showDate,
                    showTime, showTime, showTime, isDateMode ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", title);
            selector.setIsLoop(false);
            if (current.before(minDate)) {
                initDate = minDate;
            } else if (current.after(maxDate)) {
                initDate = maxDate;
            }
            selector.setCurrentData(initDate);
            selector.show();
        }
    }

    /**
     * Opens the picker for one half of a range. Editing the end with no valid start switches to
     * editing the start. The initial date is the edited half's value, else the start when editing
     * the end, else now; time modes keep the current hour and minute on a 1970 base date.
     * Everything is clamped into the default bounds, and the result goes to
     * RangeStartPickedHandler together with the start and both keys.
     */
    static void bindDateRange(A2uiCardView view, A2uiNode node, String mode, List<A2uiScope> list, TextView[] textViews,
            boolean editStart, String startPlaceholder, String endPlaceholder) {
        if (textViews != null && textViews.length >= 2) {
            String startKey = buildPath(resolveBindingName(node, "startName"), list);
            String endKey = buildPath(resolveBindingName(node, "endName"), list);
            Date start = parseDate(view.formValues.getString(startKey), mode);
            if (!editStart && start == null) {
                editStart = true;
            }
            Date current = parseDate(view.formValues.getString(editStart ? startKey : endKey), mode);
            Date defaultMin = defaultBound(true);
            Date defaultMax = defaultBound(false);
            // A start past the upper bound is pulled back to it before being used as the end's
            // fallback.
            if (start != null && start.after(defaultMax)) {
                start = defaultMax;
            }
            if (current == null) {
                if (!editStart && start != null) {
                    current = start;
                } else {
                    Calendar calendar = Calendar.getInstance();
                    if ("time".equals(toPickerType(mode))) {
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        calendar.clear();
                        calendar.set(1970, Calendar.JANUARY, 1, hour, minute, 0);
                    }
                    current = calendar.getTime();
                }
            }
            if (current == null || defaultMin != null && current.before(defaultMin)) {
                current = defaultMin;
            } else if (defaultMax != null && current.after(defaultMax)) {
                current = defaultMax;
            }
            // The picker opens only if the view for the edited half has been set.
            if ((editStart ? textViews[0] : textViews[1]) != null && current != null) {
                view.showDatePicker(mode, editStart ? startPlaceholder : endPlaceholder, current, defaultMin,
                        defaultMax, new RangeStartPickedHandler(view, editStart, node, mode, list, textViews,
                                startPlaceholder, endPlaceholder, start, startKey, endKey));
            }
        }
    }

    /**
     * The end picker opens at the stored end, or at the start when the end is missing or earlier
     * than it, then clamps into the default bounds; with no end, start or bound it does nothing.
     */
    static void bindDateRangeEnd(A2uiCardView view, A2uiNode node, String mode, List<A2uiScope> list,
            TextView[] textViews,
            Date start, String startPlaceholder, String endPlaceholder) {
        String startKey = buildPath(resolveBindingName(node, "startName"), list);
        String endKey = buildPath(resolveBindingName(node, "endName"), list);
        Date end = parseDate(view.formValues.getString(endKey), mode);
        Date defaultMin = defaultBound(true);
        Date defaultMax = defaultBound(false);
        if (end == null || start != null && end.before(start)) {
            end = start;
        }
        if (end == null || defaultMin != null && end.before(defaultMin)) {
            end = defaultMin;
        } else if (defaultMax != null && end.after(defaultMax)) {
            end = defaultMax;
        }
        if (end == null) {
            end = defaultMin;
        }
        if (end == null) {
            return;
        }
        view.showDatePicker(mode, endPlaceholder, end, defaultMin, defaultMax, new RangeEndPickedHandler(view, start,
                mode, startKey, endKey, textViews, startPlaceholder, endPlaceholder));
    }

    /**
     * Opens the picker for a single field. Only mode "time" limits choices to one day on the 1970
     * base date; other modes use the default bounds. A missing or invalid stored value opens at
     * now, with time modes keeping only the hour and minute.
     */
    static void bindDatePicker(A2uiCardView view, TextView textView, String key, String mode, String placeholder) {
        boolean isTime = "time".equals(mode);
        Date date = parseDate(view.formValues.getString(key), mode);
        if (date == null) {
            Calendar calendar = Calendar.getInstance();
            if ("time".equals(toPickerType(mode))) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                calendar.clear();
                calendar.set(1970, Calendar.JANUARY, 1, hour, minute, 0);
            }
            date = calendar.getTime();
        }
        Date maxDate = null;
        Date minDate;
        if (isTime) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setLenient(false);
            try {
                minDate = format.parse("1970-01-01 00:00:00");
            } catch (Exception e) {
                AbsUnicornLog.e("A2uiCardView", "date parse failed", e);
                minDate = null;
            }
        } else {
            minDate = defaultBound(true);
        }
        if (isTime) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setLenient(false);
            try {
                maxDate = format.parse("1970-01-01 23:59:59");
            } catch (Exception e) {
                AbsUnicornLog.e("A2uiCardView", "date parse failed", e);
            }
        } else {
            maxDate = defaultBound(false);
        }
        view.showDatePicker(mode, placeholder, date, minDate, maxDate,
                new SingleDatePickedHandler(textView, view, mode, key));
    }

    /**
     * dateRange maps to "date" and datetimeRange to "datetime"; any other mode is returned
     * unchanged.
     */
    private static String toPickerType(String type) {
        if ("dateRange".equals(type)) {
            return "date";
        }
        return "datetimeRange".equals(type) ? "datetime" : type;
    }

    /**
     * Builds a bound from a cleared calendar in the default time zone: the start bound falls in
     * year 1900 and the end bound at the end of year 2050.
     */
    private static Date defaultBound(boolean start) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, start ? 1900 : 2050);
        cal.set(Calendar.MONTH, start ? Calendar.JANUARY : Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, !start ? 31 : 1);
        cal.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        cal.set(Calendar.MINUTE, start ? 0 : 59);
        cal.set(Calendar.SECOND, !start ? 59 : 0);
        return cal.getTime();
    }

    /**
     * Returns null unless A2uiDateModes accepts the value. Parsing is strict: the mode's pattern
     * must consume the whole trimmed text and format back to the same text, so "9:05:00" is
     * refused where "09:05:00" is kept. If no pattern matches, the result stays at the current
     * time. Time results move to the 1970 base date and date results to the start of their day.
     */
    private static Date parseDate(String value, String type) {
        if (!A2uiDateModes.isValid(type, value)) {
            return null;
        }
        String pickType = toPickerType(type);
        Calendar result = Calendar.getInstance();
        parse:
        {
            if (value != null) {
                String pick = value.trim();
                if (pick.length() != 0) {
                    String[] patterns;
                    if ("time".equals(pickType)) {
                        patterns = new String[]{"HH:mm:ss"};
                    } else if (!"date".equals(pickType) && !"dateRange".equals(pickType)) {
                        if (!"datetime".equals(pickType) && !"datetimeRange".equals(pickType)) {
                            break parse;
                        }
                        patterns = new String[]{"yyyy-MM-dd HH:mm:ss"};
                    } else {
                        patterns = new String[]{"yyyy-MM-dd"};
                    }
                    for (String pattern : patterns) {
                        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                        sdf.setLenient(false);
                        ParsePosition pos = new ParsePosition(0);
                        Date date = sdf.parse(pick, pos);
                        if (date != null && pos.getErrorIndex() < 0 && pos.getIndex() == pick.length()
                                && sdf.format(date).equals(pick)) {
                            result.setTime(date);
                            break;
                        }
                    }
                }
            }
        }
        if ("time".equals(toPickerType(type))) {
            result.set(Calendar.YEAR, 1970);
            result.set(Calendar.MONTH, Calendar.JANUARY);
            result.set(Calendar.DAY_OF_MONTH, 1);
        } else if ("date".equals(toPickerType(type))) {
            result.set(Calendar.HOUR_OF_DAY, 0);
            result.set(Calendar.MINUTE, 0);
            result.set(Calendar.SECOND, 0);
        }
        result.set(Calendar.MILLISECOND, 0);
        return result.getTime();
    }

    /**
     * A given placeholder wins; otherwise start and end halves get the start or end date strings,
     * time mode the select-time string, and all else the select-date string.
     */
    private String defaultPlaceholder(String mode, String part, String placeholder) {
        if (placeholder.length() > 0) {
            return placeholder;
        }
        if ("startName".equals(part)) {
            return getResources().getString(R.string.ysf_a2ui_start_date);
        }
        if ("endName".equals(part)) {
            return getResources().getString(R.string.ysf_a2ui_end_date);
        }
        if ("time".equals(mode)) {
            return getResources().getString(R.string.ysf_a2ui_select_time);
        }
        return getResources().getString(R.string.ysf_select_date);
    }

    /**
     * Only hides errors, never shows them: a visible error clears once its field is optional or
     * non-empty and any upload session for its key has no item with a status other than done. The
     * cleared error is also removed from the attachment; then buttons are re-evaluated and the
     * listener receives mergeValues(formValues).
     */
    private void refreshErrors() {
        outer:
        for (FormField formField : fields) {
            A2uiUploadSession session = (A2uiUploadSession) (attachment == null ? uploadSessions
                    : attachment.getUploadSessions()).get(formField.key);
            if (formField.errorView.getVisibility() == View.VISIBLE && (!formField.required || !formField.isEmpty())) {
                if (session != null) {
                    for (A2uiUploadSession.Item uploadItem : session.items) {
                        if (!"done".equals(uploadItem.status)) {
                            continue outer;
                        }
                    }
                }
                formField.errorView.setVisibility(View.GONE);
                if (attachment != null) {
                    attachment.getFieldErrors().remove(formField.key);
                }
            }
        }
        refreshButtons();
        if (listener != null) {
            listener.onFormValuesChanged(mergeValues(formValues));
        }
    }

    /**
     * First hides each field's error, including fields outside the scope. A field is then checked
     * only if its path is a prefix of the given scope list, with matching index and binding per
     * level; top-level fields have an empty path and are always checked. Example: a field built
     * under items[1] is checked for [items[1]] but not for [items[0]] or []. A field fails while
     * an upload is pending or when it is required and empty; the message is stored on the
     * attachment and the result becomes false.
     */
    private boolean validateFields(List<A2uiScope> list) {
        boolean ok = true;
        outer:
        for (FormField formField : fields) {
            formField.errorView.setVisibility(View.GONE);
            if (attachment != null) {
                attachment.getFieldErrors().remove(formField.key);
            }
            // A field nested deeper than the requested scope is skipped.
            if (formField.path.size() > list.size()) {
                continue;
            }
            for (int i = 0; i < formField.path.size(); i++) {
                A2uiScope own = formField.path.get(i);
                if (own.index() != list.get(i).index() || !own.binding().equals(list.get(i).binding())) {
                    continue outer;
                }
            }
            // A field without a key cannot be looked up in formValues, so it is never reported.
            if (formField.key.length() == 0) {
                continue;
            }
            A2uiUploadSession session = (A2uiUploadSession) (attachment == null ? uploadSessions
                    : attachment.getUploadSessions()).get(formField.key);
            boolean isUploading = false;
            if (session != null) {
                Iterator<A2uiUploadSession.Item> iterator = session.items.iterator();
                while (iterator.hasNext()) {
                    if (!"done".equals(iterator.next().status)) {
                        isUploading = true;
                        break;
                    }
                }
            }
            if (!isUploading && (!formField.required || !formField.isEmpty())) {
                continue;
            }
            String message;
            if (isUploading) {
                message = getResources().getString(R.string.ysf_a2ui_upload_pending);
            } else {
                message = getResources().getString(R.string.ysf_a2ui_required, formField.label);
            }
            formField.errorView.setText(message);
            formField.errorView.setVisibility(View.VISIBLE);
            if (attachment != null) {
                attachment.getFieldErrors().put(formField.key, formField.errorView.getText().toString());
            }
            ok = false;
        }
        return ok;
    }

    /**
     * A watched value counts as empty when missing, a blank string or an empty array; any other
     * value, including false or 0, enables the button.
     */
    private void refreshButtons() {
        for (Map.Entry<Button, String> rule : buttonRules.entrySet()) {
            Object value = formValues.get(rule.getValue());
            boolean empty = value == null || value instanceof String && ((String) value).trim().isEmpty()
                    || value instanceof JSONArray && ((JSONArray) value).length() == 0;
            rule.getKey().setEnabled(!empty);
        }
    }

    /**
     * Inflates a container with the given orientation. Cards get a 12dp padding that the style
     * applied afterwards can override, and applyFontSize takes the parent and style of the
     * container. Under a row root without repeat, a card without a width uses its minWidth as
     * fixed width; a missing minWidth parses to -1 and leaves the width alone.
     */
    private A2uiContainerLayout buildContainer(A2uiNode node, int orientation, ViewGroup parent) {
        JSONObject style = resolveStyle(node);
        A2uiContainerLayout container = (A2uiContainerLayout) inflateLayout(null, R.layout.ysf_a2ui_container);
        container.setOrientation(orientation);
        if (orientation == LinearLayout.HORIZONTAL) {
            container.setGravity(Gravity.CENTER_VERTICAL);
        }
        if ("card".equals(node.type())) {
            int padding = dp(12);
            container.setPadding(padding, padding, padding, padding);
        }
        LayoutValues.applyStyle(container, style, theme);
        LayoutValues.applyBox(container, style, 0, 0, false);
        LayoutValues.applyFlex(container, style);
        container.applyFontSize(parent, style);
        if (isRowRoot && "card".equals(node.type()) && !style.has("width")) {
            int minWidth = LayoutValues.parseSize(getContext(), style.optString("minWidth"), -1);
            if (minWidth >= 0) {
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(minWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    lp.width = minWidth;
                }
                container.setLayoutParams(lp);
            }
        }
        return container;
    }

    /**
     * Renders each child node, expanding a repeat on a card, column or row child into one
     * container per item with that item's scope appended. All children are built before any is
     * added so the last can be recognised and left without a trailing gap. The gap comes from the
     * style unless the container handles gaps itself.
     */
    private void fillContainer(A2uiNode node, A2uiContainerLayout container, JSONObject item,
            List<A2uiScope> scopes) {
        List<A2uiNode> childNodes = node.children();
        int orientation = container.getOrientation();
        int gap;
        if (container.isWrapEnabled()) {
            gap = 0;
        } else {
            gap = LayoutValues.resolveGap(getContext(), resolveStyle(node), orientation);
        }
        ArrayList<View> children = new ArrayList<>();
        ArrayList<JSONObject> childStyles = new ArrayList<>();
        for (int i = 0; i < childNodes.size(); i++) {
            A2uiNode child = childNodes.get(i);
            if (child != null && child.objectProp("repeat") != null) {
                String type = child.type();
                if ("card".equals(type) || "column".equals(type) || "row".equals(type)) {
                    int childOrientation = child != null && "row".equals(child.type()) ? LinearLayout.HORIZONTAL
                            : LinearLayout.VERTICAL;
                    JSONObject repeat = child.objectProp("repeat");
                    // The child's repeat is resolved against the current item, so a nested repeat
                    // can iterate over fields of the enclosing item.
                    List<JSONObject> repeatItems = A2uiBindings.resolveRepeat(repeat, item, data);
                    String repeatKey = repeat.optString("binding", "");
                    ArrayList<A2uiContainerLayout> childRows = new ArrayList<>();
                    for (int j = 0; j < repeatItems.size(); j++) {
                        JSONObject repeatItem = repeatItems.get(j);
                        ArrayList<A2uiScope> itemScopes = new ArrayList<>(scopes);
                        itemScopes.add(new A2uiScope(j, repeatKey, repeatItem));
                        A2uiContainerLayout row = buildContainer(child, childOrientation, container);
                        fillContainer(child, row, repeatItem, itemScopes);
                        childRows.add(row);
                    }
                    for (View view : childRows) {
                        children.add(view);
                        JSONObject style = resolveStyle(child);
                        // A select's width and margins live on its wrapper, so only those keys go
                        // to addChild.
                        if ("select".equals(child.type())) {
                            style = extractSizeMargins(style);
                        }
                        childStyles.add(style);
                    }
                    continue;
                }
            }
            View childView = renderNode(child, container, item, scopes);
            if (childView != null) {
                children.add(childView);
                JSONObject style = resolveStyle(child);
                if ("select".equals(child.type())) {
                    style = extractSizeMargins(style);
                }
                childStyles.add(style);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            addChild(container, children.get(i), childStyles.get(i), orientation, gap,
                    i == children.size() - 1);
        }
    }

    /**
     * Builds new params from the child's own: in a horizontal container, a match-parent width
     * without a style width becomes wrap-content, so one child cannot take the whole row; a child
     * without params wraps in rows and fills in columns; height defaults to wrap. Non-last
     * children get the gap as right margin in rows or bottom margin in columns, and style margins
     * are applied once the child is added.
     */
    private static void addChild(LinearLayout container, View child, JSONObject style, int orientation, int gap,
            boolean isLast) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        boolean hasExplicitWidth = style != null && style.has("width");
        int fallbackWidth = orientation == LinearLayout.HORIZONTAL ? ViewGroup.LayoutParams.WRAP_CONTENT
                : ViewGroup.LayoutParams.MATCH_PARENT;
        int width = lp == null ? fallbackWidth
                : (orientation != LinearLayout.HORIZONTAL || hasExplicitWidth
                        || lp.width != ViewGroup.LayoutParams.MATCH_PARENT) ? lp.width : fallbackWidth;
        int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams finalLp = new LinearLayout.LayoutParams(width, height);
        if (!isLast && gap > 0) {
            if (orientation == LinearLayout.HORIZONTAL) {
                finalLp.rightMargin = gap;
            } else {
                finalLp.bottomMargin = gap;
            }
        }
        container.addView(child, finalLp);
        LayoutValues.applyMargins(child, style);
    }

    /**
     * Size comes from the parent container's inherited text size in pixels, or 14sp when there is
     * none (a negative result); h1, h2 and h3 then force 22, 18 and 16sp bold, and the node style
     * is applied last so it can override both.
     */
    private TextView buildText(A2uiNode node, ViewGroup parent, JSONObject item) {
        TextView textView = (TextView) inflateLayout(parent, R.layout.ysf_a2ui_text);
        String text = A2uiBindings.resolveString(node.literalProp("text"), node.objectProp("text"), item, data);
        textView.setText(text == null ? "" : text);
        textView.setTextColor(theme.textColor());
        int fontSize = A2uiContainerLayout.inheritedFontSize(parent);
        if (fontSize >= 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        } else {
            textView.setTextSize(14.0F);
        }
        String as = node.stringProp("as");
        if ("h1".equals(as)) {
            textView.setTextSize(22.0F);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else if ("h2".equals(as)) {
            textView.setTextSize(18.0F);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else if ("h3".equals(as)) {
            textView.setTextSize(16.0F);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        LayoutValues.applyStyle(textView, resolveStyle(node), theme);
        LayoutValues.applyBox(textView, resolveStyle(node), 0, 0, false);
        return textView;
    }

    /**
     * fit "contain" scales the image to fit, anything else crops it. When the style gives both a
     * positive width and height the image is requested at that size, otherwise at its natural
     * size; an empty src leaves the view without an image.
     */
    private ImageView buildImage(A2uiNode node, ViewGroup parent, JSONObject item) {
        ImageView imageView = (ImageView) inflateLayout(parent, R.layout.ysf_message_item_bot_image);
        String src = A2uiBindings.resolveString(node.literalProp("src"), node.objectProp("src"), item, data);
        if (src == null) {
            src = "";
        }
        imageView.setScaleType("contain".equals(node.stringProp("fit")) ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        JSONObject style = resolveStyle(node);
        LayoutValues.applyStyle(imageView, style, theme);
        LayoutValues.applyBox(imageView, style, 0, 0, false);
        if (src.length() > 0) {
            int width = LayoutValues.parseSize(getContext(), style.optString("width"), 0);
            int height = LayoutValues.parseSize(getContext(), style.optString("height"), 0);
            if (width > 0 && height > 0) {
                ImageLoaders.displaySized(src, imageView, width, height);
                return imageView;
            }
            ImageLoaders.display(imageView, src);
        }
        return imageView;
    }

    /**
     * Tone picks a pale background and darker text pair; an unknown or missing tone gets a neutral
     * pair. The node style is applied afterwards.
     */
    private TextView buildBadge(A2uiNode node, ViewGroup parent, JSONObject item) {
        TextView badge = (TextView) inflateLayout(parent, R.layout.ysf_a2ui_badge);
        String label = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        badge.setText(label == null ? "" : label);
        String tone = node.stringProp("tone");
        int[] colors;
        if ("info".equals(tone)) {
            colors = new int[]{Color.rgb(224, 242, 254), Color.rgb(3, 105, 161)};
        } else if ("success".equals(tone)) {
            colors = new int[]{Color.rgb(220, 252, 231), Color.rgb(21, 128, 61)};
        } else if ("warning".equals(tone)) {
            colors = new int[]{Color.rgb(254, 243, 199), Color.rgb(161, 98, 7)};
        } else if ("danger".equals(tone)) {
            colors = new int[]{Color.rgb(254, 226, 226), Color.rgb(185, 28, 28)};
        } else {
            colors = new int[]{Color.rgb(241, 243, 245), Color.rgb(71, 85, 105)};
        }
        badge.setTextColor(colors[1]);
        GradientDrawable background = new GradientDrawable();
        background.setColor(colors[0]);
        background.setCornerRadius(dp(8));
        badge.setBackground(background);
        LayoutValues.applyStyle(badge, resolveStyle(node), theme);
        LayoutValues.applyBox(badge, resolveStyle(node), dp(8), 0, false);
        return badge;
    }

    /**
     * A hidden map, or one with no image, name or address, gives null. Name and address hide when
     * empty. The image loads asynchronously and both callbacks post to the image view and drop the
     * result if the card was re-rendered meanwhile; an exception from the load call shows the
     * failure placeholder at once. Taps reach onMap unless read-only or stale.
     */
    private View buildMap(A2uiNode node, ViewGroup parent, JSONObject item) {
        A2uiMapInfo mapInfo = A2uiMapInfo.resolve(node, item, data);
        if (mapInfo.hidden) {
            return null;
        }
        if (mapInfo.imageUrl.isEmpty() && mapInfo.name.isEmpty() && mapInfo.address.isEmpty()) {
            return null;
        }
        View msgBody = inflateLayout(parent, R.layout.ysf_a2ui_map);
        ImageView map = msgBody.findViewById(R.id.ysf_a2ui_map_image);
        String name = mapInfo.name;
        int nameColor = theme.textColor();
        TextView nameView = msgBody.findViewById(R.id.ysf_a2ui_map_name);
        nameView.setText(name);
        nameView.setTextColor(nameColor);
        nameView.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
        String address = mapInfo.address;
        int addressColor = theme.hintColor();
        TextView addressView = msgBody.findViewById(R.id.ysf_a2ui_map_address);
        addressView.setText(address);
        addressView.setTextColor(addressColor);
        addressView.setVisibility(address.isEmpty() ? View.GONE : View.VISIBLE);
        long gen = generation;
        map.setVisibility(!mapInfo.imageUrl.isEmpty() ? View.VISIBLE : View.GONE);
        if (!mapInfo.imageUrl.isEmpty()) {
            try {
                ImageLoaders.load(mapInfo.imageUrl, new ImageLoaderListener() {
                    @Override
                    public final void onLoadComplete(Bitmap bitmap) {
                        map.post(() -> {
                            if (gen != A2uiCardView.this.generation) {
                                return;
                            }
                            map.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            map.setImageBitmap(bitmap);
                        });
                    }

                    @Override
                    public final void onLoadFailed(Throwable throwable) {
                        map.post(() -> {
                            if (gen == A2uiCardView.this.generation) {
                                map.setImageResource(R.drawable.ysf_image_placeholder_fail);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                map.setImageResource(R.drawable.ysf_image_placeholder_fail);
                AbsUnicornLog.e("A2uiCardView", "map image load failed", e);
            }
        }
        LayoutValues.applyStyle(msgBody, resolveStyle(node), theme);
        LayoutValues.applyBox(msgBody, resolveStyle(node), 0, 0, false);
        msgBody.setOnClickListener(clicked -> {
            if (gen == generation && !readOnly) {
                if (listener != null) {
                    listener.onMap(mapInfo);
                }
            }
        });
        msgBody.setEnabled(!readOnly);
        msgBody.setFocusable(!readOnly);
        return msgBody;
    }

    /**
     * An empty key gives null. The node's value seeds formValues when absent, numbers and booleans
     * as strings. The session is reused from the attachment, or from the local map without one,
     * and otherwise created from a stored array, so progress survives rebuilding. On change,
     * onChanged copies the session value into the attachment's stored values; uploads are allowed
     * without an attachment, or when its card message exists, is not readonly and is not
     * submitting.
     */
    private View buildUpload(A2uiNode node, JSONObject item, List<A2uiScope> scopes) {
        String key = buildPath(resolveName(node), scopes);
        if (key.length() == 0) {
            return null;
        }
        if (!formValues.has(key)) {
            Object value = A2uiBindings.resolveValue(node.prop("value"), node.objectProp("value"), item, data);
            formValues.put(value instanceof Number || value instanceof Boolean ? String.valueOf(value) : value, key);
        }
        A2uiUploadSession session = (A2uiUploadSession) (attachment == null ? uploadSessions
                : attachment.getUploadSessions()).get(key);
        if (session == null) {
            Object stored = formValues.get(key);
            session = new A2uiUploadSession(stored instanceof JSONArray ? (JSONArray) stored : new JSONArray());
            (attachment == null ? uploadSessions : attachment.getUploadSessions()).put(key, session);
        }
        A2uiUploadSession sessionFinal = session;
        A2uiCardAttachment attachmentFinal = attachment;
        Runnable afterUploadFinal = afterUpload;
        sessionFinal.onChanged = () -> syncUploadToAttachment(attachmentFinal, key, sessionFinal, afterUploadFinal);
        boolean disabled = "true".equals(node.literalProp("disabled"));
        sessionFinal.enabled = !readOnly && !disabled;
        sessionFinal.canUpload = () -> attachmentFinal == null || attachmentFinal.getCardMsg() != null
                && !attachmentFinal.getCardMsg().optBoolean("readonly") && !attachmentFinal.isSubmitting();
        // The session's value replaces whatever was seeded, so formValues mirrors the session from
        // the start.
        Object uploadVal = sessionFinal.value();
        formValues.put(uploadVal instanceof Number || uploadVal instanceof Boolean ? String.valueOf(uploadVal)
                : uploadVal, key);
        long gen = generation;
        String label = A2uiBindings.resolveString(node.literalProp("label"), node.objectProp("label"), item, data);
        String buttonText = A2uiBindings.resolveString(node.literalProp("buttonText"), node.objectProp("buttonText"),
                item, data);
        String tip = A2uiBindings.resolveString(node.literalProp("tip"), node.objectProp("tip"), item, data);
        A2uiUploadView view = new A2uiUploadView(getContext(), node, label == null ? "" : label,
                buttonText == null ? "" : buttonText, tip != null ? tip : "", sessionFinal, readOnly || disabled,
                () -> onUploadChanged(gen, key, sessionFinal));
        LayoutValues.applyStyle(view, resolveStyle(node), theme);
        LayoutValues.applyBox(view, resolveStyle(node), 0, 0, false);
        return view;
    }

    /**
     * Rebuilds the stored form values from the card message against the root node, puts the
     * session value in, writes them back and then runs onSynced; nothing happens without an
     * attachment or a card message.
     */
    private void syncUploadToAttachment(A2uiCardAttachment owner, String key, A2uiUploadSession session,
            Runnable onSynced) {
        if (owner != null && owner.getCardMsg() != null) {
            JSONObject stored = owner.getCardMsg().optJSONObject("formValues");
            A2uiFormValues values = A2uiFormValues.fromJson(stored, formModel == null ? null : formModel.root());
            Object value = session.value();
            values.put(value instanceof Number || value instanceof Boolean ? String.valueOf(value) : value, key);
            owner.setFormValues(values.toJson());
            if (onSynced != null) {
                onSynced.run();
            }
        }
    }

    /**
     * Seeds a default only for a non-empty key with no value yet, when allowed and the value is
     * non-null; existing values, including empty ones, are never replaced.
     */
    private void storeValue(String key, String value, boolean useDefault) {
        if (key != null && key.length() != 0 && !formValues.has(key) && useDefault && value != null) {
            formValues.putDefault(key, value);
        }
    }

    /**
     * Falls back from the name prop to the node id, and to an empty string when both are missing.
     */
    private static String resolveName(A2uiNode node) {
        String name = node.stringProp("name");
        if (name == null || name.length() == 0) {
            name = node.id();
        }
        if (name == null) {
            return "";
        }
        return name;
    }

    /**
     * An explicit prop wins; otherwise start and end derive from the base name, e.g. name "trip"
     * gives "trip.start" and "trip.end", and any other part returns the base name. An empty base
     * name yields an empty result.
     */
    private static String resolveBindingName(A2uiNode node, String part) {
        String explicit = node.stringProp(part);
        if (explicit != null && explicit.length() > 0) {
            return explicit;
        }
        String name = resolveName(node);
        if ("startName".equals(part)) {
            if (name.length() == 0) {
                return "";
            }
            return name.concat(".start");
        }
        if ("endName".equals(part)) {
            if (name.length() == 0) {
                return "";
            }
            name = name.concat(".end");
        }
        return name;
    }

    /**
     * Prefixes the name with binding[index] for each scope that has a binding, joined by dots;
     * scopes with an empty binding add nothing. Example: scopes (items, 2) and (tags, 0) with name
     * "qty" give "items[2].tags[0].qty". A null or empty name gives "".
     */
    private static String buildPath(String str, List<A2uiScope> list) {
        if (str != null && str.length() != 0) {
            if (list != null && !list.isEmpty()) {
                StringBuilder path = new StringBuilder();
                for (A2uiScope scope : list) {
                    if (scope.binding().length() == 0) {
                        continue;
                    }
                    if (path.length() > 0) {
                        path.append('.');
                    }
                    path.append(scope.binding());
                    path.append('[');
                    path.append(scope.index());
                    path.append(']');
                }
                if (path.length() != 0) {
                    str = path.append('.').append(str).toString();
                }
            }
            return str;
        }
        return "";
    }

    /**
     * Returns the cumulative prefixes of the scope list, e.g. "items[2]" then "items[2].tags[0]",
     * skipping scopes with an empty binding.
     */
    private static ArrayList<String> buildPaths(List<A2uiScope> list) {
        ArrayList<String> paths = new ArrayList<>();
        StringBuilder prefix = new StringBuilder();
        for (A2uiScope scope : list) {
            if (scope.binding().length() == 0) {
                continue;
            }
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(scope.binding());
            prefix.append('[');
            prefix.append(scope.index());
            prefix.append(']');
            paths.add(prefix.toString());
        }
        return paths;
    }

    /**
     * Keys without a '[' are global and returned unchanged. Otherwise the deepest prefix is tried
     * first and the remainder must contain no '['. Example: with prefixes ["items[2]"],
     * "items[2].qty" gives "qty", while "items[3].qty" and "items[2].tags[0].x" give null.
     */
    private static String relativePath(String key, ArrayList<String> scopes) {
        if (key.indexOf('[') < 0) {
            return key;
        }
        for (int i = scopes.size() - 1; i >= 0; i--) {
            String prefix = scopes.get(i) + ".";
            if (key.startsWith(prefix)) {
                String rest = key.substring(prefix.length());
                if (rest.indexOf('[') < 0) {
                    return rest;
                }
            }
        }
        return null;
    }

    // Collects the values visible from the given repeat scope, keyed relative to that scope.
    static A2uiFormValues collectValues(A2uiCardView view, List<A2uiScope> list) {
        // With scopes, keeps only keys visible from them, renamed relative; when a global and a
        // scoped key share a relative name the deeper scope wins in either order. Example: "qty"
        // at depth 0 and "items[2].qty" at depth 1 both become "qty", and the items[2] value is
        // kept. Without scopes, keys under an indexed item are dropped and the rest kept. Invalid
        // date values are then pruned.
        LinkedHashMap<String, Object> all = view.formValues.asMap();
        LinkedHashMap<String, Object> collected = new LinkedHashMap<>();
        ArrayList<String> scopes = buildPaths(list);
        LinkedHashMap<String, Integer> depths = new LinkedHashMap<>();
        entries:
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            boolean noScopes = scopes.isEmpty();
            int depth = 0;
            if (!noScopes) {
                String relative = relativePath(entry.getKey(), scopes);
                if (relative != null) {
                    String key = entry.getKey();
                    if (key != null) {
                        for (int i = scopes.size() - 1; i >= 0; i--) {
                            if (key.startsWith(scopes.get(i) + ".")) {
                                depth = i + 1;
                                break;
                            }
                        }
                    }
                    Integer knownDepth = depths.get(relative);
                    // A shallower match never replaces a deeper one; equal depths let the later
                    // key win.
                    if (knownDepth != null && depth < knownDepth) {
                        continue;
                    }
                    collected.put(relative, entry.getValue());
                    depths.put(relative, depth);
                }
                continue;
            }
            String key = entry.getKey();
            if (key != null) {
                int position = 0;
                while (position < key.length()) {
                    position = key.indexOf('[', position);
                    if (position < 0) {
                        break;
                    }
                    position++;
                    int close = key.indexOf(']', position);
                    if (close < 0) {
                        break;
                    }
                    boolean allDigits;
                    // Only a non-empty all-digit bracket such as [3] counts as an index, and only
                    // when a dot follows; a key like list[0] with nothing after it is kept.
                    if (close > position) {
                        allDigits = true;
                    } else {
                        allDigits = false;
                    }
                    int i = position;
                    for (; allDigits && i < close; allDigits = Character.isDigit(key.charAt(i)), i++) {
                    }
                    if (allDigits) {
                        close++;
                        // Keys nested under an indexed repeat item are skipped at the top level.
                        if (close < key.length() && key.charAt(close) == '.') {
                            continue entries;
                        }
                    }
                }
            }
            collected.put(entry.getKey(), entry.getValue());
        }
        pruneDates(view.formModel == null ? null : view.formModel.root(), collected);
        A2uiFormValues values = new A2uiFormValues();
        for (Map.Entry<String, Object> entry : collected.entrySet()) {
            String key = entry.getKey();
            values.put(entry.getValue(), key);
        }
        return values;
    }

    /**
     * Walks the node tree and removes date values invalid for their mode. A single field holding
     * an explicit empty string is kept, so a cleared field stays cleared; a range is kept when
     * both ends are present and empty, and otherwise both ends go when the pair fails
     * isValidRange. Names are unscoped, so only keys equal to the plain names are affected.
     */
    private static void pruneDates(A2uiNode node, LinkedHashMap<String, Object> map) {
        if (node != null) {
            if ("dateTimePicker".equals(node.type())) {
                String mode = node.stringProp("mode");
                boolean isDateRange = "dateRange".equals(mode);
                String endValue = null;
                if (!isDateRange && !"datetimeRange".equals(mode)) {
                    String name = resolveName(node);
                    if (map.get(name) instanceof String) {
                        endValue = (String) map.get(name);
                    }
                    if ((!map.containsKey(name) || !"".equals(endValue)) && !A2uiDateModes.isValid(mode, endValue)) {
                        map.remove(name);
                    }
                } else {
                    String startName = resolveBindingName(node, "startName");
                    String endName = resolveBindingName(node, "endName");
                    String startValue;
                    if (map.get(startName) instanceof String) {
                        startValue = (String) map.get(startName);
                    } else {
                        startValue = null;
                    }
                    if (map.get(endName) instanceof String) {
                        endValue = (String) map.get(endName);
                    }
                    if ((!map.containsKey(startName) || !map.containsKey(endName) || !"".equals(startValue)
                            || !"".equals(endValue)) && !A2uiDateModes.isValidRange(mode, startValue, endValue)) {
                        map.remove(startName);
                        map.remove(endName);
                    }
                }
            }
            for (A2uiNode child : node.children()) {
                pruneDates(child, map);
            }
        }
    }

    /**
     * A node without style gets an empty object. The root's style is reparsed from its text and
     * loses every margin key, since the root sits flush in this view; other nodes get their style
     * as returned by objectProp.
     */
    private JSONObject resolveStyle(A2uiNode node) {
        JSONObject style = node.objectProp("style");
        if (style == null) {
            return new JSONObject();
        }
        if (formModel != null && node == formModel.root()) {
            JSONObject rootStyle = JsonUtils.parse(style.toString());
            if (rootStyle == null) {
                return new JSONObject();
            }
            rootStyle.remove("margin");
            rootStyle.remove("marginTop");
            rootStyle.remove("marginRight");
            rootStyle.remove("marginBottom");
            rootStyle.remove("marginLeft");
            return rootStyle;
        }
        return style;
    }

    /**
     * Used for a select's inner box: drops margins, width and maxWidth; a parse failure gives an
     * empty style.
     */
    private static JSONObject stripSizeMargins(JSONObject style) {
        JSONObject stripped = JsonUtils.parse(style.toString());
        if (stripped == null) {
            return new JSONObject();
        }
        stripped.remove("margin");
        stripped.remove("marginTop");
        stripped.remove("marginRight");
        stripped.remove("marginBottom");
        stripped.remove("marginLeft");
        stripped.remove("width");
        stripped.remove("maxWidth");
        return stripped;
    }

    /**
     * Drops background and border keys, for views whose box is drawn by an outer container.
     */
    private static JSONObject stripBorderStyles(JSONObject style) {
        JSONObject stripped = JsonUtils.parse(style.toString());
        if (stripped == null) {
            return new JSONObject();
        }
        String[] keys = {"background", "backgroundColor", "border", "borderColor", "borderWidth", "borderRadius",
                "borderTopLeftRadius", "borderTopRightRadius", "borderBottomRightRadius", "borderBottomLeftRadius"};
        for (int i = 0; i < keys.length; i++) {
            stripped.remove(keys[i]);
        }
        return stripped;
    }

    /**
     * Keeps only margins, width and maxWidth, the counterpart of stripSizeMargins, so the two
     * split one style between a wrapper and its box.
     */
    private static JSONObject extractSizeMargins(JSONObject style) {
        JSONObject result = new JSONObject();
        copyStringField(style, "margin", result);
        copyStringField(style, "marginTop", result);
        copyStringField(style, "marginRight", result);
        copyStringField(style, "marginBottom", result);
        copyStringField(style, "marginLeft", result);
        copyStringField(style, "width", result);
        copyStringField(style, "maxWidth", result);
        return result;
    }

    /**
     * Absent or JSON-null keys are skipped; the value is copied in string form, e.g. 12 becomes
     * "12".
     */
    private static void copyStringField(JSONObject from, String key, JSONObject to) {
        if (from.has(key) && !from.isNull(key)) {
            String value = from.optString(key);
            try {
                to.put(key, value);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * The first call moves the card root's A2uiCardBackground onto the given message container,
     * and later calls re-attach the same background to whichever container they pass. Nothing
     * happens when the drawable has no constant state, or on a first call whose root has no
     * A2uiCardBackground. The root's padding is read before its background is removed and set back
     * afterwards, keeping the content in place.
     */
    public final void applyBackground(MsgContainerLayout msgContainerLayout, Drawable drawable) {
        if (drawable.getConstantState() != null) {
            if (savedBackground == null) {
                if (cardRoot == null || !(cardRoot.getBackground() instanceof A2uiCardBackground)) {
                    return;
                }
                A2uiCardBackground background = (A2uiCardBackground) cardRoot.getBackground();
                int paddingLeft = cardRoot.getPaddingLeft();
                int paddingTop = cardRoot.getPaddingTop();
                int paddingRight = cardRoot.getPaddingRight();
                int paddingBottom = cardRoot.getPaddingBottom();
                cardRoot.setBackground(null);
                cardRoot.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                savedBackground = background;
            }
            backgroundView = msgContainerLayout;
            savedBackground.attach(msgContainerLayout, drawable);
        }
    }

    private static LinearLayout.LayoutParams matchWidthParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View inflateLayout(ViewGroup container, int layoutId) {
        return LayoutInflater.from(getContext()).inflate(layoutId, container, false);
    }

    /**
     * Converts density-independent units to pixels for this view's context through DensityUtils.
     */
    private int dp(int value) {
        return DensityUtils.dpToPx(getContext(), value);
    }

    /**
     * Leaves only afterTextChanged to subclasses; the other two callbacks do nothing.
     */
    abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    interface DateCallback {
        void onDateSelected(Date date);
    }

    interface PickerLauncher {
        void open(TextView target);
    }

    interface ClearAction {
        void clear();
    }

    /**
     * One registered form field: its scoped key, optional range end key, the label used in
     * messages, its error label, the scope path that validateFields compares, and the required
     * flag.
     */
    private final class FormField {
        String key;
        String endKey;
        String label;
        TextView errorView;
        ArrayList<A2uiScope> path;
        boolean required;

        /**
         * Non-empty only for a non-empty array or a non-blank string; numbers, booleans and
         * missing values count as empty. For a range, a blank or missing end makes the field empty
         * even when the start is filled.
         */
        final boolean isEmpty() {
            Object value = A2uiCardView.this.formValues.get(key);
            if (value instanceof JSONArray ? ((JSONArray) value).length() != 0
                    : value instanceof String && !A2uiCardView.isBlank(A2uiCardView.this, (String) value)) {
                if (endKey != null) {
                    A2uiCardView view = A2uiCardView.this;
                    String end = view.formValues.getString(endKey);
                    if (end == null || A2uiCardView.isBlank(view, end)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Holds drafts across renders while the same instance is passed to setFormState again: table
     * states by draft key, checkbox and stepper values by scoped path.
     */
    public static final class FormState {
        private final LinkedHashMap<String, JSONObject> tableStates = new LinkedHashMap<>();
        private final LinkedHashMap<String, Object> fieldValues = new LinkedHashMap<>();
    }

    /**
     * onFormValuesChanged receives mergeValues(formValues) each time refreshErrors runs; onMap
     * receives the info of a tapped map.
     */
    public interface CardListener {
        void onFormValuesChanged(A2uiFormValues values);

        void onLink(String url);

        void onMap(A2uiMapInfo mapInfo);

        void onSubmit(String action, A2uiFormValues values, A2uiFormValues allValues, List<A2uiScope> scopes);
    }
}
