/*
 * Resolves the app's display name: the label's string resource when there is one, otherwise the
 * label loaded through the package manager.
 */
package com.quavanor.rita;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app name from the given string resource; the app's label when the id is 0.
     */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        // loadLabel also covers a label given as plain text, and falls back to the package name
        // when none is set.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
