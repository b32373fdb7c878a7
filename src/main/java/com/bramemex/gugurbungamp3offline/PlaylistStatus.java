/*
 * Each request kind has an in-progress constant followed by its outcomes. LOADING ends in FRESH,
 * STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING. EXPANDING and SAVING have outcomes of
 * their own.
 */
package com.bramemex.gugurbungamp3offline;

/**
 * Where a playlist manager stands with its LOAD, EXPAND and SAVE requests. The names are stored in
 * the managers' preferences and sent in their broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,
    /**
     * Stored names are read back with valueOf, so renaming or removing any constant makes a
     * previously stored name throw IllegalArgumentException on the next read.
     */
    LOADING,
    /** The saved file was young enough and is now the current playlist. */
    FRESH,
    /** The saved file is older than the allowed age. */
    STALE,
    /** There is no saved file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
