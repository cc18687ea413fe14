package com.dranelix.LaguSeventeenOffline;

/**
 * How the player gets remote audio: STREAM plays it from its URL while it arrives.
 */
enum PlayerType {
    /**
     * This is the type's only value.
     */
    STREAM
}
