package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    private static int color(Resources.Theme theme, int attr, int defaultColor) {
        // One attribute is requested, so its value sits at index 0.
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // Recycled even when getColor throws.
            values.recycle();
        }
    }

    static int resolveColor(Context context, int attr) {
        // 0 when the theme does not set the attribute.
        return color(context.getTheme(), attr, 0);
    }

    /**
     * @return the resource that the theme's attribute names, 0 when it names none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true references are followed; resourceId stays 0 when the attribute
        // holds a plain value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the context's theme with the style laid over it.
     */
    static Resources.Theme getStyle(Context context, int styleResId) {
        // A new theme, so the context's own theme is left unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force true lets the style override values the copied theme already sets.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The colour of the style's main text. */
    static int getPrimaryColor(Resources.Theme style) {
        return color(style, android.R.attr.textColorPrimary, 0);
    }

    /** The colour of the style's secondary text. */
    static int getSecondaryColor(Resources.Theme style, int defaultColor) {
        return color(style, android.R.attr.textColorSecondary, defaultColor);
    }
}
