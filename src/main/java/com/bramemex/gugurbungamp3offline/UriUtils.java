/*
 * Static helpers on android.net.Uri. The scheme checks ignore case, so HTTP: or Andromo: also
 * match. The other helpers give text forms for display and a tel: URI rebuilt from a link's
 * number.
 */
package com.bramemex.gugurbungamp3offline;

import android.net.Uri;

/**
 * Classifies link URIs and formats them for messages.
 */
public final class UriUtils {

    /** The scheme of links to this app's own screens. */
    public static final String APP_SCHEME = "andromo";

    private UriUtils() {
    }

    /** True for a link to one of this app's screens (andromo:). */
    public static boolean isAppUri(Uri uri) {
        // getScheme is null for a relative URI, and equalsIgnoreCase(null) is false, so such a
        // link is neither an app link nor a web link.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** True for an http: or https: link. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link as a reader would type it: decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A tel: URI holding only the number: tel://555 123 becomes tel:555123 (leading slashes and
     * blanks dropped).
     */
    public static Uri getPhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        // \s also removes tabs and newlines inside the number; fromParts encodes the number, so
        // characters such as + or # stay part of it.
        return Uri.fromParts("tel", number.replaceAll("\\s", ""), null);
    }

    /** The text with control characters removed, so it is safe to show in a message. */
    public static String sanitize(String text) {
        // Java's \p{Cntrl} matches only ASCII 0 to 31 and 127.
        return text.replaceAll("\\p{Cntrl}", "");
    }
}
