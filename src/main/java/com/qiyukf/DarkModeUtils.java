/*
 * Reports whether the system configuration's night-mode bits say night, reading system resources,
 * not an activity's.
 */
package com.qiyukf;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class DarkModeUtils {

    public static boolean isDarkMode() {
        int mode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
