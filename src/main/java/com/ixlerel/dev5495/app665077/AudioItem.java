/*
 * An immutable track record, put together by Builder and passed through parcels and intents. The
 * uri's scheme decides where the track plays from: http and https are remote, file is local, and
 * no scheme means an asset path inside the playlist's folder. Anything else is unsupported.
 * isSameAs matches tracks by uri alone, while equals compares every field.
 */
package com.ixlerel.dev5495.app665077;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A podcast feed, fetched and turned into its episodes. */
        PODCAST,
        /** A podcast episode, played from its address or from the cache. */
        EPISODE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Fields are public and default to null or zero, except type, which defaults to EPISODE;
     * empty() builds exactly those defaults.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.EPISODE;
        public String album;
        public String artist;
        public String date;
        public int duration;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type, album, artist, date, duration);
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String album;
    public final String artist;
    public final String date;
    /** In seconds. */
    public final int duration;

    AudioItem(String uri, String title, String description, Type type, String album, String artist,
              String date, int duration) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.album = album;
        this.artist = artist;
        this.date = date;
        this.duration = duration;
    }

    public static AudioItem empty() {
        return new Builder().build();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe on both sides; an item with a null uri never matches anything, not even
        // itself.
        return a != null && a.isSameAs(b);
    }

    /** Both items stand for the same track: the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    private String scheme() {
        // Uri.parse does no validation; for example, music/a.mp3 has no scheme, and a content: uri
        // has the scheme content.
        return uri == null ? null : Uri.parse(uri).getScheme();
    }

    public boolean isRemote() {
        // The comparison is case-sensitive, so a uri that starts with HTTP: does not count as
        // remote.
        return "http".equals(scheme()) || "https".equals(scheme());
    }

    public boolean isLocal() {
        return "file".equals(scheme());
    }

    public boolean isLocalFile() {
        return isLocal();
    }

    /** A path inside the playlist's asset folder: a uri with no scheme. */
    public boolean isAsset() {
        // An empty uri is excluded, so an empty() item counts as unsupported, not as an asset.
        return uri != null && uri.length() > 0 && scheme() == null;
    }

    public boolean isAssetFile() {
        return isAsset();
    }

    public boolean isDownloadable() {
        // Live streams are never downloadable, even over http.
        return isRemote() && !type.isLiveStream();
    }

    public boolean isUnsupported() {
        return !isRemote() && !isLocal() && !isAsset();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // EqualsHelper compares the possibly-null fields, and hashCode hashes the same fields, so
        // equal items hash alike.
        return EqualsHelper.areEqual(uri, other.uri) && EqualsHelper.areEqual(title, other.title)
                && EqualsHelper.areEqual(description, other.description) && type == other.type
                && EqualsHelper.areEqual(album, other.album) && EqualsHelper.areEqual(artist, other.artist)
                && EqualsHelper.areEqual(date, other.date) && duration == other.duration;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { uri, title, description, type, album, artist, date, duration });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR; type is written by name, so it
        // must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads happen in the same order as
            // the writes.
            return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
