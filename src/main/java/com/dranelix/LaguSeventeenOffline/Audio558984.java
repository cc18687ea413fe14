/*
 * Drives a screen that lists a playlist of audio tracks and controls playback of it through a
 * bound playback service, while a second bound cache service tracks which tracks are downloaded,
 * queued or playing. The playlist is either built directly from resource arrays or obtained from a
 * playlist manager service, whose result arrives as a local broadcast to PlaylistManagerReceiver.
 * Button, list and menu actions mostly become intents sent to the playback service, and the
 * service reports back through broadcasts that AudioServiceReceiver turns into seek bar, title and
 * play/pause updates. onStart binds both services and registers the receivers, and onStop undoes
 * all of it, so service callbacks and broadcasts reach the screen only between those two calls.
 * Setting a track as ringtone, notification or alarm sound goes through a permission round-trip
 * that carries its request code and list position in shared fields until the result returns.
 */
package com.dranelix.LaguSeventeenOffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item click and
 * item context menu listener, so list taps end in playTrackAt and long presses end in
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio558984 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter
        .ItemContextMenuListener {

    /**
     * Position of this class in the activity_000_classes array, found in onCreate by matching the
     * fully qualified class name; stays -1 when no entry matches, and is passed to
     * ResourceNames.getTitle when share text needs the screen title as a fallback.
     */
    int activityIndex = -1;
    private Playlist playlist;
    /**
     * Holds the sound-type request code (1, 2 or 3) across the asynchronous permission or settings
     * round-trip; -1 means nothing is pending, and every outcome path resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the track to be set as a sound, kept alongside pendingRequestCode and read
     * back by onRequestPermissionsResult and onActivityResult; -1 means no pending position.
     */
    private int pendingTrackPosition = -1;
    /**
     * Looked up again on every updatePlaybackUi call and set to null in onStop, so the progress
     * updater and broadcast handlers only touch it while the screen is started.
     */
    private SeekBar seekBar;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * A single Toast is created lazily and reused, so repeated shuffle or repeat toggles replace
     * the shown text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls: play, pause, previous, next, the time labels and the title, and
     * the shuffle or repeat indicator when its mode is on; applyThemeColors may replace the
     * initial value from the toolbar theme.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors starts
     * it equal to normalColor and then blends it with the toolbar theme when one resolves.
     */
    private int accentColor = -536870913;
    /**
     * Background color for the music controls bar, taken from the toolbar swatch primary color in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    /**
     * Obtained in onCreate and required by onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before either.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the playback connection delivers its binder; it is kept after a disconnect and
     * cleared only in onDestroy, so most code null-checks it rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected has run for the playback connection; onStop uses it to
     * decide whether unbindService is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not issue a second bind while the first
     * connection is still pending; cleared again in onStop.
     */
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing; several
     * handlers compare it with the no_track string to decide whether the title may be overwritten,
     * and it is saved in the instance state.
     */
    private String statusText;
    /**
     * Set when the non-configuration instance is retained across a configuration change.
     */
    private boolean wasRetained;
    /**
     * True while the track info dialog is shown; onPrepareDialog fills the dialog only when it is
     * set, and onSaveInstanceState saves the dialog scroll position only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps its refresh item; it is set only for playlists the manager
     * can expand, and survives recreation through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can replay it once the refresh item is available.
     */
    private boolean progressRefreshing;
    private MenuItem refreshMenuItem;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask playlistSyncTask;
    private CacheEventListener cacheClient;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by the blinker runnable on each run, so the current-time label alternates between
     * shown and hidden while playback is paused.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from track info callbacks run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * When true and no specific autoplay track is set, the first track (index 0) is played once
     * both the playlist and the playback service are available.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; consumed by whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and the service, then
     * reset to -1 so the track is not restarted on a later reconnection.
     */
    private int autoPlayTrack = -1;

    /**
     * True when Playlist.exists reports a stored playlist; selects between the manager load and
     * expand path and the direct build from resource arrays, and controls saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private static boolean resumeOnStart = true;

    /**
     * Shared by all instances and consulted by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Builds the analytics event name; "Audio".toLowerCase() gives "audio", so the result is
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the playback service when the bind completes and reconciles the service's playlist
     * with this screen's playlist before honouring any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, so the activity calls the
            // service directly; the result can still be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the seek bar, times and title reflect
            // whatever the service is already doing when the screen reconnects.
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service playing this same playlist is shown by making the current-time
                // label blink.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases: a service with no playlist or an empty one is given this
                    // screen's playlist without autoplay; a service already holding a matching
                    // playlist keeps its own instance, which this screen and the adapter then
                    // share so both see the service's current index and shuffle order; a service
                    // playing some other playlist is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the launching intent takes precedence over the
                    // generic pending autoplay; both flags are cleared after one use, so a later
                    // reconnection does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are refreshed last, after the playlist may have been replaced, and
            // the saved preference wins over playlist or service state inside getShuffleMode and
            // getRepeatMode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, so later calls
            // still null-check it rather than relying on this flag.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, makes sure it works on the shared "audio_cache.dat" cache, asks
     * it to merge this screen's own cache file, and then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            AudioCacheService service = audioCacheService;
            // Cases: a cache already open under the shared name is kept as is; a cache open with a
            // null or empty filename gets selectCache with true; a cache open under another
            // filename is registered and released before the shared one is selected; with no cache
            // open at all, the shared cache is selected with false.
            if (service.currentCache != null) {
                if (!"audio_cache.dat".equals(service.currentFilename)) {
                    if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                        service.selectCache("audio_cache.dat", true);
                    } else {
                        // store the current cache before switching to the shared one
                        AudioCacheService.registerCache(service.currentFilename, service.currentCache);
                        service.releaseCache(service.currentFilename);
                        service.selectCache("audio_cache.dat", false);
                    }
                }
            } else {
                service.selectCache("audio_cache.dat", false);
            }
            AudioCacheService mergeService = audioCacheService;
            // Unless this screen's own cache file has been marked as not found, or is the one now
            // in use, AudioCacheLoader is started for it with MERGE_AND_DELETE set to true.
            if (!AudioCacheService.isMarkedNotFound(mergeService, "Audio558984_cache.dat")
                    && !"Audio558984_cache.dat".equals(mergeService.currentFilename)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME", "Audio558984_cache.dat");
                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // Runs only after a cache has been selected, so the sync compares the playlist against
            // the shared cache.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its reference; only the bound flag and cacheClient are
            // reset.
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * Inflated once in onCreateDialog for the track info dialog and then filled by onPrepareDialog
     * each time that dialog is shown; onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;

    /**
     * Dialog scroll offset, saved in onSaveInstanceState while the dialog is shown and applied by
     * a posted scrollTo in onPrepareDialog after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Content of the track info dialog, filled by showTrackInfo and restored from the instance
     * state in onCreate, so a recreated screen can show the dialog again without fetching
     * anything.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched: set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, cleared when the result arrives or the fetch is
     * canceled, and saved across recreation as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch, kept so that canceling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream URI by isDifferentFromLastHtml and saved under
     * STATE_LAST_BAD7_HTML; volatile makes a write by one thread visible to reads on another.
     */
    volatile String lastHtml;

    /**
     * Each run shows or hides the current-time label according to titleBlinkVisible and then flips
     * the flag, so successive runs alternate; a null label makes the run a no-op.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Reads the service position once a second while the service plays and pushes it to the seek
     * bar and the current-time label. It reposts itself only while isPlaying is true, so it stops
     * by itself after a pause or stop and is restarted by updatePlaybackUi. A position of -1 means
     * the service has none, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from the item's fields. A title gets the non-empty ones of album, artist
     * and year in parentheses, separated by ", ", and the URI appended after a space when the item
     * is shareable. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)". Without a title the label is the URI alone, and for a null item it is empty; either
     * way the result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String uri = audioItem.uri;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += uri;
                }
                label = title;
            } else if (uri != null && uri.length() > 0) {
                label = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Gets the storage write permission, then sets the sound. When the permission is missing, it
     * either shows a rationale dialog whose OK button triggers the request, or requests directly,
     * and returns; onRequestPermissionsResult finishes the job with the stored position. When the
     * permission is already granted, it dispatches at once and clears the pending fields.
     */
    private void requestAndSetSound(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before, which is when the explanation
            // dialog is shown first.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals requestCode at this point, so
                                // onRequestPermissionsResult receives the same sound-type code.
                                ActivityCompat.requestPermissions(Audio558984.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending fields, so a later permission
                                // result cannot act on a stale list position.
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            } else {
                // The grant result comes back through onRequestPermissionsResult, which reads
                // pendingTrackPosition as the item position.
                ActivityCompat.requestPermissions(Audio558984.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }
        // Request codes 1, 2 and 3 select ringtone, notification and alarm respectively; any other
        // code sets nothing but still clears the pending fields.
        switch (requestCode) {
            case REQUEST_RINGTONE_FILE_PERMISSION:
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_FILE_PERMISSION:
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_FILE_PERMISSION:
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, passing the maximum age
     * in milliseconds; callers pass 86400000 (24 h) or 0. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.action.LOAD", null, this,
                Audio558984_PlaylistManager.class);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME", "Audio558984_playlist.json");
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the track info task listeners with the fetched metadata. The fetch bookkeeping is
     * cleared first so a later cancel of the progress dialog has nothing to stop; the dialog work
     * is posted to the main-thread handler so it runs on the UI thread whichever thread the
     * callback arrives on.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String statusLines = "";
                    // TrackMetadata.empty() is compared by identity, so only the empty instance
                    // itself counts as "no metadata". The title gets the metadata description
                    // after a blank line, built from two line separators.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String paragraphSeparator = lineSeparator + lineSeparator;
                        trackInfoTitle = audioItem.title;
                        String description = trackMetadata.getDescription();
                        if (description.length() > 0) {
                            trackInfoTitle += paragraphSeparator + description;
                        }
                        // Live streams also get status lines, one each for online or offline
                        // state, current versus total listeners, peak listeners, maximum listeners
                        // and bitrate; the last line has no trailing separator.
                        if (audioItem.type.isLiveStream()) {
                            statusLines += getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    lineSeparator;
                            statusLines += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
                                    trackMetadata.totalListeners) + lineSeparator;
                            statusLines += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator;
                            statusLines += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator;
                            statusLines += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                        }
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = statusLines;
                    // Artist, album and year are cleared on every show so values from an earlier
                    // track cannot linger; onPrepareDialog hides any section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the dialog
                    // views only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist. When both shuffle,
     * the service copies this playlist's shuffle order if the sizes agree or the service list is
     * empty, so both walk tracks in the same order; otherwise the service reshuffles on its own.
     * Example: 10 local items with a 10-entry order and 10 service items copies, but 12 service
     * items reshuffles. The mode name is then saved and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedShuffleOrder = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist
                                .items.size()) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            copiedShuffleOrder = true;
                        }
                    }
                }
                if (!copiedShuffleOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The saved name overrides playlist and service state in getShuffleMode from now
                // on, because that getter consults preferences first.
                editor.putString(STATE_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with normalColor and keeps its current drawable; SEQUENTIAL and
     * any other mode reset the shuffle drawable and tint it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first, then mirrors it into this playlist, updates the
     * indicator, saves the name under REPEAT_MODE and shows the toast when the text is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in accentColor; ONE_TRACK switches to the
     * repeat-one icon; ALL_TRACKS uses the plain icon; the last two both end up tinted with
     * normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves both buttons, so it must branch on the button value; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener
            cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * True only for a non-null URI that differs from lastHtml, so a null URI is never treated as
     * new.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return (uri != null && !uri.equals(lastHtml));
    }

    /**
     * On OK, opens the system screen where the user can allow this package to write system
     * settings, expecting a REQUEST_WRITE_SETTINGS result; onActivityResult re-checks the
     * permission and continues with the stored request code and position. Cancel or dismissal
     * clears them.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranelix.LaguSeventeenOffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {


            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * A primaryColor of -1 means "derive normalColor from the toolbar theme", which happens only
     * when a toolbar theme resolves; otherwise the argument becomes normalColor. accentColor
     * starts equal to normalColor and is blended with the theme when one resolves. The shuffle and
     * repeat indicators are reset to accentColor here regardless of mode, and updateShuffleIcon
     * and updateRepeatIcon set the mode-dependent tint.
     */
    private void applyThemeColors(int primaryColor) {
        //compute some default colours
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
            }
        } else {
            normalColor = primaryColor;
        }
        accentColor = normalColor;
        int themeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, themeResId), normalColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView playProgress = findViewById(R.id.time_current);
        if (playProgress != null) {
            playProgress.setTextColor(normalColor);
        }
        ImageView prevTrack = findViewById(R.id.prev);
        if (prevTrack != null) {
            prevTrack.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextTrack = findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView toggleShuffle = findViewById(R.id.indicator_shuffle);
        if (toggleShuffle != null) {
            toggleShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView toggleRepeat = findViewById(R.id.indicator_repeat);
        if (toggleRepeat != null) {
            toggleRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playRemaining = findViewById(R.id.time_total);
        if (playRemaining != null) {
            playRemaining.setTextColor(normalColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and (for ringtones only) the device has a phone radio; each
     * failure shows its own toast. On success SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type, and reports back through the RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setSoundFromItem(int rowId, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An index the playlist rejects, such as -1 after the pending fields were cleared,
                // leaves audioItem null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(rowId)) {
                    audioItem = playlist.getItem(rowId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranelix.LaguSeventeenOffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dranelix.LaguSeventeenOffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranelix.LaguSeventeenOffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the position as current in this playlist, then reads the item from the adapter's
     * playlist. Only when an item and the service both exist does it hand the playlist to the
     * service and send a play intent with TRACK_INDEX; otherwise nothing beyond the index change
     * happens.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When the service is not yet bound, the same play intent is used to bind; the UI then
            // refreshes from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; every caller
     * in this class passes one of the three supported types.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with no_track
     * still see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it
     * afterwards. A bare playlist with key "Audio558984/playlist_0", the current modes and this
     * class as owner is registered with the manager first, and the resource IDs travel in the
     * intent. Refresh progress is shown until a PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.action.EXPAND", null, context,
                Audio558984_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = "Audio558984" + "/playlist" + "_0";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist pendingPlaylist = builder.build();
        Audio558984_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio558984_track_files);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio558984_track_titles);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio558984_track_descriptions);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio558984_track_types);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME", "Audio558984_playlist.json");
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches an adapter on first use, or gives the existing adapter the current playlist, then
     * restores the scroll position and restarts the cache sync. With a playlist and the service
     * present it handles pending autoplay: the requested track, or index 0 when only
     * autoPlayPending is set, plays when the service is preparing, or is paused on a different
     * playlist. The request is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        startCacheSync();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Computed before deciding, so a service paused on this same playlist is left
                    // paused instead of being restarted from the requested track.
                    boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !alreadyPlaying)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !alreadyPlaying)) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * cancel(true) stops the previous task between items, since its loop checks isCancelled; the
     * new task gets the activity reference before execute runs doInBackground on a worker thread.
     */
    private void startCacheSync() {
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
        }
        playlistSyncTask = new CacheSyncTask();
        playlistSyncTask.activity = this;
        playlistSyncTask.execute();
    }

    /**
     * A named preferences file holding the repeat and shuffle modes, separate from the
     * activity-private getPreferences file used for the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dranelix.LaguSeventeenOffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Whenever the preferences object exists, getSavedRepeatMode returns a mode (OFF by default),
     * so the playlist, service and OFF fallbacks apply only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the saved preference, defaulting to SEQUENTIAL, wins;
     * playlist, service and SEQUENTIAL are used only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string comes from RepeatMode.name() in setRepeatMode; valueOf throws
     * IllegalArgumentException for any name that is not a constant of the enum.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String name;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            name = prefs.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String name;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            name = prefs.getString(STATE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Reads the saved first-visible index (0 when absent) from the activity-private preferences
     * and scrolls the list there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (-1), together
     * with the playlist's playback state and current index when a playlist exists.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a playlist both exist and the playlist matches the service's
     * playlist; most controls use this to tell whether the service is playing this screen's list
     * or another one.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playing = (playlist.matches(servicePlaylist));
            }
        }
        return playing;
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so writing is treated as
     * allowed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null telephony manager counts as having a radio; otherwise PHONE_TYPE_NONE means none, and
     * then the ringtone menu entry is hidden and setSoundFromItem refuses ringtones.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view while the manager works; before the menu exists,
     * progressRefreshing records the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        } else {
            // the menu is not ready yet; start the progress once it is
            progressRefreshing = true;
        }
    }

    /**
     * Clears progressRefreshing even without a menu item, so a pending request is not replayed
     * after the work has finished.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio558984_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Two branches. When the service plays this playlist, the seek bar is enabled and sized to the
     * duration, the title, position and total time are shown, the progress updater starts if
     * playing, and a seek listener is installed. Otherwise everything is reset to zero times and
     * the no_track title, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is overwritten only when nothing meaningful is shown yet, so
                    // now-playing text set by broadcasts is not replaced by the plain track title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0 and 0:00; the same rule
                    // applies to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only drags by the user seek; programmatic setProgress calls report fromUser
                    // as false, so updates from the service do not feed back into seekTo.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeking happens only when the service is playing this playlist,
                                // but the label follows the thumb either way.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button is shown only when playback is running and the service's playlist matches
     * this one; in every other case the play button is shown. Example: a service playing another
     * screen's playlist leaves play visible here even though audio is playing.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean inList = false;
        if (isPlaying) {
            inList = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (inList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (inList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the current playlist to the manager and starts its SAVE action; the PLAYLIST_SAVED
     * broadcast that follows needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.action.SAVE", null, this,
                Audio558984_PlaylistManager.class);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.FILENAME", "Audio558984_playlist.json");
        Audio558984_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the label visible after stopping, so playback never resumes with the time hidden
     * mid-blink; without a label view nothing happens.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag prevents a second post of the blink runnable; the first toggle happens
     * after the blinker's interval.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Both callers have already assigned newPlaylist to the playlist field, so this
                // tells whether the service already holds that very playlist; if it does, no index
                // search is needed.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated playlist is left untouched, and setPlaylist
                    // below is skipped by the return.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the item there is still the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // by equals and then by case-insensitive URI. Example: the service is at index
                    // 3 but that slot now holds another track, and the playing item is found at
                    // index 5, so the new playlist is set to 5. When nothing is found, -1 fails
                    // isValidIndex and the index is left unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            //check new playlist for item equality
                            if (newPlaylist.items != null) {
                                for (int j = 0, n = newPlaylist.items.size(); j < n; j++) {
                                    if (currentItem.equals(newPlaylist.items.get(j))) {
                                        index = j;
                                        break;
                                    }
                                }
                            }
                            //check new playlist for URI equality
                            if (index == -1) {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    for (int j = 0, n = newPlaylist.items.size(); j < n; j++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
                                            index = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the adapter shows
                // the same playing or paused status.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, or when its playlist equals or matches the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the list position as its item ID and an action group as its group ID;
     * onContextItemSelected reads both back. Pause and stop appear only when the service plays
     * this playlist at a playable position, offline entries only for downloadable non-live items,
     * and cancel-download and clear-priority only when the respective service is bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                    menu.add(GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                    if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
                        menu.add(GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                        menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(GROUP_PLAY_TRACK_STREAMING, position, 0, R.string.audio_context_menu_play_streaming);
                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                        menu.add(GROUP_ADD_FOR_OFFLINE_PLAY, position, 0, R.string.audio_context_menu_play_offline);
                        menu.add(GROUP_ADD_FOR_OFFLINE_STAY, position, 0, R.string.audio_context_menu_save_offline);
                    }
                    if (audioCacheService != null) {
                        menu.add(GROUP_CANCEL_CACHE_DOWNLOADS, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    menu.add(GROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
                    if (audioService != null) {
                        menu.add(GROUP_CLEAR_PRIORITY, position, 0, R.string.audio_context_menu_clear_priority);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Sound and share entries are added even when the item is null; setSoundFromItem
                // and the share handler report the missing item with a toast.
                if (ringtoneMenuEnabled) {
                    if (hasPhoneRadio()) {
                        menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item with its cache entry on a worker thread. Pinned entries whose
     * file is gone are unpinned, unpinned downloaded entries are pinned or reset to NONE depending
     * on whether the file exists, queued entries are re-enqueued when downloading is possible, and
     * playing-state statuses are brought in line with the service. It returns whether anything
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio558984 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage also counts as mounted, since the checks below only test
                // whether files exist.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean canDownload = NetworkUtil.canDownload();
                if (activity.audioService != null) {
                    AudioItem currentTrack = null;
                    // When this playlist is not the service's, the empty item takes the current
                    // track's place; its match result never matters, because both later uses also
                    // require isPlaying.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // The cancel check runs before each item, so cancel(true) from startCacheSync
                    // or onStop stops the loop between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean isCurrentTrack = false;
                            String uri = audioItem.uri;
                            if (currentTrack != null && audioItem.uri != null && currentTrack.uri != null) {
                                // Both URIs are normalized and then compared ignoring case, so
                                // equivalent spellings of one URI count as the current track.
                                String itemUri = AudioItem.normalizeUri(audioItem.uri);
                                String normalizedCurrent = AudioItem.normalizeUri(currentTrack.uri);
                                isCurrentTrack = itemUri.equalsIgnoreCase(normalizedCurrent);
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only when storage is mounted, its
                                // key is non-empty and the file at the key's path exists; any
                                // other case unpins it.
                                if (cacheItem.pinned) {
                                    boolean hasFile = false;
                                    if (mounted) {
                                        if (activity.audioCacheService != null && cacheItem.key != null) {
                                            if (cacheItem.key.length() > 0) {
                                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.key));
                                                hasFile = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when its file exists
                                    // and reset to NONE when it does not; both outcomes count as a
                                    // change.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean hasFile = false;
                                        if (mounted) {
                                            if (activity.audioCacheService != null && cacheItem.key != null) {
                                                if (cacheItem.key.length() > 0) {
                                                    File file = new File(activity.audioCacheService.getItemPath(cacheItem.key));
                                                    hasFile = file.exists();
                                                }
                                            }
                                        }
                                        if (hasFile) {
                                            activity.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED entry is handed to the download queue again only when
                                // downloads are currently possible and the item is downloadable
                                // and not a live stream.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isPlaying || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused; other service states leave the status as it is.
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file and pin checks run; queued
                    // downloads and playing-state statuses are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean hasFile = false;
                                    if (mounted) {
                                        if (activity.audioCacheService != null && cacheItem.key != null) {
                                            if (cacheItem.key.length() > 0) {
                                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.key));
                                                hasFile = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    boolean hasFile = false;
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (mounted) {
                                            if (activity.audioCacheService != null && cacheItem.key != null) {
                                                if (cacheItem.key.length() > 0) {
                                                    File file = new File(activity.audioCacheService.getItemPath(cacheItem.key));
                                                    hasFile = file.exists();
                                                }
                                            }
                                        }
                                        if (hasFile) {
                                            activity.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            if (!isCancelled()) {
                if ((Boolean) changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, carry the saved modes into it, sync it into the service and redraw; NOT_LOADED
     * starts an expansion from the resource arrays; ERROR hides refresh progress when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is reassigned, so it tells whether the
                // service held nothing or the old playlist, in which case the service is switched
                // to the new one below.
                boolean replacedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .matches(playlist));
                // The modes are read before the swap so the new playlist inherits the screen's
                // current settings instead of whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio558984_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (replacedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the new playlist is in place, the controls are refreshed and a paused
                    // service playing it makes the time label blink.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built from the resource arrays; the
                // EXPANDED broadcast then arrives at the branch below.
                expandPlaylist();
            } else if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for LOADED, without saving or refreshing the controls,
                // followed by hiding the refresh progress that expandPlaylist showed.
                boolean replacedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio558984_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replacedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra holds an enum constant name; valueOf throws
                    // IllegalArgumentException for an unknown one. Only ERROR_EXPANDING hides the
                    // refresh progress, other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranelix.LaguSeventeenOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dranelix.LaguSeventeenOffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playback service broadcasts into UI updates, but only while the service is playing
     * this screen's playlist, so playback started from another screen does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            String stateValue = null;
            if ("com.dranelix.LaguSeventeenOffline.broadcast.STATE_CHANGED".equals(action)) {
                stateValue = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.STATE");
                intent.getIntExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Playing refreshes the whole playback UI, which also restarts the progress
                    // updater; Preparing shows the new title with a zero position; Paused shows
                    // the play button and starts blinking; Stopped resets the position and clears
                    // the title unless it already shows no_track.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranelix.LaguSeventeenOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.dranelix.LaguSeventeenOffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dranelix.LaguSeventeenOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no_track string. While the service is stopped,
                // a non-empty text is replaced by an empty title unless the title already shows
                // no_track, matching what the Stopped state handler leaves behind.
                String nowPlaying = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null) {
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dranelix.LaguSeventeenOffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dranelix.LaguSeventeenOffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.ERROR_MESSAGE");
                // A service error message replaces the title; a missing message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Returning from the write-settings screen: when writing is now allowed and a request is
     * pending, requestAndSetSound continues and may still ask for the storage permission;
     * otherwise the pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackPosition != -1) {
                            requestAndSetSound(pendingRequestCode, pendingTrackPosition);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID is the list position chosen in onCreateItemContextMenu, and the group ID
        // selects the action; -1 and unknown groups go to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The fetch itself starts in onPrepareDialog for the progress dialog,
                            // which reads pendingTrackItem; it must be set before showDialog.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Sound entries first need permission to write system settings; without it
                        // the settings round-trip runs before the storage permission is checked.
                        if (canWriteSystemSettings()) {
                            requestAndSetSound(REQUEST_RINGTONE_FILE_PERMISSION, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_RINGTONE_FILE_PERMISSION, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestAndSetSound(REQUEST_NOTIFICATION_FILE_PERMISSION, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_NOTIFICATION_FILE_PERMISSION, position);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestAndSetSound(REQUEST_ALARM_FILE_PERMISSION, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_ALARM_FILE_PERMISSION, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = buildTrackLabel(audioItem);
                                // When the label is empty, the screen title from the
                                // activity_000_classes position is used in the listening_to string
                                // instead.
                                if (msg.length() == 0) {
                                    String title = ResourceNames.getTitle(this, activityIndex);
                                    msg = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads the track and plays it when the download completes. A play intent for
                // AudioService carries the index, player type 0, the playlist ID, the manager
                // prefix, the title and a PendingIntent that reloads the playlist; it is wrapped
                // in a PendingIntent handed to the cache service, or to its DOWNLOAD action with
                // AUTOPLAY set when the service is not bound.
                case GROUP_ADD_FOR_OFFLINE_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Separate request codes from RequestCodes.next() keep the load
                                // and play PendingIntents distinct, since PendingIntents that
                                // differ only in extras but share a request code would be treated
                                // as the same one.
                                int requestCode = RequestCodes.next();
                                Playlist playlistForService = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("com.dranelix.LaguSeventeenOffline.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYER_TYPE", 0);
                                if (playlistForService != null) {
                                    String playlistId = playlistForService.playlistId;
                                    playIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYLIST_ID", playlistId);
                                }
                                playIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio558984_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TITLE", trackTitle);
                                }
                                String filename = "Audio558984_playlist.json";
                                Intent loadIntent = Audio558984_PlaylistManager.createLoadIntent(this, filename);
                                int loadRequestCode = RequestCodes.next();
                                PendingIntent pendingLoader = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                                playIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYLIST_LOAD_INTENT", pendingLoader);
                                PendingIntent cacheCallback = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (cacheCallback != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(audioItem.uri, false, true, cacheCallback);
                                    } else {
                                        Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY_INTENT", cacheCallback);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_ADD_FOR_OFFLINE_STAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Non-downloadable items and live streams are ignored; everything else
                            // is queued for download without autoplay, through the bound service
                            // or its DOWNLOAD action.
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            } else if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Removes the cached copy through the bound service, or through the
                            // DELETE action when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_CACHE_DOWNLOADS:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = audioItem.uri;
                            // Only QUEUED or DOWNLOADING entries are canceled, through
                            // FileDownloader's CANCEL action with the URI, the current time and
                            // the cache filename; other statuses and empty URIs are ignored.
                            if (service.currentCache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = service.currentCache.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.dranelix.LaguSeventeenOffline.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_CLEAR_PRIORITY:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // When the service is playing this playlist at a playable position,
                        // autoplay is also reset and playback sought to 0 before the priority is
                        // cleared; otherwise only the cache priority is reset, and only when the
                        // cache service is bound. The list is redrawn when either happened.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(position), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both play entries lead to the same playTrackAt call.
                case GROUP_PLAY_TRACK:
                case GROUP_PLAY_TRACK_STREAMING:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE_TRACK:
                    // Pause and stop are sent only when the service is playing this playlist and
                    // the position is playable, matching the conditions under which the menu
                    // offered them.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.canPlayAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.canPlayAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialogs are created once per ID and prepared on every show, so this only builds the
     * views; content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // later recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Canceling the progress dialog stops the fetch and removes the dialog, so its
                    // listener never shows the info dialog; when no task is running, the cancel
                    // does nothing more.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For expandable playlists only: an EXPANDED manager status triggers a new expansion, while a
     * SAVED status reloads the stored playlist if it is younger than 86400000 ms (24 h).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio558984_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves everything onCreate reads back: the track being fetched, lastHtml, the dialog content
     * and visibility, the refresh flags, whether the playlist is expandable and the current title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll offset is read from the live dialog view only while the dialog is
                    // shown; onPrepareDialog applies it again after recreation.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressRefreshing);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play:
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service only when it plays this playlist;
                    // otherwise they move this playlist's own current index and redraw the list
                    // without starting playback.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between two states; repeat below cycles OFF, ONE_TRACK,
                    // ALL_TRACKS and back to OFF, each with its own toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when hidden. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a progress
     * request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = null;
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListScroll can return
                // to it when the rebuilt playlist arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's current track when it has one: listening_to
                // around the title unless the title is empty or no_track, plus the URI after a
                // space when the item is shareable. Otherwise it is the label of this playlist's
                // current item, and when still empty, the screen title.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                msg = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            msg = buildTrackLabel(audioItem);
                        }
                    }
                }
                if (msg.length() == 0) {
                    String title = ResourceNames.getTitle(this, activityIndex);
                    msg = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For the info dialog, each section is filled and shown when its text is non-empty and hidden
     * with its heading and line otherwise; a null or empty title shows track_has_no_title. For the
     * progress dialog, the fetch for pendingTrackItem starts here, so showDialog must come after
     * pendingTrackItem is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle == null) {
                            title.setText(getString(R.string.track_has_no_title));
                        } else {
                            if (trackInfoTitle.length() > 0) {
                                title.setText(trackInfoTitle);
                            } else {
                                title.setText(getString(R.string.track_has_no_title));
                            }
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out its content;
                                // scrolling before layout would have no effect.
                                scrollView.post(new Runnable() {

                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // For a live stream, stream metadata is fetched only when its URI differs from
                // lastHtml; otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {

                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Asset tracks are read through a file descriptor at folder + "/" + URI, or at
                    // the URI alone when the folder is null or empty; example: folder "tracks" and
                    // URI "a.mp3" give "tracks/a.mp3". Other tracks are fetched remotely by URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String file = item.uri;
                            String folder = playlist.folder;
                            String path = file;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed; the removal is posted, so it runs after the current show call
                // completes.
                if (handler != null) {
                    handler.post(new Runnable() {

                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown, so
     * changes made with the indicator buttons appear here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu subMenu = shuffleSubmenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = subMenu.findItem(checkId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu subMenu = repeatSubmenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(checkId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_FILE_PERMISSION:
                // A grant sets the sound for the stored position; a denial does nothing. Both
                // paths clear the pending fields below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the non-configuration instance was retained before delegating to the
        // superclass.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the playback service with the START action unless it is bound or a bind is pending,
     * binds the cache service unless bound, registers each receiver once on the local broadcast
     * manager, and refreshes the playback UI. onStop reverses each step, so onStart can run again
     * after every stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSeventeenOffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSeventeenOffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranelix.LaguSeventeenOffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.Audio558984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     * audioService and audioCacheService keep their references until onDestroy or the next
     * connection.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio558984_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A primary color of -1 leaves the controls background unchanged; the text color goes to
     * applyThemeColors, where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio558984_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with the ID from their own layout instead of
            // assigning one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Scans the activity_000_classes array for an entry that, prefixed with the package name
        // and a dot, equals this class name; the matching index, or -1 when none matches, becomes
        // activityIndex.
        if (activityIndex == -1) {
            String[] activities = getResources().
                    getStringArray(R.array.activity_000_classes);
            String activityName = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activities.length; i++) {
                if (activityName.equals(prefix + activities[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRefreshing = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent, which means no specific track to start.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_HINT_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // Unless an expansion is under way, an expandable playlist is loaded through the manager, and
        // one that is not is built directly from the resource arrays. During an expansion the
        // screen waits for its broadcast.
        if (!Audio558984_PlaylistManager.isExpanding(this)) {
            // Stored playlists load with a 24-hour maximum age, or 0 when the info dialog was
            // shown or being fetched before recreation. Otherwise the playlist is built from the
            // resource arrays with the saved modes and shown at once.
            playlistExpandable = Playlist.exists(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = "Audio558984" + "/playlist" + "_0";
                builder.loadMode = Playlist.Builder.LoadMode.DEFAULT;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio558984_track_files), res.getStringArray(R.array.Audio558984_track_titles),
                        res.getStringArray(R.array.Audio558984_track_descriptions), res.getStringArray(R.array.Audio558984_track_types));
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // During an expansion only a fresh start recomputes the expandable flags, a restore
            // keeps the saved ones, and refresh progress is shown while the manager is still
            // loading or expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.exists(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio558984_PlaylistManager.isLoadingOrExpanding(this)) showRefreshAction();
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops any running fetch and drops the pending track and the service reference before the
        // superclass tears down the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Keys for the two preference files: repeat and shuffle mode live in the getPrefs file, list
     * index, player state and current track in the activity-private one; the remaining STATE_ keys
     * below are instance-state bundle keys.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_LIST_INDEX = "listIndex";

    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_HINT_FROM_NOTIFICATION = "fromNotification";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Group IDs route context menu selections to their action in onContextItemSelected; each must
     * differ from the others, while the item ID carries the list position.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_ADD_FOR_OFFLINE_PLAY = 11;
    private static final int GROUP_CANCEL_CACHE_DOWNLOADS = 13;
    private static final int GROUP_ADD_FOR_OFFLINE_STAY = 12;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_PLAY_TRACK_STREAMING = 15;
    private static final int GROUP_CLEAR_PRIORITY = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector for the
     * sound type; 50 identifies the return from the write-settings screen.
     */
    private static final int REQUEST_RINGTONE_FILE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_FILE_PERMISSION = 2;
    private static final int REQUEST_ALARM_FILE_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog IDs for the info dialog and the progress dialog shown while metadata is
     * fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
}
