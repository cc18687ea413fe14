package com.dranelix.LaguSeventeenOffline;

import android.content.Context;

/**
 * Looks up resources named after the screens in activity_000_classes.
 */
final class ResourceNames {
    private ResourceNames() {
    }

    /**
     * The title of the screen at that index: its "<name>_activity_title" string, or the app's name
     * when the index or the string is unknown.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            // A class name "player" looks up the string "player_activity_title". getIdentifier
            // returns 0 when there is no such string.
            int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        // Also used for a negative or too-large index.
        return context.getString(R.string.app_name);
    }
}
