/*
 * Persists a registered audio cache from a background intent service started in the foreground: it
 * looks up the map AudioCacheService holds under the FILENAME extra, writes it to the file of that
 * name in the app's files folder, and broadcasts the outcome locally with the filename.
 */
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
        String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a name with no registered map reports ERROR without touching
        // any file.
        String result = "com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.ERROR";
        // The destroyed check comes before the write, so when it is set nothing is written.
        if (destroyed) {
            result = "com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                result = "com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent response = new Intent(result);
        response.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
