/*
 * Runs in the background as a MetadataTask. It fetches the status page from the stream's scheme
 * and host, strips the HTML tags, and splits the remaining text into the seven comma-separated
 * fields of a ShoutcastInfo. Any network, parse or index failure yields the shared empty info
 * instead of an exception.
 */
package com.ixlerel.dev5495.app665077;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a SHOUTCAST server's /7.html: "current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate, song title". Gives ShoutcastInfo.empty() on failure.
 */
public class ShoutcastInfoTask extends MetadataTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... streams) {
        Uri stream = Uri.parse(streams[0]);
        String url = stream.getScheme() + "://" + stream.getAuthority() + "/7.html";
        Map<String, String> headers = new HashMap<>();
        // The servers answer /7.html to browsers only.
        headers.put("User-Agent", "Mozilla/5.0");
        try {
            HttpURLConnection connection = HttpDownloads.openConnection(url, "text/html", headers, 10000, 10000);
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = HttpDownloads.readText(in);
            } finally {
                connection.disconnect();
            }
            // Removes every tag, so <html><body>5,1,10,100,4,128,Artist - Song</body></html>
            // becomes 5,1,10,100,4,128,Artist - Song.
            text = text.replaceAll("<[^>]*>", "").trim();
            // The limit of 7 leaves commas inside the song title intact, so 5,1,10,100,4,128,A, B
            // gives the title A, B.
            String[] fields = text.split(",", 7);
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // A line with only six fields gives an empty title; fewer than six fields throws
            // ArrayIndexOutOfBoundsException and, like a non-numeric field, returns the empty
            // info.
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }
}
