package com.qiyukf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.qiyukf.module.log.base.AbsUnicornLog;

import java.io.File;
import java.util.Locale;

public final class FileOpener {

    /**
     * Offers the file, through a content URI of this library's provider, to the apps that can view
     * its type, guessed from the display name's extension; returns false when there is no file, the
     * provider can't share it or no app takes it.
     */
    public static boolean openWithOtherApp(Context context, String path, String name) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String fileName = TextUtils.isEmpty(name) ? new File(path).getName() : name;
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName)).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".ysf.fileprovider",
                    new File(path)), mime == null ? "*/*" : mime);
            context.startActivity(Intent.createChooser(intent, fileName));
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            AbsUnicornLog.e("FileOpener", "not shared with another app: " + fileName, e);
            return false;
        }
    }

    /**
     * Shares the files with the app chosen to open them; a class of its own keeps its manifest
     * entry apart from a FileProvider that the host app declares.
     */
    public static final class Provider extends FileProvider {
    }
}
