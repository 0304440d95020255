/*
 * Robolectric tests that drive AudioCacheService against a local HTTP host serving the stub
 * podcast folder, optionally at a throttled rate. Each test gets a fresh host and a bound cache
 * service whose broadcasts SystemServices records. tearDown shuts the services down, passes null
 * to putCache for each cache file name used here, and stops the host, so tests do not see each
 * other's state. Downloads, saving and loading finish on other threads, so assertions first wait
 * through system.await for a status or a recorded broadcast.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The broadcast actions handed to SystemServices in setUp are built from these two prefixes.
     */
    private static final String CACHE = "com.ixlerel.dev5495.app665077.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.ixlerel.dev5495.app665077.FileDownloader.broadcast.";
    private static final File EPISODE = new File("stubs/podcast/episode1.wav");

    private HttpServer host;
    private SystemServices system;
    private AudioCacheService cache;
    private final List<CacheItem.CacheItemStatus> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; the last argument is
        // the serving rate, and startSlowDownload passes a bytes-per-second value there.
        host = PodcastHost.start(0, new File("stubs/podcast"), 0);
        system = new SystemServices(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "DELETED", CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED", DOWNLOADER + "PROGRESS");
        cache = startCache();
    }

    @After
    public void tearDown() {
        system.shutdown();
        for (String name : new String[] { "podcast_cache.dat", "other_cache.dat", "audio_cache.dat" }) {
            AudioCacheService.putCache(name, null);
        }
        host.stop(0);
    }

    /** Starts the cache service as the screens do: bound, with its cache file selected. */
    private AudioCacheService startCache() {
        AudioCacheService service = system.bindable(AudioCacheService.class);
        service.selectCache("podcast_cache.dat");
        return service;
    }

    private String url(String name) {
        return "http://localhost:" + host.getAddress().getPort() + "/" + name;
    }

    /**
     * Collects, in broadcast order, the STATUS extra of each status-change broadcast about this
     * uri, so a test can check the whole sequence of states.
     */
    private List<String> statusesOf(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : system.broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILE"))) {
                result.add(intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.STATUS"));
            }
        }
        return result;
    }

    /**
     * Waits until the status leaves both QUEUED and DOWNLOADING, whether it ends as DOWNLOADED,
     * ERROR or something else.
     */
    private void download(final String uri) throws Exception {
        assertTrue(cache.downloadWithAutoplay(uri, false, false, null));
        system.await(() -> cache.getStatus(uri) != CacheItem.CacheItemStatus.QUEUED
                && cache.getStatus(uri) != CacheItem.CacheItemStatus.DOWNLOADING);
    }

    /** Serves the episodes at the given rate and waits until the episode's download is under way. */
    private String startSlowDownload(String name, int bytesPerSecond) throws Exception {
        // The URL must be built after the restart, because the new host listens on a new port.
        host.stop(0);
        host = PodcastHost.start(0, new File("stubs/podcast"), bytesPerSecond);
        final String uri = url(name);
        assertTrue(cache.downloadWithAutoplay(uri, false, false, null));
        system.await(() -> cache.getStatus(uri) == CacheItem.CacheItemStatus.DOWNLOADING);
        return uri;
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheFolderAndPinsIt() throws Exception {
        String uri = url("episode1.wav");
        download(uri);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
        List<String> actions = system.actions();
        // Progress must be reported at least once, and before the download completes.
        assertTrue(actions.indexOf("PROGRESS") >= 0 && actions.indexOf("PROGRESS") < actions.indexOf("DOWNLOADED"));
        File file = new File(cache.getFilePath(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(EPISODE.toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).pinned);
        assertTrue(cache.hasFile(uri));

        // A second request for a cached uri must start no service and post no download
        // notification; only an ALREADY_IN_CACHE broadcast is expected.
        system.broadcasts.clear();
        assertTrue(cache.downloadWithAutoplay(uri, false, false, null));
        system.await(() -> system.last("ALREADY_IN_CACHE") != null);
        assertNull(shadowOf(system.app).getNextStartedService());
        NotificationManager notifications = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // After another real download, the download notification is still absent.
        download(url("episode2.wav"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aPageServedAsHtmlIsAnErrorAndLeavesNoFile() throws Exception {
        // This page is served as HTML, and the cache must treat that as a failed download.
        String uri = url("notice.html");
        download(uri);
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getStatus(uri));
        assertTrue(system.actions().contains("ERROR"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aDownloadInFlightCanBeCancelled() throws Exception {
        // At 4000 bytes per second the download is still running when the cancel arrives.
        final String uri = startSlowDownload("episode2.wav", 4000);
        cache.cancelDownload(uri);
        system.await(() -> cache.getStatus(uri) == CacheItem.CacheItemStatus.CANCELLED);
        // Deleting the file and dequeueing can trail the CANCELLED status, so they get a separate
        // wait.
        system.await(() -> !new File(cache.getFilePath(uri)).exists() && !cache.isQueued(uri));
        assertFalse(cache.hasFile(uri));

        // A cancel with no extras stops whatever download is running.
        final String next = startSlowDownload("episode3.wav", 4000);
        system.app.startService(new Intent("com.ixlerel.dev5495.app665077.FileDownloader.action.CANCEL", null, system.app, FileDownloader.class));
        system.await(() -> cache.getStatus(next) == CacheItem.CacheItemStatus.CANCELLED);
        system.await(() -> !new File(cache.getFilePath(next)).exists() && !cache.isQueued(next));
    }

    @Test
    public void withNoConnectionADownloadIsRefused() {
        ConnectivityManager manager = (ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the call returns false and leaves the uri
        // with no entry.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.downloadWithAutoplay(url("episode1.wav"), false, false, null));
        assertEquals(CacheItem.CacheItemStatus.NONE, cache.getStatus(url("episode1.wav")));
    }

    @Test
    public void deletingADownloadedEpisodeRemovesItsFile() throws Exception {
        final String uri = url("episode1.wav");
        download(uri);
        final File file = new File(cache.getFilePath(uri));
        // Deleting the file keeps the entry but moves it back to READY and unpins it.
        assertTrue(cache.deleteCachedFile(uri));
        system.await(() -> system.last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getStatus(uri));
        assertFalse(cache.getItem(uri).pinned);
    }

    @Test
    public void theCacheIsSavedAndLoadedBackInANewService() throws Exception {
        final String uri = url("episode1.wav");
        download(uri);
        cache.setPosition(uri, 1500);
        Intent save = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.SAVE_CACHE", null, system.app, AudioCacheService.class);
        // Delivers SAVE_CACHE directly to the running instance's onStartCommand with start id 99.
        system.running.get(AudioCacheService.class.getName()).withIntent(save).startCommand(0, 99);
        system.await(() -> system.last("SAVED") != null);

        system.destroy(AudioCacheService.class);
        // With this name reset before the restart, the status, file and position checked next have
        // to come from the saved file.
        AudioCacheService.putCache("podcast_cache.dat", null);
        cache = startCache();
        system.await(() -> system.last("LOADED") != null);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.hasFile(uri));
        assertEquals(1500, cache.getPosition(uri));

        // After loadCache re-reads the file, the newer in-memory position 2500 remains instead of
        // the saved 1500.
        cache.setPosition(uri, 2500);
        system.broadcasts.clear();
        cache.loadCache("podcast_cache.dat");
        system.await(() -> system.last("LOADED") != null);
        assertEquals(2500, cache.getPosition(uri));

        // Cache contents are kept per file name: switching away hides the entry, and switching
        // back shows it again.
        cache.selectCache("other_cache.dat");
        assertFalse(cache.isCached(uri));
        cache.selectCache("podcast_cache.dat");
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void anOlderSharedCacheIsMergedInAndItsFileDeleted() throws Exception {
        // Writes a separate cache file with one READY entry at position 700 for the merge.
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setPosition("http://old.test/episode.mp3", 700);
        older.setStatus("http://old.test/episode.mp3", CacheItem.CacheItemStatus.READY);
        final File shared = system.app.getFileStreamPath("audio_cache.dat");
        older.writeTo(shared);
        cache.setStatus(url("episode1.wav"), CacheItem.CacheItemStatus.QUEUED);

        // The merge adds that file's entries, keeps the entries already present, deletes the file
        // and sets a notfound_ flag for its name.
        cache.loadForMerge("audio_cache.dat");
        system.await(() -> !shared.exists());
        assertEquals(700, cache.getPosition("http://old.test/episode.mp3"));
        assertTrue(cache.isCached(url("episode1.wav")));
        assertTrue(system.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_audio_cache.dat", false));

        // A missing file gets the flag as well, and a second merge of a flagged name starts no
        // service.
        cache.loadForMerge("missing.dat");
        system.await(() -> system.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_missing.dat", false));
        cache.loadForMerge("missing.dat");
        assertNull(shadowOf(system.app).getNextStartedService());
    }

    @Test
    public void aDownloadFinishedForAnotherCacheFileIsRecordedThere() throws Exception {
        // Throttled to 8000 bytes per second so the download is still running when the cache is
        // switched.
        final String uri = startSlowDownload("episode3.wav", 8000);
        cache.selectCache("other_cache.dat");
        system.await(() -> system.last("DOWNLOADED") != null);
        // The finished download is written to the file of the cache it started in, not to the
        // cache now selected.
        AudioCacheMap recorded = AudioCacheMap.readFrom(system.app.getFileStreamPath("podcast_cache.dat"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, recorded.getStatus(uri));
        assertTrue(recorded.hasFile(uri));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void pastItsSizeTheCacheDropsTheLeastRecentlyUsedUnpinnedEpisode() throws Exception {
        final String uri = url("episode1.wav");
        download(uri);
        final File file = new File(cache.getFilePath(uri));
        // Counting entries: the downloaded episode, the pinned one, and the default size minus two
        // more fill the cache exactly, so the final entry makes one too many.
        String pinned = "http://podcast.test/pinned.mp3";
        cache.setStatus(pinned, CacheItem.CacheItemStatus.QUEUED);
        cache.setPinned(pinned, true);
        // Unpinning the downloaded episode, which is the oldest entry, makes it the one to drop,
        // along with its file.
        cache.setPinned(uri, false);
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 2; ++i) {
            cache.setStatus("http://podcast.test/" + i + ".mp3", CacheItem.CacheItemStatus.QUEUED);
        }
        assertTrue(cache.isCached(uri));
        cache.setStatus("http://podcast.test/last.mp3", CacheItem.CacheItemStatus.QUEUED);
        system.await(() -> system.last("DELETED") != null);
        assertFalse(cache.isCached(uri));
        assertFalse(file.exists());
        assertTrue(cache.isCached(pinned));
        assertTrue(cache.isCached("http://podcast.test/last.mp3"));
    }
}
