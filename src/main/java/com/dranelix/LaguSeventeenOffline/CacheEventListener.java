package com.dranelix.LaguSeventeenOffline;

/**
 * A party that follows the audio cache's events: the cache service, and the client a screen keeps.
 */
interface CacheEventListener {
}
