/*
 * Calls Audio558984_PlaylistManager.onHandleIntent directly with intents built from its action and
 * extra name prefixes. The test then idles the main looper so queued local broadcasts arrive, and
 * checks the static status and current playlist. A receiver records the suffix of each broadcast
 * action, so tests can compare the order of outcomes. setUp clears the static current playlist so
 * no test starts with one left by another.
 */
package com.dranelix.LaguSeventeenOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's intents, and the staleness rule.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix, which includes Audio558984, while extras use EXTRA,
     * which does not.
     */
    private static final String MANAGER = "com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.";
    private static final String EXTRA = "com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.";
    private final List<String> broadcasts = new ArrayList<>();
    private Audio558984_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio558984_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adding 10 skips "broadcast.", leaving a name such as PLAYLIST_LOADED.
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 10));
            }
        }, filter);
        Audio558984_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * A negative maxAge leaves the MAX_AGE_MILLISECS extra out, so the manager's own age limit
     * applies.
     */
    private PlaylistStatus handle(String action, String filename, long maxAge) {
        Intent intent = new Intent(MANAGER + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so idling it fills broadcasts
        // before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Audio558984_PlaylistManager.getStatus(manager);
    }

    private void write(String json) throws IOException {
        try (FileWriter out = new FileWriter(manager.getFileStreamPath("p.json"))) {
            out.write(json);
        }
    }

    private Intent expandIntent() {
        Intent intent = new Intent(MANAGER + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio558984_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio558984_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio558984_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio558984_track_types);
        intent.putExtra(EXTRA + "FILENAME", "p.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void loadReportsAMissingNameAMissingFileAStaleFileAndABadFile() throws IOException {
        // A null filename gives ERROR_LOADING, and a missing file gives NOT_FOUND. A timestamp
        // 90,000,000 ms (25 hours) old is STALE under the default limit but FRESH with maxAge 0. A
        // timestamp 60 s in the future is also STALE, and text that is not JSON gives
        // ERROR_LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle("LOAD", null, -1));
        assertEquals(PlaylistStatus.NOT_FOUND, handle("LOAD", "p.json", -1));
        write("{\"id\": \"x\", \"timestamp\": " + (System.currentTimeMillis() - 90000000L) + ", \"tracks\": []}");
        assertEquals(PlaylistStatus.STALE, handle("LOAD", "p.json", -1));
        assertEquals(PlaylistStatus.FRESH, handle("LOAD", "p.json", 0));
        write("{\"id\": \"x\", \"timestamp\": " + (System.currentTimeMillis() + 60000L) + ", \"tracks\": []}");
        assertEquals(PlaylistStatus.STALE, handle("LOAD", "p.json", -1));
        write("not json");
        assertEquals(PlaylistStatus.ERROR_LOADING, handle("LOAD", "p.json", 0));
        // One broadcast per load, in order. The first, null-name failure broadcasts ERROR, while
        // the unparseable file broadcasts PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_NOT_LOADED"), broadcasts);
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndLoadsBack() {
        // Expansion needs a current playlist. The key set here must come back as playlistId after
        // the save and reload, with three tracks built from the resource arrays.
        Playlist.Builder builder = new Playlist.Builder(manager);
        builder.playlistKey = "key";
        Audio558984_PlaylistManager.setCurrentPlaylist(builder.build());
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.SAVED, Audio558984_PlaylistManager.getStatus(manager));
        assertEquals(3, Audio558984_PlaylistManager.getCurrentPlaylist().size());

        assertEquals(PlaylistStatus.FRESH, handle("LOAD", "p.json", -1));
        Playlist loaded = Audio558984_PlaylistManager.getCurrentPlaylist();
        assertEquals("key", loaded.playlistId);
        assertEquals("High Tone", loaded.getItem(2).title);
        assertEquals(AudioType.ASSET, loaded.getItem(2).type);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutOneAreErrors() {
        // setUp left no current playlist, so expansion fails, and a SAVE with nothing to save
        // fails too.
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio558984_PlaylistManager.getStatus(manager));
        assertEquals(PlaylistStatus.ERROR_SAVING, handle("SAVE", "p.json", -1));
    }

    @Test
    public void cancelStopsLoadsAndExpansionsWithTheirCancelledStatus() throws IOException {
        write("{\"id\": \"x\", \"timestamp\": " + System.currentTimeMillis() + ", \"tracks\": []}");
        // A single CANCEL sent through onStartCommand ends both the next load and the later
        // expansion with their cancelled statuses. The load sets no playlist, and the file written
        // above is not emptied.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle("LOAD", "p.json", -1));
        assertNull(Audio558984_PlaylistManager.getCurrentPlaylist());
        Audio558984_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(manager).build());
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio558984_PlaylistManager.getStatus(manager));
        assertTrue(manager.getFileStreamPath("p.json").length() > 0);
    }
}
