/*
 * Drives the audio player service under Robolectric against a local podcast host. setUp starts the
 * host, expands and saves the playlist through the playlist manager, and registers one-second
 * media info for every track URI so the shadow media player can prepare them. It then binds a
 * cache service on a fixed cache file. Each test binds the player, sends it start intents through
 * send, and reads the broadcasts that SystemServices recorded to check states, track indexes and
 * positions. tearDown shuts the services down before resetting the cache entry and stopping the
 * host.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefix of the player's action, broadcast and extra names; the playlist manager's
     * saved broadcast uses PlaylistManagerTest.PREFIX instead.
     */
    private static final String AUDIO = "com.ixlerel.dev5495.app665077.";

    private HttpServer host;
    private SystemServices system;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // startHost always listens on port 8089, where the episode URIs point; the argument is
        // passed on as the host's bytes-per-second value.
        host = PlaylistManagerTest.startHost(0);
        system = new SystemServices(AUDIO + "broadcast.STATE_CHANGED", AUDIO + "broadcast.TRACK_CHANGED",
                AUDIO + "broadcast.POSITION_CHANGED", AUDIO + "broadcast.ERROR",
                PlaylistManagerTest.PREFIX + "broadcast.PLAYLIST_SAVED", AUDIO + "AudioCache.broadcast.DOWNLOADED");
        PlaylistManagerTest.expand(system);
        // Waiting for the saved broadcast puts the expansion before getPlaylist, so the loop below
        // sees the expanded items.
        system.await(() -> system.last("PLAYLIST_SAVED") != null);
        playlist = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist();
        for (AudioItem item : playlist.items) {
            // Each track gets a 1000 ms duration and no preparation delay. PLAY therefore reaches
            // Playing after one idle, and a track ends after about a second of looper time, which
            // the 1100 ms idles in the repeat test depend on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        cache = system.bindable(AudioCacheService.class);
        // The same cache file name is reset with putCache in tearDown.
        cache.selectCache("Podcast_1586401501_cf1a1d4f1c_cache.dat");
        // Clearing here keeps the expansion broadcasts out of states() and lastTrack().
        system.broadcasts.clear();
    }

    @After
    public void tearDown() {
        system.shutdown();
        AudioCacheService.putCache("Podcast_1586401501_cf1a1d4f1c_cache.dat", null);
        host.stop(0);
    }

    private AudioService startPlayer() {
        AudioService player = system.bindable(AudioService.class);
        // Idling the main looper runs what binding posted before the test calls the service.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * Sends action to the player as a start intent with a track index and player type 2. It then
     * delivers the started call and idles the main looper, so every resulting broadcast is
     * recorded before returning.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(AUDIO + "audio.action." + action, null, system.app, AudioService.class);
        intent.putExtra(AUDIO + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(AUDIO + "extra.PLAYER_TYPE", 2);
        system.app.startService(intent);
        system.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the arrival order of STATE_CHANGED broadcasts, so a whole sequence can be compared as
     * a list string such as [Preparing, Playing].
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : system.broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(AUDIO + "extra.STATE"));
        }
        return states;
    }

    /**
     * Yields -1 when the last TRACK_CHANGED broadcast has no index extra.
     */
    private int lastTrack() {
        return system.last("TRACK_CHANGED").getIntExtra(AUDIO + "extra.TRACK_INDEX", -1);
    }

    @Test
    public void playsPausesResumesSeeksMovesAndStops() {
        AudioService player = startPlayer();
        player.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(1, lastTrack());
        assertEquals(playlist.getItem(1), system.last("STATE_CHANGED").getParcelableExtra(AUDIO + "extra.CURRENT_ITEM"));
        assertTrue(player.isStreaming());

        // Pausing and then playing the same track adds only Paused and Playing to the state list,
        // with no second Preparing.
        send("PAUSE", 0);
        assertTrue(player.isPaused());
        send("PLAY", 1);
        assertTrue(player.isPlaying());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        // The looper is idled so the position broadcast exists before it is read; it carries both
        // the position and track 1's URI.
        player.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent position = system.last("POSITION_CHANGED");
        assertEquals(500, position.getIntExtra(AUDIO + "extra.SEEK_POSITION", 0));
        assertEquals(playlist.getItem(1).uri, position.getStringExtra(AUDIO + "extra.FILE"));

        // With three tracks, NEXT from track 1 goes to 2 and PREVIOUS returns to 1.
        send("NEXT", 0);
        assertEquals(2, lastTrack());
        send("PREVIOUS", 0);
        assertEquals(1, lastTrack());
        send("STOP", 0);
        assertTrue(player.isStopped());
        // A stopped player reports position -1.
        assertEquals(-1, player.getCurrentPosition());
    }

    @Test
    public void atATracksEndTheRepeatModeSaysWhatPlaysNext() {
        AudioService player = startPlayer();
        player.setPlaylist(playlist);
        player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        // Cleared so lastTrack reads only the change caused by track 2 ending.
        system.broadcasts.clear();
        // 1100 ms passes the 1000 ms duration, so track 2 ends once; with ONE_TRACK it starts
        // again as track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, lastTrack());

        player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With ALL_TRACKS the end of track 2, the last of three, wraps to track 0 and keeps
        // playing.
        assertEquals(0, lastTrack());
        assertTrue(player.isPlaying());

        player.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With OFF the end of the last track leaves the player stopped.
        assertTrue(player.isStopped());
    }

    @Test
    public void aTrackInTheCachePlaysFromItsFile() throws Exception {
        final String uri = playlist.getItem(0).uri;
        assertTrue(cache.downloadWithAutoplay(uri, false, false, null));
        system.await(() -> system.last("DOWNLOADED") != null);
        // The downloaded file is a separate data source from the URI, so it needs its own
        // one-second media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = startPlayer();
        player.setPlaylist(playlist);
        send("PLAY", 0);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingFromFile());
        assertFalse(player.isStreaming());
    }

    @Test
    public void playingAPlaylistItDoesNotHoldLoadsItThroughThePlaylistManager() throws Exception {
        final AudioService player = startPlayer();
        // No setPlaylist call here: the intent carries only the playlist id and a PendingIntent
        // that loads the saved file, and the player's playlist is checked to come from it.
        Intent play = new Intent(AUDIO + "audio.action.PLAY", null, system.app, AudioService.class);
        play.putExtra(AUDIO + "extra.TRACK_INDEX", 1);
        play.putExtra(AUDIO + "extra.PLAYER_TYPE", 2);
        play.putExtra(AUDIO + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(AUDIO + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(system.app, RequestCodes.next(),
                Podcast_1586401501_cf1a1d4f1c_PlaylistManager.createLoadIntent(system.app, PlaylistManagerTest.FILENAME), 0));
        system.app.startService(play);
        system.await(player::isPlaying);
        assertEquals(playlist.id, player.getPlaylist().id);
        assertEquals(1, player.currentTrackIndex);
    }
}
