package com.qiyukf.uikit.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The bubble that holds one message's content; a card can move its background onto it.
 */
public class MsgContainerLayout extends FrameLayout {

    public MsgContainerLayout(Context context) {
        super(context);
    }

    public MsgContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
