/*
 * Finds the resource id of the app's label from the manifest, falling back to app_name, and turns
 * such an id into text.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.Context;

/**
 * The app's title, as shown in "listening to" texts and share texts.
 */
public final class AppTitle {

    private AppTitle() {
    }

    /** The string resource of the app's label, R.string.app_name when the manifest names none. */
    public static int getResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest's label is not a string resource or is absent.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of the title resource from getResId. */
    public static String getText(Context context, int resId) {
        return context.getString(resId);
    }
}
