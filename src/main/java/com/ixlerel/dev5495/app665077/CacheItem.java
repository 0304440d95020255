/*
 * Holds one cached episode's state, with a status enum whose display text comes from a string
 * array indexed by ordinal.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;

/** What the audio cache knows of one episode. */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        public String getDisplayText(Context context) {
            // The cache_item_status array must list one entry per constant, in this order; adding
            // or reordering constants without changing it shifts the labels or throws
            // ArrayIndexOutOfBoundsException.
            return context.getResources().getStringArray(R.array.cache_item_status)[ordinal()];
        }
    }

    public String uri;
    /** The file's name inside the cache folder. */
    public String fileName;
    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;
    /** The playback position in milliseconds. */
    public int position;
    public boolean pinned;
    public String tempPath;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
