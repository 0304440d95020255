/*
 * Drives the podcast list and episode screens as a user would, against the feed host and services
 * prepared by PodcastScreenTestBase. The tests cover a first start that fetches the feed against a
 * later start that reads the saved list. They also cover opening an episode from a row, and
 * choosing the download play mode in the settings. Finally they check the message shown when
 * neither a feed nor a saved list is available.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest extends PodcastScreenTestBase {

    @Test
    public void theListShowsTheFeedsEpisodesAndLoadsTheSavedListOnTheNextStart() throws Exception {
        ActivityController<Podcast_1586401501_cf1a1d4f1c> first = openList();
        RecyclerView rows = rows(first.get());
        // Rows run newest episode first: row 0 is episode 3 and row 2 is episode 1.
        assertEquals("Episode 3: Tuning", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("Episode 1: Welcome", text(rows.getChildAt(2), R.id.row_title));
        assertEquals("Not downloaded", text(rows.getChildAt(0), R.id.row_status));
        assertTrue(system.actions().contains("PLAYLIST_EXPANDED"));
        // Destroying the first screen before building the second makes the second a fresh start
        // that must find the list saved by the first.
        first.pause().stop().destroy();

        // Clearing the record makes the checks below see only what the second start broadcast.
        system.broadcasts.clear();
        ActivityController<Podcast_1586401501_cf1a1d4f1c> second = openList();
        assertTrue(system.actions().contains("PLAYLIST_LOADED"));
        assertFalse(system.actions().contains("PLAYLIST_EXPANDED"));

        // Refresh fetches the feed again even though a saved list was loaded.
        second.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        system.await(() -> system.last("PLAYLIST_EXPANDED") != null);
        assertEquals(3, rows(second.get()).getChildCount());
    }

    @Test
    public void tappingARowOpensThatEpisode() throws Exception {
        Activity list = openList().get();
        // Row 1 is the middle row, so the screen shows episode 2 as track 2 of 3.
        Activity episode = openEpisode(list, 1).get();
        View root = episode.getWindow().getDecorView();
        assertEquals("Episode 2: Recording", text(root, R.id.title_text));
        assertEquals("2 of 3", text(root, R.id.track_text));
        assertFalse(text(root, R.id.date_text).isEmpty());
        assertEquals("Microphones, rooms and takes.", text(root, R.id.description_text));
        assertEquals("0:01", text(root, R.id.time_total));
    }

    @Test
    public void thePlayModeIsChangedInTheSettingsAndReadWhenTheEpisodeStarts() throws Exception {
        Activity list = openList().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), settings.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
        ((ListPreference) preferences.findPreference("play_mode")).setValue("DOWNLOAD");

        // With the download play mode chosen, tapping play on row 0 (episode 3) downloads its file
        // into the cache, which the DOWNLOADED broadcast and hasFile confirm.
        ActivityController<Podcast_1586401501_cf1a1d4f1c_Episode> episode = openEpisode(list, 0);
        episode.get().onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode.get()).getNextStartedActivity().getComponent().getClassName());

        final String uri = "http://localhost:8089/episode3.wav";
        episode.get().findViewById(R.id.play).performClick();
        system.await(() -> system.last("DOWNLOADED") != null);
        assertTrue(system.service(AudioCacheService.class).hasFile(uri));
    }

    @Test
    public void withNoFeedAndNoSavedListTheListSaysThereIsNoPlaylist() throws Exception {
        // Stopping the host before the list starts leaves it no feed to fetch and, with no list
        // saved earlier in this test, its status ends as ERROR_EXPANDING.
        host.stop(0);
        Podcast_1586401501_cf1a1d4f1c list = Robolectric.buildActivity(Podcast_1586401501_cf1a1d4f1c.class).setup().get();
        system.await(() -> Podcast_1586401501_cf1a1d4f1c_PlaylistManager.readStatus(list) == PlaylistStatus.ERROR_EXPANDING);
        list.findViewById(R.id.next).performClick();
        assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A context item in group 4 must give the same no-playlist message as the next button.
        list.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 4;
            }
        });
        assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // A fresh host gives tearDown a running server to stop.
        host = PlaylistManagerTest.startHost(0);
    }
}
