package com.qiyukf;

import android.content.Context;
import android.content.res.Resources;

public final class DensityUtils {

    /**
     * A null context falls back to the system display metrics.
     */
    public static int dpToPx(Context context, float dp) {
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
