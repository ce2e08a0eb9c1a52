/*
 * Extends LinearLayout so that A2UI style values shape measuring and layout. Setters record
 * stretch alignment, max-width, justify-content, font size and wrap settings. Most of them request
 * layout when a value changes. onMeasure first turns children's percentage sizes into pixels
 * inside their LayoutParams. It then either runs the custom wrap measure or caps child containers
 * at their max-width before LinearLayout measures, and undoes every temporary LayoutParams change
 * afterwards. onLayout either places the lines built during wrap measuring, or lets LinearLayout
 * lay out and then shifts children for space-between and space-around, so wrap layout depends on a
 * prior measure of the same children.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qiyukf.module.log.base.AbsUnicornLog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A2UI 容器：在 LinearLayout 基础上支持 align=stretch、max-width、子节点百分比宽高、
 * wrap/wrap-reverse 换行与 justify-content。
 */
public final class A2uiContainerLayout extends LinearLayout {

    /**
     * True only when align is "stretch", ignoring case and surrounding spaces. Read by
     * stretchChildren and by the stretch step of the wrap measure.
     */
    private boolean stretch;
    /** max-width 的绝对像素；-1 = 未设。 */
    private int maxWidthPx = -1;
    /** max-width 的百分比占比（0~1）；负数 = 未设。 */
    private float maxWidthRatio = -1f;

    /** justify-content；"" = 未设。 */
    private String justify = "";
    /** 本节点的 fontSize（px）；-1 = 未设。 */
    private int fontSize = -1;

    // --- FlexDirection wrap 专用：开启后由自定义 measure/layout 处理换行 ---
    private boolean wrap;
    /**
     * Set only for wrap-reverse. Lines are then stacked upward from the bottom edge, while order
     * inside each line stays left to right.
     */
    private boolean reverse;
    /**
     * Pixel gap between neighbours on one line. It is counted into FlexLine.mainSize and added
     * after each child during layout.
     */
    private int itemSpacing;
    /**
     * Pixel gap between consecutive lines; n lines add n-1 of these to the measured height.
     */
    private int lineSpacing;
    /**
     * Rebuilt on every wrap measure and read by layoutWrapped, so it only reflects the children
     * present at the last measure.
     */
    private final ArrayList<FlexLine> lines = new ArrayList<>();

    /**
     * One row of the wrap layout. weightSum totals the LinearLayout weights of its children so
     * leftover width can be shared among them.
     */
    private static final class FlexLine {
        final ArrayList<View> views = new ArrayList<>();
        int mainSize;   // 行内子节点含 margin 的宽度与间距之和
        int crossSize;  // 行内最大子 height（含 margin）
        float weightSum;
    }

    public A2uiContainerLayout(Context context) {
        super(context);
    }

    public A2uiContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public A2uiContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** align="stretch"：子节点在交叉轴方向撑满容器。 */
    final void setStretch(String align) {
        // Null or blank becomes an empty string, so any value other than "stretch" clears the
        // flag. Layout is requested only when the flag actually changes.
        boolean s = "stretch".equalsIgnoreCase(align == null ? "" : align.trim());
        if (stretch != s) {
            stretch = s;
            requestLayout();
        }
    }

    /**
     * 解析本节点 fontSize（px）：样式中的 fontSize 交由 LayoutValues 解析，
     * 无样式或解析不出时沿用 {@code parent} 的 fontSize（非 A2uiContainerLayout 时为 -1）。
     */
    final void applyFontSize(ViewGroup parent, JSONObject rawStyle) {
        int inherited = inheritedFontSize(parent);
        fontSize = rawStyle != null
                ? LayoutValues.parseSize(getContext(), rawStyle.optString("fontSize"), inherited)
                : inherited;
    }

    /**
     * Returns -1 for any other ViewGroup, and for null since instanceof is false for null.
     */
    static int inheritedFontSize(ViewGroup parent) {
        return parent instanceof A2uiContainerLayout ? ((A2uiContainerLayout) parent).fontSize : -1;
    }

    /**
     * 设置换行模式：wrap / wrap-reverse 开启换行；gapPx 为行内子节点间距，rowGapPx 为行间距。
     */
    final void setWrapMode(String direction, int gapPx, int rowGapPx) {
        // Any other direction string, including null, turns wrap off. The spacings are stored
        // either way, and unlike the other setters no layout is requested here.
        wrap = "wrap-reverse".equals(direction) || "wrap".equals(direction);
        reverse = "wrap-reverse".equals(direction);
        itemSpacing = gapPx;
        lineSpacing = rowGapPx;
    }

    final boolean isWrapEnabled() {
        // Wrap only takes effect in horizontal orientation; a vertical container with wrap set is
        // measured by plain LinearLayout.
        return wrap && getOrientation() == HORIZONTAL;
    }

    /**
     * 解析 justify-content（between / around 视作 space-between / space-around）。
     */
    final void setJustify(String value) {
        // Lower-cased with Locale.US so matching does not depend on the device locale; for example
        // " Between " becomes "space-between".
        String j = value == null ? "" : value.trim().toLowerCase(Locale.US);
        if ("between".equals(j)) j = "space-between";
        if ("around".equals(j)) j = "space-around";
        if (!justify.equals(j)) {
            justify = j;
            requestLayout();
        }
    }

    /**
     * 解析 max-width：百分比（如 "45%"，相对父容器可用宽）或由 LayoutValues 解析的绝对尺寸；
     * 在横向父容器测量时生效。
     */
    final void setMaxWidth(String value) {
        // Both limits are reset first, so a new value or null never leaves an old limit behind. At
        // most one of them ends up set.
        maxWidthPx = -1;
        maxWidthRatio = -1f;
        if (value == null) return;
        String v = value.trim().toLowerCase(Locale.US);
        if (v.endsWith("%")) {
            try {
                // For example, "45%" gives pct 45 and ratio 0.45. A non-numeric prefix throws, is
                // logged, and leaves both limits unset.
                float pct = Float.parseFloat(v.substring(0, v.length() - 1));
                // NaN, infinite or negative percentages are ignored, so the limit stays unset.
                if (!Float.isNaN(pct) && !Float.isInfinite(pct) && pct >= 0f) maxWidthRatio = pct / 100f;
            } catch (Exception e) {
                AbsUnicornLog.e("A2uiContainerLayout", "max width parse failed", e);
            }
        } else {
            // Non-percent strings get -1 as the fallback, so an unparsable value stays unset.
            maxWidthPx = LayoutValues.parseSize(getContext(), v, -1);
        }
        // Requested even when nothing parsed, because a previous limit may just have been cleared.
        requestLayout();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content size excluding padding, or -1 when unconstrained; in that case percentage sizes
        // on that axis keep their declared value.
        int availW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? -1
                : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        int availH = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? -1
                : Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom());

        // 百分比宽高：按可用空间换算为像素；主轴方向设了百分比时清掉 weight，
        // 避免 weight 把百分比尺寸撑满。测量完成后还原。
        ArrayList<ChildSizeState> saved = new ArrayList<>();
        // Percentages resolve against this container's content box. For example, availW 300 with
        // widthRatio 0.5 sets lp.width to 150, for this measure pass only.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Skips gone children and ones without LinearLayout params, since weight and the
            // restore step rely on LinearLayout.LayoutParams.
            if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int width = lp.width;
            int height = lp.height;
            float widthRatio = LayoutValues.widthRatio(child);
            float heightRatio = LayoutValues.heightRatio(child);
            if (availW >= 0 && widthRatio >= 0f) {
                width = Math.round(availW * widthRatio);
            }
            if (availH >= 0 && heightRatio >= 0f) {
                height = Math.round(availH * heightRatio);
            }
            // Only changed params are saved, so restore(saved) touches exactly the children
            // modified here.
            if (width != lp.width || height != lp.height) {
                saved.add(new ChildSizeState(lp, lp.width, lp.height, lp.weight));
                lp.width = width;
                lp.height = height;
                // Weight is cleared only on the main axis. Otherwise a 50% child with weight 1 in
                // a row would also receive a share of the leftover width on top of its 150px.
                if (widthRatio >= 0f && getOrientation() == HORIZONTAL) {
                    lp.weight = 0f;
                }
                if (heightRatio >= 0f && getOrientation() == VERTICAL) {
                    lp.weight = 0f;
                }
            }
        }

        // Wrap mode bypasses both LinearLayout measuring and max-width capping, and params are
        // restored right after it.
        if (isWrapEnabled()) {
            measureWrapped(widthMeasureSpec, heightMeasureSpec);
            restore(saved);
            return;
        }

        // 横向容器：子容器声明了 max-width 时，先按上限测量并临时固定其宽度，再交给父类测量
        if (getOrientation() == HORIZONTAL && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Caps apply only in a horizontal container with a bounded width. A percentage
            // max-width is taken of this content width, so 400px at 45% gives 180px.
            int horizontalContentW = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
            ArrayList<WidthState> widthSaved = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE || !(child instanceof A2uiContainerLayout)) continue;
                A2uiContainerLayout container = (A2uiContainerLayout) child;
                int targetW = container.maxWidthRatio >= 0f
                        ? Math.round(horizontalContentW * container.maxWidthRatio)
                        : container.maxWidthPx;
                // Skips children with no limit, or whose limit is not smaller than the available
                // width, since the cap would change nothing.
                if (targetW < 0 || targetW >= horizontalContentW || !(child.getLayoutParams() instanceof LayoutParams)) continue;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Measured AT_MOST the cap, then pinned by writing the resulting width into
                // lp.width so LinearLayout treats it as fixed. For example, 120px of content under
                // a 180px cap is pinned at 120.
                child.measure(View.MeasureSpec.makeMeasureSpec(targetW, View.MeasureSpec.AT_MOST), heightMeasureSpec);
                widthSaved.add(new WidthState(lp, lp.width));
                lp.width = child.getMeasuredWidth();
            }
            // Measured sizes survive the restore below; only the declared params go back for the
            // next pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // 还原临时修改的 LayoutParams，再补 stretch
            for (WidthState s : widthSaved) s.params.width = s.width;
            restore(saved);
            // Stretch runs last because it needs this container's final measured cross size.
            stretchChildren();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            restore(saved);
            stretchChildren();
        }
    }

    /**
     * Greedy line breaking: each child is measured with its own specs and packed left to right
     * until the next one would overflow. Each line then grows its weighted children into its
     * leftover width and may stretch their heights. The result is the widest line plus padding, by
     * the sum of line heights plus line gaps.
     */
    private void measureWrapped(int widthMeasureSpec, int heightMeasureSpec) {
        lines.clear();
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // An unbounded width means no child ever overflows, so all children land on one line.
        int availW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingH);
        FlexLine current = new FlexLine();
        int lineMainMax = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWSpec = getChildMeasureSpec(widthMeasureSpec, paddingH + lp.leftMargin + lp.rightMargin, lp.width);
            int childHSpec = getChildMeasureSpec(heightMeasureSpec, paddingV + lp.topMargin + lp.bottomMargin, lp.height);
            child.measure(childWSpec, childHSpec);
            int childMainSize = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            // A child always joins an empty line, so a child wider than availW gets a line of its
            // own. The long cast keeps the sum from overflowing when availW is MAX_VALUE. For
            // example, with availW 300, mainSize 200, spacing 8 and child 100, the total of 308
            // exceeds 300 and a new line starts.
            if (!current.views.isEmpty() && (long) current.mainSize + itemSpacing + childMainSize > availW) {
                lines.add(current);
                lineMainMax = Math.max(lineMainMax, current.mainSize);
                current = new FlexLine();
            }

            // Spacing goes only between children, never before the first.
            if (!current.views.isEmpty()) current.mainSize += itemSpacing;
            current.views.add(child);
            current.mainSize += childMainSize;
            current.weightSum += lp.weight;
        }

        if (!current.views.isEmpty()) {
            lines.add(current);
            lineMainMax = Math.max(lineMainMax, current.mainSize);
        }

        int contentMainSize = lineMainMax + paddingH;
        int measuredW = Math.max(getSuggestedMinimumWidth(), contentMainSize);
        // resolveSize clamps the widest line to an AT_MOST limit or replaces it with an EXACTLY
        // size.
        int resolvedW = resolveSize(measuredW, widthMeasureSpec);
        int crossMax = paddingV;
        for (FlexLine line : lines) {
            // Leftover width is positive only when the resolved width exceeds this line, for
            // example under EXACTLY 400 or beside a wider line.
            int widthExtra = resolvedW - (paddingH + line.mainSize);
            float remainingWeight = line.weightSum;

            for (int j = 0; j < line.views.size(); j++) {
                View child = line.views.get(j);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if (widthExtra > 0 && lp.weight > 0f) {
                    // Extra width is split by weight over the weight not yet used, and both shrink
                    // after each share, so rounding leftovers fall to the last weighted child. For
                    // example, extra 100 with weights 1 and 2 gives 33 and then 67.
                    int add = Math.round(widthExtra * lp.weight / remainingWeight);
                    widthExtra -= add;
                    remainingWeight -= lp.weight;
                    line.mainSize += add;
                    int childWSpec = MeasureSpec.makeMeasureSpec(child.getMeasuredWidth() + add, MeasureSpec.EXACTLY);
                    int childHSpec = getChildMeasureSpec(heightMeasureSpec, paddingV + lp.topMargin + lp.bottomMargin, lp.height);
                    child.measure(childWSpec, childHSpec);
                }
                // Taken after any weighted re-measure, since a wider child may become shorter or
                // taller.
                line.crossSize = Math.max(line.crossSize, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }

            if (stretch) {
                for (int j = 0; j < line.views.size(); j++) {
                    View child = line.views.get(j);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    // Only wrap_content heights are stretched to the line height; children with
                    // their own layout_gravity keep their measured height.
                    if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT || lp.gravity >= 0) continue;
                    int forcedH = Math.max(0, line.crossSize - lp.topMargin - lp.bottomMargin);
                    child.measure(
                            MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(forcedH, MeasureSpec.EXACTLY));
                }
            }

            crossMax += line.crossSize;
        }

        // With n lines there are n-1 gaps; Math.max keeps this at zero when there are no lines.
        int lineGapTotal = lineSpacing * Math.max(0, lines.size() - 1);
        int totalCross = crossMax + lineGapTotal;
        int measuredH = Math.max(getSuggestedMinimumHeight(), totalCross);
        int resolvedH = resolveSize(measuredH, heightMeasureSpec);
        setMeasuredDimension(resolvedW, resolvedH);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wrap positions come entirely from lines built in the preceding measure.
        if (isWrapEnabled()) {
            layoutWrapped();
            return;
        }
        super.onLayout(changed, l, t, r, b);

        // space-between/around：在父类布局后按主轴剩余空间平移子节点
        if ("space-between".equals(justify) || "space-around".equals(justify)) {
            // Justification shifts children along the main axis, adding to the positions
            // LinearLayout already gave them.
            boolean isHorizontal = getOrientation() == HORIZONTAL;
            int childCount = 0;
            int sumChildW = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                childCount++;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int mainMargin = isHorizontal
                        ? (child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin)
                        : (child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                sumChildW += mainMargin;
            }
            if (childCount == 0) return;
            // A lone child is not moved under space-between, while space-around still moves it by
            // half the free space.
            if (childCount == 1 && "space-between".equals(justify)) return;
            int availW = isHorizontal
                    ? (getWidth() - getPaddingLeft() - getPaddingRight())
                    : (getHeight() - getPaddingTop() - getPaddingBottom());
            // No shift when the children fill or overflow the main axis.
            int extra = availW - sumChildW;
            if (extra <= 0) return;

            boolean isAround = "space-around".equals(justify);
            int gaps = isAround ? childCount : (childCount - 1);
            float gap = (float) extra / gaps;
            int drawn = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                // The offset grows by one gap per earlier child. For example, extra 90 over three
                // children gives offsets 0, 45 and 90 for space-between, and 15, 45 and 75 for
                // space-around.
                float start = drawn * gap + (isAround ? gap / 2f : 0f);
                int add = Math.round(start);
                if (isHorizontal) {
                    child.layout(child.getLeft() + add, child.getTop(), child.getRight() + add, child.getBottom());
                } else {
                    child.layout(child.getLeft(), child.getTop() + add, child.getRight(), child.getBottom() + add);
                }
                drawn++;
            }
        }
    }

    private void layoutWrapped() {
        int paddingL = getPaddingLeft();
        int paddingR = getPaddingRight();
        int paddingT = getPaddingTop();
        int paddingB = getPaddingBottom();
        int contentW = getWidth() - paddingL - paddingR;
        // wrap-reverse starts at the bottom content edge and moves up by each line's height before
        // placing that line.
        int y = reverse ? (getHeight() - paddingB) : paddingT;
        int horizontalGrav = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;

        for (FlexLine line : lines) {
            if (reverse) y -= line.crossSize;
            // Clamped at zero, so an overfull line starts at the left padding with no negative
            // gaps.
            int freeMain = Math.max(0, contentW - line.mainSize);
            int count = line.views.size();
            float gap = 0f;
            float start = 0f;
            // Justify takes precedence over gravity. A single-item line under space-between falls
            // through to horizontal gravity.
            if ("space-between".equals(justify) && count > 1) {
                gap = (float) freeMain / (count - 1);
            } else if ("space-around".equals(justify)) {
                gap = (float) freeMain / count;
                start = gap / 2f;
            } else if (horizontalGrav == Gravity.RIGHT) {
                start = freeMain;
            } else if (horizontalGrav == Gravity.CENTER_HORIZONTAL) {
                start = freeMain / 2f;
            }

            int x = paddingL;
            for (int i = 0; i < count; i++) {
                View child = line.views.get(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // A child's own layout_gravity overrides the container gravity for vertical
                // placement within its line.
                int gravity = lp.gravity >= 0 ? lp.gravity : getGravity();
                int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int freeCross = line.crossSize - child.getMeasuredHeight() - lp.topMargin - lp.bottomMargin;
                int childY = y + lp.topMargin;
                // For example, with line height 60, child height 40 and no margins, centering adds
                // 10 and bottom adds 20.
                if (vertical == Gravity.CENTER_VERTICAL) childY += freeCross / 2;
                if (vertical == Gravity.BOTTOM) childY += freeCross;

                // x accumulates child widths, margins and itemSpacing, while the justify or
                // gravity offset is added separately as start plus i gaps.
                int childX = x + lp.leftMargin + Math.round(start + gap * i);
                child.layout(childX, childY,
                        childX + child.getMeasuredWidth(),
                        childY + child.getMeasuredHeight());
                x += lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin + itemSpacing;
            }

            // In reverse, the next line's height is subtracted at the top of the loop, so only the
            // gap is taken here.
            y += reverse ? -lineSpacing : (line.crossSize + lineSpacing);
        }
    }

    // stretch：交叉轴尺寸未显式指定（<=0）的子节点，按容器交叉轴可用尺寸精确重测
    private void stretchChildren() {
        if (!stretch) return;
        boolean horizontal = getOrientation() == HORIZONTAL;
        int crossSize = horizontal
                ? (getMeasuredHeight() - getPaddingTop() - getPaddingBottom())
                : (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        if (crossSize <= 0) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) continue;
            LayoutParams clp = (LayoutParams) child.getLayoutParams();
            int crossLen = horizontal ? clp.height : clp.width;
            if (crossLen > 0) continue;
            int margin = horizontal ? (clp.topMargin + clp.bottomMargin) : (clp.leftMargin + clp.rightMargin);
            // Only the cross axis is forced; the main axis keeps its measured size. For example, a
            // cross size of 80 with margins of 5 and 5 gives 70.
            int forced = Math.max(0, crossSize - margin);
            if (horizontal) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(forced, MeasureSpec.EXACTLY));
            } else {
                child.measure(
                        MeasureSpec.makeMeasureSpec(forced, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Writes back width, height and weight, undoing both the percentage conversion and the weight
     * clearing.
     */
    private static void restore(ArrayList<ChildSizeState> saved) {
        for (ChildSizeState s : saved) {
            s.params.width = s.width;
            s.params.height = s.height;
            s.params.weight = s.weight;
        }
    }

    /**
     * Declared sizes and weight of one child, captured before onMeasure overwrites them.
     */
    private static final class ChildSizeState {
        private final LayoutParams params;
        private final int width;
        private final int height;
        private final float weight;

        private ChildSizeState(LayoutParams params, int width, int height, float weight) {
            this.params = params;
            this.width = width;
            this.height = height;
            this.weight = weight;
        }
    }

    /**
     * Only width is kept because max-width capping changes nothing else.
     */
    private static final class WidthState {
        private final LayoutParams params;
        private final int width;

        private WidthState(LayoutParams params, int width) {
            this.params = params;
            this.width = width;
        }
    }
}
