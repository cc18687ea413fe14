package com.dranelix.LaguSeventeenOffline;

/**
 * Told of every status change of a cache map's items.
 */
interface CacheStatusListener {
    /**
     * The key is the track's URI, as in the cache map.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
