/*
 * Looks up the theme resource in force for a screen or for the whole app, as the manifest declares
 * it.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small lookups about the app itself.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The theme resource of the given screen as the manifest declares it (the application's theme
     * when the screen sets none); for a context that is not a screen, the application's theme.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0)
                        .getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: fall back to the application's theme
            }
        }
        // Also reached when the package manager has no record of the activity. The value is 0 when
        // the application sets no theme.
        return context.getApplicationInfo().theme;
    }
}
