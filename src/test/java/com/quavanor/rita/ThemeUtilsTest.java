/*
 * Checks that ThemeUtils reads resource ids and colours through theme attributes. AppTheme's
 * toolbar_theme leads to ToolbarTheme, whose context supplies the text colours, and a theme
 * without the attributes gives fixed fallbacks.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void controlColoursComeFromTheToolbarTheme() {
        Context context = new ContextThemeWrapper(app, R.style.AppTheme);

        int toolbarTheme = ThemeUtils.resolveAttributeResId(context, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, toolbarTheme);

        // The text colours are read from a context themed with the resolved style, not from
        // AppTheme itself.
        Context toolbarContext = ThemeUtils.getThemedContext(context, toolbarTheme);
        assertEquals(0xFFFFFFFF, ThemeUtils.getPrimaryTextColor(toolbarContext));
        // The dark overlay's secondary text is white at 70 % (0xB3); the primary keeps its RGB.
        assertEquals(0xB3102030, ThemeUtils.getSecondaryTextColor(toolbarContext, 0xFF102030));
        assertEquals(ContextCompat.getColor(app, R.color.primary),
                ThemeUtils.getAttributeColor(context, R.attr.colorPrimary));
    }

    @Test
    public void themeWithoutTheAttributesFallsBack() {
        // newTheme() applies no style, so no attribute resolves.
        Context bare = new ContextThemeWrapper(app, app.getResources().newTheme());

        assertEquals(0, ThemeUtils.resolveAttributeResId(bare, R.attr.toolbar_theme));
        // Without the attribute, the primary text colour falls back to 0xDFFFFFFF and the
        // secondary returns the colour it is given unchanged.
        assertEquals(0xDFFFFFFF, ThemeUtils.getPrimaryTextColor(bare));
        assertEquals(0xFF102030, ThemeUtils.getSecondaryTextColor(bare, 0xFF102030));
        assertEquals(0, ThemeUtils.getAttributeColor(bare, R.attr.colorPrimary));
    }
}
