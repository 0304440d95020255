/*
 * Shows a podcast episode list and drives playback and offline caching for it through two bound
 * services. AudioService plays tracks and AudioCacheService downloads and tracks files. Both are
 * bound and the local broadcast receivers registered in onStart, then released in onStop, so the
 * service references and receivers are live only between those calls. The playlist is built at
 * once from four string-array resources when it cannot be expanded. Otherwise the PlaylistManager
 * service loads or expands it and reports back through PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
 * PLAYLIST_EXPANDED broadcasts, and each arrival is pushed to the adapter and the playback
 * service. A background CacheStatusTask matches cache entries against files on storage and the
 * playback state, and the adapter is redrawn when anything changed.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The screen is its own listener for transport-button clicks and for the row click and row
 * context-menu callbacks raised by PlaylistAdapter, so these callbacks all work on the same
 * playlist and service fields.
 */
public class Podcast_1586401501_cf1a1d4f1c extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static switch read in onCreateItemContextMenu; while true, remote tracks not yet cached get
     * the download and download-and-play entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Prefix for the playlist file name, the cache data file name, the expander playlistId and the
     * episode class name built in onCreate and expandPlaylist, so changing it moves all of them
     * together.
     */
    private static final String PLAYLIST_ID = "Podcast_1586401501_cf1a1d4f1c";
    /**
     * File name the PlaylistManager service loads from and saves to; it is also put into the
     * nested load intent built by buildPlayIntent.
     */
    private static final String PLAYLIST_FILENAME = PLAYLIST_ID + "_playlist.json";
    /**
     * Passed to loadForMerge each time the cache service is bound or reselected. A LOADED
     * broadcast naming this file or CACHE_DATA_FILENAME triggers a fresh cache status scan.
     */
    private static final String AUDIO_CACHE_DATA_FILENAME_PART = "audio_cache.dat";
    /**
     * Cache data file selected with selectCache after the shared audio cache data has been loaded
     * for merging.
     */
    private static final String CACHE_DATA_FILENAME = PLAYLIST_ID + "_cache.dat";

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen is reachable from here; the string
        // argument is passed through unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, so the hierarchy can be changed
        // without editing code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each of the four receivers is non-null only between onStart and onStop. The null checks in
     * onStart rely on this so that a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast manager obtained in onCreate; every receiver here is registered and
     * unregistered through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the playback binding connects and cleared in onDestroy; most callers test it for
     * null before use.
     */
    private AudioService audioService;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Light muted colour reported by onToolbarSwatchReady, kept only when that colour is not -1.
     */
    private int toolbarSwatch;
    /**
     * Most recent status scan; cancelled and cleared in onStop. Several scans can be started in a
     * row, and the field keeps only the latest.
     */
    private CacheStatusTask cacheTask;
    /**
     * True while the track details dialog is on screen; saved across recreation, and on restore it
     * forces an immediate playlist reload (max age 0).
     */
    boolean showingTrackInfo;
    /**
     * serviceBound turns true only once onServiceConnected runs, while serviceBindRequested turns
     * true as soon as bindService is called. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBound tracks the live connection; cacheServiceStarted records that the service
     * was started and a bind requested, so onStart does not repeat them.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * These three flags gate context groups 1 to 3 (ringtone, notification sound, alarm sound) in
     * onContextItemSelected; with all false those groups do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
     * permission; -1 means nothing pending. The type code doubles as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true, track 0 starts as soon as both the playlist and the playback service are
     * available; refreshPlaylistAdapter and the connection callback clear it after acting.
     */
    private boolean startPlaybackPending;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Single toast reused by setRepeatMode so that repeated taps replace the text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    private int defaultSwatchColor = -536870913;
    private int defaultSwatchTint = -536870913;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheSnapshot;
    /**
     * Toggled by the blink runnable on each tick; it decides whether the next tick shows or hides
     * the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the instance; loadTrackInfo and the metadata error path post their UI
     * work through it.
     */
    private final Handler handler = new Handler();
    private Blinker blinkTimer;
    private Runnable progressUpdater;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress is called before the refresh menu item exists.
     * onCreateOptionsMenu applies the spinner once the menu is built.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh item stays in the options menu; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * View inflated for the details dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Details dialog contents and scroll offset, all saved and restored so that an open dialog is
     * shown again after recreation with the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched for the details dialog. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate ask for a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared against a stream URI in isNewHtml; saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle, saved so the title line can be filled again after
     * recreation.
     */
    private String statusText;
    // Track index to start playing automatically, taken from the launching intent.
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for AudioService. On connect it reconciles the service's playlist with this
     * screen's playlist, starts a cache scan and handles any pending auto-play.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the service object. The null check on audioService
            // below covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Reconciliation happens only once a playlist exists. If the playlist arrives later,
            // the PlaylistManagerReceiver path hands it to the service instead.
            if (playlist != null && audioService != null) {

                // This local copy hides the field, so the code below has to use the qualified
                // this.playlist to reach the screen's own list.
                Playlist playlist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this screen's list, with
                // the same player type value 2 that the bind intent carries.
                if (playlist == null || playlist.size() == 0)
                {
                    //No playlist in service. Set it.
                    audioService.setPlaylist(Podcast_1586401501_cf1a1d4f1c.this.playlist);
                    audioService.playerType = 2;
                    audioService.setAutoUpdate(true);
                }
                else if (Podcast_1586401501_cf1a1d4f1c.this.playlist.isSameAs(playlist))
                {
                    Podcast_1586401501_cf1a1d4f1c.this.playlist = playlist;
                    audioService.playerType = 2;
                    audioService.setAutoUpdate(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                // Each connection starts a fresh cache status scan, now that the current item of
                // the service can be compared.
                cacheTask = new CacheStatusTask();
                if (cacheTask != null)
                    cacheTask.execute();

                // An auto-play index from the launching intent wins over startPlaybackPending.
                // Both are cleared afterwards so a later reconnection does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
                // Attaches the seek bar and starts the progress loop only when the service is
                // playing this playlist.
                setupSeekBar();
            }

            // Rebuilds the options menu so that the go-to-current-track entry can take the service
            // state into account.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it loads and selects the cache data files, lets
     * the adapter query cache states, and starts a status scan.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The shared audio cache data is loaded for merging before this playlist's cache file
            // is selected; selectCache is called second on every path here and in onStart.
            audioCacheService.loadForMerge(AUDIO_CACHE_DATA_FILENAME_PART);
            audioCacheService.selectCache(CACHE_DATA_FILENAME);

            // Turns on auto-update only when the playback service already holds this same
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setAutoUpdate(true);
            }

            // The adapter may not exist yet if the playlist is still loading;
            // refreshPlaylistAdapter passes the cache service in when it creates the adapter
            // later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(audioCacheService);

            cacheTask = new CacheStatusTask();
            if (cacheTask != null)
                cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the controller on the adapter stops rows from reading cache states from a
            // service that is gone.
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(null);
        }
    };

    /**
     * Both runnables are built once per instance because they read and write this screen's fields.
     * setupSeekBar schedules them and onStop stops the blinker.
     */
    public Podcast_1586401501_cf1a1d4f1c()
    {
        this.blinkTimer = new Blinker(
                new Runnable() {

                    @Override
                    public void run() {
                        // Each tick applies the stored visibility and then flips it. Starting from
                        // false, the first tick hides the label, the second shows it, and so on,
                        // which makes the time blink while paused.
                        if (currentTimeView != null)
                        {
                            if (blinkVisible)
                                currentTimeView.setVisibility(View.VISIBLE);
                            else
                                currentTimeView.setVisibility(View.INVISIBLE);

                            blinkVisible = !blinkVisible;
                        }
                    }
                });

        // Polls the service position into the seek bar and time label, then posts itself again
        // after 1000 ms for as long as the service is playing.
        this.progressUpdater = new Runnable() {

            @Override
            public void run() {
                if (audioService != null)
                {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 is passed to the bar unchanged, and the label is reset
                        // to "0:00" instead of being formatted.
                        if (position != -1) {
                            seekBar.setProgress(position);

                            // The label is looked up lazily because onStop and other paths may run
                            // before the layout lookup succeeds.
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.formatMillis(position));
                            }
                        } else {
                            seekBar.setProgress(position);

                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        // The loop ends by itself once playback stops or pauses; a later
                        // STATE_CHANGED broadcast calls setupSeekBar, which posts it again.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586401501_cf1a1d4f1c_activity_title);
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback uses it to
     * get the app name.
     */
    int themeColor = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first so the content view and toolbar exist before the views below
        // are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586401501_cf1a1d4f1c_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change, which suits the many
        // notifyDataSetChanged calls here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes 0 when the restored state had a metadata fetch in progress; together with
        // showingTrackInfo it forces a playlist reload with age 0.
        int trackInfoFetchFlag = -1;
        if (themeColor == -1)
            themeColor = AppInfo.getColor(this);

        // The state keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoFetchFlag = 0;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored status text back into the title line, which also stores it in
            // statusText again.
            if (statusText != null)
                setTrackTitle(statusText);

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated screen has already played the launching intent's track.
        final Intent intent = getIntent();
        // Only a fresh launch reads the auto-play track; -1 (the default) means nothing is to be
        // played automatically.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No automatic start from track 0 on creation; only an explicit auto-play index plays
        // anything.
        startPlaybackPending = false;

        // If the PlaylistManager is already loading or expanding, no new request is made here; its
        // broadcast will deliver the result to the receiver registered in onStart.
        if (!Podcast_1586401501_cf1a1d4f1c_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist file: 0 forces a reload when the details
                // dialog or its fetch was in flight, otherwise 24*60*60*1000 = 86,400,000 ms, one
                // day.
                long maxAgeMS = (showingTrackInfo || trackInfoFetchFlag == 0)
                        ? 0L :
                        24 * 60 * 60 * 1000L; // One day

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                loadPlaylist(maxAgeMS);
            }
            else
            {
                // A playlist that cannot be expanded is built at once on the main thread from the
                // bundled string arrays, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_ID + "/podcast_playlist_1";
                expander.state = Playlist.PlaylistExpander.ExpandState.IDLE;

                final Resources resources = getResources();
                String[] filePaths = resources.getStringArray(R.array.Podcast_1586401501_cf1a1d4f1c_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast_1586401501_cf1a1d4f1c_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast_1586401501_cf1a1d4f1c_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Podcast_1586401501_cf1a1d4f1c_track_types);

                // Starts with no items; if the array checks below fail, the playlist is built with
                // a null item list.
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.IDLE;

                // Labelled block, so a cancelled expansion can leave before the timestamp and DONE
                // state are set.
                expanding:
                {
                    // All four arrays must exist and have equal length. With 5 paths and 4 titles,
                    // no items are added, yet the timestamp and the DONE state are still set
                    // below.
                    if (filePaths != null && titles != null && descriptions != null && trackTypes != null &&
                            filePaths.length == titles.length &&
                            filePaths.length == descriptions.length &&
                            filePaths.length == trackTypes.length)
                    {
                        expander.items = new ArrayList<>(filePaths.length);

                        for (int i = 0, n = filePaths.length; i < n; i++) {

                            // A cancelled expansion leaves the timestamp and state untouched.
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break expanding;
                            }

                            String filePath = filePaths[i];
                            // valueOf throws IllegalArgumentException when a track type string is
                            // not the exact name of an AudioItem.Type constant.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);

                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = filePath;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = trackType;
                            // Each item takes its path, title, description and type from index i
                            // of the four arrays, so the arrays must be kept in the same order.
                            AudioItem audioItem = builder.build();

                            expander.items.add(audioItem);
                        }
                    }

                    // Reached when the loop finishes or the array check fails, but not after a
                    // break out of the block.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }

                // Same loop, shuffle, repeat and class settings as the template used in
                // expandPlaylist, so both ways of building give alike playlists.
                expander.loopMode = Playlist.LoopMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // Episode class name built from the package, PLAYLIST_ID and "_Episode";
                // expandPlaylist builds the same string.
                expander.audioClassName = "com.ixlerel.dev5495.app665077." + PLAYLIST_ID + "_Episode";
                playlist = expander.build();
                // Hands the new list to the adapter and may start auto-play if the service is
                // already bound.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // After recreation the restored flags are kept; only a fresh start recomputes whether
            // the playlist can be expanded.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // A refresh started before recreation still shows its spinner; if the menu is not
            // built yet, startRefreshProgress marks it pending.
            if (Podcast_1586401501_cf1a1d4f1c_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad area after the layout is set; onDelayedAdLoad
        // loads it again later.
        AdBannerLoader.loadBanner(this, adLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null here, and the rotation stays -1 in that case.
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected void onToolbarSwatchReady(int lightMutedColor, int darkMutedColor) {
        // -1 means no swatch colour was found, so the previous value is kept.
        if (lightMutedColor != -1)
            toolbarSwatch = lightMutedColor;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private static String getAnalyticsEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is read again each time the screen becomes visible, so a change made in
        // PodcastPreferences takes effect on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Both flags are checked so that a bind still waiting for onServiceConnected is not
        // requested a second time.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app665077.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the same value the connection callback and playTrack set on the
            // service.
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. When it is already bound, only the cache files are loaded and selected again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT is added to BIND_AUTO_CREATE for the cache binding only.
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.loadForMerge(AUDIO_CACHE_DATA_FILENAME_PART);
            audioCacheService.selectCache(CACHE_DATA_FILENAME);
        }

        // Cache broadcasts cover download completion, status changes, deletion, data loading,
        // cancellation and errors; AudioCacheServiceReceiver dispatches on the action.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ERROR");
            // The default category is added to every filter here, so intents sent with that
            // category still match.
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors;
            // AudioServiceReceiver ignores them unless the service plays this playlist.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.ixlerel.dev5495.app665077.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlerel.dev5495.app665077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlerel.dev5495.app665077.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlerel.dev5495.app665077.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlerel.dev5495.app665077.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService, sent after setRingtoneFromTrack starts
            // it.
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ixlerel.dev5495.app665077.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.ixlerel.dev5495.app665077.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results, whose action strings carry this playlist's id as a prefix,
            // so broadcasts for other playlists do not match this filter.
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: EXPANDED state triggers a new
        // expansion, SAVED state a load that accepts a file up to one day old.
        if (playlistExpandable) {

            AdManager.onActivityRestart();

            PlaylistStatus playlistState = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                // Check update by a maximum difference of time 24 hours.
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state every time the screen is paused, so
        // restoreListPosition can use them on the next refresh.
        saveListState();
        // Any retained-configuration flag from a previous recreation is reset here.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content ad area used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager reports that a
        // save or expansion is already running.
        if (playlistExpandable) {
            if (!Podcast_1586401501_cf1a1d4f1c_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The status scan reads the cache service field, which is cleared further down, so the
        // scan is cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still pending is released too, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter stops reading the cache service before that service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheController(null);

        // Saving is requested while audioCacheService still holds its reference, because the
        // reference is nulled right after.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding does not stop the cache service, since it was also started with startService
        // in onStart.
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled so that the next onStart registers fresh ones;
        // broadcasts sent while stopped are not received.
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; setupSeekBar and setTrackTitle look them up again when needed.
        trackTitleView = null;
        seekBar = null;
        // Stops the blink and leaves the time label visible, so it is not left hidden after a
        // blink tick.
        blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Clears the spinner and any pending spinner request.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so that its listener does not post a dialog to a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so onCreate can tell from its presence that the
        // fetch must be redone.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The keys written here must match the ones read in onCreate, including the spelling
        // "LastBad7Html".
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the PlaylistManager service to rebuild the playlist from the four track arrays and then
     * save it. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1586401501_cf1a1d4f1c_PlaylistManager.class);

        // The template playlist is handed over through a static setter on the manager, not in the
        // intent; only resource ids and file names travel as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID + "/podcast_playlist_1";
        expander.loopMode = Playlist.LoopMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.audioClassName = "com.ixlerel.dev5495.app665077." + PLAYLIST_ID + "_Episode";
        Podcast_1586401501_cf1a1d4f1c_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586401501_cf1a1d4f1c_track_files);
        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586401501_cf1a1d4f1c_track_titles);
        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586401501_cf1a1d4f1c_track_descriptions);
        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586401501_cf1a1d4f1c_track_types);
        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Tells the manager to write the expanded list to PLAYLIST_FILENAME, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the spinner on the refresh item, or marks it pending until the options menu
        // exists.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or gives the current one the new playlist, restores the
     * saved scroll position, and then starts auto-play or a pending start once the service is
     * bound.
     */
    private void refreshPlaylistAdapter() {
        // Defend against scenarios where the view is not available.
        if (recyclerView == null)
            return;

        // Prepare the adapter.
        if (recyclerView.getAdapter() == null) {
            // The screen itself serves as the context and as both row listeners; the cache service
            // may still be null here.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheController(audioCacheService);
            }
        }

        // Scrolls to the index saved by saveListState each time the playlist is refreshed.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // The auto-play track plays only when the service is stopped, or paused on a different
            // playlist, so a track of this list already running is not restarted. The index is
            // cleared in every case.
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                // With no pending start, the method returns here and startPlaybackPending stays as
                // it is.
                if (!startPlaybackPending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Cleared only when the service was available; otherwise the connection callback
            // handles the pending start later.
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored. For a valid row the episode screen is opened with the
        // index, and the playlist is shared through the manager's static setter.
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast_1586401501_cf1a1d4f1c_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("TRACK_INDEX", index);

            Podcast_1586401501_cf1a1d4f1c_PlaylistManager.setPlaylist(playlist);
            // The intent is not started directly but wrapped in an IntentLauncher and handed to
            // AdManager.showInterstitial.
            AdManager.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Marks the track current, then asks the service to play it, resuming from the position the
     * cache service saved for that URI when there is one.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, so nothing plays while the adapter does not exist
        // yet.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(index)
                : null;

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoUpdate(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5495.app665077.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // A saved position of 0 or more is sent as SEEK_TO; a negative value means
                    // none was saved, and playback starts from the beginning.
                    int position = audioCacheService.getPosition(item.uri);
                    if (position >= 0)
                        intent.putExtra("com.ixlerel.dev5495.app665077.extra.SEEK_TO", position);
                }
                startService(intent);

                // Forces setTrackTitle to look the title view up again.
                trackTitleView = null;

                // If the playback service is not bound yet, the same play intent is used to bind
                // it, so the connection callback can attach the seek bar.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE"; a non-empty message is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // The preference file name passed here is shared with whatever else reads that name;
        // commit writes synchronously before the method returns.
        final SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5495.app665077.SoundBoardActivity", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The local starts as SEQUENTIAL, so as written the result is always SEQUENTIAL and the
     * fallbacks inside the null check are not reached.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Fresh playlists from the manager receive this value, so a repeat mode set earlier on the
        // previous playlist object is replaced by OFF when a new list arrives.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Looks the seek bar up again (onStop clears it). While the service plays this list, the
     * progress loop is run again (it goes on while playing), and the time blinks only when paused.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || !isPlayingCurrentPlaylist()) return;
        // The bar's maximum is the track duration, so its progress values are the same millisecond
        // positions the service reports.
        seekBar.setMax(audioService.getDuration());
        // Removing before posting keeps a single progress loop running even when setupSeekBar is
        // called repeatedly.
        seekBar.removeCallbacks(progressUpdater);
        seekBar.post(progressUpdater);

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        // Blinking marks the paused state; during playback the label is made visible, so a stop
        // mid-blink does not leave it hidden.
        if (audioService.isPaused()) {
            blinkTimer.start();
        } else {
            blinkTimer.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both objects exist and the service's playlist matches this one by
        // isSameAs; most playback-dependent UI updates are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void restoreListPosition() {
        // Reads the index written by saveListState from this screen's private preferences; with
        // nothing saved it scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListState() {
        // The first fully visible row is saved so the list reopens at the same place after a
        // refresh or return.
        if (layoutManager != null) {
            // Save position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are stored next to the scroll index;
                        // restoreListPosition reads back only listIndex.
                        String name = playlist.playerState.name();
                        editor.putString("playerState", name);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The menu comes from one resource; the share and refresh items are then kept or removed
        // according to the flags.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Share is pinned to the toolbar with a fixed icon whenever it is shown.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is applied now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
                startRefreshProgress();
        } else {
            // Clearing the field makes startRefreshProgress record a pending request instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only when the service plays this playlist and a current
        // index exists; supportInvalidateOptionsMenu re-runs this check after connects and loads.
        final MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackMenuItem.setVisible(false);
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackMenuItem.setVisible(samePlaylist && trackIndex != -1);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item not handled below is passed to the superclass.
        boolean processed = true;
        switch (item.getItemId()) {
            // Each repeat-mode item needs a playlist; without one the selection falls through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            // Shuffle items are not handled here and go to the superclass.
            case R.id.shuffle_mode_off:
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                processed = false;
                break;
            // Stop is sent to the service as an intent with its stop action, not as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            // Repeats the visibility test of onPrepareOptionsMenu, because the state may have
            // changed since the menu was prepared; failures show a toast.
            case R.id.goto_current_track:
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (!samePlaylist || trackIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, Podcast_1586401501_cf1a1d4f1c_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("TRACK_INDEX", trackIndex);

                        // The playlist is passed through the manager's static setter before the
                        // episode screen opens, as in onItemClick.
                        Podcast_1586401501_cf1a1d4f1c_PlaylistManager.setPlaylist(playlist);

                        startActivity(intent);
                    }
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so the list returns
                // to the same row afterwards.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus the current item's URI,
                // then the current playlist item, then the app name. With now-playing text "Ep 3"
                // and URI U, it becomes the listening_to string for "Ep 3", a space, and U.
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {

                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += nowPlaying.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // An empty result is replaced by the listening_to string formatted with the app
                // name.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            default:
                processed = false;
        }
        if (processed)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // The position is passed as the item id of every menu.add call below, while the literal
            // first argument (4, 6, 11 to 19) is the action. onContextItemSelected decodes the pair
            // the same way, so both sides must change together.

            AudioItem item = playlist.getItem(position);
            // The menu header uses the track title, or a generic title when the item is missing.
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Download, stream, playback and delete entries need the cache service; without it
            // only the share and info entries are added below.
            if (audioCacheService != null) {
                // First branch: a downloadable remote track that has no cached file. The else
                // branch covers local tracks and tracks already cached.
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.hasFile(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheItemStatus status = audioCacheService.getStatus(item.uri);
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing; download-and-play is also withheld while it
                        // streams.
                        boolean enabled = status != CacheItem.CacheItemStatus.QUEUED
                                && status != CacheItem.CacheItemStatus.DOWNLOADING
                                && status != CacheItem.CacheItemStatus.DOWNLOADED
                                && status != CacheItem.CacheItemStatus.PLAYING;
                        if (enabled) {
                            status = audioCacheService.getStatus(item.uri);
                            if (status != CacheItem.CacheItemStatus.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while this URI is downloading.
                    boolean enabled = audioCacheService.getStatus(item.uri) == CacheItem.CacheItemStatus.DOWNLOADING;
                    if (enabled)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheItemStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    enabled = streamStatus != CacheItem.CacheItemStatus.STREAMING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheItemStatus.PLAYING;
                    if (enabled)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // True only when the service plays this playlist and this row is its current
                    // track; the pause, stop and rewind entries below depend on it.
                    enabled = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if (enabled && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    // Stop is offered for the current track while it plays or is paused; rewind
                    // also needs a live position above 0. Other rows get rewind when their saved
                    // position is above 0.
                    if (enabled && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int savedPosition = audioCacheService.getPosition(item.uri);
                        if (savedPosition > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or cached tracks use the playlist's recorded player state instead of
                    // asking the service directly.
                    boolean enabled = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered for any row except the current track while it is playing.
                    if (!enabled || state != AudioService.PlayerState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (enabled) {
                        // Pause covers the Preparing state too, so playback can be stopped from
                        // pausing before it actually starts.
                        if (state == AudioService.PlayerState.Playing
                                || state == AudioService.PlayerState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlayerState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int savedPosition = audioCacheService.getPosition(item.uri);
                        if (savedPosition > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a file for this URI.
                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share (if enabled) and track info are added for every valid row, whether or not the
            // cache service is bound.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(6, position, 0, R.string.track_info_dialog_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu puts the action code in the group id and the track position in the item
        // id. An item id of -1 carries no position and goes to the superclass.
        int position = item.getItemId();
        // Item ids carry the row position, so -1 marks an item that did not come from
        // onCreateItemContextMenu.
        if (position == -1)
            return super.onContextItemSelected(item);
        boolean processed = true;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. System
            // settings must be writable first; the type code is kept as the request code through
            // both permission steps.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Builds a plain-text share intent for the chosen row; if the playlist or item is
                // missing, a toast is shown instead and nothing is started.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);

                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Download and play: the playlist and item are checked again, because the playlist may
            // have changed since the menu was built; live streams are never downloaded.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps the PendingIntents for different
                        // tracks apart, since intents that differ only in extras would otherwise
                        // share one PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = buildPlayPendingIntent(
                                this,
                                playlist,
                                position,
                                audioItem.title,
                                requestCode
                        );
                        if (intent != null) {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent carries the URI, the autoplay flag and the play
                            // intent to the service.
                            if (audioCacheService != null)
                                audioCacheService.downloadWithAutoplay(audioItem.uri, false, true, intent);
                            else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, by direct call or by intent, under the same downloadable
            // and non-live checks.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play share one path; whether the track streams or plays from cache
            // depends on playTrack and the services, not on this screen.
            case 14: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, stop and rewind recheck that the row is the current track of the playing
            // playlist, because playback may have moved on since the menu opened.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean enabled = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if (enabled) {
                        audioService.playerType = 2;
                        audioService.setAutoUpdate(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean enabled = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if (enabled) {
                        audioService.playerType = 2;
                        audioService.setAutoUpdate(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinding the current track seeks the service to 0 and clears its saved cache
            // position. For any other row only the saved position is cleared, and rows are redrawn
            // in either case.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean enabled = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if (enabled) {
                        audioService.playerType = 2;
                        audioService.setAutoUpdate(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setPosition(uri, 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setPosition(uri, 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes through the bound cache service, or through an explicit DELETE intent
            // when it is unbound; the DELETED broadcast later shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Stores the row's item and opens the progress dialog; onPrepareDialog then starts the
            // metadata fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(GET_DETAILS_DIALOG_ID);
                    }
                }
                break;
            default:
                processed = false;
        }
        if (processed)
            return true;

        return super.onContextItemSelected(item);
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Flags 0 means an existing PendingIntent with the same request code and matching intent
        // is reused; callers pass a fresh code from RequestCodes.next().
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, trackIndex, title),
                0);
    }

    /**
     * Play intent for the playback service, carrying the track index, player type 2, the playlist
     * id, the manager action prefix, an optional title, and a nested PendingIntent that starts a
     * manager load of PLAYLIST_FILENAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev5495.app665077.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getActionPrefix());
        // The title extra is left out when the title is null or empty.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.ixlerel.dev5495.app665077.extra.TITLE", title);

        Intent loadIntent = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Stores the pending type and row. Without storage permission it either shows the rationale
     * dialog or asks directly; with permission it sets the sound at once and clears the pending
     * state.
     */
    private void handleStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pending type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Podcast_1586401501_cf1a1d4f1c.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending state, so a later settings result
                                // cannot act on it.
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        positiveCallback, cancelCallback);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog any other way runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types chosen in handleStoragePermission; other
        // codes go to the superclass.
        switch (requestCode) {
            case 1:
                // An empty result array (an interrupted request) counts as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, once the stored position has been used.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings; on
     * confirmation the system settings screen opens with request code 50, and onActivityResult
     * continues.
     */
    private void requestWriteSettingsPermission(int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's package, so the settings screen opens for this
                        // app.
                        intent.setData(Uri.parse("package:com.ixlerel.dev5495.app665077"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                positiveCallback, cancelCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the settings screen, a granted permission moves a still-pending
        // request on to the storage permission step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below Android M there is no separate write-settings permission, so the check passes;
        // from M on it asks Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private boolean isPhoneCapable() {
        boolean isPhone;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE marks the device as
        // unable to ring.
        if (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        } else {
            isPhone = false;
        }
        return isPhone;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone capability (ringtones only). It then hands the item, the playlist folder and the
     * type to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem sound = null;
                if (playlist.isValidIndex(position))
                    sound = playlist.getItem(position);
                if (sound != null) {
                    if (!sound.type.isLiveStream()) {
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone; only the ringtone type is refused.
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5495.app665077.SetRingtoneService.AUDIO_ITEM", sound);
                            intent.putExtra("com.ixlerel.dev5495.app665077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev5495.app665077.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used in this screen have labels; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private static boolean isExternalStorageMounted() {
        // True only in the fully mounted state; read-only storage does not qualify.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ids for the legacy showDialog mechanism: 2 is the details dialog and 3 the progress dialog
     * shown while metadata loads.
     */
    private static final int DETAILS_DIALOG_ID = 2;
    private static final int GET_DETAILS_DIALOG_ID = 3;

    /**
     * Called from the metadata listeners with the fetch result. It clears the fetch state, then
     * posts to the handler so that the dialog work runs on the main thread.
     */
    private void loadTrackInfo(final AudioItem sound,
                               final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // builds a new one and onPrepareDialog runs again.
                    removeDialog(GET_DETAILS_DIALOG_ID);

                    final String newline = System.getProperty("line.separator");

                    String title;
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast;
                    String description = sound.description;
                    // Metadata is used only when it is a different object than
                    // ShoutcastInfo.empty(); the comparison is by reference.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String songTitle = metadata.getSongTitle();

                        // A non-empty song title is appended after a blank line: title "Ep 3" and
                        // song "Song" give "Ep 3", two line separators, then "Song".
                        if (songTitle.length() > 0)
                            title = sound.title + newline + newline + songTitle;
                        else
                            title = sound.title;

                        // A non-zero streamStatus reads as online, zero as offline.
                        String shoutcastStatus = getString((metadata.streamStatus != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String shoutcastListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String shoutcastPeak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String shoutcastMax = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String shoutcastBitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // Five lines (status, current/unique listeners, peak, max, bitrate) joined
                        // with the platform line separator.
                        shoutcast = shoutcastStatus
                                + newline + shoutcastListeners
                                + newline + shoutcastPeak
                                + newline + shoutcastMax
                                + newline + shoutcastBitrate;
                    } else {
                        title = sound.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are always empty strings on this path, so
                    // onPrepareDialog hides those sections.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = description;
                    // New details always open scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first showDialog call goes through onCreateDialog; every call goes
                    // through onPrepareDialog, which fills the view from the fields set above.
                    showDialog(DETAILS_DIALOG_ID);

                    isNewHtml(sound.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; for live streams this decides
     * between a fresh fetch and showing the details at once.
     */
    private boolean isNewHtml(String description) {
        return description != null && !description.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DETAILS_DIALOG_ID: {
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears the flag, so a recreated screen
                        // does not reopen it.
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case GET_DETAILS_DIALOG_ID: {
                // Cancelling the progress dialog cancels the fetch and removes the dialog; this
                // only happens when a fetch task is set.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_DETAILS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DETAILS_DIALOG_ID:
                // Each section is shown only when its text is non-empty; heading, divider and text
                // are hidden together with GONE so no gap remains.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restoring the scroll offset is posted so that it runs after the new
                            // description has been set in the view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_DETAILS_DIALOG_ID: {
                // Starts the fetch for the pending item. Live streams use ShoutcastInfoTask when
                // isNewHtml allows it. Assets and URLs use metadata tasks whose listener ignores
                // the result and passes empty info, so those details show only title and
                // description.
                final AudioItem sound = pendingTrackInfoItem;

                if (sound != null) {
                    if (sound.type.isLiveStream()) {

                        if (isNewHtml(sound.uri)) {
                            pendingTrackInfoItem = sound;
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(Object result) {
                                    loadTrackInfo(sound, (ShoutcastInfo) result);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{sound.uri});
                        } else {
                            // A stream URI equal to lastBadHtml is shown at once with empty
                            // metadata, without starting a fetch.
                            loadTrackInfo(sound, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = sound;

                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(Object result) {
                                loadTrackInfo(sound, ShoutcastInfo.empty());
                            }
                        };
                        if (sound.isAsset()) {
                            AssetMetadataTask audioMetadataTask = new AssetMetadataTask(listener);
                            trackInfoTask = audioMetadataTask;
                            try {
                                String mediaAssetPath = sound.uri;
                                String subFolder = playlist.folder;
                                // The asset path is prefixed with the playlist folder when it has
                                // one: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
                                String assetPath = subFolder != null && !"".equals(subFolder)
                                        ? subFolder + "/" + mediaAssetPath
                                        : mediaAssetPath;
                                audioMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTrackInfo(sound, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask audioMetadataTask = new UrlMetadataTask(listener);
                            trackInfoTask = audioMetadataTask;
                            audioMetadataTask.execute(new String[]{sound.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_DETAILS_DIALOG_ID);
                        }
                    });
                }
                break;
            }
        }
    }

    private void startRefreshProgress() {
        // Swaps a progress layout into the refresh item; without the item the request is stored
        // and applied in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Removing the action view brings the normal refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressStartPending = false;
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME unless the file is older than maxAgeMS; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.action.LOAD", null, this,
                Podcast_1586401501_cf1a1d4f1c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.action.SAVE", null, this,
                Podcast_1586401501_cf1a1d4f1c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist through the static setter, so it must be set before the
        // SAVE intent is started.
        Podcast_1586401501_cf1a1d4f1c_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {

        // Stored first, so the text survives recreation even while the view cannot be found.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Hands the freshly loaded playlist to the playback service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist the new list is handed over directly, with no index
            // reconciliation.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the fields of the two playlists are compared.
                Playlist.ensureLoaded();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // The screen's playlist counts as the same as the service's when it is the same
                // object, or when all ten listed fields are equal.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsHelper.areEqual(servicePlaylist.audioClassName, current.audioClassName)
                                || !EqualsHelper.areEqual(servicePlaylist.id, current.id)
                                || !EqualsHelper.areEqual(servicePlaylist.extras, current.extras)
                                || !EqualsHelper.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsHelper.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsHelper.areEqual(servicePlaylist.loopMode, current.loopMode)
                                || !EqualsHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsHelper.areEqual(servicePlaylist.position, current.position)
                                || !EqualsHelper.areEqual(servicePlaylist.items, current.items)
                                || !EqualsHelper.areEqual(servicePlaylist.name, current.name)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // When they differ, the new list is handed over only if the service's list
                    // matches it by isSameAs; otherwise the method returns and the service keeps
                    // its list.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // playing. Otherwise the playing item is searched in the new list, first by
                    // equals and then by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = -1;
                            if (newPlaylist.items != null && currentItem != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found, or is out of range, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The player state is copied, so the rows show the service's real state on the new
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives both ringtone result actions and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app665077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev5495.app665077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every playback broadcast is ignored unless the service is playing this playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ixlerel.dev5495.app665077.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", 0);

                // A state change redraws all rows and re-runs setupSeekBar, which restarts the
                // progress loop and switches blinking on or off.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                setupSeekBar();
            } else if ("com.ixlerel.dev5495.app665077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {

                    // A missing position extra counts as 0; the bar and label are updated only
                    // while the seek bar is attached.
                    int position = intent.getIntExtra("com.ixlerel.dev5495.app665077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.ixlerel.dev5495.app665077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5495.app665077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5495.app665077.broadcast.ERROR".equals(action)) {
                // Service error messages replace the title line and are kept in statusText.
                String error = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background scan that brings cache entries in line with the files on storage and the playback
     * state. It returns whether anything changed, and the rows are redrawn only then.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled scan never redraws, even if it already changed some cache entries.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // onStop clears the field on the main thread while this loop may still be running.
            final AudioCacheService audioCacheService = Podcast_1586401501_cf1a1d4f1c.this.audioCacheService;
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {

                final String state = Environment.getExternalStorageState();
                // Read-only storage still counts as available for checking whether files exist.
                boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are resumed below only when a connection is available.
                boolean networkUnavailable = !ConnectivityChecker.isConnected();
                if (audioService != null) {
                    AudioItem currentItem = null;
                    // For another playlist the current item is AudioItem.empty(), so no row here
                    // is treated as the one being played.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem mediaResource = playlist.getItem(i);
                        if (mediaResource == null)
                            continue;
                        String uri = mediaResource.uri;
                        boolean sameItem = mediaResource.isSameAs(currentItem);
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // Entries marked downloaded lose their availability when storage is
                            // unavailable or the file name is empty or missing on disk.
                            if (cacheItem.downloaded) {
                                if (!mediaAvailable
                                        || (audioCacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    audioCacheService.setFileAvailable(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (mediaAvailable
                                        && (audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    audioCacheService.setFileAvailable(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            // QUEUED entries are resumed as plain downloads when the network is up
                            // and the track is downloadable and not a live stream.
                            if (!networkUnavailable && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (mediaResource.isDownloadable() && !mediaResource.type.isLiveStream()) {
                                    audioCacheService.download(mediaResource.uri, false);
                                }
                            } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                    || status == CacheItem.CacheItemStatus.STREAMING) && (!samePlaylist || !sameItem)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused.
                        if (samePlaylist && sameItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file-availability checks run;
                    // playback statuses are left as they are.
                    for (int i = 0, n = playlist.size();
                         i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem mediaResource = playlist.getItem(i);
                        if (mediaResource != null) {
                            String uri = mediaResource.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (mediaAvailable
                                            && (audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    } else {
                                        audioCacheService.setFileAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (mediaAvailable
                                            && (audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setFileAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed into the Boolean that onPostExecute reads.
            return updated;
        }
    }

    /**
     * Receives the PlaylistManager's results: loaded and expanded lists are installed, a failed
     * load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service takes the new list if it has
                // none or already holds one equal to the old list.
                boolean serviceTakesList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Fresh lists get repeat OFF and the result of getShuffleMode before they reach
                // the service and the adapter.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Podcast_1586401501_cf1a1d4f1c.this.playlist = playlist;

                    Podcast_1586401501_cf1a1d4f1c.this.playlist.repeatMode = repeatMode;
                    Podcast_1586401501_cf1a1d4f1c.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Podcast_1586401501_cf1a1d4f1c.this.playlist);

                    refreshPlaylistAdapter();
                    // A loaded list is saved again straight away; the expanded path does not do
                    // this, because the manager was told to save after expanding.
                    savePlaylist();

                    if (serviceTakesList) {
                        audioService.setPlaylist(Podcast_1586401501_cf1a1d4f1c.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that fails or finds a stale file falls back to a full expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Podcast_1586401501_cf1a1d4f1c.this.playlist = playlist;
                    Podcast_1586401501_cf1a1d4f1c.this.playlist.repeatMode = repeatMode;
                    Podcast_1586401501_cf1a1d4f1c.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Podcast_1586401501_cf1a1d4f1c.this.playlist);

                    refreshPlaylistAdapter();

                    if (serviceTakesList) {
                        audioService.setPlaylist(Podcast_1586401501_cf1a1d4f1c.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops after any expansion result, even when the manager returned no
                // playlist.
                stopRefreshProgress();
            } else if ("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.ixlerel.dev5495.app665077.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts: status changes redraw rows, deletions of tracks in this
     * list show a toast, loaded cache data starts a new scan, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev5495.app665077.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only when the deleted URI belongs to this playlist.
                        int trackIndex = playlist.indexOf(uri);
                        if (trackIndex != -1)
                            Toast.makeText(Podcast_1586401501_cf1a1d4f1c.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache data files used by this screen trigger a rescan and
                    // redraw.
                    if (filename.equals(AUDIO_CACHE_DATA_FILENAME_PART) ||
                            filename.equals(CACHE_DATA_FILENAME)) {
                        cacheTask = new CacheStatusTask();
                        if (cacheTask != null)
                            cacheTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.ERROR_MESSAGE");
                // Empty or missing error messages are not shown.
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast_1586401501_cf1a1d4f1c.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the transport buttons; play, pause and stop are sent to the service as intents
        // built from its own action names.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.ixlerel.dev5495.app665077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the playlist's own current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.MoveTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // with a toast naming the new mode; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                String message;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds share text as title, then optional album, artist and formatted date in parentheses,
     * then the URI. Title "Ep 3", album "Season 1", artist "Host", no date and URI U give "Ep 3
     * (Season 1, Host) U". The result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {

        String title = "";

        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or date is
                // non-empty, and the parts are joined with ", ".
                if (useAlbum || useArtist || useYear) {
                    title += " (";
                    if (useAlbum) {
                        title += album;
                        if (useArtist)
                            title += ", " + artist;
                        if (useYear)
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (useArtist) {
                        title += artist;
                        if (useYear)
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (useYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // URI.
                if (title.length() > 0)
                    title += " ";
                title += audioItem.uri;
            } else {
                // Without a title the text is just the URI, or empty when that is missing too.
                title = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    title = audioItem.uri;
            }
        }
        // Every path, including a null item, is wrapped in the listening_to string.
        title = getString(R.string.listening_to, title);
        return title;
    }
}
