package com.dranelix.LaguSeventeenOffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread and hands it to its listener, unless cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    interface Listener {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null result reaches the listener as empty(), so the listener never gets null. A
        // cancelled task never reaches this method.
        listener.onTrackInfo(metadata != null ? metadata : TrackMetadata.empty());
    }

    /**
     * The tags a retriever with its data source set reads, or empty() when it finds none.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // empty() only when all three tags are missing. Otherwise a missing tag becomes "".
        if (artist == null && album == null && year == null) {
            return TrackMetadata.empty();
        }
        metadata.artist = artist != null ? artist : "";
        metadata.album = album != null ? album : "";
        metadata.year = year != null ? year : "";
        return metadata;
    }
}
