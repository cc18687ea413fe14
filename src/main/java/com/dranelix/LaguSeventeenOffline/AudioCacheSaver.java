package com.dranelix.LaguSeventeenOffline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the files folder, and broadcasts SAVED,
 * CANCELLED or ERROR with the FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends CacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent response = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        response.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
