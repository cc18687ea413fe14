/*
 * Loads a saved audio cache in a background intent service. The FILENAME extra names a file in the
 * app's private files folder, and its items are read into a fresh map of the default capacity. On
 * success that map is registered with AudioCacheService under the same name. The outcome goes out
 * as a local broadcast that echoes the filename and the request's MERGE_AND_DELETE flag, so the
 * receiver knows which load finished and what it asked for.
 */
package com.dranelix.LaguSeventeenOffline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the files folder into a new map registered under the file's name, and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
        String result;
        // A null or empty name is treated like a missing file, so getFileStreamPath is never given
        // an empty name.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                map.readFrom(file);
                // When destroyed is set by the time reading ends, the map is dropped without being
                // registered.
                if (destroyed) {
                    result = "com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (IOException e) {
                result = "com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent response = new Intent(result);
        response.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME", filename);
        response.putExtra("com.dranelix.LaguSeventeenOffline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
