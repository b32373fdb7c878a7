/*
 * Resolves theme attributes into resource ids and colours for tinting the music controls.
 * getInactiveColor takes the colour from getActiveColor, so that one is called first. Both should
 * get the same themed context, typically one from getThemedContext.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute lookups used to tint the music controls.
 */
public final class ThemeUtils {

    /** The tint used when the theme gives no foreground colour (87% white). */
    static final int DEFAULT_ACTIVE_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the attribute is followed through references to its final value.
        // resourceId is 0 when that value is a literal, such as an inline colour.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme (e.g. the toolbar theme) laid over the context's own. */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The foreground colour (textColorPrimary) of the themed context. */
    public static int getActiveColor(Context themedContext) {
        // The finally block recycles the TypedArray even if getColor throws for a value that is
        // not a colour.
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, DEFAULT_ACTIVE_COLOR);
        } finally {
            a.recycle();
        }
    }

    /** The active colour dimmed by the themed context's disabledAlpha. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            // 0.5 is used when the theme gives no disabledAlpha.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only the alpha is scaled. For example, DEFAULT_ACTIVE_COLOR has alpha 223, and 223 × 0.5
        // = 111.5 rounds to 112, giving 0x70FFFFFF.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colour a theme attribute (e.g. colorPrimary) resolves to, or 0 when it is unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // The fallback 0 is transparent black, so a theme that sets the attribute to
            // 0x00000000 cannot be told apart from one that leaves it unset.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
