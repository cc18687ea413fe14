/*
 * Drives the offline cache end to end under Robolectric. setUp starts a local HTTP server on a
 * free port, writes a four-track playlist that points at it and launches the screen through Host,
 * whose run() pumps loopers and started services until nothing is left. Most tests act through the
 * track context menu, then check the AudioCacheService's items, files and saved cache file. The
 * last few call the cache map, the download broadcast and the save intents directly. Each test
 * gets a fresh server and playlist, and tearDown stops the server.
 */
package com.dranelix.LaguSeventeenOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline cache, with tracks served over HTTP from this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Group ids of the track context menu's entries, which Host.contextAction matches to pick an
     * entry.
     */
    private static final int SAVE = 12;
    private static final int PLAY_OFFLINE = 11;
    private static final int CANCEL = 13;
    private static final int REMOVE = 19;

    private final Host host = new Host();
    private HttpServer server;
    private String base;
    private Audio558984 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The track name selects the server's behaviour: broken answers 500 with no body, page is
        // labelled text/html, slow pauses 300 ms between chunks, and every track but broken sends
        // four 16 KiB chunks, 65536 bytes in all.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.equals("/broken.mp3") ? 500 : 200;
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding, so the body length is not
            // announced up front.
            exchange.sendResponseHeaders(code, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 4 && code == 200; i++) {
                    out.write(new byte[16384]);
                    out.flush();
                    if (path.equals("/slow.mp3")) {
                        sleep(300);
                    }
                }
            }
        });
        server.start();
        // Port 0 let the server pick a free port, and the track URIs are built from the port it
        // got.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The playlist order fixes the row positions the tests use: 0 song, 1 slow, 2 broken, 3
        // page.
        host.writePlaylist(track("song") + ", " + track("slow") + ", " + track("broken") + ", " + track("page"));
        screen = host.launch();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    private String track(String name) {
        return "{\"title\": \"" + name + "\", \"uri\": \"" + base + "/" + name + ".mp3\", \"type\": \"file\"}";
    }

    private String uri(String name) {
        return base + "/" + name + ".mp3";
    }

    @Test
    public void saveForOfflineDownloadsMarksAndSavesAndASecondRequestFindsItCached() {
        assertTrue(Host.contextAction(screen, 0, SAVE));
        host.run();
        String path = cache.getItemPath(uri("song"));
        // A complete download matches the 4 × 16384 bytes the server wrote.
        assertEquals(65536, new File(path).length());
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertTrue(cache.isCached(uri("song")));
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());
        // Destroying the screen and launching it again checks that the state survives through the
        // saved audio_cache.dat and shows in the row's description.
        host.controller.pause().stop().destroy();
        host.run();
        screen = host.launch();
        String shown = Host.screen(screen);
        assertTrue(shown, shown.contains("song -  (saved for offline)"));

        // A second save of an item that is already ready starts no download service, and the cache
        // service leaves the foreground.
        Host.contextAction(screen, 0, SAVE);
        host.run();
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri("song")).status);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void playOfflineDownloadsThenPlaysTheDownloadedFile() {
        // Play offline downloads first and then plays the local copy, so the player reports that
        // it is not streaming.
        assertTrue(Host.contextAction(screen, 0, PLAY_OFFLINE));
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(uri("song"), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void removeFromCacheDeletesTheFileAndAMissingFileIsUnpinnedOnSync() {
        Host.contextAction(screen, 0, SAVE);
        Host.contextAction(screen, 1, SAVE);
        host.run();
        File song = new File(cache.getItemPath(uri("song")));
        assertTrue(Host.contextAction(screen, 0, REMOVE));
        host.run();
        assertFalse(song.exists());
        assertFalse(cache.isCached(uri("song")));

        // The slow track's file is deleted behind the cache's back; on the next launch, the sync
        // finds it missing and unpins it.
        assertTrue(new File(cache.getItemPath(uri("slow"))).delete());
        host.controller.pause().stop().destroy();
        host.run();
        host.launch();
        assertFalse(cache.getItem(uri("slow")).pinned);
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        Host.contextAction(screen, 1, SAVE);
        // No run() has happened yet, so the download service hasn't been handed its intent and the
        // item is still only queued when cancel is chosen.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(uri("slow")).status);
        assertTrue(Host.contextAction(screen, 1, CANCEL));
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri("slow")).status);
        assertFalse(new File(cache.getItemPath(uri("slow"))).exists());
    }

    @Test
    public void serverErrorsAndPagesMarkTheItemAndNoNetworkRefusesTheDownload() {
        // broken gets a 500 and page a text/html type; both end in ERROR, and the page's body is
        // not kept as a file.
        Host.contextAction(screen, 2, SAVE);
        Host.contextAction(screen, 3, SAVE);
        host.run();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri("broken")).status);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri("page")).status);
        assertFalse(new File(cache.getItemPath(uri("page"))).exists());

        // With no active network, the save is refused outright: no item is added and no download
        // service is started.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.contextAction(screen, 0, SAVE);
        assertFalse(cache.hasItem(uri("song")));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theScreensOwnCacheFileIsMergedOnceAndDeleted() throws IOException {
        // The screen is destroyed first, so the relaunch below performs the merge from scratch.
        host.controller.pause().stop().destroy();
        host.run();
        File own = screen.getFileStreamPath("Audio558984_cache.dat");
        // Writes an older per-screen cache file and clears the service's preferences, so the
        // launch finds that file still unmerged.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("old-key", "/old/path.mp3");
        old.setPinned("old-key", true);
        old.writeTo(own);
        screen.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();

        host.launch();
        assertEquals("/old/path.mp3", cache.getItemPath("old-key"));
        assertFalse(own.exists());
        // After the merge, the file is deleted and recorded as not found, so it is not merged a
        // second time.
        assertTrue(AudioCacheService.isMarkedNotFound(screen, "Audio558984_cache.dat"));
    }

    @Test
    public void theMapEvictsTheLeastRecentlyUsedUnpinnedItemAndMergesTheOtherMapOverItself() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2, and the listener records each evicted key together with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        File file = File.createTempFile("track", ".mp3");
        map.setPath("a", file.getPath());
        map.setPinned("b", true);
        // Even though "a" was just read, pinned "b" can't be evicted, so adding "c" evicts "a" and
        // deletes its file.
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        assertEquals(List.of("atrue"), deleted);
        assertFalse(file.exists());
        assertTrue(map.hasItem("b"));

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setStatus("c", CacheItem.CacheStatus.DOWNLOADED);
        other.setPath("c", "/c.mp3");
        // transferFrom brings in the other map's entries together with their paths, so a lookup by
        // "/c.mp3" finds "c".
        map.transferFrom(other);
        assertTrue(map.isCached("c"));
        assertEquals("c", map.getItemKey("/c.mp3"));
    }

    @Test
    public void aRequestForAPendingDownloadIsNotQueuedTwice() {
        // Both calls report success, but only the first starts FileDownloader, because the second
        // finds the download already pending.
        assertTrue(cache.enqueueDownload(uri("song")));
        assertTrue(cache.enqueueDownload(uri("song")));
        assertTrue(shadowOf(host.app).getNextStartedService().getComponent().getClassName().endsWith("FileDownloader"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        // The broadcast names another cache file, so the updater records the download in other.dat
        // and leaves the current cache without the item.
        Intent downloaded = new Intent(Host.PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.putExtra(Host.PREFIX + "extra.FROM_URI", uri("song"));
        downloaded.putExtra(Host.PREFIX + "extra.TO_PATH", "/cache/song.mp3");
        downloaded.putExtra(Host.PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);
        host.run();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.readFrom(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached(uri("song")));
        assertFalse(cache.hasItem(uri("song")));
    }

    @Test
    public void saveCacheAndLoadCacheIntentsWriteAndReadTheCurrentFile() {
        // Pins a key, saves and then loads again, showing that the reloaded map keeps the pin.
        cache.setItemPinned("key", true);
        cache.onStartCommand(new Intent(Host.PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        cache.onStartCommand(new Intent(Host.PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 2);
        host.run();
        assertTrue(AudioCacheService.getCache("audio_cache.dat").getItem("key").pinned);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsWrittenByTheNextSaveIfChanged() throws IOException {
        cache.onStartCommand(new Intent(Host.PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // Runs the saver's first write by hand, then advances the clock 5 ms so that the later
        // change carries a newer time than that save.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        cache.setItemStatus("late", CacheItem.CacheStatus.QUEUED);
        host.run();
        // ONLY_IF_CHANGED still writes here, because the change came after the last save, so the
        // file then holds "late".
        Intent ifChanged = new Intent(Host.PREFIX + "AudioCache.action.SAVE_CACHE");
        ifChanged.putExtra(Host.PREFIX + "extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(ifChanged, 0, 2);
        host.run();
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.hasItem("late"));
    }
}
