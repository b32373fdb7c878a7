/*
 * Answers the cache settings through static methods. Two of the answers are compile-time
 * constants, and the third reads the external storage state from the device on each call.
 */
package com.bramemex.gugurbungamp3offline;

import android.os.Environment;

/**
 * The audio cache settings. The app has no settings screen for them, so they are fixed when the
 * app is built; storage readiness is read from the device.
 * Every method is static and safe to call from any thread.
 */
public final class CachePreferences {
    /**
     * Downloaded files are used for playback and kept.
     */
    private static final boolean CACHING_ENABLED = true;
    /**
     * Records left queued (for example by an interrupted download) are downloaded again.
     */
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CachePreferences() {
    }

    /**
     * The cache dir lives on external storage (see AudioCacheMap.getCacheDir), so downloads and
     * deletes need it mounted for writing.
     */
    public static boolean isStorageReady() {
        // Only the writable MEDIA_MOUNTED state counts, so a read-only mount or removed storage
        // returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
