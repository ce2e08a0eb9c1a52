/*
 * Shows a PDF file, given by path, in an in-app viewer, with a title-bar button and an error panel
 * that both let the user open the file in another app. start passes the path and display name as
 * extras; onCreate derives the title, wires the view's callback and either loads the file or shows
 * the error panel. Once a preview fails, that fact is saved with the instance state so a recreated
 * activity shows the error directly instead of loading again.
 */
package com.qiyukf.unicorn.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.DarkModeUtils;
import com.qiyukf.DensityUtils;
import com.qiyukf.FileOpener;
import com.qiyukf.UiThemeManager;
import com.qiyukf.uikit.common.activity.BaseFragmentActivity;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.widget.PdfPreviewView;

import java.io.File;
import java.util.Locale;

public class PdfPreviewActivity extends BaseFragmentActivity {

    private static final String EXTRA_FILE_PATH = "file_path";
    private static final String STATE_PREVIEW_FAILED = "preview_failed";

    private String displayName;
    private String filePath;
    /**
     * Set only by showPreviewError and stored across recreation by onSaveInstanceState.
     */
    private boolean previewFailed;
    private PdfPreviewView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ysf_activity_pdf_preview);

        filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        displayName = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // Falls back to the file name from the path, so "/data/files/report.pdf" gives
        // "report.pdf"; with neither, the generic download title is used.
        if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(filePath)) {
            displayName = new File(filePath).getName();
        }
        setTitle(TextUtils.isEmpty(displayName) ? getString(R.string.ysf_activity_file_download) : displayName);

        previewView = findViewById(R.id.ysf_pdf_preview);
        // The view's callback switches to the error panel, but not once the activity is finishing
        // or destroyed and its views are being torn down.
        previewView.setListener(() -> {
            if (!isFinishing() && !isDestroyed()) {
                showPreviewError();
            }
        });
        findViewById(R.id.ysf_pdf_open_external).setOnClickListener(v -> openWithOtherApps());
        if (UiThemeManager.getInstance().isThemeEnabled()) {
            TextView errorMessage = findViewById(R.id.ysf_pdf_error_message);
            errorMessage.setTextColor(Color.parseColor(UiThemeManager.getInstance().getTheme().getMessageStyle().getTextColor()));
            if (DarkModeUtils.isDarkMode()) {
                findViewById(R.id.ysf_pdf_preview_root).setBackgroundColor(getResources().getColor(R.color.ysf_dark_module));
            }
        }
        addExternalOpenAction();
        // && binds tighter than ||, so the error panel shows when the path is empty, or when a
        // restored state recorded an earlier failure.
        if (TextUtils.isEmpty(filePath) || savedInstanceState != null && savedInstanceState.getBoolean(STATE_PREVIEW_FAILED)) {
            showPreviewError();
        } else {
            previewView.load(filePath);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_PREVIEW_FAILED, previewFailed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Releases the view's resources; showPreviewError may have called release already.
        if (previewView != null) {
            previewView.release();
        }
        super.onDestroy();
    }

    private void addExternalOpenAction() {
        // A 48dp-wide button filling the title bar's height, with its icon inset by 13dp sideways
        // and 11dp vertically.
        int size = DensityUtils.dpToPx(null, 48.0F);
        int padding = DensityUtils.dpToPx(null, 13.0F);
        int verticalPadding = DensityUtils.dpToPx(null, 11.0F);
        ImageButton button = new ImageButton(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
        button.setPadding(padding, verticalPadding, padding, verticalPadding);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setImageResource(R.drawable.ysf_ic_file_open_external);
        // Title bar style 1 selects the light text selector; its default color tints the icon
        // unless an enabled theme supplies its own icon color.
        boolean hasCustomTitleColor = getUICustomization() != null
                && getUICustomization().titleBarStyle == 1;
        ColorStateList colors = getResources().getColorStateList(hasCustomTitleColor
                ? R.color.ysf_title_bar_text_color_light_selector
                : R.color.ysf_title_bar_text_color_dark_selector);
        int iconColor = colors.getDefaultColor();
        if (UiThemeManager.getInstance().isThemeEnabled()) {
            iconColor = Color.parseColor(UiThemeManager.getInstance().getTheme().getTitleIconColor());
        }
        button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.WHITE);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf((iconColor & 0x00ffffff) | 0x1f000000), null, background));
        button.setElevation(0f);
        button.setStateListAnimator(null);
        button.setContentDescription(getString(R.string.ysf_download_for_other_app));
        button.setOnClickListener(view -> openWithOtherApps());
        addViewMenu(button);
    }

    /**
     * Case-insensitive suffix test: "Report.PDF" passes, while null or "report.pdf.zip" does not.
     */
    public static boolean canPreview(String displayName) {
        return displayName != null
                && displayName.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    private void openWithOtherApps() {
        FileOpener.openWithOtherApp(this, filePath, displayName);
    }

    private void showPreviewError() {
        // The view is released before it is hidden, so a failed load holds no renderer while the
        // error panel is shown.
        previewFailed = true;
        previewView.release();
        previewView.setVisibility(View.GONE);
        findViewById(R.id.ysf_pdf_error_panel).setVisibility(View.VISIBLE);
    }

    public static void start(Context context, String filePath, String displayName) {
        Intent intent = new Intent(context, PdfPreviewActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(Intent.EXTRA_TITLE, displayName);
        context.startActivity(intent);
    }
}
