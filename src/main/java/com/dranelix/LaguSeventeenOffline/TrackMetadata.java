package com.dranelix.LaguSeventeenOffline;

/**
 * What a track info task found: a track's tags, or a live stream's statistics. The one empty()
 * instance means nothing was found.
 */
class TrackMetadata {
    /**
     * Shared by every caller, so its fields must never be written. Callers can test for it with
     * ==.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    String artist = "";
    String album = "";
    String year = "";
    /**
     * A stream's current song title.
     */
    String songTitle = "";
    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song title of a stream, otherwise the tags joined: "Artist, Album, 2000".
     */
    String getDescription() {
        if (songTitle.length() > 0) {
            return songTitle;
        }
        StringBuilder s = new StringBuilder();
        for (String part : new String[]{artist, album, year}) {
            if (part.length() > 0) {
                // Empty parts are skipped: artist "A", album "" and year "2000" give "A, 2000".
                s.append(s.length() > 0 ? ", " : "").append(part);
            }
        }
        return s.toString();
    }
}
