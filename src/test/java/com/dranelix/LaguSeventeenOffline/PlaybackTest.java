/*
 * Drives the playlist screen and AudioService through a shared Host. Each test launches the
 * screen, acts on rows, buttons or menu items, and calls host.run or host.play before reading the
 * screen text and the service state. The tests cover starting from a row or from a service intent,
 * pause and resume, stop, next and previous, seeking, shuffle and repeat modes kept across
 * restarts, and a track that cannot play. The last test calls Playlist.advance and previous
 * directly.
 */
package com.dranelix.LaguSeventeenOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

/**
 * Playback and transport.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Host here.
     */
    private final Host host = new Host();

    private String title(Audio558984 screen) {
        return Host.text(screen, R.id.track_title);
    }

    /**
     * Calls host.run after every click, so each assertion that follows a click comes after that
     * step.
     */
    private void click(Audio558984 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Audio558984 screen = host.launch();
        Host.row(screen, 1).itemView.performClick();
        // At 1200 ms into the two-second track, the current time shows 0:01 and the total shows
        // 0:02, and the seek bar reads in milliseconds, so its progress is at least 1000.
        host.play(1200);
        assertEquals("Middle Tone", title(screen));
        assertEquals("0:02", Host.text(screen, R.id.time_total));
        assertEquals("0:01", Host.text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The foreground notification's content intent must reopen this screen and carry
        // fromNotification set to true.
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio558984.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesNotHoldLoadsItThenPlays() {
        host.launch();
        // With the screen destroyed and the service playlist set to null, the play intent below
        // has to load the playlist through its pending load intent before track 2, High Tone, can
        // play.
        host.controller.pause().stop().destroy();
        host.run();
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(null);
        Intent play = new Intent(Host.PREFIX + "audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(Host.PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(Host.PREFIX + "extra.PLAYLIST_ID", "Audio558984/playlist_0");
        play.putExtra(Host.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio558984_PlaylistManager.createLoadIntent(host.app, "Audio558984_playlist.json"), 0));
        // Calls onStartCommand directly, as the system would when delivering the intent.
        service.onStartCommand(play, 0, 1);
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("High Tone", service.getTrackTitle());
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopClearsTheTitle() {
        Audio558984 screen = host.launch();
        Host.row(screen, 0).itemView.performClick();
        host.play(500);
        click(screen, R.id.pause);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused, the current time view changes visibility as time passes, so its visibility
        // after another 500 ms differs from the value read before.
        host.play(500);
        assertNotEquals(before, time.getVisibility());

        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Low Tone", title(screen));
        // Resuming playback leaves the time view visible again.
        assertEquals(View.VISIBLE, time.getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track selected", title(screen));
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndSeekMovesThePlayer() {
        Audio558984 screen = host.launch();
        Host.row(screen, 0).itemView.performClick();
        host.run();
        click(screen, R.id.next);
        assertEquals("Middle Tone", title(screen));
        click(screen, R.id.next);
        assertEquals("High Tone", title(screen));
        click(screen, R.id.prev);
        assertEquals("Middle Tone", title(screen));
        host.play(200);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Passing fromUser as true makes the change count as a user drag. A position of 1500 ms
        // moves the service to 1500 and shows 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, host.service(AudioService.class).getPosition());
        assertEquals("0:01", Host.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleOrdersNextAndIsKeptAcrossRestarts() {
        Audio558984 screen = host.launch();
        click(screen, R.id.indicator_shuffle);
        AudioService service = host.service(AudioService.class);
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The row at the first shuffle position is played, so next must move to the title at the
        // second shuffle position, not to the next row.
        int first = playlist.shuffleOrder.get(0);
        Host.row(screen, first).itemView.performClick();
        host.run();
        click(screen, R.id.next);
        assertEquals(playlist.getItem(playlist.shuffleOrder.get(1)).title, title(screen));

        // After the screen is destroyed and relaunched, the service still reports SHUFFLE, so the
        // mode survives the restart.
        host.controller.pause().stop().destroy();
        host.run();
        screen = host.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatOneReplaysRepeatAllWrapsAndOffStopsAtTheEnd() {
        Audio558984 screen = host.launch();
        AudioService service = host.service(AudioService.class);
        // Each indicator click moves the repeat mode one step: here to ONE_TRACK, then ALL_TRACKS,
        // then OFF.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Host.row(screen, 2).itemView.performClick();
        // Row 2 is the last track. 2500 ms is meant to run past its end, and under ONE_TRACK the
        // same track keeps playing.
        host.play(2500);
        assertEquals("High Tone", title(screen));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Under ALL_TRACKS, the end of the last track wraps to row 0, Low Tone.
        host.play(2000);
        assertEquals("Low Tone", title(screen));

        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        Host.row(screen, 2).itemView.performClick();
        // Under OFF, the end of the last track stops playback and clears the title.
        host.play(2500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track selected", title(screen));

        host.controller.pause().stop().destroy();
        host.run();
        host.launch();
        // A repeat mode chosen from the menu must still hold after the next destroy and relaunch.
        shadowOf(host.controller.get()).clickMenuItem(R.id.repeat_mode_all);
        host.controller.pause().stop().destroy();
        host.run();
        host.launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void anUnplayableTrackReportsItsErrorInTheTitle() throws IOException {
        Audio558984 screen = host.launch();
        host.controller.pause().stop().destroy();
        host.run();
        // The only track names an asset file that does not exist, so playing it must put the error
        // text in the title.
        host.writePlaylist("{\"title\": \"Missing\", \"uri\": \"missing.wav\", \"type\": \"asset\"}");
        screen = host.launch();
        Host.row(screen, 0).itemView.performClick();
        host.run();
        assertEquals("Unable to play Missing", title(screen));
    }

    @Test
    public void advanceFollowsTheRepeatModeAndTheShuffleOrder() {
        host.launch();
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        // Index 2 is the last of three tracks. OFF with TRACK_ENDED refuses to advance. ONE_TRACK
        // with TRACK_ENDED stays on 2, but a MANUAL advance under ONE_TRACK is refused. ALL_TRACKS
        // wraps 2 to 0, and previous wraps 0 back to 2.
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(false, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(false, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [2, 0, 1], index 0 sits at position 1, so advance gives index 1 at position
        // 2. Under ALL_TRACKS the next advance wraps to position 0, which is index 2. Then, under
        // OFF, previous from position 0 is refused.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(0);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(false, playlist.previous());
    }
}
