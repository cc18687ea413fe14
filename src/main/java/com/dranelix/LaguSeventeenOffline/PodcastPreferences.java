/*
 * Reads the chosen player type from the app's private preferences file, falling back to STREAM
 * when none is stored.
 */
package com.dranelix.LaguSeventeenOffline;

import android.content.Context;

/**
 * The app's audio settings.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.dranelix.LaguSeventeenOffline.PodcastPreferences";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
