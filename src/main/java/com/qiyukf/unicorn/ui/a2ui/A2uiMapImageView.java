/*
 * Forces a 16:9 image by measuring with exact specs. The width is the parent's spec size, or 240dp
 * in pixels when unspecified, and the height is that width times 9/16, rounded, so a width of
 * 320px gives a height of 180px.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.qiyukf.DensityUtils;

/**
 * A2UI 地图图片：高度固定为宽度的 9/16；宽度不受限时取 240dp。
 */
public final class A2uiMapImageView extends ImageView {

    public A2uiMapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? DensityUtils.dpToPx(getContext(), 240.0F)
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(width * 9f / 16f);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
