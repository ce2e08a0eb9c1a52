package com.qiyukf;

import android.Manifest;
import android.os.Build;

public final class PermissionGroups {
    /**
     * Reading the user's pictures and videos: the media permissions from Android 13, the storage
     * permission before.
     */
    public static final String[] STORAGE = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
}
