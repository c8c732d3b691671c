/*
 * Static ad hooks with empty bodies, so a screen may call them at any point in its life cycle with
 * no effect.
 */
package com.quavanor.rita;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: it loads no ad and leaves contentAdLayout empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void resetAdState() {
    }
}
