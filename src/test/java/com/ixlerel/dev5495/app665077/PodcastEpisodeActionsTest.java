/*
 * Exercises the single-episode screen against the running player and cache services. Each test
 * opens the list screen, then the screen for row 1, and takes the AudioService and
 * AudioCacheService instances from SystemServices. Clicks, options-menu items and context-menu
 * entries are invoked directly. Every action ends in system.await, so posted work and broadcasts
 * settle before status text, menu visibility or service state are read. The last test leaves and
 * reopens screens to show that seek positions are saved to the cache file and read back, even by a
 * new cache service.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeActionsTest extends PodcastScreenTestBase {

    /**
     * URI of the episode shown at row 1, the screen every test here opens.
     */
    static final String EPISODE = "http://localhost:8089/episode2.wav";

    ActivityController<Podcast_1586401501_cf1a1d4f1c> listController;
    Podcast_1586401501_cf1a1d4f1c list;
    ActivityController<Podcast_1586401501_cf1a1d4f1c_Episode> controller;
    Podcast_1586401501_cf1a1d4f1c_Episode episode;
    AudioService player;
    AudioCacheService cache;

    @Before
    public void openTheEpisode() throws Exception {
        listController = openList();
        list = listController.get();
        controller = openEpisode(list, 1);
        episode = controller.get();
        player = system.service(AudioService.class);
        cache = system.service(AudioCacheService.class);
    }

    String status() {
        // Reads the status line from the screen's whole window.
        return text(episode.getWindow().getDecorView(), R.id.status_text);
    }

    void tap(int id) throws Exception {
        episode.findViewById(id).performClick();
        // The always-true await gives the work the click started a chance to run before the caller
        // checks results.
        system.await(() -> true);
    }

    void menu(int id) throws Exception {
        episode.onOptionsItemSelected(new RoboMenuItem(id));
        system.await(() -> true);
    }

    MenuItem menuItem(int id) throws Exception {
        // The options menu is rebuilt first, so item visibility reflects the current download and
        // playback state.
        episode.supportInvalidateOptionsMenu();
        system.await(() -> true);
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void playPauseAndTheSeekBarFollowTheService() throws Exception {
        // 5000 ms duration with a 1000 ms preparation delay, so the status reads buffering until
        // the looper has advanced 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(5000, 1000));
        tap(R.id.play);
        assertEquals(episode.getString(R.string.buffering), status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        system.await(() -> player.isPlaying());
        assertEquals(1, player.currentTrackIndex);
        assertEquals("Playing", status());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.setProgress(800);
        // setProgress from code does not report a user change, so the listener is called with
        // fromUser true, as a drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 800, true);
        system.await(() -> true);
        assertTrue(player.getCurrentPosition() >= 800);
        // The drag also stores 800 as the episode's cached position.
        assertEquals(800, cache.getPosition(EPISODE));

        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals("Paused", status());
    }

    @Test
    public void theStatusFollowsADownloadItsDeletionAndAnError() throws Exception {
        host.stop(0);
        // This host answers 404 for the episode, so the download ends in ERROR and the status
        // shows the cache's message after "Error: ".
        host = PodcastHost.start(8089, new File("target/no-episodes"), 0);
        menu(R.id.download);
        system.await(() -> cache.getStatus(EPISODE) == CacheItem.CacheItemStatus.ERROR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("Error: HTTP 404 for " + EPISODE, status());

        host.stop(0);
        // The throttled host keeps the download running long enough to see Downloading and the
        // cancel item.
        host = PlaylistManagerTest.startHost(4000);
        assertTrue(menuItem(R.id.download).isVisible());
        menu(R.id.download);
        system.await(() -> status().startsWith("Downloading"));
        assertTrue(menuItem(R.id.cancel_download).isVisible());
        system.await(() -> cache.hasFile(EPISODE));
        assertEquals("Downloaded", status());
        // Once the file is cached, download is hidden and delete is offered.
        assertFalse(menuItem(R.id.download).isVisible());
        assertTrue(menuItem(R.id.delete).isVisible());

        menu(R.id.delete);
        system.await(() -> episode.getString(R.string.status_deleted).equals(status()));
        assertFalse(cache.hasFile(EPISODE));

        // After deletion the URI throws when set as a data source, so playing the stream leaves
        // the status at Error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("no such episode"));
        tap(R.id.play);
        assertEquals("Error", status());

        menu(R.id.download);
        // Waiting for DOWNLOADING and an existing file means a partial file is on disk, yet delete
        // stays hidden while the download runs.
        system.await(() -> cache.getStatus(EPISODE) == CacheItem.CacheItemStatus.DOWNLOADING
                && new File(cache.getFilePath(EPISODE)).exists());
        assertTrue(menuItem(R.id.cancel_download).isVisible());
        assertFalse(menuItem(R.id.delete).isVisible());
    }

    @Test
    public void aDownloadIsCancelledFromTheMenu() throws Exception {
        host.stop(0);
        host = PlaylistManagerTest.startHost(2000);
        menu(R.id.download);
        system.await(() -> cache.getStatus(EPISODE) == CacheItem.CacheItemStatus.DOWNLOADING);
        menu(R.id.cancel_download);
        system.await(() -> "Cancelled".equals(status()));
        system.await(() -> !cache.isQueued(EPISODE));
    }

    @Test
    public void rewindStopGoToTheCurrentTrackAndShareFromTheMenu() throws Exception {
        tap(R.id.play);
        // 1500 ms of playback moves the position above 0; rewind then brings it under 1000 ms and
        // resets the cached position to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player.getCurrentPosition() > 0);
        menu(R.id.rewind);
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, cache.getPosition(EPISODE));
        menu(R.id.stop);
        assertTrue(player.isStopped());

        menu(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(EPISODE));

        // The episode screen is paused and stopped while the list's next button moves playback to
        // track 2. On resume the screen still shows its own episode and offers going to the
        // current track, which changes the title.
        controller.pause().stop();
        list.findViewById(R.id.next).performClick();
        system.await(() -> player.isPlaying());
        assertEquals(2, player.currentTrackIndex);
        controller.start().resume();
        assertEquals("Episode 2: Recording", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertTrue(menuItem(R.id.goto_current_track).isVisible());
        menu(R.id.goto_current_track);
        assertEquals("Episode 1: Welcome", text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void theLongPressMenuOffersWhatTheEpisodeAllows() throws Exception {
        // Context entries are found by item id; selecting 14 starts streaming and 16 pauses, as
        // the assertions check.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
        assertTrue(menu.findItem(12) != null && menu.findItem(14) != null);
        episode.onContextItemSelected(menu.findItem(14));
        system.await(() -> player.isPlaying());
        assertTrue(player.isStreaming());

        menu = new com.android.internal.view.menu.ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
        episode.onContextItemSelected(menu.findItem(16));
        system.await(() -> true);
        assertTrue(player.isPaused());
    }

    static void drag(Podcast_1586401501_cf1a1d4f1c_Episode screen, int position) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        seekBar.setProgress(position);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
    }

    /** Leaves the screen and waits for the cache file that leaving saves. */
    void leave(ActivityController<Podcast_1586401501_cf1a1d4f1c_Episode> screen) throws Exception {
        // Cleared so the wait matches the SAVED broadcast from this departure, not an earlier one.
        system.broadcasts.clear();
        screen.pause().stop().destroy();
        system.await(() -> system.last("SAVED") != null);
    }

    /** Opens row {@code index}'s screen, reads its seek bar once the cache file is read again, leaves. */
    int shownPosition(int index) throws Exception {
        system.broadcasts.clear();
        ActivityController<Podcast_1586401501_cf1a1d4f1c_Episode> screen = openEpisode(list, index);
        // The seek bar is read only after LOADED, once the cache file has been read again.
        system.await(() -> system.last("LOADED") != null);
        int position = ((SeekBar) screen.get().findViewById(R.id.seekbar)).getProgress();
        leave(screen);
        return position;
    }

    @Test
    public void positionsKeptOnTwoEpisodesAreRestoredWhenTheyOpenAgainAlsoFromANewCacheService() throws Exception {
        // Row 1 is left at 800 and row 2 at 600; reopening shows each its own value, so positions
        // are kept per episode.
        drag(episode, 800);
        leave(controller);
        ActivityController<Podcast_1586401501_cf1a1d4f1c_Episode> other = openEpisode(list, 2);
        drag(other.get(), 600);
        leave(other);
        assertEquals(800, shownPosition(1));
        assertEquals(600, shownPosition(2));

        // The app ends and starts again from the launcher, with a new cache service.
        listController.pause().stop().destroy();
        // Destroying the service and resetting its cache entry means the reopened screens can only
        // get their positions from the saved file; the new service is started with the AudioCache
        // START action.
        system.destroy(AudioCacheService.class);
        AudioCacheService.putCache("Podcast_1586401501_cf1a1d4f1c_cache.dat", null);
        system.bindable(AudioCacheService.class, "com.ixlerel.dev5495.app665077.AudioCache.action.START");
        list = openList().get();
        assertEquals(800, shownPosition(1));
        assertEquals(600, shownPosition(2));
    }
}
