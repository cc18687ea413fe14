/*
 * Downloads one URL to one file path per request, one request at a time on the IntentService's
 * worker thread, and reports each stage through local broadcasts that copy every extra of the
 * request. A request goes DOWNLOADING, then a PROGRESS broadcast per chunk, then DOWNLOADED,
 * CANCELLED or ERROR. An existing target without OVERWRITE goes straight to DOWNLOADED. Cancel
 * requests are recorded in a static map of cancel times per URI, which the download loop checks
 * between chunks.
 */
package com.dranelix.LaguSeventeenOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries the
 * request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the cache
 * service. The CANCEL action stops a download of that URI that was requested before it.
 */
public class FileDownloader extends IntentService {
    /**
     * The time of the last cancel request of each URI.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before the queued work, so a cancel is
     * recorded while an earlier download of the same URI is still running; handled only in
     * onHandleIntent it would wait behind that download. A cancel without TIMESTAMP uses the
     * current time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dranelix.LaguSeventeenOffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra("com.dranelix.LaguSeventeenOffline.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand, so its queued copy does nothing here.
        if (intent == null || "com.dranelix.LaguSeventeenOffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH");
        // A request without TIMESTAMP counts as made at time 0, so any recorded cancel of its URI,
        // however old, stops it.
        long requested = intent.getLongExtra("com.dranelix.LaguSeventeenOffline.extra.TIMESTAMP", 0L);
        if (fromUri == null || toPath == null) {
            broadcast("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.ERROR", intent, "Nothing to download");
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.OVERWRITE", false)) {
            broadcast("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.DOWNLOADED", intent, null);
            return;
        }
        broadcast("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.DOWNLOADING", intent, null);
        // Bytes go to a ".part" sibling that is renamed onto the target only when the download
        // completes, so the target path holds only finished downloads.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.ERROR", intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.dranelix.LaguSeventeenOffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type, lowercased and without parameters, is compared: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the refused list needs lowercase entries.
            if (contentType != null && refused != null && refused.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcast("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.ERROR", intent, "Refused " + contentType + " from " + fromUri);
                return;
            }
            // This is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // One PROGRESS broadcast per chunk of at most 16384 bytes, carrying the running
                // byte count.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(fromUri, requested)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = broadcastIntent("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.PROGRESS", intent);
                    progress.putExtra("com.dranelix.LaguSeventeenOffline.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.dranelix.LaguSeventeenOffline.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Checked again after the streams are closed, which also catches a cancel that arrived
            // after the last chunk.
            if (isCancelled(fromUri, requested)) {
                part.delete();
                broadcast("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.CANCELLED", intent, null);
            } else if (part.renameTo(target)) {
                broadcast("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.DOWNLOADED", intent, null);
            } else {
                // Goes to the catch below, so a failed rename deletes the part file and reports
                // ERROR like any other I/O failure.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            broadcast("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.ERROR", intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A cancel applies to requests made at or before its time; a request made after the latest
     * cancel of its URI downloads normally.
     */
    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        return cancelled != null && cancelled >= requested;
    }

    private Intent broadcastIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = broadcastIntent(action, request);
        if (errorMessage != null) {
            intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
