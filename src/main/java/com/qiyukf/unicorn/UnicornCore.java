package com.qiyukf.unicorn;

import com.qiyukf.unicorn.api.UnicornOptions;

/**
 * The SDK's process-wide settings, filled in by the host app before the screens are used.
 */
public final class UnicornCore {
    private static final UnicornOptions OPTIONS = new UnicornOptions();

    public static UnicornOptions getOptions() {
        return OPTIONS;
    }
}
