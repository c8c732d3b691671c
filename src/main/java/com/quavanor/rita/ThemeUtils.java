/*
 * Resolves theme attributes into resource ids and ARGB colours for the player controls. Callers
 * wrap a base context in a theme with getThemedContext and then read colours from it. The
 * secondary colour is derived from the primary one, so getPrimaryTextColor's result is normally
 * passed to getSecondaryTextColor.
 */
package com.quavanor.rita;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes for the player controls.
 */
public final class ThemeUtils {
    /** Control colour when a theme gives no primary text colour. */
    private static final int DEFAULT_PRIMARY_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /**
     * The resource id the attribute points at in the context's theme, or 0 if it is not set.
     */
    public static int resolveAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed, so resourceId is the
        // final resource and not an intermediate attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Each call makes a new wrapper; the theme is layered over the base context's own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, or DEFAULT_PRIMARY_COLOR when it has none.
     */
    public static int getPrimaryTextColor(Context themedContext) {
        return getThemeColor(themedContext, android.R.attr.textColorPrimary, DEFAULT_PRIMARY_COLOR);
    }

    /**
     * The primary colour at the alpha of the theme's secondary text colour; the primary colour
     * unchanged when the theme has no secondary text colour.
     */
    public static int getSecondaryTextColor(Context themedContext, int primaryColor) {
        int secondary = getThemeColor(themedContext, android.R.attr.textColorSecondary, primaryColor);
        // Only the alpha byte is taken from the secondary colour. For example, a secondary of
        // 0x8A000000 and a primary of 0xDFFFFFFF give 0x8AFFFFFF. When the theme lacks the
        // attribute, the default is primaryColor itself, so its own alpha is kept.
        return ColorUtils.setAlphaComponent(primaryColor, secondary >>> 24);
    }

    /**
     * The colour the attribute gives in the context's theme, or 0 if it is not set.
     */
    public static int getAttributeColor(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    private static int getThemeColor(Context context, int attr, int defaultColor) {
        // The array holds just the one attribute, so its value is always at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycling in finally returns the TypedArray even if getColor throws.
            a.recycle();
        }
    }
}
