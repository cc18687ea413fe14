/*
 * Reads a bundled audio asset's tags in the background: a MediaMetadataRetriever is pointed at the
 * descriptor's byte range, the shared readTags turns it into TrackMetadata, and both the retriever
 * and the descriptor are released afterwards.
 */
package com.dranelix.LaguSeventeenOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags from its AssetFileDescriptor.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Assets sit inside the APK, so the descriptor gives a file plus a start offset and
            // length; passing all three limits the retriever to this track's bytes.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
    }
}
