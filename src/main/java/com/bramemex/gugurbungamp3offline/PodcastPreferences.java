/*
 * Reads the player type from a private preferences file, turning a missing or unrecognised stored
 * name into STREAM.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.bramemex.gugurbungamp3offline.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none is stored or the stored name is unknown.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching by name in a loop, rather than PlayerType.valueOf, means a stored name that no
        // longer exists gives STREAM instead of throwing. For example, a name left by a renamed
        // constant is handled this way.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
