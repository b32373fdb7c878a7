/*
 * Turns a link URI into the URI an intent should carry; every link kind gets the same treatment,
 * which only lower-cases the scheme.
 */
package com.bramemex.gugurbungamp3offline;

import android.net.Uri;

/**
 * Builds the URIs that links hand to other apps.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The URI to put into the intent for a link. The code names the kind of link for the caller
     * (5432 dial, SMS and market; 5418 mail and map; 5383 video); every kind takes the link as it
     * is, with its scheme normalised.
     */
    public static Uri buildUri(Uri uri, int code) {
        return normalizeUri(uri);
    }

    /** The URI with its scheme in lower case, the form intent filters match. */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
