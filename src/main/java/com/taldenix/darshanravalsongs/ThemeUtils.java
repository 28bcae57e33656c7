/*
 * Reads values from Android themes: the resource an attribute points to, a copy of a context's
 * theme with a style laid over it, and colours taken from a theme's attributes. The colour readers
 * recycle their TypedArray in a finally block, so it is given back even when reading throws.
 */
package com.taldenix.darshanravalsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that the theme's attribute names; 0 for none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme, and force true lets the style's
        // values replace the copied ones; the context's own theme is left unchanged.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with its alpha scaled by the theme's disabledAlpha.
     */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            // With an opaque colour (alpha 255) and the 0.5 used when the theme lacks
            // disabledAlpha, the alpha becomes round(127.5) = 128, and red, green and blue are
            // kept.
            float alpha = array.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            array.recycle();
        }
    }

    private static int color(Resources.Theme theme, int attr) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        try {
            // Black when the theme lacks the attribute.
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }
}
