/*
 * Runs a background service that keeps an in-memory map of cached audio items, starts downloads
 * into it, and saves or loads that map under a filename through helper services. Requests arrive
 * either as start intents or as direct calls through a binder. Results come back as local
 * broadcasts, and four inner receivers turn them into status changes on the current map and into
 * this service's own outgoing broadcasts. The current map lives in the cache field, and a static
 * name-to-map table makes maps reachable by filename. A count of active downloads keeps the
 * service in the foreground; when it falls to zero, unsaved changes are saved and the notification
 * is removed.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController so a caller holding the binder can query and change item state. The
 * accessors delegate to the current map and return a neutral default when no map is set, which is
 * the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Each receiver is created and registered once in onCreate behind a null check, and is
     * unregistered and cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds URIs whose download this service started or that the downloader reported as
     * downloading. It is created lazily and set back to null whenever it empties, so every reader
     * must allow for null.
     */
    private Set<String> queuedUris;
    /**
     * Local broadcast manager used for the service's broadcasts and receivers.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Incremented once per download started in downloadWithAutoplay and decremented when a counted
     * download finishes, is cancelled or fails. It is clamped at zero when the last one ends, and
     * that is the point where the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static table from cache filename to map, filled through putCache and read through getCache.
     * It is created lazily as a ConcurrentHashMap and, being static, outlives any single service
     * instance in the process.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Optional outside listener that receives each status change after the broadcast. It is
     * private and only read in this class.
     */
    private CacheStatusListener statusListener;
    /**
     * Set only when the saver confirms the pending file; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Set on every item status or position change and after loads or merges. It is compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Filename of the save in progress, or empty. startSaving drops a second request for the same
     * name, and the saver receiver reacts only to results for this name.
     */
    private String pendingSaveFile;
    /**
     * Name under which the current map is saved and loaded. It stays empty until selectCache picks
     * one; while it is empty, SAVE_CACHE or LOAD_CACHE without a filename does nothing.
     */
    private String currentFilename = "";
    /**
     * Cache file to load once the pending save ends. Every saver outcome loads it and clears it,
     * and loadCache clears it when asked for that same name.
     */
    private String pendingFilename = "";
    /**
     * Name of the load in progress, used to drop duplicate load requests and to match loader
     * results. It is null until onCreate sets it to empty.
     */
    private String loadingFilename;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one given to the notification builder, or the download notification would have no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the map built by the field initializer unless it is missing or the shared empty
        // placeholder. The listener is always attached, so map status changes raise broadcasts and
        // stamp unsaved changes.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = mapStatusListener;
        // Each filter lists every action its helper may post. onReceive tests the action again, so
        // an action left out here is never handled.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev5495.app665077.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev5495.app665077.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev5495.app665077.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the pending name lets the first save for any filename go ahead.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starting with an empty loading name lets the first load for any filename go
                // ahead.
                loadingFilename = "";
            }
        }
        // The updater's SAVED result is treated like a finished download for an item recorded in
        // another cache file.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev5495.app665077.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev5495.app665077.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev5495.app665077.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev5495.app665077.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.ixlerel.dev5495.app665077.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
            // An absent or empty filename falls back to the current one. If that is empty too,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // requestSave sends this flag, so a save happens only when lastChangeTime is later
            // than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev5495.app665077.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.ixlerel.dev5495.app665077.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.ixlerel.dev5495.app665077.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.OVERWRITE", false);
            boolean playAfter = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", false);
            // The PendingIntent travels through the downloader and comes back with the result,
            // where it is fired once the file has arrived.
            PendingIntent playAfterIntent = intent.getParcelableExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY_INTENT");
            downloadWithAutoplay(uri, overwrite, playAfter, playAfterIntent);
        } else if (action.equals("com.ixlerel.dev5495.app665077.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every started download raises the count. Calling startForeground again with the same id
     * replaces the one notification, so all downloads share it.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the current filename only if something changed after the last confirmed save.
     * With an empty current filename, startSaving returns at once.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Stores the map in the static table under the filename before starting the saver, since the
     * intent carries only the name and the map is reachable by name through getCache. Returns
     * without action for an empty name, a null map or a save already pending for that name. The
     * pending name is set before the saver starts, so a repeat request in the meantime is dropped.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(pendingSaveFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FILENAME", filename);
        pendingSaveFile = filename;
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader unless the name is empty or already loading. The result reaches
     * AudioCacheLoaderReceiver, which switches maps only if the name is still currentFilename when
     * it arrives.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Passing a null map removes the entry, so the same call both stores and drops a name. An
     * empty or null filename is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cachesByName == null) {
            return;
        }
        if (cache != null) {
            cachesByName.put(filename, cache);
        } else {
            cachesByName.remove(filename);
        }
    }

    /**
     * Returns null for an empty or null name, before any putCache has run, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            return cachesByName.get(filename);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, so the loader receiver
     * folds it into the current map and then deletes the file. Names flagged by markNotFound in
     * preferences are skipped, so a missing file is not requested again, and the current filename
     * is skipped as well. A null name throws NullPointerException at the length check.
     */
    public final void loadForMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev5495.app665077.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev5495.app665077.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the map stored for filename current. If none is stored, a fresh empty map is stored
     * under that name and a load is started to fill it; the loader's LOADED result then calls back
     * here with mergeWithCurrent set. If a map is stored, it receives this service's listeners,
     * and when mergeWithCurrent is set and it differs from the map in use, mergeFrom is called on
     * it with the map in use.
     */
    private void switchCache(String filename, boolean mergeWithCurrent) {
        AudioCacheMap theCache = getCache(filename);
        if (theCache == null) {
            cache = new AudioCacheMap(
                    getDefaultCacheSize(), deleteCallback);
            cache.statusListener = mapStatusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            theCache.deleteCallback = deleteCallback;
            theCache.statusListener = mapStatusListener;
            if (mergeWithCurrent && cache != null && theCache != cache) {
                theCache.mergeFrom(cache);
            }
            cache = theCache;
        }
        // Receivers compare loader and downloader results with this name, so it must name the map
        // that was just made current.
        currentFilename = filename;
    }

    /**
     * Switches to another named cache. With no current name yet, the map in use is merged into the
     * selected one through switchCache, so entries gathered before any name was chosen are carried
     * over. Otherwise the current map is stored under its name and saved, and the switch then runs
     * without merging. The same name returns at once, an empty name does nothing, and a null name
     * throws.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * True when a change was stamped after the last confirmed save. Both times start at zero, so a
     * new instance reports no changes until something stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The set ignores duplicates, so a DOWNLOADING report for a URI that is already queued adds
     * nothing.
     */
    private void addQueued(String uri) {
        if (queuedUris == null) {
            queuedUris = new ArraySet<>();
        }
        queuedUris.add(uri);
    }

    final boolean isQueued(String uri) {
        return (queuedUris != null && uri != null && queuedUris.contains(uri));
    }

    /**
     * Shorthand for downloadWithAutoplay with no overwrite and no PendingIntent.
     */
    public final boolean download(String uri, boolean autoplay) {
        return downloadWithAutoplay(uri, false, autoplay, null);
    }

    /**
     * Built once and reused, so progress updates only change the text and bar on the same builder.
     * Ongoing and only-alert-once keep the notification fixed and quiet while it is updated.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already queued, already has a file on disk, or a download was
     * started. Returns false for a null map, a null or empty URI, or no connection. The queued
     * check comes first, so a repeat call neither starts a second download nor counts it twice.
     */
    public final boolean downloadWithAutoplay(String uri, boolean overwrite,
                                              boolean runAfter, PendingIntent runAfterIntent) {
        if (isQueued(uri)) {
            return true;
        }
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // The map may list a file that is no longer on disk. Only an existing file is reported as
        // already cached and set READY; otherwise the download goes ahead.
        if (!overwrite && cache.hasFile(uri)) {
            String currentPath = cache.getFilePath(uri);
            File currentFile = new File(currentPath);
            if (currentFile.exists()) {
                cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(uri, currentPath);
                return true;
            }
        }
        // The item is marked QUEUED and its temporary path recorded before the downloader starts,
        // so listeners see the queued state first.
        if (ConnectivityChecker.isConnected()) {
            cache.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
            File dir = new File(cache.getDirectory());
            // mkdirs returns false for a directory that already exists, and that case is fine
            // here.
            dir.mkdirs();
            String tempPath = cache.createTempPath(uri);
            cache.setTempPath(uri, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", uri);
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH", cache.getFilePath(uri));
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", runAfter);
            // The current filename goes out with the download and comes back in every result,
            // which lets the receiver tell whether the download belongs to the map now in use.
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.TIMESTAMP", System.currentTimeMillis());
            if (runAfterIntent != null) {
                intent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY_INTENT", runAfterIntent);
            }
            // The downloader always gets false here; the caller's overwrite flag only controls
            // whether the already-cached check above is skipped.
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.OVERWRITE", false);
            // Responses whose type is text/html are listed as unacceptable to the downloader.
            ArrayList<String> filterHeaders = new ArrayList<>();
            filterHeaders.add("text/html");
            intent.putStringArrayListExtra("com.ixlerel.dev5495.app665077.extra.UNACCEPTABLE_MIME_TYPES",
                    filterHeaders);
            Notification downloadNotification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The service enters the foreground before the downloader starts, and the URI is
            // queued after that; from here activeDownloads includes this download.
            startDownloadForeground(downloadNotification);
            startService(intent);
            addQueued(uri);
            return true;
        }
        return false;
    }

    /**
     * Sends a cancel request only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
     * broadcast, not this method, then updates the status and the counters.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheItemStatus oldStatus = cache.getStatus(uri);
        if (oldStatus == CacheItem.CacheItemStatus.QUEUED
                || oldStatus == CacheItem.CacheItemStatus.DOWNLOADING) {
            Intent intentCancel = new Intent("com.ixlerel.dev5495.app665077.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intentCancel.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", uri);
            intentCancel.putExtra("com.ixlerel.dev5495.app665077.extra.TIMESTAMP", System.currentTimeMillis());
            intentCancel.putExtra("com.ixlerel.dev5495.app665077.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intentCancel);
        }
    }

    /**
     * Returns true whenever the map knows a file for the URI, even if the path is empty or the
     * file is already gone. An existing file is removed by FileDeleteTask: on success the item is
     * unpinned, set back to READY and DELETED is broadcast, and on failure an error message goes
     * out. Returns false when there is no connection, before anything is touched.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        if (cache.hasFile(uri)) {
            final String path = cache.getFilePath(uri);
            if (path == null || path.length() <= 0) {
                return true;
            }
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask fileDeleteTask
                        = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            cache.setPinned(uri, false);
                                            cache.setStatus(uri,
                                                    CacheItem.CacheItemStatus.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri,
                                                    getString(R.string.unable_to_delete_file,
                                                            path));
                                        }
                                    }
                                });
                fileDeleteTask.execute(path);
            } else {
                cache.setPinned(uri, false);
                cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Like the accessors below, returns a neutral value instead of touching a map when none is
     * set.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is set.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean hasFile(String uri) {
        if (cache != null) {
            return cache.hasFile(uri);
        }
        return false;
    }

    public final void setPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    /**
     * -1 means no map is set.
     */
    @Override
    public final int getProgress(String uri) {
        if (cache != null) {
            return cache.getProgress(uri);
        }
        return -1;
    }

    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * NONE is returned when no map is set.
     */
    @Override
    public final CacheItem.CacheItemStatus getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheItem.CacheItemStatus.NONE;
    }

    public final void setStatus(String uri, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setFileAvailable(String uri, boolean available) {
        if (cache != null) {
            cache.setFileAvailable(uri, available);
        }
    }

    /**
     * Position changes stamp lastChangeTime here, so they count as unsaved; setProgress, setStatus
     * and setFileAvailable stamp nothing in this class, and status changes are stamped only by the
     * map's listener.
     */
    public final void setPosition(String uri, int position) {
        if (cache != null) {
            cache.setPosition(uri, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final int getPosition(String uri) {
        if (cache != null) {
            return cache.getPosition(uri);
        }
        return 0;
    }

    public final void setPositionAndStatus(String uri, int position, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setPositionAndStatus(uri, position, status);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getTempPath(String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        }
        return "";
    }

    /**
     * Installed on each map made current. Every status change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the status name and URI, and is then forwarded to statusListener if one
     * is set.
     */
    private CacheStatusListener mapStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Receives the map's delete results and turns them into DELETED or ERROR broadcasts, in the
     * same form deleteCachedFile uses.
     */
    private AudioCacheMap.DeleteResultListener deleteCallback =
            new AudioCacheMap.DeleteResultListener() {
                @Override
                public void onDeleteResult(String uri, String path, boolean result) {
                    if (result) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Field initializers run in textual order, so this has to stay below deleteCallback; placed
     * above it, the map would be given a null callback. getDefaultCacheSize is static, so it can
     * be called here before onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(
            getDefaultCacheSize(), deleteCallback);

    /**
     * Unregisters the receivers first so no late result changes state, then saves if needed while
     * the map is still set, and finally detaches the listeners. The map may remain in the static
     * table, so clearing its listeners stops it from calling back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is cleared, because saveIfChanged hands the current map to
        // startSaving.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles the downloader's five broadcasts. A result applies to the current map when it
     * carries the current filename or when the map already holds the URI. A DOWNLOADED result for
     * another filename is also handed to AudioCacheUpdater, which records it in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.AUDIO_CACHE_FILENAME");
            // Compares the filename sent with the download to the one in use now; a switch of
            // cache between start and result makes this false.
            boolean currentCache = (filename != null && filename.equals(currentFilename));

            if ("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                // Receivers are unregistered in onDestroy before cache is set to null, so cache is
                // set whenever this runs.
                if (uri != null && uri.length() > 0 && (currentCache || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // This also queues URIs whose download was started elsewhere, without changing
                    // activeDownloads.
                    addQueued(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH");
                        cache.setPinned(uri, true);
                        cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean playAfter = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", false);
                        if (playAfter) {
                            PendingIntent playAfterIntent = intent.getParcelableExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY_INTENT");
                            if (playAfterIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored and the download still
                                    // counts as finished.
                                    playAfterIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Read before the URI is removed, since isQueued is false afterwards. For
                        // example, with one counted download activeDownloads goes from 1 to 0,
                        // unsaved changes are saved and the notification is removed; with two it
                        // goes from 2 to 1 and the service stays in the foreground.
                        boolean queued = currentCache || isQueued(uri);
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (queued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A URI that is held in the current map but was downloaded under another
                    // filename gets both the update above and the forwarding below.
                    if (!currentCache) {
                        // The download belongs to another cache file; let the updater record it there.
                        String path = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH");
                        // Forwarding needs the filename, the URI and the path. The original extras
                        // are copied first so the autoplay flag and intent travel along, then KEY,
                        // PATH and the filename are set explicitly.
                        if ((filename != null && !filename.isEmpty())
                                && (uri != null && !uri.isEmpty())
                                && (path != null && !path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev5495.app665077.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ixlerel.dev5495.app665077.extra.KEY", uri);
                            updaterIntent.putExtra("com.ixlerel.dev5495.app665077.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentCache || cache.contains(uri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.ixlerel.dev5495.app665077.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev5495.app665077.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH");
                    // Shows only the last path segment, trying '/' first and '\\' only when there
                    // is no '/'. For example "/data/cache/a.mp3" gives "a.mp3", and a path with no
                    // separator is shown whole.
                    String theFileName = "";
                    if (toPath != null) {
                        final int SLASH_CODE = '/';
                        final int BACK_SLASH_CODE = '\\';
                        int i = toPath.lastIndexOf(SLASH_CODE);
                        if (i < 0) {
                            i = toPath.lastIndexOf(BACK_SLASH_CODE);
                        }
                        if (i >= 0) {
                            theFileName = toPath.substring(i + 1);
                        } else {
                            theFileName = toPath;
                        }
                    }
                    Notification downloadNotification = getNotificationBuilder()
                            .setContentText(theFileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // shows the progress.
                    notificationManager.notify(R.id.audio_download_notification,
                            downloadNotification);
                }
            }
            if ("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentCache || cache.contains(uri))) {
                    // The status is set before counting, so listeners see CANCELLED even for a
                    // download that was not counted here.
                    cache.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
                    boolean queued = isQueued(uri);
                    // Only downloads for the current file or in the queue release a slot, and the
                    // clamp at zero keeps the count from going negative.
                    if (currentCache || queued) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentCache || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.ERROR_MESSAGE");
                    // Without a message, a generic ERROR with an empty FILE is sent; otherwise the
                    // message and the URI go out.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(uri, errorMessage);
                    }
                    boolean queued = isQueued(uri);
                    if (currentCache || queued) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into a cache file other than
     * the current one. SAVED fires the autoplay intent and reports DOWNLOADED. All three outcomes
     * release a queued key together with its slot in activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app665077.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }
                // Both branches broadcast DOWNLOADED; only a queued key also releases its
                // foreground slot and may end the foreground state.
                if (isQueued(key)) {
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isQueued(key)) {
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isQueued(key)) {
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for pendingSaveFile. Each outcome clears the pending name so later
     * saves for it can start, then loads pendingFilename if one is waiting. Only SAVED moves
     * lastSaveTime, so after a cancel or an error hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app665077.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Marks the state saved; hasUnsavedChanges stays false until the next change
                    // is stamped.
                    lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(newIntent);
                    pendingSaveFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. A merge-and-delete load folds another file's map into
     * the current one and removes that file; a normal load of the current filename switches to the
     * loaded map. Cancel, not-found and error results for the name being loaded are reported and
     * clear loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the loaded cache with the current one, then delete its file.
                    if (!filename.equals(currentFilename)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = mapStatusListener;
                                // mergeFrom is called on the loaded map with the current one, the
                                // loaded map becomes current, and it is then stored under the
                                // current filename, so that name now refers to the merged result.
                                if (cache != AudioCacheService.this.cache)
                                    if (AudioCacheService.this.cache != null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                AudioCacheService.this.cache = cache;
                                putCache(currentFilename, AudioCacheService.this.cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs asynchronously and its result is ignored.
                            File fileToDelete = getFileStreamPath(filename);
                            final String path = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                FileDeleteTask fileDeleteTask
                                        = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        });
                                fileDeleteTask.execute(path);
                            }
                            // Flagging the name makes loadForMerge skip it from now on, and its
                            // entry is dropped from the static table.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0) {
                                if (cachesByName != null) {
                                    cachesByName.remove(filename);
                                }
                            }
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                } else if (filename.equals(currentFilename)) {
                    // If the map stored under the name differs from the one in use, the one in use
                    // is merged into it before it becomes current.
                    switchCache(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");

                // A missing merge source is flagged so loadForMerge stops asking for it; no error
                // is broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");

                // Merge errors are dropped without a broadcast and, unlike not-found results, are
                // not flagged, so loadForMerge may request the file again.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5495.app665077.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * All outgoing broadcasts use the default category and are sent only through the local
     * broadcast manager, so they are delivered only inside this app's process.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra, so listeners are not told which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but adds the message and the item's URI.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With a live instance the check-and-save runs directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED starts the service, and onStartCommand saves under the current filename only
     * if hasUnsavedChanges is true.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Stores a per-name flag in the service's private preferences; for example, name "b" is stored
     * under key "notfound_b", which loadForMerge reads back. apply writes asynchronously, and null
     * or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

}
