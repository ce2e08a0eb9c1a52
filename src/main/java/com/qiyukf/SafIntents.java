package com.qiyukf;

import android.content.Intent;

public final class SafIntents {

    /**
     * The system document picker for any openable file, several at a time.
     */
    public static Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }
}
