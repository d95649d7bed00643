package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and references from the current theme and picks text/icon colours that stay
 * readable on a given background.
 */
public final class ThemeUtils {

    /** Alpha of a secondary (dimmed) contrast colour, as in Material's secondary text. */
    private static final float SECONDARY_ALPHA = 0.54f;

    private ThemeUtils() {
    }

    /** The colour the context's theme gives {@code attrId} (a colour state list gives its default); 0 if unset. */
    public static int getColorAttribute(Context context, int attrId) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attrId});
        try {
            // 0 (transparent black) is also what an unset attribute gives.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** The resource id that the theme's {@code attrId} refers to; 0 when the theme does not set it. */
    public static int getResourceAttribute(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references to the final value. resourceId is 0 when the attribute
        // holds a literal value rather than a resource.
        if (!context.getTheme().resolveAttribute(attrId, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The {@code android:colorBackground} of the style {@code themeResId}; 0 when it has none. */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        TypedArray array = context.getTheme().obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorBackground});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** Black on light colours, white on dark ones (by relative luminance). */
    public static int getContrastingColor(int color) {
        // Mid-grey #808080 has luminance about 0.216, so it gets white.
        return luminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** {@code primaryContrast} blended towards {@code background}: readable, but dimmer. */
    public static int getSecondaryContrastingColor(int background, int primaryContrast) {
        return Color.rgb(
                blend(Color.red(background), Color.red(primaryContrast)),
                blend(Color.green(background), Color.green(primaryContrast)),
                blend(Color.blue(background), Color.blue(primaryContrast)));
    }

    private static int blend(int from, int to) {
        // Blending from a white background towards black: 255 + (0 - 255) * 0.54 = 117.3, which
        // rounds to 117, giving #757575.
        return Math.round(from + (to - from) * SECONDARY_ALPHA);
    }

    private static double luminance(int color) {
        return (0.2126 * linear(Color.red(color)) + 0.7152 * linear(Color.green(color))
                + 0.0722 * linear(Color.blue(color)));
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // Undoes sRGB gamma: values up to 0.03928 are scaled linearly, larger ones follow the 2.4
        // power curve.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
