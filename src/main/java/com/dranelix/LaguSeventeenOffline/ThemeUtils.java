package com.dranelix.LaguSeventeenOffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour an attribute of the context's theme holds, or -1 when the theme has none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resolveRefs true follows references to the final value. The -1 fallback has the same
            // bits as opaque white, 0xFFFFFFFF.
            return value.data;
        }
        return -1;
    }

    /**
     * The style resource an attribute of the context's theme names, or 0.
     */
    static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute holds a direct value rather than a reference.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style laid over it.
     */
    static Resources.Theme loadTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The theme starts as a copy of the context's theme, so the style only overrides. The true
        // argument makes its values win over ones already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The primary text colour of a theme: the colour drawn on its background.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White when the theme has no textColorPrimary.
        int color = a.getColor(0, Color.WHITE);
        // The array goes back to a shared pool and must not be read after this.
        a.recycle();
        return color;
    }

    /**
     * The colour half way between the given one and the theme's primary colour, a dimmer shade
     * for controls that are switched off.
     */
    static int blendColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int primary = a.getColor(0, Color.GRAY);
        a.recycle();
        // An even mix of each channel: black 0xFF000000 with white gives 0xFF7F7F7F. Gray stands
        // in when the theme has no colorPrimary.
        return ColorUtils.blendARGB(color, primary, 0.5f);
    }
}
