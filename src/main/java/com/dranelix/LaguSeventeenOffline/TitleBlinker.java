package com.dranelix.LaguSeventeenOffline;

import android.os.Handler;

/**
 * Runs a toggle every interval while running, so the current time blinks while playback is
 * paused. The owner starts it by posting runnable and setting running; stop ends it.
 */
class TitleBlinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    volatile boolean running;
    final Runnable runnable;

    TitleBlinker(final Runnable toggle) {
        runnable = new Runnable() {
            public void run() {
                // The flag is checked on each tick, so clearing it ends the loop even if a post
                // slips past removeCallbacks.
                if (running) {
                    toggle.run();
                    // At 500 ms the toggle runs twice a second.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        // Cleared before removing, so a tick already under way does not post itself again.
        running = false;
        handler.removeCallbacks(runnable);
    }
}
