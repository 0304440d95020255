/*
 * Holds a list of AudioItem tracks with a cursor (position), plus shuffle and repeat modes that
 * next() and previous() follow. PlaylistExpander builds a Playlist from parallel arrays of entries
 * and fetches and parses an RSS feed for each PODCAST entry; build() then returns the playlist, or
 * null after a failed feed. PlaylistLoader writes a Playlist to a JSON file in the app's files
 * folder and reads it back, and the public constructor copies the loaded one. The expander's and
 * loader's state fields are volatile, so a cancellation written from another thread is seen by the
 * running worker.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/** The tracks of a podcast screen, with the current one and the play modes. */
public class Playlist {

    public enum LoopMode { MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What moves the cursor: the user, or the end of a track. */
    public enum MoveTrigger { MANUAL, COMPLETION }

    /**
     * isSameAs compares this field. PlaylistExpander.build splits it on '/' to form the screen
     * class names.
     */
    public String id;
    /** The package whose classes the playlist's screens are. */
    public String rootPath;
    public String name;
    public String url;
    public String folder;
    public String mode;
    public String audioClassName;
    public String activityClassName;
    public String parentClassName;
    public HashMap<String, String> extras = new HashMap<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoopMode loopMode = LoopMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The current index, -1 for none. */
    public int position = -1;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * copy does not copy this field and toJson does not write it, so every copied or loaded
     * playlist starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the tracks were expanded, in milliseconds since the epoch. */
    public long expandedAt;

    /**
     * Used only by build and fromJson, which fill in the fields themselves.
     */
    private Playlist() {
    }

    /** The playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, from its constructor or a finished load. Otherwise copy
        // reads a null and throws NullPointerException.
        copy(loader.playlist, this);
    }

    /**
     * Gives the target its own extras map and items list, so adding or removing tracks later
     * leaves the source unchanged. The AudioItem objects themselves are shared.
     */
    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.rootPath = from.rootPath;
        to.name = from.name;
        to.url = from.url;
        to.folder = from.folder;
        to.mode = from.mode;
        to.audioClassName = from.audioClassName;
        to.activityClassName = from.activityClassName;
        to.parentClassName = from.parentClassName;
        to.extras = new HashMap<>(from.extras);
        to.shuffleMode = from.shuffleMode;
        to.loopMode = from.loopMode;
        to.repeatMode = from.repeatMode;
        to.position = from.position;
        to.items = new ArrayList<>(from.items);
        to.expandedAt = from.expandedAt;
    }

    /** True when the calling screen's track types hold a feed to fetch. */
    public static boolean isExpandable(Context context) {
        // Looks up a string array named after the calling context's class, so class Episodes gives
        // Episodes_track_types. getIdentifier returns 0 when no such array exists.
        int typesId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (typesId == 0) {
            return false;
        }
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.Type.PODCAST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Makes sure the classes that a playlist's tracks use are loaded before a list is compared. */
    public static void ensureLoaded() {
        AudioItem.Type.values();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including the -1 for no current track, give null instead of
        // throwing; getUri and getCurrentItem rely on this.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an invalid index simply makes getCurrentItem return null.
        position = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == position;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(String uri) {
        // Returns the first match. Items with a null uri are skipped, and a null argument never
        // matches, giving -1.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the track before the current one; false at the start. */
    public boolean previous() {
        // Never wraps or shuffles; at index 0 or -1 the position is left unchanged.
        if (position <= 0) {
            return false;
        }
        position--;
        return true;
    }

    /**
     * Moves to the next track by the shuffle and repeat modes; false when there is none. At the
     * end of a track ONE_TRACK repeats it; past the last track ALL_TRACKS starts over.
     */
    public boolean next(MoveTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // A MANUAL move under ONE_TRACK falls through to a normal advance. Only a completed track
        // is replayed, by leaving position unchanged and returning true.
        if (trigger == MoveTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Any index can come up, including the current one, and shuffle never reports an end,
            // whatever the repeat mode.
            position = new Random().nextInt(items.size());
            return true;
        }
        // From -1 this gives 0. With 3 tracks at position 2, OFF returns false and leaves position
        // at 2, while ALL_TRACKS wraps to 0.
        if (position + 1 < items.size()) {
            position++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
            return true;
        }
        return false;
    }

    /** Both stand for the same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** Builds a playlist, turning a feed entry into the feed's episodes. */
    public static class PlaylistExpander {

        public enum ExpandState { IDLE, PENDING, ACTIVE, DONE, CANCELLED }

        /**
         * Volatile because cancel() may run on another thread while expand loops, and the loop
         * reads this field between entries.
         */
        public volatile ExpandState state = ExpandState.IDLE;
        public String playlistId;
        public String rootPath;
        public String name;
        public String url;
        public String folder;
        public String mode;
        public String audioClassName;
        public LoopMode loopMode = LoopMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ArrayList<AudioItem> items;
        public long timestamp;
        /**
         * Set when any feed fails to download or parse. expand keeps going with the other entries,
         * but build then returns null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            // No playlistId is set here, so build leaves the class names null.
            this.rootPath = context.getPackageName();
        }

        public PlaylistExpander(String id, String rootPath) {
            this.playlistId = id;
            this.rootPath = rootPath;
        }

        /** Turns each entry into items; a feed is fetched over HTTP. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.ACTIVE;
            // Each expand starts a fresh list. Feed episodes are added where their entry stands,
            // which keeps the entry order.
            items = new ArrayList<>();
            // The arrays are parallel by index and must be at least as long as files. A types
            // entry that is not an AudioItem.Type name makes valueOf throw
            // IllegalArgumentException. Cancellation is checked only between entries, so a feed
            // download already in progress runs to its end.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        fetchFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        failed = true;
                    }
                } else {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = type;
                    items.add(builder.build());
                }
            }
            // A cancelled expand keeps state CANCELLED and leaves timestamp untouched.
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                state = ExpandState.DONE;
            }
            return this;
        }

        private void fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Non-200 replies arrive here as IOException. The timeouts are 30 s to connect and 60
            // s per read.
            HttpURLConnection connection = HttpDownloads.openConnection(feedUrl,
                    "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as itunes:duration come back whole,
                // which is what the tag comparisons below match.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                // The root element must be rss. Anything else throws, and so counts as a failed
                // feed.
                if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                    throw new XmlPullParserException("not an RSS feed: " + feedUrl);
                }
                // The channel's title is the first title seen before any item. The album == null
                // test keeps a later channel-level title, such as an image's, from replacing it.
                String album = null;
                AudioItem.Builder item = null;
                // nextText leaves the parser on the element's end tag, so next() carries on after
                // that element.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            item = new AudioItem.Builder();
                            item.album = album;
                        } else if ("enclosure".equals(tag) && item != null) {
                            // When an item has several enclosures, the last url wins.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (item == null && "title".equals(tag) && album == null) {
                            album = parser.nextText();
                        } else if (item != null && "title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if (item != null && "description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if (item != null && "pubDate".equals(tag)) {
                            item.date = parser.nextText();
                        } else if (item != null && "itunes:duration".equals(tag)) {
                            item.duration = parseDuration(parser.nextText());
                        } else if (item != null && "itunes:author".equals(tag)) {
                            item.artist = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        if (item.uri != null) {
                            items.add(item.build());
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Seconds from "s", "m:s" or "h:m:s". */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when a feed could not be had. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.rootPath = rootPath;
            playlist.name = name;
            playlist.url = url;
            playlist.folder = folder;
            playlist.mode = mode;
            playlist.audioClassName = audioClassName;
            // With rootPath a.b and id Shows/feed, both the parent and the activity class name
            // become a.b.Shows. Without both values they stay null.
            if (rootPath != null && playlistId != null) {
                playlist.parentClassName = rootPath + "." + playlistId.split("/")[0];
                playlist.activityClassName = playlist.parentClassName;
            }
            playlist.loopMode = loopMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Without a prior expand, items is null and the playlist keeps its empty list, so
            // position becomes -1.
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            // The cursor starts on the first track.
            playlist.position = playlist.items.isEmpty() ? -1 : 0;
            // Zero when no expand has completed.
            playlist.expandedAt = timestamp;
            return playlist;
        }

        public void cancel() {
            // A running expand sees this at its next entry. state stays CANCELLED until another
            // expand sets it to ACTIVE.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files folder. */
    public static class PlaylistLoader {

        /**
         * load moves PENDING to ACTIVE and then to EMPTY or DONE; save moves to ACTIVE and then
         * DONE. Nothing here sets CANCELLED: it is written to state from outside, and load then
         * stops early.
         */
        public enum LoadState { PENDING, ACTIVE, EMPTY, CANCELLED, DONE }

        public volatile LoadState state = LoadState.PENDING;
        /** When the saved playlist was expanded. */
        public long loadedAt;
        /**
         * Set by the constructor or by load. save writes it, and Playlist(loader, context) copies
         * it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.ACTIVE;
            String text;
            // getFileStreamPath resolves the name inside the app's private files folder.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                text = HttpDownloads.readText(in);
            }
            // When cancelled before parsing, the previously held playlist is kept.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type. An unknown enum name in the file
                // throws IllegalArgumentException from valueOf instead.
                throw new IOException(e);
            }
            loadedAt = playlist.expandedAt;
            // When cancelled after parsing, the new playlist is already held, but state stays
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            // EMPTY tells a caller that the file held no tracks.
            state = playlist.items.isEmpty() ? LoadState.EMPTY : LoadState.DONE;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.ACTIVE;
            // FileOutputStream replaces any earlier file. The UTF-8 bytes match the UTF-8 decoding
            // in load.
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = LoadState.DONE;
        }

        /**
         * org.json's put drops a key whose value is null, so null fields are left out here and
         * come back as null through optString(key, null) in fromJson. item.type must not be null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("album", item.album).put("artist", item.artist).put("date", item.date)
                        .put("duration", item.duration));
            }
            return new JSONObject().put("id", playlist.id).put("rootPath", playlist.rootPath)
                    .put("name", playlist.name).put("url", playlist.url).put("folder", playlist.folder)
                    .put("mode", playlist.mode).put("audioClassName", playlist.audioClassName)
                    .put("activityClassName", playlist.activityClassName)
                    .put("parentClassName", playlist.parentClassName)
                    .put("extras", new JSONObject(playlist.extras))
                    .put("shuffleMode", playlist.shuffleMode.name()).put("loopMode", playlist.loopMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("position", playlist.position)
                    .put("expandedAt", playlist.expandedAt).put("items", items);
        }

        /**
         * Missing text fields read as null. But extras, the three modes, position, expandedAt and
         * items are required, as are each item's type and duration; a missing one throws
         * JSONException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.rootPath = json.optString("rootPath", null);
            playlist.name = json.optString("name", null);
            playlist.url = json.optString("url", null);
            playlist.folder = json.optString("folder", null);
            playlist.mode = json.optString("mode", null);
            playlist.audioClassName = json.optString("audioClassName", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.parentClassName = json.optString("parentClassName", null);
            JSONObject extras = json.getJSONObject("extras");
            for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                playlist.extras.put(key, extras.getString(key));
            }
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.loopMode = LoopMode.valueOf(json.getString("loopMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Restored as saved, without checking it against the items; getItem's range check
            // covers a stale index.
            playlist.position = json.getInt("position");
            playlist.expandedAt = json.getLong("expandedAt");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = item.optString("uri", null);
                builder.title = item.optString("title", null);
                builder.description = item.optString("description", null);
                builder.type = AudioItem.Type.valueOf(item.getString("type"));
                builder.album = item.optString("album", null);
                builder.artist = item.optString("artist", null);
                builder.date = item.optString("date", null);
                builder.duration = item.getInt("duration");
                playlist.items.add(builder.build());
            }
            return playlist;
        }
    }
}
