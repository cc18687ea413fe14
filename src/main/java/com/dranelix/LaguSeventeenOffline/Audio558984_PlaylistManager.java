/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Loading reads a file with a
 * Playlist.Loader and may reject it by age. Expanding rebuilds the current playlist from
 * string-array resources through a Playlist.PlaylistBuilder, and saving writes a playlist back
 * through a Loader. The loaded or expanded playlist is kept in a static field shared across the
 * process. Each status change is written to private SharedPreferences, so other components can
 * query progress through the static status helpers. A CANCEL intent is acted on at delivery time
 * in onStartCommand, which flags the in-flight loader or builder that the worker thread then
 * checks.
 */
package com.dranelix.LaguSeventeenOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio558984_PlaylistManager extends IntentService {

    /**
     * Shared across the process, not per service instance. It is set here after a successful load
     * or expand, and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the same holds for the three fields below.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent. The load and expand paths check it to report a cancelled status
     * instead of a result.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds whichever Loader was created last, for loading or for saving, so cancellation can
     * reach it.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager localBroadcastManager;

    public Audio558984_PlaylistManager() {
        super("Audio558984_PlaylistManager");
    }

    /**
     * Builds the intent that starts a LOAD job. The action is the prefix plus action.LOAD, which
     * matches the literal onHandleIntent compares against. A max age of 0 turns off the staleness
     * check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(
                getPrefix() + "action.LOAD",
                null,
                context,
                Audio558984_PlaylistManager.class);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPrefix() {
        return "com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the last persisted status. Dropping the prefix's trailing dot gives the same
     * preferences name that persistStatus writes to, so this sees what the worker stored. With no
     * STATUS entry yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Loader cancellation is skipped while saving, so a write in progress is not marked
        // cancelled when the service is torn down. A pending or running load is flagged so that
        // its checks see CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.state == Playlist.Loader.State.PENDING
                    || this.loader.state == Playlist.Loader.State.RUNNING) {
                this.loader.state = Playlist.Loader.State.CANCELLED;
            }
        }

        if (this.builder != null && (
                this.builder.state == Playlist.PlaylistBuilder.State.PENDING ||
                        this.builder.state == Playlist.PlaylistBuilder.State.RUNNING)) {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // A restarted service can be handed a null intent, and there is no work to do then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.action.LOAD".equals(action)) {

            // Status is persisted before validation, so getStatus reports LOADING as soon as the
            // job starts.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit (86400000 ms). Intents from createLoadIntent
            // carry 0 instead, which disables the check.
            final long maxAgeMillisecs = intent.getLongExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

            // A CANCEL may arrive while loadPlaylist runs. Any of these three flags means the
            // result, even a non-null playlist, is discarded and not published.
            if (this.cancelRequested ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.builder != null && this.builder.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent response = new Intent();
                    response.setAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    this.setCurrentPlaylist(playlist);
                    response.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME", filename);
                    response.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    this.localBroadcastManager.sendBroadcast(response);
                }
            } else {
                // A null result carries the status that loadPlaylist set, such as STALE, NOT_FOUND
                // or ERROR_LOADING, so receivers can tell why it failed.
                Intent response = new Intent();
                response.setAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.STATUS", this.status.name());
                response.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(response);
            }

        } else if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.action.EXPAND".equals(action)) {

            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist already published by LOAD or by an earlier EXPAND.
            final Playlist oldPlaylist = this.getCurrentPlaylist();
            if (oldPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            final String oldPlaylistId = oldPlaylist.playlistId;

            // Each resource id names a string array. The builder receives files, titles,
            // descriptions and track types in that order.
            int resIdSoundFiles = intent.getIntExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILES_RES_ID", 0);
            int resIdSoundTitles = intent.getIntExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int resIdSoundDescs = intent.getIntExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int resIdTrackTypes = intent.getIntExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, and savePlaylist then records ERROR_SAVING. Only
            // an empty string skips the save outright.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;

            if (this.cancelRequested) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, oldPlaylist.playlistId);
                return;
            } else if (oldPlaylist != null) {

                Resources resources = this.getResources();
                if (resources != null) {

                    // Kept in a field so onStartCommand and onDestroy can cancel a build in
                    // progress. It starts from the old playlist's id and locale, and the copied
                    // name, source, category and metadata keep the expanded playlist's identity
                    // the same.
                    this.builder = new Playlist.PlaylistBuilder(
                            oldPlaylist.playlistId,
                            oldPlaylist.locale);
                    if (this.builder != null) {
                        String[] files = resources.getStringArray(resIdSoundFiles);
                        String[] titles = resources.getStringArray(resIdSoundTitles);
                        String[] descs = resources.getStringArray(resIdSoundDescs);
                        String[] trackTypes = resources.getStringArray(resIdTrackTypes);

                        this.builder.name = oldPlaylist.name;
                        this.builder.source = oldPlaylist.source;
                        this.builder.category = oldPlaylist.category;
                        this.builder.metadata = oldPlaylist.metadata;
                        expandedPlaylist = this.builder
                                .withResources(files, titles, descs, trackTypes)
                                .build();
                    }
                }
            }

            // Checked after build returns, so a cancel during building wins over any playlist it
            // produced.
            if (this.builder != null && this.builder.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, oldPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {

                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told with the old playlist before the expanded one replaces it
                // as current.
                AudioService.onPlaylistExpanded(oldPlaylist);

                if (expandedPlaylist != null) {
                    Intent response = new Intent();
                    response.setAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    this.setCurrentPlaylist(expandedPlaylist);
                    response.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                    this.localBroadcastManager.sendBroadcast(response);
                }

                // Save the expanded playlist if requested.
                if (saveAfterExpanding) {
                    // Saving uses the expanded playlist directly rather than re-reading the static
                    // field.
                    this.savePlaylist(expandedPlaylist, filename);
                }

            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, oldPlaylistId);
            }

        } else if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.action.SAVE".equals(action)) {

            this.setStatus(PlaylistStatus.SAVING);

            // SAVE writes the current shared playlist. A null playlist, or a null or empty
            // filename, ends in ERROR_SAVING.
            final String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME");
            final Playlist playlist = this.getCurrentPlaylist();
            this.savePlaylist(playlist, filename);

        } else if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.action.CANCEL".equals(action)) {

            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread when the intent is delivered, not queued behind the job
                // in progress, so the flag and the cancellations reach the running job while it
                // works.
                this.cancelRequested = true;

                // If currently loading, cancel the loader.
                if (this.loader != null) {
                    this.loader.state = Playlist.Loader.State.CANCELLED;
                }

                // If currently building, cancel the builder.
                if (this.builder != null) {
                    this.builder.cancel();
                }

                // The CANCEL intent is still passed on to the superclass and queued, and
                // onHandleIntent does nothing with it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {

        Playlist playlist = null;

        this.loader = new Playlist.Loader();
        if (this.loader == null) {
            return playlist;
        }

        try {
            // Captured before reading, so the age is measured from when the load began.
            long loadStartTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null without changing status. This leaves LOADING in place
            // for the cancel check in onHandleIntent to replace.
            if (this.loader.isCancelled() || this.loader.state == Playlist.Loader.State.FAILED) {
                if (this.loader.state == Playlist.Loader.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long savedTime = this.loader.timestamp;

            // Example: with maxAgeMillisecs 86400000 and a file stamped 90000000 ms before
            // loadStartTime, age exceeds the limit and the result is STALE. A negative age, from a
            // timestamp later than the start time, is also stale. With maxAgeMillisecs 0, neither
            // case is checked.
            long age = loadStartTime - savedTime;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                // Check whether the background playlist has expired (it is too old).
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {
                // The playlist is fresh in its loaded state.
                playlist = new Playlist(this.loader, this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent makes the playlist current
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }

        } catch (final FileNotFoundException e) {
            // A missing file gets its own status, distinct from read errors.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // Overwrites the loader field. Because status is now SAVING, onDestroy leaves this loader
        // alone.
        this.loader = new Playlist.Loader(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Status is assigned only here, so the in-memory field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so a getStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers read the status name to learn which failure or cancellation occurred. Filename and
     * playlist id are added only when non-null, so EXPAND errors carry the id and LOAD or SAVE
     * errors carry the filename.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
