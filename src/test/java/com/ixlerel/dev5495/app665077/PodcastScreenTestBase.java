/*
 * Sets up each podcast screen test with a local feed host, the services the screens bind and a
 * recorder of the app's local broadcasts, and tears them down again afterwards. A test calls
 * openList first, which waits until the list shows its three rows. It then calls openEpisode to
 * tap a row and build the screen that the tap started, so episode tests always run on a list that
 * has finished loading.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens the podcast screens as the launcher and a tap do, with the podcast host and the services. */
@RunWith(RobolectricTestRunner.class)
public abstract class PodcastScreenTestBase {

    static final String MANAGER = PlaylistManagerTest.PREFIX + "broadcast.";

    HttpServer host;
    SystemServices system;

    @Before
    public void setUp() throws Exception {
        host = PlaylistManagerTest.startHost(0);
        // Only broadcasts whose actions are listed here are recorded; awaiting any other action
        // runs until await's fifteen-second limit fails the test.
        system = new SystemServices(MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_LOADED",
                MANAGER + "PLAYLIST_SAVED", MANAGER + "PLAYLIST_NOT_LOADED",
                "com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADED",
                "com.ixlerel.dev5495.app665077.AudioCache.broadcast.STATUS_CHANGE",
                "com.ixlerel.dev5495.app665077.broadcast.STATE_CHANGED",
                "com.ixlerel.dev5495.app665077.AudioCache.broadcast.SAVED",
                "com.ixlerel.dev5495.app665077.AudioCache.broadcast.LOADED");
        system.bindAppServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's player knows every episode as five seconds of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        system.shutdown();
        // Passes null under the list's cache file name, so a playlist saved during one test is not
        // there for the next test's list to load.
        AudioCacheService.putCache("Podcast_1586401501_cf1a1d4f1c_cache.dat", null);
        host.stop(0);
    }

    /** Opens the episode list as the launcher does and waits for its rows. */
    ActivityController<Podcast_1586401501_cf1a1d4f1c> openList() throws Exception {
        final ActivityController<Podcast_1586401501_cf1a1d4f1c> list =
                Robolectric.buildActivity(Podcast_1586401501_cf1a1d4f1c.class).setup();
        // A first start fetches the feed and saves the list, while a later start loads the saved
        // copy, so either broadcast together with three laid-out rows ends the wait.
        system.await(() -> rows(list.get()).getChildCount() == 3 && system.last("PLAYLIST_SAVED") != null
                || system.last("PLAYLIST_LOADED") != null && rows(list.get()).getChildCount() == 3);
        return list;
    }

    static RecyclerView rows(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        View root = activity.getWindow().getDecorView();
        // Robolectric does not lay views out by itself; measuring and laying out the window at 480
        // by 800 makes the RecyclerView create its row views, without which getChildCount stays 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return recycler;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps row {@code index} and opens the episode screen that the tap starts. */
    ActivityController<Podcast_1586401501_cf1a1d4f1c_Episode> openEpisode(Activity list, int index) throws Exception {
        rows(list).getChildAt(index).performClick();
        // The click only records the intent; the episode screen is then built from that same
        // intent, so it gets whatever the list put into it.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1586401501_cf1a1d4f1c_Episode.class.getName(), started.getComponent().getClassName());
        ActivityController<Podcast_1586401501_cf1a1d4f1c_Episode> episode =
                Robolectric.buildActivity(Podcast_1586401501_cf1a1d4f1c_Episode.class, started).setup();
        // A condition that is already true makes await run exactly one pass, which delivers the
        // service intents the new screen started and idles the main looper once.
        system.await(() -> true);
        ShadowLooper.idleMainLooper();
        return episode;
    }
}
