package com.qiyukf.unicorn.mediaselect;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.qiyukf.unicorn.mediaselect.internal.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Entry to the album picker: it lists the device's media of the given types and returns up to
 * maxSelectable of them.
 */
public final class Matisse {
    static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    public static void startSelectMediaFile(Fragment fragment, Set<MimeType> mimeTypes, int maxSelectable,
            int requestCode) {
        ArrayList<String> mimes = new ArrayList<>();
        for (MimeType type : mimeTypes) {
            mimes.add(type.mime);
        }
        Intent intent = new Intent(fragment.requireContext(), MatisseActivity.class);
        intent.putStringArrayListExtra(MatisseActivity.EXTRA_MIME_TYPES, mimes);
        intent.putExtra(MatisseActivity.EXTRA_MAX_SELECTABLE, maxSelectable);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** The picked URIs, or null when the result did not come from the album picker. */
    public static List<Uri> obtainResult(Intent data) {
        return data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
    }

    public static Intent result(ArrayList<Uri> uris) {
        return new Intent().putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, uris);
    }
}
