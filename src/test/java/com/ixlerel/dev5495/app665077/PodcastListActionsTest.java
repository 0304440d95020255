/*
 * Exercises the podcast list screen, covering its transport buttons, its options menu and each
 * row's long-press menu, against the running player and cache services. longPress builds a row's
 * context menu and keys its entries by group id, and choose checks that an entry is offered before
 * selecting it. Each action is followed by an await or by idling the main looper for a set time,
 * so periodic updates such as the time display have run. EPISODES maps row indexes to the URIs the
 * cache and player use.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PodcastListActionsTest extends PodcastScreenTestBase {

    /**
     * Rows run from episode3 at index 0 to episode1 at index 2.
     */
    static final String[] EPISODES = {
            "http://localhost:8089/episode3.wav", "http://localhost:8089/episode2.wav", "http://localhost:8089/episode1.wav" };

    ActivityController<Podcast_1586401501_cf1a1d4f1c> listController;
    Podcast_1586401501_cf1a1d4f1c list;
    AudioService player;
    AudioCacheService cache;

    @Before
    public void openTheList() throws Exception {
        listController = openList();
        list = listController.get();
        player = system.service(AudioService.class);
        cache = system.service(AudioCacheService.class);
    }

    /** The long-press menu of row {@code index}, by action (the entries' group ids). */
    Map<Integer, MenuItem> longPress(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows(list).getChildAt(index).createContextMenu(menu);
        Map<Integer, MenuItem> actions = new HashMap<>();
        for (int i = 0; i < menu.size(); ++i) {
            // With duplicate group ids only the last entry of that group is kept.
            actions.put(menu.getItem(i).getGroupId(), menu.getItem(i));
        }
        return actions;
    }

    void choose(Map<Integer, MenuItem> menu, int action) throws Exception {
        // The failure message lists the offered group ids, which shows what the row's state
        // allowed.
        assertTrue("not offered: " + action + " in " + menu.keySet(), menu.containsKey(action));
        list.onContextItemSelected(menu.get(action));
        system.await(() -> true);
    }

    /**
     * Advances the main looper's clock by millis, running everything due in that time.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void tap(int id) throws Exception {
        list.findViewById(id).performClick();
        system.await(() -> true);
    }

    @Test
    public void transportButtonsGoThroughTheServiceOrMoveTheListsCursor() throws Exception {
        // Play on a fresh list starts track 0; next and prev then move the player's track index.
        tap(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(0, player.currentTrackIndex);
        tap(R.id.pause);
        assertTrue(player.isPaused());
        tap(R.id.play);
        assertTrue(player.isPlaying());
        tap(R.id.next);
        assertEquals(1, player.currentTrackIndex);
        tap(R.id.prev);
        assertEquals(0, player.currentTrackIndex);
        tap(R.id.stop);
        assertTrue(player.isStopped());

        // Once the player holds a different playlist, next and prev only move the shown playlist's
        // cursor.
        Playlist other = new Playlist.PlaylistExpander("Other/list", "com.podcast.other").build();
        player.setPlaylist(other);
        Playlist shown = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist();
        tap(R.id.next);
        assertEquals(1, shown.getCurrentIndex());
        tap(R.id.prev);
        assertEquals(0, shown.getCurrentIndex());
    }

    @Test
    public void downloadThenPlayOrDeleteFromTheLongPressMenu() throws Exception {
        Map<Integer, MenuItem> menu = longPress(0);
        // A row that is not downloaded offers exactly groups 4, 6, 11, 12 and 14.
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(4, 6, 11, 12, 14)), new java.util.TreeSet<>(menu.keySet()));
        choose(menu, 12);
        system.await(() -> cache.hasFile(EPISODES[0]));

        menu = longPress(0);
        // After the download, 12 is no longer offered and 19 is; choosing 15 plays from the cached
        // file.
        assertFalse(menu.containsKey(12));
        assertTrue(menu.containsKey(19));
        choose(menu, 15);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingFromFile());

        choose(longPress(0), 17);
        assertTrue(player.isStopped());
        final File file = new File(cache.getFilePath(EPISODES[0]));
        // Choosing 19 removes the file, after which 19 is no longer offered.
        choose(longPress(0), 19);
        system.await(() -> !file.exists());
        assertFalse(longPress(0).containsKey(19));
    }

    @Test
    public void downloadAndPlayStartsPlaybackWhenTheDownloadEnds() throws Exception {
        // Choosing 11 on row 1 leaves both a cached file and playback of track 1.
        choose(longPress(1), 11);
        system.await(() -> player.isPlaying());
        assertEquals(1, player.currentTrackIndex);
        assertTrue(cache.hasFile(EPISODES[1]));
    }

    @Test
    public void aDownloadThatFailsShowsItsMessageOnTheList() throws Exception {
        host.stop(0);
        // This host answers 404, and the list shows the cache's error message as a toast.
        host = PodcastHost.start(8089, new File("target/no-episodes"), 0);
        choose(longPress(0), 12);
        system.await(() -> cache.getStatus(EPISODES[0]) == CacheItem.CacheItemStatus.ERROR);
        assertEquals("HTTP 404 for " + EPISODES[0], ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadInFlightIsCancelledFromTheMenu() throws Exception {
        host.stop(0);
        // The throttled host keeps row 2's download running long enough to cancel it with 13.
        host = PlaylistManagerTest.startHost(2000);
        choose(longPress(2), 12);
        system.await(() -> cache.getStatus(EPISODES[2]) == CacheItem.CacheItemStatus.DOWNLOADING);
        choose(longPress(2), 13);
        system.await(() -> cache.getStatus(EPISODES[2]) == CacheItem.CacheItemStatus.CANCELLED);
        system.await(() -> !cache.isQueued(EPISODES[2]));
    }

    @Test
    public void streamPauseRewindAndStopFromTheLongPressMenu() throws Exception {
        choose(longPress(2), 14);
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        // The 2500 ms idle falls between the two- and three-second ticks, so the time reads 0:02.
        idle(2500);
        SeekBar seekBar = (SeekBar) list.findViewById(R.id.seekbar);
        TextView time = (TextView) list.findViewById(R.id.time_current);
        assertEquals("0:02", time.getText().toString());
        // The bar follows the player's position at each one-second tick.
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() <= player.getCurrentPosition());
        assertEquals(5000, seekBar.getMax());
        // After a stop and restart of the screen the ticks carry on, and one more second shows
        // 0:03.
        listController.stop().restart();
        system.await(() -> true);
        idle(1000);
        assertEquals("0:03", time.getText().toString());
        Map<Integer, MenuItem> menu = longPress(2);
        assertTrue(menu.containsKey(16) && menu.containsKey(17));
        // Choosing 18 rewinds the player to under a second.
        choose(menu, 18);
        assertTrue(player.getCurrentPosition() < 1000);
        idle(1000);
        choose(longPress(2), 16);
        assertTrue(player.isPaused());
        // While paused, the time text changes visibility between reads 500 ms apart, and its text
        // matches the paused position.
        idle(500);
        int shown = time.getVisibility();
        idle(500);
        assertEquals(TimeFormatter.formatMillis(player.getCurrentPosition()), time.getText().toString());
        assertTrue(shown != time.getVisibility());
        tap(R.id.play);
        // Once playing again, six checks 250 ms apart never find the time hidden.
        for (int i = 0; i < 6; ++i, idle(250))
            assertEquals(View.VISIBLE, time.getVisibility());
        choose(longPress(2), 17);
        assertTrue(player.isStopped());
        idle(1000);
        // After stopping, the time resets to 0:00 and stays visible.
        assertEquals("0:00", time.getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shareAndDetailsFromTheLongPressMenu() throws Exception {
        // Group 4 sends a share intent for row 1 and group 6 opens its details dialog.
        choose(longPress(1), 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2: Recording"));

        choose(longPress(1), 6);
        // The await lasts until the latest dialog is an AlertDialog that is showing, before its
        // views are read.
        system.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Episode 2: Recording", text(details.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Microphones, rooms and takes.", text(details.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void theListsMenuSharesGoesToTheTrackRepeatsAndStops() throws Exception {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(Intent.ACTION_SEND, shadowOf(list).getNextStartedActivity().getAction());

        tap(R.id.next);
        tap(R.id.play);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1586401501_cf1a1d4f1c_Episode.class.getName(), episode.getComponent().getClassName());
        // The started episode screen receives TRACK_INDEX 1, the track playing after next and
        // play.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        // Each repeat item sets the player's playlist mode and stores the same name under
        // REPEAT_MODE in the SoundBoardActivity preferences.
        String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] items = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        for (int i = 0; i < items.length; ++i) {
            list.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(modes[i], player.getPlaylist().repeatMode.name());
            assertEquals(modes[i], list.getSharedPreferences("com.ixlerel.dev5495.app665077.SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", null));
        }

        list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        system.await(() -> true);
        assertTrue(player.isStopped());
    }

    @Test
    public void aMistakeTheListChecksForGivesItsMessage() throws Exception {
        // A RoboMenuItem with id 99 that reports group 4 is passed instead of an entry from a
        // row's menu; the list answers with its error toast.
        list.onContextItemSelected(new RoboMenuItem(99) {
            @Override
            public int getGroupId() {
                return 4;
            }
        });
        assertEquals(list.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
