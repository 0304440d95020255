package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stands in for a podcast's web host, which can't be had here: a small HTTP file server that
 * serves the files of a folder (the episodes' audio and the feed) with their content types.
 * A rate in bytes per second, when given, slows each response down like a slow network.
 *
 * Run on its own: java stubs/podcasthost/PodcastHost.java PORT [FOLDER] [BYTES_PER_SECOND]
 */
public class PodcastHost {

    public static HttpServer start(int port, final File folder, final int bytesPerSecond) throws IOException {
        // With no executor set, HttpServer runs every handler on its one dispatch thread, so a
        // slowed response holds up all other requests until it finishes, unlike a real web host,
        // which serves its clients at the same time.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> serve(exchange, folder, bytesPerSecond));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File folder, int bytesPerSecond) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : 8192;
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[chunk];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
                if (bytesPerSecond > 0) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        }
        exchange.close();
    }

    static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : "stubs/podcast");
        int rate = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        start(port, folder, rate);
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }
}
