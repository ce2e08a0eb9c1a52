/*
 * Builds the album screen in code. It reads the MIME list and the maximum from the intent, queries
 * MediaStore's external files for matching rows newest first, and adds one check box per row under
 * a Done button inside a scroll view. The check boxes share the picked list, which Done returns
 * through Matisse.result.
 */
package com.qiyukf.unicorn.mediaselect.internal.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.mediaselect.Matisse;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The album: the device's media of the asked types, newest first, each with a tick box; Done
 * returns the ticked ones, never more than the maximum.
 */
public class MatisseActivity extends Activity {
    public static final String EXTRA_MIME_TYPES = "extra_mime_types";
    public static final String EXTRA_MAX_SELECTABLE = "extra_max_selectable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> mimes = getIntent().getStringArrayListExtra(EXTRA_MIME_TYPES);
        // Without the extra, at most one file can be picked.
        int max = getIntent().getIntExtra(EXTRA_MAX_SELECTABLE, 1);
        ArrayList<Uri> picked = new ArrayList<>();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText(R.string.ysf_a2ui_done);
        done.setOnClickListener(v -> {
            // The list is passed as it stands, in the order the boxes were ticked.
            setResult(RESULT_OK, Matisse.result(picked));
            finish();
        });
        list.addView(done);
        Uri files = MediaStore.Files.getContentUri("external");
        // One placeholder per MIME type, e.g. three types give "mime_type IN (?,?,?)"; a missing
        // list queries all files.
        String selection = mimes == null ? null
                : MediaStore.MediaColumns.MIME_TYPE + " IN (" + TextUtils.join(",", Collections.nCopies(mimes.size(), "?")) + ")";
        try (Cursor cursor = getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DISPLAY_NAME}, selection,
                mimes == null ? null : mimes.toArray(new String[0]), MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // The query may return null; then only the Done button shows.
            while (cursor != null && cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(files, cursor.getLong(0));
                CheckBox box = new CheckBox(this);
                box.setText(cursor.getString(1));
                // A tick beyond max is undone right away. With max 2 and two already picked, a
                // third tick unchecks itself, and that uncheck calls remove, which finds nothing
                // to drop.
                box.setOnCheckedChangeListener((button, checked) -> {
                    if (!checked) {
                        picked.remove(uri);
                    } else if (picked.size() < max) {
                        picked.add(uri);
                    } else {
                        button.setChecked(false);
                    }
                });
                list.addView(box);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
