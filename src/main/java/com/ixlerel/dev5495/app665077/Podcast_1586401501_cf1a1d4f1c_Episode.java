/*
 * Shows one podcast episode from a shared playlist and drives its playback, download, deletion and
 * sharing through two bound services, AudioService and AudioCacheService. onStart loads the
 * playlist, binds both services and registers three local broadcast receivers, and onStop saves
 * the cache, unbinds and unregisters them. Service references and receivers therefore exist only
 * between those two calls. trackIndex selects the shown item, and getCurrentUri turns it into the
 * URI that each receiver compares before touching the screen. Receivers, service connections and
 * showTrack all feed the same helpers (setStatus, setupSeekBar, setPlayingButtons,
 * updateMenuItems), which keep the status text, seek bar, play/pause buttons and menu items in
 * step.
 */
package com.ixlerel.dev5495.app665077;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1586401501_cf1a1d4f1c_Episode extends AndromoActivity {

    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. When false, the options
     * menu hides download, cancel and delete, and the context menu adds no download entries.
     * updateMenuItems does not read it.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. The
     * null check in onStart keeps a second onStart without an onStop between them from registering
     * a duplicate receiver.
     */
    private FileDownloaderReceiver fileDownloadReceiver;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receiver for messages sent by the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri= intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                // Every branch first drops broadcasts whose FROM_URI extra is missing, empty or
                // for another episode, so downloads of other items never change this screen. The
                // empty check also matters because getCurrentUri returns "" when no track is
                // shown.
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) return;

                // Show progress
                long progressBytes = intent.getLongExtra("com.ixlerel.dev5495.app665077.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.ixlerel.dev5495.app665077.extra.TOTAL_BYTES", 0);

                // A positive total gives a determinate progress bar. A total of 0, meaning the
                // size is unknown, falls to the else branch, which shows only the byte count and
                // leaves the bar as it was.
                if (totalBytes > 0) {
                    setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    // setMax and setProgress take int values, so both long byte counts go through
                    // the same conversion to keep max and progress in the same units.
                    int progressClicks = TimeFormatter.toProgressUnits(progressBytes);
                    int totalClicks = TimeFormatter.toProgressUnits(totalBytes);

                    // The progress bar is looked up once and cached in the field.
                    // hideDownloadProgress shares the same field and lookup.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalClicks);
                        downloadProgress.setProgress(progressClicks);
                        // The bar hides itself once the converted progress reaches the total. For
                        // example, 500 of 1000 units is VISIBLE, and 1000 of 1000 is GONE, without
                        // waiting for a completion broadcast.
                        downloadProgress.setVisibility(progressClicks < totalClicks ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // Total size unknown
                    setStatusText(TimeFormatter.formatBytes(context, progressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                }

                // Download, cancel and delete visibility depends on the cache status, so it is
                // recomputed on every progress tick. updateMenuItems invalidates the menu only
                // when a visibility really changes, which keeps these frequent calls cheap.
                updateMenuItems();

            } else if ("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri= intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) return;

                setStatus(CacheItem.CacheItemStatus.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();

            } else if ("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri= intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) return;

                final String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.ERROR_MESSAGE");
                // A non-empty error message is shown through the error_message format string. A
                // missing or empty one falls back to the generic display text of the ERROR status.
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    setStatus(CacheItem.CacheItemStatus.ERROR);
                }

                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Same lifecycle as fileDownloadReceiver: registered in onStart when null, and unregistered
     * and cleared in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receiver for messages sent by AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILENAME");
                if (fileName == null) return;

                // Reacts only to the two files this screen loads, in onStart and in
                // cacheConnection: the shared audio_cache.dat and this podcast's AUDIO_CACHE_FILE.
                // After either load, the cached files and statuses may differ, so menu visibility
                // is recomputed. No URI check is made because a load concerns every item.
                if (fileName.equals("audio_cache.dat")
                        || fileName.equals(AUDIO_CACHE_FILE)) {
                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri= intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) return;

                updateMenuItems();

            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev5495.app665077.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri= intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) return;

                // The progress bar is hidden and the status set to DOWNLOADED before the cache
                // write. The screen therefore updates even when cacheService is null and the
                // method returns early below.
                hideDownloadProgress();
                updateMenuItems();
                setStatus(CacheItem.CacheItemStatus.DOWNLOADED);

                if (cacheService == null) return;
                // Store the downloaded status together with the latest known position
                if (playlist != null) {
                    if (audioService != null) {
                        int audioPosition = audioService.getCurrentPosition();
                        if (audioPosition != -1) {
                            cacheService.setPositionAndStatus(fromUri, audioPosition, CacheItem.CacheItemStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        }

                    } else {
                        cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                    }
                }

            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri= intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) return;

                // The deleted message shows immediately. After 4500 ms the Runnable restores the
                // real status: PLAYING or PAUSED from the player when it is busy, otherwise
                // whatever the cache reports for the current URI. It reads the service fields when
                // it runs, so services unbound in the meantime are simply skipped.
                setStatusText(context.getString(R.string.status_deleted));
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatus(CacheItem.CacheItemStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatus(CacheItem.CacheItemStatus.PAUSED);
                                } else if (cacheService != null) {
                                    setStatus(cacheService.getStatus(getCurrentUri()));
                                }
                            } else if (cacheService != null) {
                                setStatus(cacheService.getStatus(getCurrentUri()));
                            }
                            updateMenuItems();
                        }
                    }, 4500);
                }
                Toast.makeText(Podcast_1586401501_cf1a1d4f1c_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri= intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) return;

                setStatus(CacheItem.CacheItemStatus.CANCELLED);
                updateMenuItems();

            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ERROR".equals(action)) {
                // This action carries the URI in the FILE extra rather than FROM_URI. The same
                // current-episode check applies.
                final String fromUri= intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILE");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) return;

                final String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    setStatus(CacheItem.CacheItemStatus.ERROR);
                }
                updateMenuItems();

            } else if ("com.ixlerel.dev5495.app665077.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILE");
                if (filename == null || filename.length() == 0 || !filename.equals(getCurrentUri())) return;

                // STATUS carries the name of a CacheItemStatus constant, and valueOf turns it back
                // into the enum. A name that matches no constant makes valueOf throw
                // IllegalArgumentException. A missing extra leaves the screen unchanged.
                final String status = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.STATUS");
                if (status != null) {
                    final CacheItem.CacheItemStatus cis = CacheItem.CacheItemStatus.valueOf(status);
                    setStatus(cis);
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Same lifecycle as the other two receivers: registered in onStart when null, and unregistered
     * and cleared in onStop.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receiver for messages sent by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5495.app665077.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", 0);

                AudioItem curAudioItem = intent.getParcelableExtra("com.ixlerel.dev5495.app665077.extra.CURRENT_ITEM");
                // Only follow the state of this player's current track; otherwise reset the controls
                if (playerType != PLAYER_TYPE
                        || playlist == null
                        || curAudioItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !curAudioItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeek();
                    setPlayingButtons(false);
                    stopBlink();
                    return;
                }

                // state must be the name of a PlayerState constant. Enum.valueOf throws on null or
                // on an unknown name.
                AudioService.PlayerState pstate = AudioService.PlayerState.valueOf(state);
                setPlayingButtons(pstate == AudioService.PlayerState.Playing);

                if (pstate == AudioService.PlayerState.Playing) {
                    setupSeekBar();
                    stopBlink();
                    // resolveStatus prefers the status stored in the cache, such as DOWNLOADED or
                    // STREAMING, and uses PLAYING only when the cache reports NONE. The same rule
                    // gives STOPPED in the stopped branch.
                    setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemStatus.PLAYING));
                } else if (pstate == AudioService.PlayerState.Paused) {
                    // Paused is the only state that starts the blinking current-time label. Every
                    // other state stops it, so the label ends up visible.
                    startBlink();
                    setStatus(CacheItem.CacheItemStatus.PAUSED);
                } else if (pstate == AudioService.PlayerState.Stopped) {
                    resetSeek();
                    stopBlink();
                    setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemStatus.STOPPED));
                } else if (pstate == AudioService.PlayerState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        // Buffering is shown only for a remote item with no cached file. A cached
                        // or local item prepares without a buffering message, and the status text
                        // keeps its previous value.
                        if (item != null && item.isRemote()) {
                            // do not show status when retrieving cached item
                            if (cacheService == null || !cacheService.hasFile(item.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Once playback of this track starts, the goto-current-track item may need to
                // change visibility.
                if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                    updateGotoItem();
                }

            } else if ("com.ixlerel.dev5495.app665077.broadcast.POSITION_CHANGED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5495.app665077.extra.FILE");
                // isCurrentUri also rejects a null or empty FILE extra, so position updates for
                // other episodes neither move this seek bar nor overwrite their stored positions
                // from here.
                if (!isCurrentUri(filename)) return;

                int position = intent.getIntExtra("com.ixlerel.dev5495.app665077.extra.SEEK_POSITION", 0);

                // Positions are milliseconds, the same unit as the seek bar max set in showTrack
                // (duration * 1000) and in setupSeekBar. The position is also written to the cache
                // so the resume point follows playback.
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }

                if (cacheService != null) {
                    cacheService.setPosition(filename, position);
                }

            } else if ("com.ixlerel.dev5495.app665077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown on the episode screen

            } else if ("com.ixlerel.dev5495.app665077.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex shadows the field, so the field is reached through the
                // outer class reference. The screen switches episodes only when the service moved
                // to a different index. A missing extra gives -1.
                int trackIndex = intent.getIntExtra("com.ixlerel.dev5495.app665077.extra.TRACK_INDEX", -1);

                if (trackIndex != Podcast_1586401501_cf1a1d4f1c_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }

            } else if ("com.ixlerel.dev5495.app665077.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound. The broadcast
                // is not checked against the current URI.
                if (audioService != null) {
                    setStatus(CacheItem.CacheItemStatus.ERROR);
                }
            }
        }
    }

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String AUDIO_TRACK_INDEX_KEY = "Track";

    /**
     * This podcast's own cache file. It is always loaded after the shared audio_cache.dat, and the
     * LOADED broadcast for either name refreshes the menu.
     */
    private static final String AUDIO_CACHE_FILE = "Podcast_1586401501_cf1a1d4f1c_cache.dat";

    /**
     * Tag sent with bind and play intents and set on audioService.playerType. It is compared with
     * the PLAYER_TYPE extra of state broadcasts and with getPlayerType(), so this screen follows
     * only sessions tagged with the same value.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index of this podcast's entry in the activity_000_classes array, found in onCreate. It stays
     * -1 when no entry matches, and showTrack passes it to AppThemeHelper.getParentTitle.
     */
    int parentIndex = -1;

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static ParentChecker, queried with this activity and
        // the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586401501_cf1a1d4f1c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all three receivers with this manager. Local
        // broadcasts stay within this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586401501_cf1a1d4f1c_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflates episode_controls into the controls stub. NO_ID leaves the inflated root
            // with the id declared in that layout instead of giving it a new one. If inflation
            // returns null, the stub is hidden.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Views are looked up only if not yet cached. Registering play, pause and the button area
        // for the context menu makes a long press on any of them open the menu built in
        // onCreateContextMenu.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Scans each class-name array for the entry that, prefixed with the package name and a
        // dot, equals this podcast's main class name. The first match breaks both loops. For
        // example, a matching entry at index 4 gives parentIndex 4.
        if (parentIndex == -1) {
            int[] classesArrays = new int[] {
                    R.array.activity_000_classes,
            };

            for (int i = 0; i < classesArrays.length; ++i) {
                String[] allParentClassNames = getResources().getStringArray(classesArrays[i]);

                String packageName = getPackageName() + ".";
                for (int j = 0, k = allParentClassNames.length; j < k; ++j) {
                    if ("com.ixlerel.dev5495.app665077.Podcast_1586401501_cf1a1d4f1c".equals(packageName + allParentClassNames[j])) {
                        parentIndex = j;
                        break;
                    }
                }

                if (parentIndex > -1) break;
            }
        }

        // After recreation, trackIndex comes back from the bundle. getInt returns 0 if the key is
        // absent. showTrack runs only when a playlist is already set and the restored index is not
        // -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(AUDIO_TRACK_INDEX_KEY);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Falls back to the TRACK_INDEX extra of the launching intent, with -1 when it is absent.
        // The playlist is refetched from the manager just before showTrack reads it.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColor to take the tint from the toolbar theme. onToolbarSwatchReady calls
        // it again later with the swatch's title color.
        applyColor(-1);
    }

    /**
     * Last toolbar swatch color used as the background of the controls and the episode header. It
     * is set only by onToolbarSwatchReady, and only for a value other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * Default tint for the play/pause icons and time, status, track and date texts. It is kept
     * when the theme lookup in applyColor finds no toolbar theme.
     */
    private int tintColor = 0xDFFFFFFF;

    private void applyColor(int color) {
        // -1 is the sentinel for resolving the color from the theme. Any other value is used as
        // the tint directly. A theme attribute that resolves to 0 leaves the current tintColor
        // unchanged.
        if (color == -1) {
            int colorThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorThemeResId != 0) {
                tintColor = ThemeUtils.getTitleColor(ThemeUtils.obtainTheme(this, colorThemeResId));
            }
        } else {
            tintColor = color;
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colors with tintColor. The
            // same filter goes on the pause icon below so both buttons match.
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView)findViewById(R.id.pause);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(tintColor);
        }
        TextView status_text = (TextView)findViewById(R.id.status_text);
        if (status_text != null) {
            status_text.setTextColor(tintColor);
        }
        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(tintColor);
        }
        TextView track_text = (TextView)findViewById(R.id.track_text);
        if (track_text != null) {
            track_text.setTextColor(tintColor);
        }
        TextView date_text = (TextView)findViewById(R.id.date_text);
        if (date_text != null) {
            date_text.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch is available. The backgrounds then keep their layout colors, but the
        // title text color is still applied to the controls.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColor(titleTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the shared manager only when not already set, so a playlist
        // adopted from the audio service in an earlier connection is kept.
        if (playlist == null) {
            playlist = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            // A trackIndex other than -1 (from the bundle or an earlier start) is redrawn.
            // Otherwise the intent's TRACK_INDEX is shown, if present.
            if (trackIndex != -1) {
                // The activity has been already setup (loaded) from bundle
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns to this screen. The PLAY button and context item use this mode.
        playMode = PodcastPreferences.getPlayMode(this);

        // audioBindRequested stops a second bindService while the first is still pending. onStop
        // clears both flags only after the connection has arrived and audioBound is true.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent("com.ixlerel.dev5495.app665077.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // startService runs the cache service as a started service, so it keeps running after
            // this screen unbinds in onStop. BIND_IMPORTANT raises the importance of the binding.
            // When already connected, the two cache files are reloaded instead, in the same order
            // as in cacheConnection: the shared file for merge first, then this podcast's file.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.loadForMerge("audio_cache.dat");
            cacheService.loadCache(AUDIO_CACHE_FILE);
        }

        if (audioReceiver == null) {
            // Each filter lists exactly the actions its receiver's onReceive handles, except
            // DOWNLOADED in the download filter, which that receiver passes over. Receivers are
            // created only when null, so repeated onStart calls without an onStop between them
            // never register duplicates.
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev5495.app665077.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5495.app665077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5495.app665077.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5495.app665077.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5495.app665077.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (fileDownloadReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.ixlerel.dev5495.app665077.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, downloadIntentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app665077.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }

        // Without a bound audio service this returns right after finding the seek bar.
        // onServiceConnected calls it again once the service is available.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later onStart calls read this intent's TRACK_INDEX rather than the
            // one that first launched the screen.
            setIntent(intent);

            // The new intent may come with a new playlist
            Playlist newPlaylist = Podcast_1586401501_cf1a1d4f1c_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Without a TRACK_INDEX extra the shown episode stays as it was, though the playlist
            // may have been replaced above.
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Called before the connection is dropped below, while cacheService still refers to the
        // bound service. It is null here if the cache bind never completed.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding and clearing the flags lets the next onStart bind again. Nulling the service
        // fields makes every helper that checks them fall back to its no-service path.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are unregistered so no broadcasts reach the stopped screen. Each field is set
        // to null so onStart registers a fresh receiver.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // statusText and seekBar are dropped so later calls look them up again through
        // findViewById. A null seekBar also ends the progressUpdater loop.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Delayed loading of advertisement calls this method from the base class.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded into the same contentAdLayout container that onCreate uses.
        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, so this screen closes rather than
        // relying only on the base class's back behavior.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // -1 is saved when no track is shown. onCreate treats that as nothing to restore.
        outState.putInt(AUDIO_TRACK_INDEX_KEY, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Call the super class so it can do its part. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References to the four toggled items are kept so updateMenuItems and updateGotoItem can
        // change their visibility without the menu being rebuilt. Any of them is null if the menu
        // resource lacks the id.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is pinned to the toolbar with the share icon.
        // Otherwise it is removed from the menu, and onOptionsItemSelected never sees R.id.share.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            // Goto-current is visible only when the service holds this playlist, the playlist has
            // a current index and that index is not the shown track. Example: current index 5
            // while trackIndex is 2 shows it, and showing track 5 hides it.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int pos = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(samePlaylist && pos != -1 && pos != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Without downloads enabled, a bound cache service or a playlist, none of the three
        // download-related items can act, so all are hidden.
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are gated on a remote item that is not yet downloaded, delete on a
            // downloaded file.
            boolean canDownload = item != null && item.isRemote() && !cacheService.hasFile(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                // Delete depends only on a cached file existing, so it also shows for downloaded
                // remote items and independently of the two checks above.
                deleteItem.setVisible(cacheService.hasFile(getCurrentUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle on option menu click. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current index, the track the player is on. -1 means
                    // no current track, and a toast explains why nothing happened.
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        showTrack(pos);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // With the cache bound, the request goes straight to it. Otherwise a DOWNLOAD
                // intent starts AudioCacheService with the URI and autoplay false, so the action
                // also works before the binding completes.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent =
                            new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound service. Without it the click is consumed and nothing
                // happens.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                // Same fallback as download: the direct call when bound, otherwise a DELETE intent
                // carrying the URI. The result arrives later as a DELETED broadcast.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
            case R.id.rewind:
                // Seeks only when the player holds this playlist. The stored position is cleared
                // for the player's current item, which may be a different track of the same
                // playlist. The on-screen seek bar resets only when the player is on the shown
                // track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setPosition(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.stop:
                // Stop is sent as an intent to AudioService rather than called on the binder. The
                // resulting Stopped state broadcast resets the seek bar and status.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev5495.app665077.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            case R.id.share:
                // The share text is the title with optional details in parentheses, a space and
                // the item URI. Example: title "Ep 7", artist "Host", album "Show" and no date
                // give "Ep 7 (Host, Show) " followed by the URI. Without a playlist, the activity
                // title is shared instead.
                String shareText = "";

                String shareTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean artist_exists = false;
                        boolean album_exists = false;
                        boolean date_exists = false;

                        if (artist != null && artist.length() > 0) {
                            artist_exists = true;
                        }
                        if (album != null && album.length() > 0) {
                            album_exists = true;
                        }
                        if (date != null && date.length() > 0) {
                            date_exists = true;
                        }

                        // A date that DateParser cannot parse is skipped, but the parentheses are
                        // still added. An item with only an unparseable date therefore gets "Ep 7
                        // () " before its URI.
                        if (artist_exists || album_exists || date_exists) {
                            title = title + " (";
                            if (artist_exists) {
                                title = title + artist;
                                if (album_exists) {
                                    title = title + ", " + album;
                                }
                                if (date_exists) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (album_exists) {
                                title = title + album;
                                if (date_exists) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (date_exists) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }

                        title = title + " ";
                        shareText = title + audioItem.uri;
                    }
                    shareTitle = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, shareTitle));
                startActivity(shareIntent);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the item only if its id is not already in the menu, so a repeated call for the same id
     * never produces a duplicate entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId) {
        MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header title is set even when a service or the playlist is missing. The menu then
        // has only its title, because the next check returns early.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The early return also guarantees cacheService is non-null for the hasFile call at the
        // end of this method.
        if (cacheService == null || playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);

        // Remote items with no cached file get download, cancel and stream options. Local files
        // and cached remote items fall to the branches below, which offer play instead.
        if (item != null && item.isRemote() && !cacheService.hasFile(getCurrentUri())) {
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CTX_MENU_ITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_CANCEL, R.string.audio_context_menu_cancel_download);
            }

            String fileNameUri = getCurrentUri();
            CacheItem.CacheItemStatus status = getCacheStatus(fileNameUri);

            // Streaming is offered unless the item is already streaming, downloading, downloaded,
            // playing or paused. For example, QUEUED, CANCELLED, ERROR and NONE all offer Stream.
            if ((cacheService != null &&
                    (status != CacheItem.CacheItemStatus.STREAMING
                            && status != CacheItem.CacheItemStatus.DOWNLOADING
                            && status != CacheItem.CacheItemStatus.DOWNLOADED
                            && status != CacheItem.CacheItemStatus.PLAYING
                            && status != CacheItem.CacheItemStatus.PAUSED))) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_STREAM, R.string.audio_context_menu_stream);
            }
            // isPlayingCurrent guarantees audioService is non-null before its state is read here
            // and in the stop check.
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService != null) {
            // Play is offered unless the shown track is the one currently playing. Pause and Stop
            // follow the service state for the shown track only.
            if (!isPlayingCurrent() || !audioService.isPlaying()) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_PLAY, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // Here audioService is null, so isPlayingCurrent() is false and the negation
            // short-circuits the condition before audioService is read. Play is therefore always
            // added.
            if (!isPlayingCurrent() || !audioService.isPlaying()) {
                addMenuItem(menu, CTX_MENU_ITEM_ID_PLAY, R.string.audio_context_menu_play);
            }
        }

        // Rewind appears only when the seek bar has moved past 0, whether from playback or from a
        // stored position restored in setupSeekBar.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CTX_MENU_ITEM_ID_REWIND, R.string.audio_context_menu_rewind);
        }
        if (cacheService.hasFile(getCurrentUri())) {
            addMenuItem(menu, CTX_MENU_ITEM_ID_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Ids for the context entries added in onCreateContextMenu and matched in
     * onContextItemSelected. Unhandled ids go to the base class.
     */
    private static final int CTX_MENU_ITEM_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_ITEM_ID_DOWNLOAD = 12;
    private static final int CTX_MENU_ITEM_ID_CANCEL = 13;
    private static final int CTX_MENU_ITEM_ID_STREAM = 14;
    private static final int CTX_MENU_ITEM_ID_PLAY = 15;
    private static final int CTX_MENU_ITEM_ID_PAUSE = 16;
    private static final int CTX_MENU_ITEM_ID_STOP = 17;
    private static final int CTX_MENU_ITEM_ID_REWIND = 18;
    private static final int CTX_MENU_ITEM_ID_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case CTX_MENU_ITEM_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // RequestCodes.next() gives each PendingIntent its own request code, so a
                        // new download-and-play request does not match an earlier PendingIntent
                        // with the same code. The autoplay intent is passed directly when bound,
                        // or as an extra of the DOWNLOAD intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast_1586401501_cf1a1d4f1c.buildPlayPendingIntent(Podcast_1586401501_cf1a1d4f1c_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadWithAutoplay(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CTX_MENU_ITEM_ID_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.ixlerel.dev5495.app665077.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case CTX_MENU_ITEM_ID_CANCEL:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case CTX_MENU_ITEM_ID_STREAM:
                // Stream forces PlayMode.STREAM whatever the preference says. Play below uses the
                // mode read from preferences in onStart.
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case CTX_MENU_ITEM_ID_PLAY:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            case CTX_MENU_ITEM_ID_PAUSE:
                // Pausing is attempted only when the player is on the shown track. pausePlayback
                // checks the same condition again.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case CTX_MENU_ITEM_ID_STOP:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev5495.app665077.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case CTX_MENU_ITEM_ID_REWIND:
                // Same behavior as the rewind options item: the seek goes to the player's current
                // item, and the on-screen reset applies only when that item is the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setPosition(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CTX_MENU_ITEM_ID_DELETE:
                // Same direct-or-intent fallback as the delete options item.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev5495.app665077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev5495.app665077.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Cached views found lazily by their getters or setters. seekBar is cleared in onStop and also
     * replaced on every setupSeekBar call.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private ImageButton playButton, pauseButton;
    private View buttonsView;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through a reference whose get() may return null. In
            // that case the connection is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder)rawBinder).serviceReference.get();
            if (audioService == null) return;

            audioBound = true;

            // Now that audioService is set, the seek bar can show the live position and duration
            // and get its change listener.
            setupSeekBar();

            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // Playlist reconciliation: an empty service gets this playlist, and an equal
                // playlist is adopted from the service with its current index and state. A
                // different one is replaced only when it is not preparing, playing or paused, so
                // another session's active playback is never taken over.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                } else {
                    if (newPlaylist.playerState != AudioService.PlayerState.Preparing
                            && newPlaylist.playerState != AudioService.PlayerState.Playing
                            && newPlaylist.playerState != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // The goto-current item depends on the service's playlist, so the menu is rebuilt
                // after the reconciliation above.
                supportInvalidateOptionsMenu();

                // Reconnecting while this track is paused restarts the blinking label, which a
                // missed Paused broadcast would otherwise leave steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Playlist == null
                Playlist newPlaylist = audioService.getPlaylist();
                // Without its own playlist, the screen adopts the service's non-empty playlist
                // only when it was started with the same player type and names this activity
                // class, or a parent class name contained in it. The service's current track is
                // then shown.
                if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE) {
                    String activityClassName = Podcast_1586401501_cf1a1d4f1c_Episode.this.getClass().getName();
                    if (activityClassName.equals(newPlaylist.activityClassName)
                            || activityClassName.contains(newPlaylist.parentClassName)) {
                        playlist = newPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioBindRequested is left as it was, so onStart does not request a second bind
            // while the system may still reconnect this one.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder)rawBinder).serviceReference.get();
            // cacheConnected is set before the null check, so onStart treats the connection as
            // made even when get() returned null.
            cacheConnected = true;
            if (cacheService == null) return;

            // The shared cache file is loaded for merging first, then this podcast's own file. The
            // same order is used in onStart.
            cacheService.loadForMerge("audio_cache.dat");
            cacheService.loadCache(AUDIO_CACHE_FILE);

            if (playlist == null) return;

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                updateStatusFor(item.uri);
                // When the player is on this track, the live position arrives through setupSeekBar
                // and POSITION_CHANGED broadcasts. Otherwise the seek bar shows the position
                // stored in the cache.
                boolean isPlaying = audioService != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                // when playing, the progress comes from the audio service
                // when not playing we get it from the cache
                if (!isPlaying) {
                    updateCacheProgress(item.uri);
                }
            }

            updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * STREAM until onStart replaces it with the saved preference.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean audioBound, cacheConnected;
    /**
     * Created on the thread that constructs the activity, the main thread, so the delayed status
     * reset after a delete runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean audioBindRequested;
    private boolean cacheBindRequested;

    private ProgressBar downloadProgress;

    /**
     * Starts playback with the preferred mode. Used by the play button and by the buttons area
     * when nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Used by the pause button and by the buttons area while playing, as set in setPlayingButtons.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Looks the seek bar up only when the cached field is empty. After onStop the next call finds
     * it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isPlaylistActive() {
        // True when the service holds a playlist equal to this one, whichever track it is on.
        // Rewind and stop use this looser check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Compares only the playlist's current index with the shown track. The service is not
        // consulted.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrent() {
        // True when the service holds this playlist and its current track is the shown one,
        // whether it is playing, paused or stopped there.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean canDownload(String fileNameUri) {
        if (cacheService == null) return false;
        CacheItem.CacheItemStatus status = cacheService.getStatus(fileNameUri);

        // False for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false without a bound cache.
        // Any other status, such as NONE, CANCELLED or ERROR, allows a new download.
        return status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING && status != CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING;
    }

    /**
     * Narrower than isQueuedOrDownloading: QUEUED is false here. updateMenuItems uses this method
     * for the cancel item.
     */
    private boolean isDownloading(String fileNameUri) {
        if (cacheService == null) return false;
        CacheItem.CacheItemStatus status = cacheService.getStatus(fileNameUri);
        return status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileNameUri) {
        if (cacheService == null) return false;
        CacheItem.CacheItemStatus status = cacheService.getStatus(fileNameUri);

        return status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    /**
     * Read only in onCreateOptionsMenu to pin or remove the share item.
     */
    private boolean shareEnabled = true;

    private void pausePlayback() {
        boolean isCurrentPlaying = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

        // The cache is marked PAUSED before the PAUSE intent is sent, and only when the player is
        // on the shown track.
        if (isCurrentPlaying) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheItemStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("com.ixlerel.dev5495.app665077.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when no seek bar is found. Playback uses
     * it as the start offset.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    private void startPlayback(PlayMode playMode) {
        // Stops at once without a playlist or with a trackIndex the playlist rejects, including
        // -1.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // The playlist is handed to the service before any PLAY intent, so the TRACK_INDEX extra
        // refers to this playlist. This can replace another session's playlist even while it
        // plays.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoplay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Local and asset files play directly from the current seek position. That position is
        // also stored in the cache so it is remembered as the resume point.
        if (item.isLocalFile() || item.isAssetFile()) {
                Intent playIntent = new Intent("com.ixlerel.dev5495.app665077.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", PLAYER_TYPE);
                int seekTo = getSeekProgress();
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.SEEK_TO", seekTo);
                if (cacheService != null) {
                    cacheService.setPosition(item.uri, seekTo);
                }

                setStatus(CacheItem.CacheItemStatus.PLAYING);
                startAudioService(playIntent);

        } else if (item.isUnsupported() || !item.isRemote()) {
            // Nothing to play

        } else if (cacheService != null) {
            // A cached remote file always plays, whatever the mode. STREAMING is shown only when
            // the service's current item is this URI and is still streaming. Otherwise PLAYING is
            // shown.
            if (cacheService.hasFile(item.uri)) {
                Intent playIntent = new Intent("com.ixlerel.dev5495.app665077.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", PLAYER_TYPE);
                int seekTo = getSeekProgress();
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.SEEK_TO", seekTo);
                cacheService.setPosition(item.uri, seekTo);

                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    setStatus(CacheItem.CacheItemStatus.STREAMING);
                } else {
                    setStatus(CacheItem.CacheItemStatus.PLAYING);
                }

                startAudioService(playIntent);

            } else if (playMode == PlayMode.STREAM) {

                Intent playIntent = new Intent("com.ixlerel.dev5495.app665077.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.PLAYER_TYPE", PLAYER_TYPE);

                int seekTo = getSeekProgress();
                playIntent.putExtra("com.ixlerel.dev5495.app665077.extra.SEEK_TO", seekTo);
                cacheService.setPosition(item.uri, seekTo);

                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromFile()) {
                    setStatus(CacheItem.CacheItemStatus.PLAYING);
                } else {
                    setStatus(CacheItem.CacheItemStatus.STREAMING);
                }

                startAudioService(playIntent);

            } else if (canDownload(item.uri)) {

                // Do not download if external storage is not available
                String fileNameUri = item.uri;
                if (fileNameUri == null || fileNameUri.length() == 0) return;

                if (ConnectivityChecker.isStorageAvailable()) {
                    cacheService.setPosition(item.uri, getSeekProgress());
                    // A false return from download means it was not started, and a toast reports
                    // that.
                    if (!cacheService.download(fileNameUri, true)) {
                        Toast.makeText(Podcast_1586401501_cf1a1d4f1c_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast_1586401501_cf1a1d4f1c_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Remote items cannot be played without the bound cache service, since it decides
            // between cached file, stream and download.
            Toast.makeText(Podcast_1586401501_cf1a1d4f1c_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Index of the shown item in playlist. -1 until showTrack accepts an index, and restored from
     * the bundle in onCreate.
     */
    private int trackIndex = -1;

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers check the length of
     * incoming URIs first, so an empty extra never matches this.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    private boolean isCurrentUri(String fileNameUri) {
        return fileNameUri != null && fileNameUri.length() > 0
                && fileNameUri.equals(getCurrentUri());
    }

    private TextView statusText;

    private void setStatus(CacheItem.CacheItemStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status text. Every other status shows its display text.
            if (cacheStatus == CacheItem.CacheItemStatus.STOPPED || cacheStatus == CacheItem.CacheItemStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getDisplayText(this));
            }
        }
    }

    /**
     * NONE stands for no bound cache service, and callers treat it the same as no cached status.
     */
    private CacheItem.CacheItemStatus getCacheStatus(String fileNameUri) {
        CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(fileNameUri);
        }

        return status;
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing changes, not even trackIndex, when the index does not point to an item.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String currentTitle = item.title;
                String currentDesc = item.description;

                String currentDate = "";

                // A parseable date is shown relative to now with minute resolution and abbreviated
                // month and relative words. An unparseable date is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date currentTime = new Date();
                    if (parsedDate != null) {
                        currentDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        currentDate = item.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(currentTitle);
                }

                String ofListText;
                TextView trackText = (TextView)findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // The position shown is 1-based. For example, trackIndex 2 in a 10-item
                    // playlist passes 3 and 10 to the x_of_y format.
                    ofListText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(ofListText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Do not show playlist details if the track index out of the playlist
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (currentDate != null && currentDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(currentDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descText = (TextView)findViewById(R.id.description_text);
                if (descText != null) {
                    // A null description shows the no_description text. An empty one is shown as
                    // empty.
                    if (currentDesc != null) {
                        descText.setText(currentDesc);
                    } else {
                        descText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);

                // artistsStr starts empty and nothing fills it here, so the artist heading,
                // divider and text are hidden.
                String artistsStr = "";
                boolean isArtistsAvailable = artistsStr.length() > 0;

                if (isArtistsAvailable) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistsStr);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                updateStatusFor(item.uri);
                // Keep the progress bar only while the item is downloading
                if (getCacheStatus(item.uri) != CacheItem.CacheItemStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                updateCacheProgress(item.uri);

                // duration is in seconds and the seek bar works in milliseconds. For example, 95
                // gives a max of 95000. A duration of 0 leaves the previous total and max.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menus are refreshed for the new track, and the play state is synced from the
                // service, since a broadcast for this track may have arrived before it was shown.
                updateGotoItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();

                StringBuilder trackTitleBuilder = new StringBuilder();
                trackTitleBuilder.append("Podcast (").append(AppThemeHelper.getParentTitle(Podcast_1586401501_cf1a1d4f1c_Episode.this, parentIndex)).append(")");
            }
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            // The goto item is changed and the menu invalidated only when its visibility really
            // changes. It is visible while the service plays this playlist on a different track.
            boolean visible = gotoCurrentItem.isVisible();
            boolean isVisible = audioService != null
                    && trackIndex != -1 && isPlaylistActive()
                    && !isCurrentTrack();

            if (visible != isVisible) {
                gotoCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        // Invalidate the options menu only if a visibility changed
        boolean isModified = false;

        // Mirrors onPrepareOptionsMenu, except that cancel is visible here only while DOWNLOADING,
        // not while QUEUED. Each item is compared with its current visibility so the menu is
        // rebuilt only when something changed.
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !cacheService.hasFile(uri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean isVisible = canDownload && canDownload(uri);
                if (visible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    isModified = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean isVisible = canDownload && isDownloading(uri);
                if (visible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    isModified = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean isVisible = cacheService.hasFile(getCurrentUri());
                if (visible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    isModified = true;
                }
            }
        } else {
            // Without a cache service or playlist, all three items are hidden. Only items that
            // were visible count as modified.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                isModified = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                isModified = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                isModified = true;
            }
        }

        if (isModified) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The cache's status wins over the fallback. Example: playing a downloaded file shows
     * DOWNLOADED, and NONE from the cache, or no bound cache, shows the given PLAYING or STOPPED.
     */
    private CacheItem.CacheItemStatus resolveStatus(String fileNameUri, CacheItem.CacheItemStatus failSafeStatus) {
        CacheItem.CacheItemStatus cachedStatus = CacheItem.CacheItemStatus.NONE;
        if (cacheService != null) {
            cachedStatus = cacheService.getStatus(fileNameUri);
        }
        if (cachedStatus != CacheItem.CacheItemStatus.NONE) return cachedStatus;
        return failSafeStatus;
    }

    private void syncWithService() {
        // Mirrors the state handling of audioReceiver
        if (audioService != null) {
            // Reads the service's state directly rather than from a broadcast, and applies it
            // without the track check that AudioServiceReceiver makes.
            setPlayingButtons(audioService.isPlaying());

            AudioService.PlayerState playerState = audioService.getState();
            if (playerState == AudioService.PlayerState.Playing) {
                setupSeekBar();
                stopBlink();
                setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemStatus.PLAYING));
            } else if (playerState == AudioService.PlayerState.Paused) {
                startBlink();
                setStatus(CacheItem.CacheItemStatus.PAUSED);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeek();
                stopBlink();
                setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemStatus.STOPPED));
            } else if (playerState == AudioService.PlayerState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // do not show status when retrieving cached item
                        if (cacheService == null || !cacheService.hasFile(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a bound cache the status text is left unchanged.
     */
    private void updateStatusFor(String fileNameUri) {
        if (cacheService == null) return;
        CacheItem.CacheItemStatus status = cacheService.getStatus(fileNameUri);
        setStatus(status);
    }

    private void updateCacheProgress(String fileNameUri) {
        if (cacheService == null) return;
        // Only a positive stored position moves the seek bar. A position of 0 leaves the bar and
        // time as they were.
        int position = cacheService.getPosition(fileNameUri);

        if (position > 0 && getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
        }
    }

    /**
     * Sets the bar to 0 and the current time to "0:00". The time label is set even when no seek
     * bar is found.
     */
    private void resetSeek() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setupSeekBar() {
        // Looked up fresh on every call, unlike getSeekBar. Without the audio service the method
        // returns before setting the listener and buttons.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isCurrentPlaying = this.playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == this.trackIndex;

        // The live duration and position are used only when the player is prepared and on this
        // track. The one-second progressUpdater loop starts only while it plays.
        if (audioService.isPrepared() && isCurrentPlaying) {
            seekBar.setMax(audioService.getDuration());

            int pos = audioService.getCurrentPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int total = audioService.getDuration();
            if (total > 0) {
                setTotalTime(TimeFormatter.formatMillis(total));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            // Otherwise the position stored in the cache is restored. For example, a stored 61000
            // ms sets the bar to 61000 and the label to the formatted 61 seconds.
            AudioItem item;
            if (this.playlist != null) {
                item = playlist.getItem(trackIndex);
            } else {
                item = null;
            }

            // Restore the position stored in the cache
            if (cacheService != null && item != null) {
                int pos = cacheService.getPosition(item.uri);

                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser separates drags from the setProgress calls made by receivers and the
                // updater. Without it, every position broadcast would seek the player again.
                if (fromUser && audioService != null) {
                    if (playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex) {
                        // Only seek the service when it plays this track
                        audioService.seekTo(progress);
                    }

                    // The time label and stored position follow the drag even when another track
                    // is playing, so a later play starts from the dragged point.
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (cacheService != null) {
                        cacheService.setPosition(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });

        // The pause button shows only when the service is playing this track.
        setPlayingButtons(audioService.isPlaying() && isCurrentPlaying);
    }

    /**
     * Updates the seek position once per second while this track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A null seekBar (after onStop) or no service ends the loop without rescheduling.
            if (seekBar == null || audioService == null) return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isPlaying = playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;

                // The bar follows the player only while it is on this track. The loop reschedules
                // itself every 1000 ms while playing and stops once paused or stopped.
                if (isPlaying) {
                    int pos = audioService.getCurrentPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

        }
    };

    private void setPlayingButtons(boolean playing) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        // A click on the buttons area toggles playback: while playing it pauses, otherwise it
        // starts playback.
        if (buttonsView != null) buttonsView.setOnClickListener((playing ? pauseListener : playListener));

        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looked up once and cached. A missing view makes the call do nothing.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Also used by the blinker, which toggles this cached view's visibility.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void startAudioService(Intent playIntent) {
        // startService keeps playback going after this screen unbinds. When not bound yet, the
        // same intent is used to bind, and onServiceConnected then sets up the seek bar. When
        // already bound, the seek bar is set up at once.
        startService(playIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. Nothing happens until
     * currentTimeText has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Next visibility for the blinking label. stopBlink does not reset it.
     */
    private boolean blinkVisible;

    private void startBlink() {
        // Blinks the current time while playback is paused
        if (blinker != null) blinker.start();
    }

    private void stopBlink() {
        // Ends the blinking and leaves the current time visible
        if (blinker != null && currentTimeText != null) {
            // The blinker is stopped only when the time label exists. The label is then forced
            // visible so it never stays hidden after a pause ends.
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
}
