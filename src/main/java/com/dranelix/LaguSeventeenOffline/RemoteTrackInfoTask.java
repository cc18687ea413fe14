/*
 * Reads a remote track's artist, album and year tags on the task's background thread, using the
 * base task's readTags.
 */
package com.dranelix.LaguSeventeenOffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {
    RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is used, and the empty header map adds no request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
    }
}
