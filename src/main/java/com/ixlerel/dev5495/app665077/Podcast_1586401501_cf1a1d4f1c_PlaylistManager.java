/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast in the default category. Results go into a static
 * playlist field that outlives each service instance. ACTION_EXPAND and ACTION_SAVE read that
 * field, so a load, an expand or setPlaylist must have filled it first. Each step records its
 * PlaylistStatus in a volatile field and also commits it to private shared preferences, where the
 * static readStatus helpers can read it from any context. Cancel requests are caught on the main
 * thread in onStartCommand, which flags the current loader and expander; the worker checks those
 * flags once its step returns.
 */
package com.ixlerel.dev5495.app665077;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService responsible for loading, expanding and saving playlists.
 * Other components send Intent objects to this {@link IntentService} by calling
 * {@link Context#startService(Intent)}; the results are reported through local broadcasts.
 *
 * As any {@link IntentService}, this service performs its tasks sequentially on a worker thread.
 * Cancel requests are handled immediately in {@link #onStartCommand(Intent, int, int)}.
 */
public class Podcast_1586401501_cf1a1d4f1c_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_PREFIX = "com.ixlerel.dev5495.app665077.PlaylistManager.";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * The default category is added to every broadcast, so receivers that filter on it still
     * match.
     */
    public static final String CATEGORY_UI = Intent.CATEGORY_DEFAULT;
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so the last loaded or expanded playlist stays available between requests and across
     * service instances; broadcastPlaylistLoaded, broadcastPlaylistExpanded and setPlaylist write
     * it.
     */
    private static Playlist playlist;
    /**
     * The worker thread writes loader, expander, cancelled and status, and the main thread reads
     * them in onStartCommand and onDestroy; volatile makes those writes visible across the two
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this stays true for the rest of this service instance, and stopSelf then ends that
     * instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    static void setPlaylist(Playlist playlist) {
        Podcast_1586401501_cf1a1d4f1c_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
    public Podcast_1586401501_cf1a1d4f1c_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Podcast_1586401501_cf1a1d4f1c_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // see if in a given status, note that there are statuses, like SAVING where we don't want to change the status
        if (this.status == PlaylistStatus.SAVING) {
            // in SAVING, do nothing, the status should remain SAVING
        } else if (this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoadState.ACTIVE || this.loader.state == Playlist.PlaylistLoader.LoadState.PENDING)) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpandState.ACTIVE || this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are still queued here, so they also reach onHandleIntent, where that
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any checks, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
            // Any cancel signal that arrives during the load wins over its result, even if a
            // playlist was read.
            if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null covers stale, empty, not found and I/O failure; EXTRA_STATUS tells them apart,
            // and an empty playlist counts as not found.
            if (playlist == null) {
                broadcastPlaylistNotLoaded(filename);
            } else {
                broadcastPlaylistLoaded(filename, playlist);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The playlist to expand is the shared static one, not one carried by the intent.
            final Playlist playlistToExpand = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.playlist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistToExpandId = playlistToExpand.id;
            // Callers must supply all four array ids: a missing extra gives 0, and
            // Resources.getStringArray throws for an id it cannot find.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int tracktypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename that is not empty. A null filename passes
            // this check, and savePlaylist then reports ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that arrived before expansion began skips the work, and expandedPlaylist
            // stays null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpandId);
            } else if (playlistToExpand != null) {
                final Resources res = getResources();
                if (res != null) {
                    // A new expander is made for each request and kept in the field, so
                    // onStartCommand and onDestroy can cancel it while it runs.
                    this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.rootPath);
                    if (this.expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] tracktypes = res.getStringArray(tracktypesResId);
                        // The expander takes the source playlist's name, url, folder and mode, so
                        // the built playlist keeps them.
                        this.expander.name = playlistToExpand.name;
                        this.expander.url = playlistToExpand.url;
                        this.expander.folder = playlistToExpand.folder;
                        this.expander.mode = playlistToExpand.mode;
                        expandedPlaylist = this.expander.expand(files, titles, descriptions, tracktypes).build();
                    }
                }
            }
            // Cancellation is checked before the result, so a playlist built after a cancel is
            // thrown away.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpandId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, the broadcast and the static field all get the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
                // SAVING and then SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistToExpandId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If nothing has been loaded or expanded, this is null and savePlaylist reports
            // ERROR_SAVING.
            final Playlist playlist = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.playlist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    /**
     * Returns null when the playlist is stale, empty, cancelled, not found or unreadable. An empty
     * playlist sets NOT_FOUND, a cancelled load leaves the status untouched; every other outcome
     * sets it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMSecs) {
        Playlist playlist = null;
        // The loader is kept in a field so a cancel can mark it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The age is measured from the moment the request started.
                final long requestTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoadState.EMPTY) {
                    // if the loaded playlist has an age of more than maxAgeMSecs (or a negative age) we consider it stale,
                    // unless the maxAgeMSecs parameter was 0 or less, which means the age is not considered
                    final long ageMSecs = requestTime - this.loader.loadedAt;
                    // Example: maxAge 86400000 with loadedAt 90000000 ms before requestTime gives
                    // age 90000000, which is STALE. A loadedAt later than requestTime gives a
                    // negative age, which is also STALE. maxAge 0 always gives FRESH.
                    if (maxAgeMSecs > 0 && (ageMSecs < 0 || ageMSecs > maxAgeMSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told only about fresh playlists; a stale one leaves it
                        // unchanged.
                        playlist = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.state == Playlist.PlaylistLoader.LoadState.EMPTY) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a loader, saves it, and reports SAVED or ERROR_SAVING by broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saver goes into the loader field, so a cancel intent during the save marks it as
        // well.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Every status change goes through here, so the in-memory status and the persisted status
     * match after each step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }
    private void persistStatus(String key, PlaylistStatus status) {
        // This preferences name must match the one in readStatus, or the status helpers would
        // always read UNKNOWN.
        SharedPreferences sharedPrefs = getSharedPreferences("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws for a stored string that
     * matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, so startService delivers it to this service.
        final Intent intent = new Intent(Podcast_1586401501_cf1a1d4f1c_PlaylistManager.ACTION_LOAD, null, context, Podcast_1586401501_cf1a1d4f1c_PlaylistManager.class);
        intent.putExtra(Podcast_1586401501_cf1a1d4f1c_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 max age means we always return the playlist
        intent.putExtra(Podcast_1586401501_cf1a1d4f1c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(CATEGORY_UI);
        // The status tells receivers whether the load failed as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(CATEGORY_UI);
            // The static playlist is set before sending, because the intent carries only the id
            // and receivers read the playlist through getPlaylist.
            Podcast_1586401501_cf1a1d4f1c_PlaylistManager.setPlaylist(playlist);
            intent.putExtra(Podcast_1586401501_cf1a1d4f1c_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Podcast_1586401501_cf1a1d4f1c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(CATEGORY_UI);
            // As with loads, receivers get only the id and read the expanded playlist from the
            // static field.
            Podcast_1586401501_cf1a1d4f1c_PlaylistManager.setPlaylist(playlist);
            intent.putExtra(Podcast_1586401501_cf1a1d4f1c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY_UI);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Every error broadcast carries the current status. The filename and playlist id are added
     * only when they are not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_UI);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
