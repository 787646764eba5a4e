/*
 * The helpers chain together: a style id from getAttributeResourceId can be passed to
 * getBackingThemeId or getBackgroundColor, and an overlay id from getBackingThemeId can be passed
 * to getTintColor. Each reads a single attribute and frees its TypedArray before returning.
 */
package com.mivorio.dev459376.app855359;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the toolbar's style ({@code R.attr.toolbar_theme}) from the theme.
 */
public final class ThemeUtils {

    /** Primary text and icons on a dark background. */
    private static final int TINT_ON_DARK = 0xffffffff;
    /** Primary text and icons on a light background (87% black). */
    private static final int TINT_ON_LIGHT = 0xde000000;

    private ThemeUtils() {
    }

    /**
     * The resource id the current theme gives the attribute, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so resourceId is the final
        // resource rather than an intermediate attribute.
        if (ctx.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The theme overlay a style puts on its view (its {@code theme} item), or 0 when it sets none.
     */
    public static int getBackingThemeId(Context ctx, int styleId) {
        // A one-element attribute array, so the value is read at index 0; 0 means the style has no
        // theme item.
        TypedArray a = ctx.obtainStyledAttributes(styleId, new int[]{R.attr.theme});
        int themeId = a.getResourceId(0, 0);
        // The TypedArray goes back to the pool here and must not be read afterwards.
        a.recycle();
        return themeId;
    }

    /**
     * The colour of text and icons drawn in the given theme overlay: white on the dark overlays,
     * near-black on the others.
     */
    public static int getTintColor(int backingThemeId) {
        // Only these two overlays count as dark; any other id, including 0, gets the
        // light-background tint. 0xde is 222 out of 255, about 87% alpha.
        if (backingThemeId == R.style.ThemeOverlay_AppCompat_Dark_ActionBar
                || backingThemeId == R.style.ThemeOverlay_AppCompat_Dark) {
            return TINT_ON_DARK;
        }
        return TINT_ON_LIGHT;
    }

    /**
     * The background colour a style gives its view, or -1 when it sets none.
     */
    static int getBackgroundColor(Context ctx, int styleId) {
        TypedArray a = ctx.obtainStyledAttributes(styleId, new int[]{android.R.attr.background});
        // -1 is returned when the style has no background item.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
