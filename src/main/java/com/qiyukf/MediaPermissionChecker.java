/*
 * Reports whether the app already holds the media read permissions or the storage read permission,
 * using PermissionHelper.hasPermissions.
 */
package com.qiyukf;

import android.Manifest;
import android.content.Context;
import android.os.Build;

public final class MediaPermissionChecker {

    public static boolean isMediaPermissionGranted(Context context) {
        // Below API 33 the answer is false without any check.
        return Build.VERSION.SDK_INT >= 33 && PermissionHelper.hasPermissions(context,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    public static boolean isStoragePermissionGranted(Context context) {
        return PermissionHelper.hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
