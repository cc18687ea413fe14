/*
 * Holds a playlist in memory: its tracks, the current track index, and the shuffle and repeat
 * modes that decide how advance and previous move through them. Playlists are made by Builder on a
 * screen, by PlaylistBuilder on a worker thread from string arrays, or from a Loader that reads a
 * JSON file in the app's files folder and can also write one. Every load and save counts itself in
 * a shared counter under a static lock, so ensureLoaded can block until no file is being read or
 * written. The current index starts at -1, meaning no track is current.
 */
package com.dranelix.LaguSeventeenOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with the current track, the shuffle order and the play modes. A
 * playlist is saved in the app's files folder as JSON (see README.md).
 */
class Playlist {
    /**
     * The asset folder that asset tracks are read from.
     */
    static final String DEFAULT_FOLDER = "audio";

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is a next or previous request; TRACK_ENDED is the end of the current track, where
     * repeating one track plays it again.
     */
    enum AdvanceReason {MANUAL, TRACK_ENDED}

    enum Source {AUTOMATIC}

    /**
     * ioRunning counts loads and saves in progress; both it and the waiting in ensureLoaded are
     * guarded by ioLock.
     */
    private static final Object ioLock = new Object();
    private static int ioRunning;

    String playlistId;
    Locale locale;
    String name = "";
    Source source = Source.AUTOMATIC;
    String category = "";
    String metadata = "";
    String folder = DEFAULT_FOLDER;
    String ownerClassName;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Volatile, so a state written by one thread is seen by other threads that read it.
     */
    volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex does no range check, so readers go through
     * getItem, which returns null outside 0 to size-1.
     */
    private int currentIndex = -1;

    private Playlist(String playlistId, Locale locale) {
        this.playlistId = playlistId;
        this.locale = locale;
    }

    /**
     * The playlist that a loader read; a file without a locale takes the device's.
     */
    Playlist(Loader loader, Context context) {
        // Needs a loader whose playlist is set, as after load or with the Loader(Playlist)
        // constructor.
        this(loader.playlist.playlistId, loader.playlist.locale);
        if (locale == null) {
            locale = context.getResources().getConfiguration().locale;
        }
        Playlist loaded = loader.playlist;
        name = loaded.name;
        source = loaded.source;
        category = loaded.category;
        metadata = loaded.metadata;
        folder = loaded.folder;
        ownerClassName = loaded.ownerClassName;
        // The loaded list itself is taken, not a copy; shuffle and repeat modes, shuffle order and
        // current index keep their defaults.
        items = loaded.items;
    }

    /**
     * True when the app defines a playlist to expand: its track arrays are not empty.
     */
    static boolean exists(Context context) {
        // Only the files array is checked.
        return context.getResources().getStringArray(R.array.Audio558984_track_files).length > 0;
    }

    /**
     * Waits until no playlist file is being read or written, so playlists compared next are
     * complete.
     */
    static void ensureLoaded() {
        synchronized (ioLock) {
            // Loops because notifyAll wakes every waiter after each finished load or save while
            // another may still be running. On interrupt it returns at once with the flag
            // restored, possibly before the I/O is done.
            while (ioRunning > 0) {
                try {
                    ioLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when the track at index is the playlist's current one, the one transport actions
     * act on.
     */
    boolean canPlayAt(int index) {
        // With no current track (-1) this is false for every index.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Two playlists match when they are versions of one playlist: they have the same id.
     */
    boolean matches(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // A random permutation of the indices; for three tracks, for example [2, 0, 1].
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The play order: the shuffle order while shuffling, otherwise the list order.
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left from a different track count, is rebuilt, so adding or
            // removing tracks reshuffles.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track by the play order. At a track's end, repeating one track stays on
     * it; past the last track only repeating all wraps to the first. Returns false when there is
     * no next track.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track end keeps one-track repeat on the same track; a manual next moves on, and
        // at the last track returns false as with repeat off.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        // indexOf gives -1 when no track is current, so the first track in the order comes next.
        // With order [2, 0, 1] and current 0, position is 2 and current becomes 1; from current 1,
        // position 3 is past the end, so only ALL_TRACKS wraps, to index 2.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track by the play order; before the first only repeating all wraps to
     * the last. Returns false when there is no previous track.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        // With no current track, indexOf gives -1 and position -2, and the check below returns
        // false even when repeating all.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // With order [2, 0, 1] and current 2 at position 0, repeating all wraps to position 2,
            // which is index 1.
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The files array sets the track count; shorter title and description arrays give "" and a
     * missing type gives an asset. With three files and two titles, the third track's title is "".
     */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                    i < descriptions.length ? descriptions[i] : "", AudioType.fromName(i < types.length ? types[i] : null)));
        }
        return tracks;
    }

    /**
     * Builds a playlist on the screen's side.
     */
    static class Builder {
        enum LoadMode {DEFAULT}

        private final Context context;
        String playlistKey;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        LoadMode loadMode = LoadMode.DEFAULT;
        private List<AudioItem> tracks = new ArrayList<>();

        Builder(Context context) {
            this.context = context;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = tracks(files, titles, descriptions, types);
        }

        Playlist build() {
            // Takes the device locale at build time; the built playlist holds the builder's track
            // list itself, not a copy.
            Playlist playlist = new Playlist(playlistKey, context.getResources().getConfiguration().locale);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = tracks;
            return playlist;
        }
    }

    /**
     * Builds a playlist on the playlist manager's worker thread; another thread may cancel it.
     */
    static class PlaylistBuilder {
        enum State {PENDING, RUNNING, DONE, CANCELLED}

        private final String playlistId;
        private final Locale locale;
        volatile State state = State.PENDING;
        String name;
        Source source;
        String category;
        String metadata;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        PlaylistBuilder(String playlistId, Locale locale) {
            this.playlistId = playlistId;
            this.locale = locale;
        }

        PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The built playlist, or null when it was cancelled.
         */
        Playlist build() {
            // Checked before and after the tracks are made, so a cancel from another thread at
            // either point makes build return null; state is volatile so that cancel is seen.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist(playlistId, locale);
            playlist.name = name;
            playlist.source = source;
            playlist.category = category;
            playlist.metadata = metadata;
            playlist.items = tracks(files, titles, descriptions, types);
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        void cancel() {
            // Only build reads this; once build has returned a playlist, a later cancel does not
            // take it back.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file; another thread may cancel a load.
     */
    static class Loader {
        enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds.
         */
        long timestamp;
        private Playlist playlist;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            synchronized (ioLock) {
                // Counted before the try so the done call in finally always balances this
                // increment.
                ioRunning++;
            }
            try {
                state = State.RUNNING;
                JSONObject json;
                // The whole file is read and decoded as UTF-8 before parsing.
                try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                }
                // "id", "tracks", "timestamp" and each track's "uri" are required and throw
                // JSONException when missing; the other keys fall back to empty strings or
                // defaults.
                Playlist loaded = new Playlist(json.getString("id"),
                        json.has("locale") ? Locale.forLanguageTag(json.getString("locale")) : null);
                loaded.name = json.optString("name");
                // An unknown source name throws IllegalArgumentException, which the catch below
                // treats as a bad file.
                loaded.source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
                loaded.category = json.optString("category");
                loaded.metadata = json.optString("metadata");
                loaded.folder = json.optString("folder", DEFAULT_FOLDER);
                loaded.ownerClassName = json.has("owner") ? json.getString("owner") : null;
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops this loop early; the partial playlist is still kept, but state
                // stays CANCELLED rather than DONE.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title"), t.getString("uri"), t.optString("description"),
                            AudioType.fromName(t.optString("type")));
                    item.album = t.optString("album");
                    item.artist = t.optString("artist");
                    item.year = t.optString("year");
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                done();
            }
        }

        void save(Context context, String filename) throws IOException {
            synchronized (ioLock) {
                ioRunning++;
            }
            try {
                state = State.RUNNING;
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // Needs the playlist given to the Loader(Playlist) constructor.
                json.put("id", playlist.playlistId);
                if (playlist.locale != null) {
                    json.put("locale", playlist.locale.toLanguageTag());
                }
                json.put("name", playlist.name);
                json.put("source", playlist.source.name());
                json.put("category", playlist.category);
                json.put("metadata", playlist.metadata);
                json.put("folder", playlist.folder);
                // org.json drops a key put with a null value, so a null owner writes no "owner"
                // key, which load reads back as null.
                json.put("owner", playlist.ownerClassName);
                json.put("timestamp", timestamp);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("album", item.album).put("artist", item.artist)
                            .put("year", item.year).put("type", item.type.typeName));
                }
                json.put("tracks", tracks);
                File file = context.getFileStreamPath(filename);
                // Written to a ".tmp" sibling and then renamed onto the name, so a failed write
                // leaves the previous file in place.
                File temp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                done();
            }
        }

        /**
         * Wakes every thread waiting in ensureLoaded so it rechecks the count.
         */
        private static void done() {
            synchronized (ioLock) {
                ioRunning--;
                ioLock.notifyAll();
            }
        }
    }
}
