/*
 * Checks the playlist screen itself. On first start it builds and saves the playlist file from the
 * resource arrays, and later starts read that file back. The tests also cover the control colours
 * and indicator tints, the share text, the refresh progress view, reloading after a restart, and
 * the go-to-current-track toast. Each test launches through Host and reads the screen through
 * Host.screen and Host.text.
 */
package com.dranelix.LaguSeventeenOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The screen's frame and list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    @Test
    public void firstStartExpandsAndSavesTheArraysThenLaterStartsLoadTheSavedFile() throws IOException {
        Audio558984 screen = host.launch();
        assertEquals("Playlist", screen.getTitle().toString());
        assertTrue(Host.screen(screen).contains("Middle Tone - Two seconds at 440 Hz"));
        // PlaybackTest's load intent reads this same file name.
        File saved = screen.getFileStreamPath("Audio558984_playlist.json");
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio558984_PlaylistManager.getStatus(screen));

        host.controller.pause().stop().destroy();
        host.run();
        // The hand-written file has a current timestamp, so it is not stale. Seeing By Hand and
        // not Middle Tone proves the next launch loaded the file rather than rebuilding from the
        // arrays.
        try (FileWriter out = new FileWriter(saved)) {
            out.write("{\"id\": \"Audio558984/playlist_0\", \"timestamp\": " + System.currentTimeMillis()
                    + ", \"tracks\": [{\"title\": \"By Hand\", \"uri\": \"low_tone.wav\", \"type\": \"asset\"}]}");
        }
        String shown = Host.screen(host.launch());
        assertTrue(shown, shown.contains("By Hand"));
        assertFalse(shown, shown.contains("Middle Tone"));
    }

    @Test
    public void controlsTakeTheThemeColoursAndIndicatorsShowTheirState() {
        Audio558984 screen = host.launch();
        int primary = ContextCompat.getColor(screen, R.color.primary);
        assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The shuffle tint colour must change once the indicator is switched on.
        int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        shuffle.performClick();
        assertNotEquals(off, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
    }

    @Test
    public void shareSendsTheScreenTitleWithNothingPlayingAndATrackLabelFromItsMenu() {
        Audio558984 screen = host.launch();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, share uses the screen title. Context group 4 on row 2 shares that
        // row's title instead.
        assertEquals("Listening to Playlist", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(Host.contextAction(screen, 2, 4));
        assertEquals("Listening to High Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Host.row(screen, 1).itemView.performClick();
        host.play(500);
        // Once a track plays, the menu share uses the playing track's title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Middle Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsProgressUntilTheExpansionArrives() {
        Audio558984 screen = host.launch();
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Refresh keeps the action view expanded while the playlist is rebuilt. It collapses once
        // the expansion result arrives and the status is SAVED.
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio558984_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aRestartReloadsTheSavedPlaylist() throws IOException {
        Audio558984 screen = host.launch();
        // The screen is only stopped, not destroyed, so restart and resume must pick up the
        // playlist written in between.
        host.controller.pause().stop();
        host.run();
        host.writePlaylist("{\"title\": \"Written Later\", \"uri\": \"low_tone.wav\", \"type\": \"asset\"}");
        host.controller.restart().resume();
        host.run();
        assertTrue(Host.screen(screen).contains("Written Later"));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        Audio558984 screen = host.launch();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With no track selected, the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
