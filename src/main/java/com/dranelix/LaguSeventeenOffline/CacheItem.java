package com.dranelix.LaguSeventeenOffline;

/**
 * One entry of an audio cache map: a track's URI as key, the path of its file, its status, whether
 * its file is kept (pinned) and its download priority.
 */
class CacheItem {
    enum CacheStatus {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * One shared instance is returned by every empty() call, so setting its fields would change it
     * for all callers.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    final String key;
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    boolean pinned;
    int priority;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
