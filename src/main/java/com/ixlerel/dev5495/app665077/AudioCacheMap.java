/*
 * Keeps download and playback records for each episode uri in an access-ordered LinkedHashMap, and
 * saves them to and loads them from a JSON array file. Every setter goes through obtain, which
 * creates a missing record and then trims the map. Any write can therefore drop the least recently
 * touched unpinned record and delete its downloaded file. Reads through get also count as access
 * and move a record to the young end. All access to items happens under the map's monitor, and the
 * status listener is called after the lock is released.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by episode uri, least recently used first. Past maxEntries the least recently
 * used item that is not pinned is dropped, and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    /**
     * With a limit of zero, obtain drops every new unpinned record at once, so writes made to
     * EMPTY are never kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStatusListener statusListener;
    /**
     * Told about each downloaded file that trim tries to delete, along with whether it is gone;
     * maps built by readFrom have none.
     */
    DeleteResultListener deleteCallback;

    private final int maxEntries;
    private String directory;
    /**
     * With accessOrder true, get and put move a key to the end, so iteration starts from the least
     * recently used record.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, DeleteResultListener deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** The item, or an empty one when the uri is not cached. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is never stored, so reading a missing uri does not grow the map or set
        // off a trim.
        return item != null ? item : CacheItem.empty();
    }

    /** True when a downloaded file is recorded for the uri and is still there. */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        // Both the record and the disk are checked, because the file can disappear without the map
        // being told.
        return item != null && item.downloaded && new File(getFilePath(uri)).exists();
    }

    /** The cache folder, looked up once per map. */
    public synchronized String getDirectory() {
        if (directory == null) {
            Context context = PodcastApplication.getContext();
            // Prefers the app's external podcasts folder. When that call returns null, a folder of
            // the same name under internal storage is used; only the path is built, and no folder
            // is created.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
            }
            directory = dir.getPath();
        }
        return directory;
    }

    /** The path in the cache folder of a cached uri's file, or of a file name. */
    public synchronized String getFilePath(String key) {
        return new File(getDirectory(), fileNameOf(key)).getPath();
    }

    private String fileNameOf(String key) {
        CacheItem item = items.get(key);
        // A stored file name wins, so the path stays the same once the file is recorded. Otherwise
        // the uri's last segment is used, so a uri ending in /ep1.mp3 gives ep1.mp3, and a key
        // with no path segment is used whole.
        if (item != null && item.fileName != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : key;
    }

    public String createTempPath(String uri) {
        // The partial file sits beside the final one; for example, ep1.mp3 gives ep1.mp3.part.
        return getFilePath(uri) + ".part";
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        obtain(uri).tempPath = tempPath;
    }

    public synchronized String getTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    /**
     * Sets the status and tells the listener when it changed; DOWNLOADED records the file, and
     * QUEUED (a new download, still arriving) clears that mark.
     */
    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Only these two statuses change the downloaded mark, and DOWNLOADED also fixes the
            // record's fileName from the current key.
            if (status == CacheItem.CacheItemStatus.DOWNLOADED
                    || status == CacheItem.CacheItemStatus.QUEUED) {
                setFileAvailable(uri, status == CacheItem.CacheItemStatus.DOWNLOADED);
            }
            // changed is worked out under the lock, but the listener runs after the lock is
            // released, so it never runs while holding the map's monitor.
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    /**
     * These are two separate locked steps, so another thread can act between the progress write
     * and the status write.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    /** Records whether the uri's file is there. */
    public synchronized void setFileAvailable(String uri, boolean available) {
        CacheItem item = obtain(uri);
        item.downloaded = available;
        if (available) {
            // trim builds the path to delete from fileName rather than from the uri, so it has to
            // be fixed here.
            item.fileName = fileNameOf(uri);
        }
    }

    public synchronized void setPosition(String uri, int position) {
        obtain(uri).position = position;
    }

    public synchronized int getPosition(String uri) {
        return getItem(uri).position;
    }

    public void setPositionAndStatus(String uri, int position, CacheItem.CacheItemStatus status) {
        setPosition(uri, position);
        setStatus(uri, status);
    }

    /** Adds the other map's items; where both hold a uri, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // other's items are copied under other's lock and then applied under this lock, so the two
        // monitors are never held at the same time. The CacheItem objects themselves are shared by
        // both maps, not copied.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll moves the merged keys to the young end in other's order, and trim then
            // enforces this map's own limit.
            items.putAll(copy);
            trim();
        }
    }

    /**
     * Must be called with the lock held. A new record is the youngest, so trim takes older records
     * first. When the limit is zero, or when every other record is pinned, the new record itself
     * is dropped and the caller writes to a record that is no longer in the map.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<CacheItem> eldest = items.values().iterator();
        // Walks from the eldest record, skipping pinned ones, until the size fits; if everything
        // left is pinned, the map stays over its limit. For example, with a limit of 2 holding
        // pinned A and unpinned B, adding C removes B and keeps A and C.
        while (items.size() > maxEntries && eldest.hasNext()) {
            CacheItem item = eldest.next();
            if (item.pinned) {
                continue;
            }
            eldest.remove();
            if (item.downloaded) {
                File file = new File(getDirectory(), item.fileName);
                // A file that is already gone counts as deleted.
                boolean deleted = file.delete() || !file.exists();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(item.uri, file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Records are written in their current order, eldest first, so readFrom's puts rebuild the
     * same order.
     */
    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // JSONObject.put removes a key whose value is null, so null file names and temp paths are
        // left out of the file.
        for (CacheItem item : items.values()) {
            array.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("position", item.position)
                    .put("pinned", item.pinned)
                    .put("tempPath", item.tempPath));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map that writeTo wrote; FileNotFoundException when there is no file. */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        String text;
        try (InputStream in = new FileInputStream(file)) {
            text = HttpDownloads.readText(in);
        }
        JSONArray array = new JSONArray(text);
        // The limit comes from AudioCacheService's default, not from the map that wrote the file.
        // No trim runs while loading, so a file with more records than that loads whole, and no
        // delete callback is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.uri = json.getString("uri");
            // Keys left out because their value was null come back as null.
            item.fileName = json.optString("fileName", null);
            item.downloaded = json.getBoolean("downloaded");
            // An unknown status name makes valueOf throw IllegalArgumentException.
            item.status = CacheItem.CacheItemStatus.valueOf(json.getString("status"));
            item.progress = json.getInt("progress");
            item.position = json.getInt("position");
            item.pinned = json.getBoolean("pinned");
            item.tempPath = json.optString("tempPath", null);
            map.items.put(item.uri, item);
        }
        return map;
    }
}
