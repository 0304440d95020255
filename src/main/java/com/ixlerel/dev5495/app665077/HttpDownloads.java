/*
 * Plain HttpURLConnection helpers. openConnection sends the request and hands back only
 * connections that answered 200. Callers then read them with readText, which leaves closing to the
 * caller, or with writeToFile, which disconnects when done. writeToFile reports progress through a
 * ProgressCallback that can stop the download. hasContentTypeIn lets a caller check the response
 * type first.
 */
package com.ixlerel.dev5495.app665077;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public class HttpDownloads {

    public interface ProgressCallback {
        /** Bytes between two progress reports. */
        int getProgressInterval();

        void setTotalBytes(long total);

        /** Returns true to stop the download. */
        boolean onProgress(long progress);
    }

    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request. Any code other than 200, including other 2xx codes
        // such as 206, disconnects and throws IOException, so callers never read an error body.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /** True when the response's content type is one of the given types. */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters after ';' are dropped and the rest is lowercased, so 'Audio/MPEG; charset=x'
        // becomes 'audio/mpeg'. The types collection must therefore hold lowercase bare types.
        String type = contentType.split(";")[0].trim().toLowerCase();
        return types.contains(type);
    }

    /** The whole stream as UTF-8 text. */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            data.write(buffer, 0, n);
        }
        // Decoding once at the end keeps intact the multibyte characters that straddle two reads.
        return data.toString("UTF-8");
    }

    /** Writes the response body to the file; a stopped or failed download leaves no file. */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        // getContentLength is -1 when the server sends no length, so the callback must accept that
        // value.
        callback.setTotalBytes(connection.getContentLength());
        long written = 0;
        long reported = 0;
        boolean stopped = false;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                written += n;
                // Reports once at least the interval has been written since the last report. With
                // an interval of 65536 and full 8192-byte reads, that is every 8 reads. The
                // interval is read again on every read.
                if (written - reported >= callback.getProgressInterval()) {
                    reported = written;
                    if (callback.onProgress(written)) {
                        stopped = true;
                        break;
                    }
                }
            }
            // A final report gives the total, and returning true here also counts as stopped.
            complete = !stopped && !callback.onProgress(written);
        } finally {
            connection.disconnect();
            // complete stays false on a stop or any exception, so a partial file is deleted. The
            // streams are already closed when this runs.
            if (!complete) {
                file.delete();
            }
        }
    }
}
