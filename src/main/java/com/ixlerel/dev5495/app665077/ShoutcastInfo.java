/*
 * A plain holder for the fields one SHOUTCAST status line gives. A single shared instance with
 * default numbers and an empty title stands for no data.
 */
package com.ixlerel.dev5495.app665077;

/** What a SHOUTCAST server's /7.html tells of its stream. */
public class ShoutcastInfo {

    /**
     * Every caller of empty() gets this same object, so its fields must not be changed.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
