package com.qiyukf;

/**
 * Limits of one media pick.
 */
public final class MediaPickOptions {
    public int maxCount;

    public MediaPickOptions(int maxCount) {
        this.maxCount = maxCount;
    }
}
