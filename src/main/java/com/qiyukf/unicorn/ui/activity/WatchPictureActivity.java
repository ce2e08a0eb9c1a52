/*
 * Builds its screen in code: a position label, an image that fills the remaining height and, when
 * the intent allows it, a delete button. The list and the start index come from intent extras and
 * are shared by the tap and delete handlers, which change the index or the list and then call
 * show. show sets the result before anything else, so whenever the activity ends the caller
 * receives the current list.
 */
package com.qiyukf.unicorn.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.ImageLoaders;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.mediaselect.internal.entity.Item;

import java.util.ArrayList;

/**
 * Shows picked media one at a time, starting at the given index; tapping the picture moves to the
 * next one. When deletion is allowed the shown item can be deleted. The result always carries the
 * items that are left, in "extra_default_bundle" under "state_selection".
 */
public class WatchPictureActivity extends Activity {
    private ArrayList<Item> items;
    private int index;
    private ImageView picture;
    private TextView position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = getIntent().getParcelableArrayListExtra("WATCH_PICTURE_List_LABEL");
        // A missing list extra becomes an empty list, which show answers by finishing at once.
        if (items == null) {
            items = new ArrayList<>();
        }
        index = getIntent().getIntExtra("WATCH_PICTURE_INDEX_LABEL", 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        position = new TextView(this);
        root.addView(position);
        picture = new ImageView(this);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setOnClickListener(v -> {
            if (!items.isEmpty()) {
                // Taps wrap around: with three items, index 2 moves back to 0.
                index = (index + 1) % items.size();
                show();
            }
        });
        root.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (getIntent().getBooleanExtra("WATCH_PICTURE_ALLOW_DELETE", false)) {
            Button delete = new Button(this);
            delete.setText(R.string.ysf_a2ui_delete);
            delete.setOnClickListener(v -> {
                if (!items.isEmpty()) {
                    items.remove(index);
                    // The index stays put unless it ran past the end. Removing index 2 of three
                    // items leaves two and moves to index 1; removing the last item leaves index 0
                    // and show finishes.
                    index = Math.min(index, Math.max(0, items.size() - 1));
                    show();
                }
            });
            root.addView(delete);
        }
        setContentView(root);
        show();
    }

    private void show() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("state_selection", items);
        setResult(RESULT_OK, new Intent().putExtra("extra_default_bundle", bundle));
        if (items.isEmpty()) {
            finish();
            return;
        }
        position.setText((index + 1) + "/" + items.size());
        ImageLoaders.display(picture, items.get(index).uri.toString());
    }
}
