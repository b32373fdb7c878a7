/*
 * Enumerates playback modes, of which STREAM is the only one; reordering constants would change
 * the ordinal sent as the extra.
 */
package com.bramemex.gugurbungamp3offline;

/**
 * How the audio screens play their tracks. Its ordinal is the PLAYER_TYPE extra the screens send
 * to AudioService (0 for STREAM).
 */
public enum PlayerType {
    STREAM
}
