package com.dranelix.LaguSeventeenOffline;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows: after launch, and
 * after tapping the first track.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        Audio558984 screen = host.launch();
        System.out.println(Host.screen(screen));
        Host.row(screen, 0).itemView.performClick();
        host.play(1500);
        System.out.println(Host.screen(screen));
    }

    public static void main(String[] args) {
        JUnitCore.main(Start.class.getName());
    }
}
