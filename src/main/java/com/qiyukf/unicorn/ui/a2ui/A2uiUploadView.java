/*
 * Builds an upload field as a vertical stack: an optional grey label, a list of file lines drawn
 * from the shared upload session, the pick button and an optional grey tip. The constructor
 * registers this view as the session's view and renders once. render rebuilds every line from
 * session.items on each call, so the view keeps no per-line state. refresh redraws and then runs
 * onChanged, while render alone only redraws.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiyukf.A2uiNode;
import com.qiyukf.MediaPickOptions;
import com.qiyukf.unicorn.R;

/**
 * An upload field: its label, one line per file with its state, the pick button and the tip.
 * Tapping an uploaded file previews it; "maxCount" (9 by default) caps the files.
 */
final class A2uiUploadView extends LinearLayout {
    private final A2uiUploadSession session;
    private final boolean readOnly;
    private final Runnable onChanged;
    private final LinearLayout list;
    private final Button button;

    A2uiUploadView(Context context, A2uiNode node, String label, String buttonText, String tip,
            A2uiUploadSession session, boolean readOnly, Runnable onChanged) {
        super(context);
        this.session = session;
        this.readOnly = readOnly;
        this.onChanged = onChanged;
        setOrientation(VERTICAL);
        if (!label.isEmpty()) {
            addView(text(label, Color.rgb(153, 153, 153)));
        }
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        addView(list);
        button = new Button(context);
        button.setText(buttonText.isEmpty() ? context.getString(R.string.ysf_a2ui_upload) : buttonText);
        // maxCount falls back to 9 when the node lacks it; the options are built once here, so
        // every tap launches the picker with the same cap.
        MediaPickOptions options = new MediaPickOptions(node.intProp(9, "maxCount"));
        button.setOnClickListener(v -> A2uiMediaPickerFragment.launchPicker(getContext(), session, options));
        addView(button);
        if (!tip.isEmpty()) {
            addView(text(tip, Color.rgb(153, 153, 153)));
        }
        // Set before the first render so the session can reach this view; any view registered
        // earlier on the same session is replaced.
        session.view = this;
        render();
    }

    /** Shows the files again and tells the card. */
    void refresh() {
        render();
        onChanged.run();
    }

    void showPickFailed() {
        Toast.makeText(getContext(), R.string.ysf_a2ui_upload_failed, Toast.LENGTH_SHORT).show();
    }

    private void render() {
        list.removeAllViews();
        for (A2uiUploadSession.Item item : session.items) {
            // Any status other than "done", null included, gets the pending mark, e.g. an item
            // a.jpg still uploading shows as "a.jpg · …".
            String state = "done".equals(item.status) ? "" : " · …";
            TextView line = text(item.name + state, Color.rgb(51, 51, 51));
            // Lines stay tappable on read-only cards; the flag is passed to the preview instead.
            line.setOnClickListener(v -> A2uiMediaPickerFragment.launchPreview(getContext(), session, item, readOnly));
            list.addView(line);
        }
        // Recomputed on every render, so the button follows the session's editability after each
        // refresh; read-only always disables it.
        button.setEnabled(!readOnly && session.isEditable());
    }

    private TextView text(String value, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setPadding(0, 4, 0, 4);
        return view;
    }
}
