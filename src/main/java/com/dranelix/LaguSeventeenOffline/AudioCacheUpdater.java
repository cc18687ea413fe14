/*
 * Marks one downloaded track in a named cache file from a foreground intent service. It uses the
 * map already registered under that name, or else builds a fresh default-capacity map, filled from
 * the file when it exists. The key then gets its path, a pin and status DOWNLOADED, and the whole
 * map is written back. The request's extras are copied into the result broadcast, so the receiver
 * gets back the same KEY, PATH and autoplay extras it sent.
 */
package com.dranelix.LaguSeventeenOffline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the cache service's current one, and broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends CacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.KEY");
        String path = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.PATH");
        // A missing filename, key or path falls through to this ERROR default; an empty key or
        // path is still accepted.
        String result = "com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.ERROR";
        if (destroyed) {
            result = "com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.CANCELLED";
        } else if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // A registered map is changed in place, so the live cache sees the update at once;
                // a map built here is only written to the file and is not registered.
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    if (file.exists()) {
                        map.readFrom(file);
                    }
                }
                map.setPath(key, path);
                // Pinning makes isCached true for the key and keeps the first pass of eviction
                // from choosing it.
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeTo(file);
                result = "com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                result = "com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent response = new Intent(result);
        response.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
