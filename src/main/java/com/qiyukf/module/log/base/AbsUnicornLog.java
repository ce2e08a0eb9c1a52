package com.qiyukf.module.log.base;

import android.util.Log;

/**
 * The SDK's log entry point; errors go to the Android log with their stack trace.
 */
public abstract class AbsUnicornLog {

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
