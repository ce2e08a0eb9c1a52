package com.qiyukf.unicorn.ui.a2ui;

import android.content.Context;
import android.util.AttributeSet;

import com.qiyukf.unicorn.widget.flowlayout.FlowLayout;

/**
 * The wrapping group of select options; the gap between options also separates its lines.
 */
public final class A2uiOptionFlowLayout extends FlowLayout {

    public A2uiOptionFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setLineGap(int gap) {
        if (lineSpacing != gap) {
            lineSpacing = gap;
            requestLayout();
        }
    }
}
