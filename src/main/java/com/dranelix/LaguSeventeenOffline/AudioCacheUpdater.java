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
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    if (file.exists()) {
                        map.readFrom(file);
                    }
                }
                map.setPath(key, path);
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent response = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        response.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
