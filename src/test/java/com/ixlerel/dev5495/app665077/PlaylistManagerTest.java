/*
 * Tests the playlist manager service through start intents. expand builds the playlist from the
 * feed served by a local host and saves it to FILENAME, load reads that file back under a maximum
 * age, and CANCEL stops an expansion that is under way. Results are observed as broadcasts
 * recorded by SystemServices, found by the tail of their action name, and through the manager's
 * static playlist and status. startHost and expand are package-visible because AudioServiceTest
 * uses them to get a saved playlist. tearDown stops the host only when a test started one.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names carry this podcast-specific prefix, while extras use the shorter
     * EXTRA prefix.
     */
    static final String PREFIX = "com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.";
    static final String EXTRA = "com.ixlerel.dev5495.app665077.PlaylistManager.extra.";
    static final String FILENAME = "Podcast_1586401501_cf1a1d4f1c_playlist.json";

    private HttpServer host;
    /**
     * JUnit creates a new instance for each test, so every test records into its own
     * SystemServices.
     */
    private final SystemServices system = new SystemServices(PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");

    @After
    public void tearDown() {
        system.shutdown();
        if (host != null) host.stop(0);
    }

    /** The feed's host on this machine, where the podcast's feed address points. */
    static HttpServer startHost(int bytesPerSecond) throws Exception {
        // The port is fixed at 8089 to match the localhost:8089 episode URIs; a non-zero
        // bytesPerSecond is used where a transfer has to stay in progress long enough to act on
        // it.
        return PodcastHost.start(8089, new File("stubs/podcast"), bytesPerSecond);
    }

    /** Asks the manager to expand the podcast's playlist, as the episode list does. */
    static void expand(SystemServices system) {
        // The manager is first given a playlist built from a template that only has the id set;
        // the EXPAND intent then supplies the resource arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(system.app);
        template.playlistId = "Podcast_1586401501_cf1a1d4f1c/podcast_playlist_1";
        Podcast_1586401501_cf1a1d4f1c_PlaylistManager.setPlaylist(template.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, system.app, Podcast_1586401501_cf1a1d4f1c_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1586401501_cf1a1d4f1c_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1586401501_cf1a1d4f1c_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1586401501_cf1a1d4f1c_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1586401501_cf1a1d4f1c_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // Callers such as AudioServiceTest.setUp wait for PLAYLIST_SAVED, so saving after
        // expanding is required for them.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        system.app.startService(intent);
    }

    /**
     * maxAge is in milliseconds and is compared with the saved file's age; load(1L) after a short
     * sleep gives STALE.
     */
    private void load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, system.app, Podcast_1586401501_cf1a1d4f1c_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        system.app.startService(intent);
    }

    @Test
    public void expandingFetchesTheFeedIntoEpisodesAndSavesThem() throws Exception {
        host = startHost(0);
        expand(system);
        system.await(() -> system.last("PLAYLIST_SAVED") != null);
        // Saving follows expansion, so the EXPANDED broadcast is recorded before SAVED.
        assertTrue(system.actions().indexOf("PLAYLIST_EXPANDED") < system.actions().indexOf("PLAYLIST_SAVED"));
        Playlist playlist = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist();
        assertEquals(3, playlist.size());
        // Item 0 is episode 3, so the playlist is not in episode-number order; its URI points at
        // the local host's port.
        AudioItem first = playlist.getItem(0);
        assertEquals("Episode 3: Tuning", first.title);
        assertEquals("How the studio tunes its instruments.", first.description);
        assertEquals("Tue, 08 Dec 2026 09:00:00 +0000", first.date);
        assertEquals(1, first.duration);
        assertEquals("http://localhost:8089/episode3.wav", first.uri);
        assertEquals("The Studio", first.artist);
        assertEquals("The Studio Podcast", first.album);
        assertEquals(PlaylistStatus.SAVED, Podcast_1586401501_cf1a1d4f1c_PlaylistManager.readStatus(system.app));
    }

    @Test
    public void aSavedPlaylistLoadsWhileFreshAndIsStaleAfterItsMaximumAge() throws Exception {
        // 86400000 ms is one day; with nothing saved yet, the load fails as NOT_FOUND.
        load(86400000L);
        system.await(() -> system.last("PLAYLIST_NOT_LOADED") != null);
        assertEquals("NOT_FOUND", system.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A saved playlist with no episodes is not loaded either, and the manager is no longer loading.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(system.app).build()).save(system.app, FILENAME);
        // Cleared so that last reads this load's result, not the previous one.
        system.broadcasts.clear();
        load(86400000L);
        system.await(() -> system.last("PLAYLIST_NOT_LOADED") != null);
        assertEquals("NOT_FOUND", system.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Podcast_1586401501_cf1a1d4f1c_PlaylistManager.isLoadingOrExpanding(system.app));

        host = startHost(0);
        expand(system);
        system.await(() -> system.last("PLAYLIST_SAVED") != null);
        // Dropping the in-memory playlist makes the LOADED result and its size come from the saved
        // file.
        Podcast_1586401501_cf1a1d4f1c_PlaylistManager.setPlaylist(null);
        load(86400000L);
        system.await(() -> system.last("PLAYLIST_LOADED") != null);
        assertEquals(3, Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist().size());

        system.broadcasts.clear();
        // The 5 ms sleep makes the saved file older than the one-millisecond maximum age that
        // follows.
        Thread.sleep(5);
        load(1L);
        system.await(() -> system.last("PLAYLIST_NOT_LOADED") != null);
        assertEquals("STALE", system.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedThatCannotBeFetchedOrParsedIsAnExpansionError() throws Exception {
        // No host is running, so fetching the feed fails and the manager reports ERROR_EXPANDING.
        expand(system);
        system.await(() -> system.last("ERROR") != null);
        assertEquals("ERROR_EXPANDING", system.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        // An HTML page copied as feed.xml into its own directory gives a feed that can be fetched
        // but not parsed; it reports the same status as an unreachable feed.
        File feed = new File("target/notafeed");
        feed.mkdirs();
        // REPLACE_EXISTING lets reruns overwrite the copy left by an earlier run.
        java.nio.file.Files.copy(new File("stubs/podcast/notice.html").toPath(), new File(feed, "feed.xml").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        host = PodcastHost.start(8089, feed, 0);
        system.broadcasts.clear();
        expand(system);
        system.await(() -> system.last("ERROR") != null);
        assertEquals("ERROR_EXPANDING", system.last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // The throttled host keeps the feed transfer going when CANCEL arrives.
        host = startHost(1000);
        expand(system);
        // The EXPAND intent is delivered before the 300 ms sleep, so the expansion is running when
        // CANCEL is sent.
        system.deliverStarted();
        Thread.sleep(300);
        system.app.startService(new Intent(PREFIX + "action.CANCEL", null, system.app, Podcast_1586401501_cf1a1d4f1c_PlaylistManager.class));
        system.await(() -> system.last("ERROR") != null);
        assertEquals("CANCELLED_EXPANDING", system.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion never broadcasts PLAYLIST_EXPANDED.
        assertNull(system.last("PLAYLIST_EXPANDED"));
    }
}
