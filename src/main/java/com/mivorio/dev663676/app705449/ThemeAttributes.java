/*
 * Static helpers that read a context's theme: a colour attribute, the resource an attribute refers
 * to, and the disabled alpha, plus a wrapper that lays a theme over a context. getToolbarTextColor
 * and getTintColor read whichever context they are given. Passing them a context from resolveTheme
 * therefore makes them read that theme.
 */
package com.mivorio.dev663676.app705449;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the theme of a context.
 */
public class ThemeAttributes {

    /**
     * The colour the theme gives the attribute (a colour or a colour list's default), or 0 when it gives none.
     */
    public static int getColorAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycling in finally runs after getColor has read the value, and it still runs when
            // reading throws.
            values.recycle();
        }
    }

    /**
     * The resource the theme attribute refers to (e.g. a theme), or 0 when the theme sets none.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context drawn in the given theme (laid over the context's own theme).
     */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The colour of the text on a bar drawn in this theme: its primary text colour.
     */
    public static int getToolbarTextColor(Context theme) {
        return getColorAttr(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour, dimmed as this theme dims what is off (its disabled alpha), for the indicators not switched on.
     */
    public static int getTintColor(Context theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        // Only the alpha byte is scaled and the RGB bits are kept. An opaque 0xFF2196F3 with
        // disabledAlpha 0.5 gives (int)(0.5*255) = 127, so the result is 0x7F2196F3.
        return ((int) (alpha * (color >>> 24)) << 24) | (color & 0x00FFFFFF);
    }
}
