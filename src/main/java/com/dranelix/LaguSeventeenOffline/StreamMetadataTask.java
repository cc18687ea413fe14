/*
 * Fetches the statistics on a background thread. doInBackground builds the page URL from the
 * stream URL, downloads at most about 64 KiB and hands the text to parse, which fills a
 * TrackMetadata. Every failure, from a malformed URL to an unexpected page, yields the shared
 * empty instance, which the base task passes to the listener.
 */
package com.dranelix.LaguSeventeenOffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from the Shoutcast server's 7.html page at the stream's host
 * and port. The page's body is "current,status,peak,max,unique,bitrate,song title".
 */
class StreamMetadataTask extends TrackInfoTask<String> {
    interface Listener extends TrackInfoTask.Listener {
    }

    StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // Ten-second connect and read limits stop a silent server from holding the task
            // indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server answers this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops once 64 KiB are collected, so the page holds at most 64 KiB plus
                // one 4 KiB buffer.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                    page.write(buffer, 0, n);
                }
            }
            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The statistics of a 7.html page, or empty() when it does not hold six numbers.
     */
    static TrackMetadata parse(String html) {
        // Strips every tag, even across line breaks, e.g. "<body>5,1,9,100,42,128,A - B</body>"
        // becomes "5,1,9,100,42,128,A - B".
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // A limit of 7 keeps any commas in the song title inside the last field, e.g. a title "A,
        // B" stays whole.
        String[] fields = body.split(",", 7);
        // Fewer than six fields cannot hold all of the numbers.
        if (fields.length < 6) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        // A non-numeric value in any of the first six fields discards the whole result.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        // The title is optional; with exactly six fields it stays empty, so getDescription falls
        // back to the tags.
        if (fields.length == 7) {
            metadata.songTitle = fields[6].trim();
        }
        return metadata;
    }
}
