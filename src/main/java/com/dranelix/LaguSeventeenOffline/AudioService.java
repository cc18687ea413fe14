/*
 * Runs playback as a started and bound service over one MediaPlayer at a time. onStartCommand maps
 * intent actions to play, pause, stop and skip; a PLAY for a playlist not held here records the
 * index, sets autoplay and fires the playlist's load intent. Playback then begins when
 * setPlaylist, directly or through onPlaylistLoaded, receives the matching playlist. startTrack
 * builds a player for the current item from an asset, cached file or URL and prepares it
 * asynchronously; onPrepared starts it and onCompletion advances or stops. Each state change is
 * mirrored into the playlist and broadcast, and Playing moves the service to the foreground.
 */
package com.dranelix.LaguSeventeenOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's asset folder, remote files
 * from the cache when downloaded and otherwise from their URL, live streams from their URL. It
 * answers the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, advances at a track's end by the
 * playlist's repeat and shuffle modes, and broadcasts its state locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state after an
     * error.
     */
    enum PlaybackState {Playing, Preparing, Paused, Stopped}

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist manager's calls.
     */
    private static volatile AudioService instance;

    /**
     * The track to play once an awaited playlist arrives, while autoplay is set.
     */
    int startIndex;
    /**
     * autoPlay and awaitedPlaylistId together mark a pending PLAY; setPlaylist clears both once it
     * plays, and setAutoPlay can switch it off without clearing the id.
     */
    private boolean autoPlay;
    private String awaitedPlaylistId;
    private volatile Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set when the source is a URL rather than an asset or a cached file; isStreaming reports it
     * only outside Stopped.
     */
    private boolean streaming;
    private String trackTitle = "";
    private LocalBroadcastManager broadcastManager;

    String getPlayAction() {
        return "com.dranelix.LaguSeventeenOffline.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.dranelix.LaguSeventeenOffline.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.dranelix.LaguSeventeenOffline.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.dranelix.LaguSeventeenOffline.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.dranelix.LaguSeventeenOffline.audio.action.NEXT";
    }

    /**
     * A freshly loaded playlist: it is played if a PLAY was waiting for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The check is posted to the main looper so it runs on the thread that handles
        // onStartCommand, whichever thread reports the load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the one a PLAY asked for is taken; any other
                // loaded playlist is ignored.
                if (service != null && service.autoPlay && loaded.playlistId != null
                        && loaded.playlistId.equals(service.awaitedPlaylistId)) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist is being replaced by its expansion: a stopped service lets go of it, so the screen
     * hands it the new one.
     */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
        AudioService service = instance;
        // Only a Stopped service drops it; a playing, preparing or paused one keeps the old
        // object.
        if (service != null && oldPlaylist.matches(service.playlist) && service.state == PlaybackState.Stopped) {
            service.playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on, and the channel must exist before
        // startForeground posts a notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when absent, which play() treats as invalid and replaces with the current or
            // first track.
            int index = intent.getIntExtra("com.dranelix.LaguSeventeenOffline.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYLIST_ID");
            // A PLAY without a playlist id, or for the playlist already held, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The playlist is not held here: ask for it and play once it is loaded.
                startIndex = index;
                autoPlay = true;
                awaitedPlaylistId = playlistId;
                String title = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.TITLE");
                if (title != null) {
                    // Listeners see the title before the playlist arrives.
                    broadcastNowPlaying(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.toString());
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and advance return whether there is a track to move to; false leaves the
            // current playback as it is.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // START_NOT_STICKY: a killed service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The static reference is cleared only when no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // The size check keeps autoplay pending when the awaited playlist arrives empty.
        if (autoPlay && newPlaylist != null && newPlaylist.size() > 0 && newPlaylist.playlistId != null
                && newPlaylist.playlistId.equals(awaitedPlaylistId)) {
            autoPlay = false;
            awaitedPlaylistId = null;
            play(startIndex);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return trackTitle;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    private boolean isStarted() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Milliseconds into the track, or -1 without a started track.
     */
    int getPosition() {
        return isStarted() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isStarted() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (isStarted()) {
            player.seekTo(millis);
            Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Plays the track at index; an invalid index means the current track, or the first. The
     * paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with index -1 and a valid current index 3, track 3 is chosen; without a valid
        // current index, track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs the same index and the same track by normalized URI, so a paused player
        // restarts only when the playlist still has that track at that index.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // Each track gets a fresh MediaPlayer, and the old one is released first.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // A null current item leaves the service without a player and in its previous state.
        if (currentItem == null) {
            return;
        }
        trackTitle = currentItem.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist's asset folder when it has one: folder
                // songs and uri a.mp3 open songs/a.mp3.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns, so it is closed right away.
                afd.close();
            } else {
                String source = currentItem.uri;
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // A remote file plays from its cached path only while that file still exists; live
                // streams always use the URL.
                if (!currentItem.type.isLiveStream() && cache != null && cache.isCached(source)
                        && new File(cache.getItemPath(source)).exists()) {
                    source = cache.getItemPath(source);
                } else {
                    streaming = true;
                }
                player.setDataSource(source);
            }
            // Preparing, TRACK_CHANGED and the title are broadcast before prepareAsync, so
            // listeners learn of the new track before it can start.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(new Intent("com.dranelix.LaguSeventeenOffline.broadcast.TRACK_CHANGED"));
            broadcastNowPlaying(trackTitle);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure goes through onError, which stops playback and broadcasts the
            // unable-to-play message.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification while paused but ends the foreground state.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        trackTitle = "";
        setState(PlaybackState.Stopped);
        broadcastNowPlaying("");
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance decides whether another track follows; if none does, playback stops and the
        // notification is removed.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message = getString(R.string.unable_to_play_track, trackTitle);
        stop();
        broadcastError(message);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // startForeground is called on each change to Playing, which also refreshes the
            // notification's title for a new track.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.broadcast.STATE_CHANGED");
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.STATE", newState.name());
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.dranelix.LaguSeventeenOffline.broadcast.ERROR");
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification of the foreground service; it opens the playlist's screen.
     */
    private Notification buildNotification() {
        // Opens the playlist's owning screen by class name, or the app's launch screen when the
        // playlist names none; the fromNotification extra marks where the launch came from.
        Intent open = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        // With the fixed request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and
        // its extras are replaced each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(trackTitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
