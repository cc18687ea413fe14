/*
 * Runs each request on the IntentService's worker thread. onHandleIntent reads the track, asset
 * folder and sound type from the extras, and setSound copies and registers the file, with
 * openAudio choosing where the bytes come from. Any IOException along the way becomes the ERROR
 * broadcast. The copy is finished before the media store row is inserted, because the row points
 * at the copied file's path.
 */
package com.dranelix.LaguSeventeenOffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track's audio
 * into the matching public folder of external storage, registers the copy with the media store
 * as that kind of sound and sets it through RingtoneManager. It broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the work without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.dranelix.LaguSeventeenOffline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.SetRingtoneService.AUDIO_FOLDER");
        // When the extra is missing, the sound becomes the ringtone.
        int type = intent.getIntExtra("com.dranelix.LaguSeventeenOffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent("com.dranelix.LaguSeventeenOffline.SetRingtoneService.RINGTONE_SET");
        } catch (IOException e) {
            result = new Intent("com.dranelix.LaguSeventeenOffline.SetRingtoneService.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Live streams and items without a URI have no file to copy, so they are reported as
        // ERROR.
        if (item == null || item.uri == null || item.type.isLiveStream()) {
            throw new IOException("No file to set as a sound");
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("No external storage");
        }
        // Notification and alarm sounds go to their own folders, and every other type goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*", ""));
        // The result of mkdirs is not checked; if the folder can't be made, opening the output
        // stream throws and the request reports ERROR.
        target.getParentFile().mkdirs();
        // Both streams close even when the copy fails, and an existing file of the same name is
        // overwritten.
        try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            // Copies in 16 KiB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The MIME type follows the lower-cased extension: .wav and .ogg get their own types, and
        // any other name is labelled audio/mpeg.
        String name = target.getName().toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav"
                : name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
        // Only the flag matching the requested type is true; for any other type, all three stay
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        // Any earlier row for the same path is removed first, so repeating the request replaces
        // the media store entry rather than adding a second one.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
        Uri sound = resolver.insert(table, values);
        // insert returns null when the media store rejects the row; this counts as a failure, so
        // the default sound is left unchanged.
        if (sound == null) {
            throw new IOException("The media store refused " + target);
        }
        // Reached only after the copy and the registration have both succeeded, so a failed
        // request keeps the old default.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /**
     * An asset from the playlist's folder; a remote file from the cache when it is downloaded,
     * otherwise from its URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the playlist's folder when one is given; a null or empty
        // folder opens the URI from the assets root.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The shared cache map is looked up by its file name and may be null, in which case the
        // track is read from its URL.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A cache entry is used only while its file still exists on disk; a stale entry falls
        // through to the network.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getItemPath(item.uri)).exists()) {
            return new FileInputStream(cache.getItemPath(item.uri));
        }
        // Otherwise the track is streamed straight from its URL.
        return new URL(item.uri).openStream();
    }
}
