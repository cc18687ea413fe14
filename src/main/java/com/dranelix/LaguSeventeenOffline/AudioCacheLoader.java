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
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                map.readFrom(file);
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent response = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        response.putExtra(PREFIX + "extra.FILENAME", filename);
        response.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
