package com.welvatia;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class ScreenUtils {

    /**
     * Key of the settings checkbox; it is on until the user turns it off.
     */
    static final String ADJUST_SPAN_COUNT = "adjust_span_count";

    private ScreenUtils() {
    }

    static boolean shouldAdjustSpanCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADJUST_SPAN_COUNT, true);
    }

    /**
     * The display's shorter side in px, so the reference stays the same when the screen turns.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080×1920 in portrait and 1920×1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
