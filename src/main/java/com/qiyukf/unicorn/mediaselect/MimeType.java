/*
 * Each constant carries the MIME string that Matisse passes to the album picker.
 */
package com.qiyukf.unicorn.mediaselect;

import java.util.EnumSet;
import java.util.Set;

/**
 * The media types the album picker lists.
 */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    WEBP("image/webp"),
    MP4("video/mp4"),
    QUICKTIME("video/quicktime");

    final String mime;

    MimeType(String mime) {
        this.mime = mime;
    }

    /**
     * A fresh mutable set of all six types, so callers may edit it.
     */
    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }
}
