/*
 * Builds and launches intents for links: browser views, text-message composition, and screens of
 * this app named by a link's host. Those screens are found by reflection inside this package and
 * checked against the package manager before starting.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activities that links lead to.
 */
public final class IntentHelper {

    /** Extra holding the page (a path starting with "/") an app link opens in its screen. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.bramemex.gugurbungamp3offline.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens the URL in a browser; ActivityNotFoundException reaches the caller. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that composes a text message to the sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens an app link, andromo://&lt;screen class name&gt;[/&lt;page&gt;]: starts that screen of
     * this app, passing the page (if any) in EXTRA_NAVIGATION_PAGE. False when the link names no
     * screen of this app or the screen cannot be started.
     */
    public static boolean tryOpen(Activity activity, Uri uri) {
        Class<?> screenClass;
        try {
            screenClass = Class.forName(IntentHelper.class.getPackage().getName() + "." + uri.getHost());
        } catch (ClassNotFoundException e) {
            return false;
        }
        // Rejects classes that exist but are not activities, so a host naming some other class of
        // this package starts nothing.
        if (!Activity.class.isAssignableFrom(screenClass)) {
            return false;
        }

        Intent intent = new Intent(activity, screenClass);
        String page = uri.getPath();
        // A path of "/" carries no page, so no extra is added; "/about" is passed as it is.
        if (page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        // A screen missing from the manifest resolves to nothing and would not start.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
