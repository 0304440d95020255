/*
 * Checks the app's small pure rules without any screen. These are how feed dates and durations are
 * parsed, and how times are formatted. They also cover what a track's URI and type allow, how the
 * playlist cursor moves under each repeat mode, and how links are prepared for other apps.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds an item with only a URI and a type set, leaving the other builder fields untouched.
     */
    private static AudioItem item(String uri, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.type = type;
        return builder.build();
    }

    @Test
    public void feedDatesAndDurationsAreReadOrRefused() {
        assertEquals(1796720400000L, DateParser.parse("Tue, 08 Dec 2026 09:00:00 +0000").getTime());
        // The weekday and the leading zero of the day are optional: both forms give the same
        // instant.
        assertEquals(DateParser.parse("8 Dec 2026 09:00:00 +0000"), DateParser.parse("Tue, 08 Dec 2026 09:00:00 +0000"));
        assertNull(DateParser.parse("next Tuesday"));
        // Hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723; a bare number counts as seconds,
        // and text that is not a duration gives 0.
        assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
        assertEquals(75, Playlist.PlaylistExpander.parseDuration("75"));
        assertEquals(0, Playlist.PlaylistExpander.parseDuration("n/a"));
    }

    @Test
    public void timesAreShownWithHoursOnlyFromAnHourOn() {
        // 61000 ms is 61 s, shown as 1:01 with no hour field; 3723 s reaches an hour, so the hour
        // field appears.
        assertEquals("1:01", TimeFormatter.formatMillis(61000));
        assertEquals("1:02:03", TimeFormatter.formatSeconds(3723));
        assertEquals(2, TimeFormatter.toProgressUnits(2048));
    }

    @Test
    public void whatATrackIsDecidesWhatCanBeDoneWithIt() {
        AudioItem episode = item("http://localhost:8089/episode1.wav", AudioItem.Type.EPISODE);
        assertTrue(episode.isRemote() && episode.isDownloadable());
        assertFalse(item("https://radio.test/live", AudioItem.Type.LIVE_STREAM).isDownloadable());
        assertTrue(item("file:///sdcard/ep.mp3", AudioItem.Type.EPISODE).isLocalFile());
        assertTrue(item("ep1.mp3", AudioItem.Type.EPISODE).isAssetFile());
        assertTrue(item("ftp://host/ep.mp3", AudioItem.Type.EPISODE).isUnsupported());
        // Two items count as the same when their URIs match, whatever their types; a null item
        // does not match.
        assertTrue(AudioItem.areSame(episode, item(episode.uri, AudioItem.Type.LIVE_STREAM)));
        assertFalse(AudioItem.areSame(null, episode));
    }

    @Test
    public void theCursorFollowsTheRepeatMode() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast/list", "com.podcast");
        expander.items = new java.util.ArrayList<>();
        for (int i = 0; i < 3; ++i) expander.items.add(item("http://podcast.test/" + i + ".mp3", AudioItem.Type.EPISODE));
        Playlist playlist = expander.build();
        // The cursor starts at index 0, so there is no previous track.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // With the playlist's starting repeat mode, completing the last of the three tracks does
        // not move on.
        assertFalse(playlist.next(Playlist.MoveTrigger.COMPLETION));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.MoveTrigger.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes completion stay on the current track, while a manual next still advances
        // from 0 to 1.
        assertTrue(playlist.next(Playlist.MoveTrigger.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.MoveTrigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // Index 3 is past the three items and gives null instead of throwing.
        assertEquals(null, playlist.getItem(3));
    }

    @Test
    public void linksAreMadeReadyForTheAppsThatOpenThem() {
        assertEquals("tel:5550100", UrlUtils.toDialUri(Uri.parse("tel://5550100")).toString());
        String longText = new String(new char[100]).replace('\0', 'a');
        // 100 characters are cut to 60, counting the trailing ellipsis.
        assertEquals(60, UrlUtils.trimForDisplay(longText).length());
        assertTrue(UrlUtils.trimForDisplay(longText).endsWith("..."));
    }
}
