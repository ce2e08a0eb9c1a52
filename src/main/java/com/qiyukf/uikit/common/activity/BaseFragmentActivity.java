package com.qiyukf.uikit.common.activity;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.qiyukf.DensityUtils;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.api.UICustomization;

/**
 * The SDK's screens: the content sits under a title bar that shows the title and the menu views
 * added to its right. Title bar style 1 is dark with light text, any other light with dark text.
 */
public class BaseFragmentActivity extends FragmentActivity {
    private TextView titleView;
    private LinearLayout menu;

    public UICustomization getUICustomization() {
        return UnicornCore.getOptions().uiCustomization;
    }

    @Override
    public void setContentView(int layoutResID) {
        boolean dark = getUICustomization() != null && getUICustomization().titleBarStyle == 1;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(dark ? Color.rgb(34, 34, 34) : Color.WHITE);
        int padding = DensityUtils.dpToPx(this, 16);
        titleView = new TextView(this);
        titleView.setPadding(padding, 0, padding, 0);
        titleView.setTextSize(17);
        titleView.setTextColor(dark ? Color.WHITE : Color.rgb(34, 34, 34));
        titleView.setText(getTitle());
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        menu = new LinearLayout(this);
        bar.addView(menu, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(this, 48)));
        getLayoutInflater().inflate(layoutResID, root, true);
        super.setContentView(root);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Adds a view to the right of the title bar. */
    public void addViewMenu(View view) {
        menu.addView(view);
    }
}
