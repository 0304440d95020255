/*
 * A started and bound service that owns one MediaPlayer and one Playlist. Commands arrive as
 * intents in onStartCommand. When the wanted list is missing, play asks the playlist manager to
 * load it through a PendingIntent and parks the track and seek until onPlaylistLoaded brings the
 * list back. Otherwise it builds a new player from the cache file, an asset or the uri and
 * prepares it asynchronously. MediaPlayer callbacks then move the state through setState, which
 * copies it into the playlist and broadcasts it. The service binds to AudioCacheService to learn
 * which tracks have a cached file.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: from the audio cache's file when it holds the track,
 * else streamed from the track's address. Reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev5495.app665077.";
    private static final String EXTRA = PREFIX + "extra.";
    /** The running service, to which the playlist manager hands a list it asked for. */
    private static AudioService instance;

    public int playerType;
    public PlayerState state = PlayerState.Stopped;
    /**
     * -1 means no track yet; play compares against it to decide whether to resume a paused track.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; position and duration read -1 at any other
     * time.
     */
    private boolean prepared;
    private boolean playingFromFile;
    private boolean autoUpdate;
    private boolean autoplay = true;
    /**
     * Held until onPrepared applies it, because a player cannot seek before it is prepared.
     */
    private int seekOnPrepared;
    /**
     * Non-null while a requested list load is pending; onPlaylistLoaded plays only a list with
     * this id, and then clears it.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private int awaitedSeekTo;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService stays null until the bind completes, so a track played before then is
            // never taken from the cache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second only while playing with auto-update on; once either
            // condition stops, the next run does not repost, so the loop ends by itself.
            if (state == PlayerState.Playing && autoUpdate) {
                broadcastPosition(getCurrentPosition());
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26, and the playback notification is posted on this
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE starts the cache service if it is not running; the matching unbind
        // happens in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Pending position updates are removed before the player is released.
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // The player type changes only when the extra is present, so later commands without it
        // keep the earlier value.
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (action.equals(getPlayAction())) {
            int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load is requested only when a new list id comes with a loader. With no loader, or
            // the same id, the track is played from the current list, which reports an error when
            // there is no list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here: the playlist manager loads it and hands it on.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = trackIndex;
                awaitedSeekTo = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent clears the wait, so no loaded list will start
                    // playback later; nothing is played.
                    awaitedPlaylistId = null;
                }
            } else {
                play(trackIndex, seekTo);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null) {
                // previous and next move the list's own index, and play follows only when the list
                // reports that it moved.
                if (playlist.previous()) play(playlist.getCurrentIndex(), 0);
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null) {
                if (playlist.next(Playlist.MoveTrigger.MANUAL)) play(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /** Hands a running service the playlist that it asked the playlist manager to load. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, so the service fields are read there. The check runs when the
        // post runs, so a service that has stopped, or one now waiting for a different id, ignores
        // the list.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.awaitedTrackIndex, service.awaitedSeekTo);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded list follows the same path, so it is played only if its id is the one being
        // awaited.
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list gets the current state straight away.
            playlist.playerState = state;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether the position is broadcast every second while playing. */
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        // Removing before posting means turning auto-update on twice does not start two loops.
        mainHandler.removeCallbacks(positionUpdater);
        if (autoUpdate) mainHandler.post(positionUpdater);
    }

    /** Whether a prepared track starts playing at once. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    private void play(int trackIndex, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            broadcastError(getString(R.string.error_message, getString(R.string.no_track)));
            return;
        }
        // Resume case: the same track, paused, with a player present. The existing player is
        // restarted instead of reopening the source, and a seekTo of 0 keeps the paused position.
        if (trackIndex == currentTrackIndex && state == PlayerState.Paused && player != null) {
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // Every other case rebuilds the player, releasing the old one first so only one
        // MediaPlayer is held.
        releasePlayer();
        currentTrackIndex = trackIndex;
        // Both indexes are set before the source opens, so even a failed open leaves them pointing
        // at the new track.
        playlist.setCurrentIndex(trackIndex);
        AudioItem item = playlist.getItem(trackIndex);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        seekOnPrepared = seekTo;
        try {
            // Sources are tried in this order: the cache file, then the asset, then the uri as
            // given.
            playingFromFile = cacheService != null && cacheService.hasFile(item.uri);
            if (playingFromFile) {
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder; for example, folder audio and
                // uri a.mp3 open audio/a.mp3, and with no folder, a.mp3.
                String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The caller owns the asset descriptor and can close it as soon as setDataSource
                // returns.
                asset.close();
            } else {
                player.setDataSource(this, android.net.Uri.parse(item.uri));
            }
        } catch (IOException | IllegalStateException e) {
            // An open failure stops playback and reports the track's title; openFd throws
            // IOException for a missing asset.
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.error_message, item.title));
            return;
        }
        // TRACK_CHANGED goes out before the Preparing state broadcast.
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        broadcastManager.sendBroadcast(trackChanged);
        setState(PlayerState.Preparing);
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek is applied only now that the player is prepared; 0 means start from the
        // beginning.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        if (autoplay) {
            mp.start();
            setState(PlayerState.Playing);
            // The service runs in the foreground only while playing; pause leaves the foreground
            // but keeps the notification, and stop removes it.
            startForeground(R.id.audio_playback_notification, buildNotification());
            if (autoUpdate) {
                mainHandler.removeCallbacks(positionUpdater);
                mainHandler.post(positionUpdater);
            }
        } else {
            setState(PlayerState.Paused);
        }
        // Sent whether or not autoplay started the track.
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "TITLE", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
    }

    /** At a track's end the repeat mode says what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's next, with the COMPLETION trigger, decides; false stops playback and
        // removes the notification.
        if (playlist.next(Playlist.MoveTrigger.COMPLETION)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before release. Returning true tells MediaPlayer the error has been
        // handled, so onCompletion is not called afterwards.
        String title = getNowPlayingText();
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_message, title));
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a player that is still preparing is left alone.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there is no player, so the getters report -1 after any
        // release.
        prepared = false;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored until the player is prepared; the new position is broadcast straight away,
        // without waiting for the seek to finish.
        if (player != null && prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlayingFromFile() {
        return player != null && playingFromFile;
    }

    public boolean isStreaming() {
        // Streaming means a remote uri being played without its cache file; local files and assets
        // count as neither streaming nor playing from file.
        return player != null && !playingFromFile && getCurrentItem().isRemote();
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        // Never null: falls back to an empty item when there is no list or no item at the index.
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    public String getNowPlayingText() {
        String title = getCurrentItem().title;
        return title != null ? title : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Every change is copied into the list and broadcast with the player type and the
            // current item, which can travel in the intent because it is Parcelable.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // For example, ERROR becomes the prefix followed by broadcast.ERROR.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        // Uses the audio_playback channel created in onCreate; ongoing keeps the notification from
        // being swiped away.
        return new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
    }
}
