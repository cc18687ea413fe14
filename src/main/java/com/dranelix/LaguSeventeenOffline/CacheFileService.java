package com.dranelix.LaguSeventeenOffline;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

/**
 * A worker on a cache file: the loader, the saver and the updater. Being stopped while it works
 * counts as a cancel.
 */
abstract class CacheFileService extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread while the work runs on the service's
     * worker thread, which reads this flag.
     */
    volatile boolean destroyed;

    CacheFileService(String name) {
        super(name);
    }

    /**
     * For the workers that the cache service starts as foreground services.
     */
    void startInForeground() {
        // A foreground service must show a notification; this one is posted on the "audio_cache"
        // channel.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
