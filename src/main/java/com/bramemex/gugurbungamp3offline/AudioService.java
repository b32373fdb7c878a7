/*
 * Plays one playlist and reports to the screens. Start intents enter through onStartCommand: a
 * PLAY carrying a playlist id takes the download-then-play path, and any other action goes to
 * playIndex, pause, stop or skip. playItem releases the old MediaPlayer, publishes the new track
 * and the Preparing state, picks a source in setSource and prepares asynchronously. onPrepared,
 * onCompletion and onError then move the state on, and setState alone writes it, mirrors it into
 * the playlist, broadcasts it and manages the foreground notification. A download-then-play
 * request waits in the static pendingPlay until onPlaylistLoaded brings its playlist, and while it
 * waits the service never stops itself.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The audio screens bind to it, hand it their
 * playlist with setPlaylist, and drive it with the PLAY, PAUSE, STOP, PREV and NEXT start intents.
 * Every change is reported with local broadcasts. While a track plays the service runs in the
 * foreground with a notification that reopens the playlist's screen.
 *
 * Everything runs on the main thread, except the getters the screens call from their cache sync
 * tasks, which only read volatile fields, and the two static hooks, which post to the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player states sent by name in the STATE extra.
     */
    public enum PlayerState {
        /**
         * States travel as name(), so renaming a constant changes the string the screens receive.
         */
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The screens get these through the getters below and send them back as start intents.
     */
    private static final String ACTION_PLAY = "com.bramemex.gugurbungamp3offline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.bramemex.gugurbungamp3offline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.bramemex.gugurbungamp3offline.audio.action.STOP";
    private static final String ACTION_PREV = "com.bramemex.gugurbungamp3offline.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.bramemex.gugurbungamp3offline.audio.action.NEXT";

    /**
     * When EXTRA_PLAYLIST_ID is present, PLAY takes the download-then-play path; without it, only
     * the track index is read.
     */
    private static final String EXTRA_TRACK_INDEX = "com.bramemex.gugurbungamp3offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bramemex.gugurbungamp3offline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.bramemex.gugurbungamp3offline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.bramemex.gugurbungamp3offline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.bramemex.gugurbungamp3offline.extra.TITLE";
    private static final String EXTRA_STATE = "com.bramemex.gugurbungamp3offline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.bramemex.gugurbungamp3offline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.bramemex.gugurbungamp3offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.bramemex.gugurbungamp3offline.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.bramemex.gugurbungamp3offline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.bramemex.gugurbungamp3offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.bramemex.gugurbungamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.bramemex.gugurbungamp3offline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.bramemex.gugurbungamp3offline.broadcast.ERROR";

    /**
     * The shared cache file the screens make current in AudioCacheService; its map is found in
     * AudioCacheService's registry.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * One id serves startForeground, notify and cancel, so the paused notification replaces the
     * ongoing one in place.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Lets the static hooks, called on a worker thread, run their work on the main thread where
     * instance and pendingPlay live.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The running instance, for the static hooks. Set and read on the main thread only.
     */
    private static AudioService instance;

    /**
     * A download-then-play request waiting for its playlist to be loaded. Main thread only.
     */
    private static PendingPlay pendingPlay;

    /**
     * Start offset in ms for the next prepared track, used once when resume playback is on.
     */
    int startPosition;

    /**
     * Cleared in every onPrepared, so a resume applies to a single track only.
     */
    private boolean resumePlayback;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    /**
     * -1 means unknown; onPrepared stores the player's length only when it is positive.
     */
    private volatile int duration = -1;
    private volatile String nowPlayingText = "";

    /**
     * A new player is made for each track; the callbacks compare against this field to ignore
     * events from one already released.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Tracks whether startForeground is in effect, so stopForeground is called only then.
     */
    private boolean foreground;

    /**
     * A PLAY from a download's auto-play PendingIntent, kept until its playlist is loaded.
     */
    private static final class PendingPlay {
        final String playlistId;
        final int trackIndex;
        final String title;
        final PendingIntent loadIntent;
        /**
         * Makes onPlaylistExpanded send the load intent again at most once per request.
         */
        boolean reloadRequested;

        PendingPlay(String playlistId, int trackIndex, String title, PendingIntent loadIntent) {
            this.playlistId = playlistId;
            this.trackIndex = trackIndex;
            this.title = title;
            this.loadIntent = loadIntent;
        }
    }

    /*
     * Service lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points at this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; IMPORTANCE_LOW keeps the notification silent, and
        // on older versions the channel id given to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Once the last client leaves, a stopped service ends; a playing one keeps running as a
     * started service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (state == PlayerState.Stopped && pendingPlay == null) {
            stopSelf();
        }
        // Returning false means onRebind is never called; a later bind goes through onBind again.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // The default -1 reaches playIndex, which then picks the current track or the
                // first.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                if (playlistId != null) {
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    handleDownloadedPlay(new PendingPlay(playlistId, index,
                            intent.getStringExtra(EXTRA_TITLE), loadIntent));
                } else {
                    playIndex(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                skip(false);
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            }
        }
        // Checked after the action, so a STOP or a failed PLAY ends the started state at once;
        // stopSelf(startId) does nothing if a newer start has arrived since.
        if (state == PlayerState.Stopped && pendingPlay == null) {
            // Nothing plays or waits, so the service need not stay started; bound screens keep it
            // alive.
            stopSelf(startId);
        }
        // After the process is killed the system does not restart the service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForegroundNotification(true);
        // A newer instance may already have replaced this one, and then its static state must
        // stay.
        if (instance == this) {
            instance = null;
            pendingPlay = null;
        }
        super.onDestroy();
    }

    /*
     * What the screens call on the bound service
     */

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Swaps the playlist only. What plays goes on playing; a new instance of the same playlist
     * takes over the current state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        playlist = newPlaylist;
        // Only a different object with the same identity takes the state, so its rows show the
        // right icon; the same object or an unrelated list is left as it is.
        if (newPlaylist != null && old != null && newPlaylist != old && newPlaylist.isSamePlaylist(old)) {
            newPlaylist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The item loaded in the player, kept after a stop; null before the first track.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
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

    /**
     * True while a track is prepared, playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track comes from the network: a live stream, or a remote file that is
     * not cached.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // Read into a local because releasePlayer may null the field on the main thread while a
        // worker thread calls this.
        MediaPlayer mp = player;
        if (prepared && mp != null) {
            return mp.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The length in ms, or -1 when no track is prepared or the length is unknown (live streams).
     */
    public int getDuration() {
        return prepared ? duration : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int millis) {
        if (prepared && player != null) {
            player.seekTo(millis);
            // Reports the requested position at once rather than waiting for the seek to finish.
            sendPositionChanged(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            // The mode lives on the playlist object, so a playlist set later through setPlaylist
            // brings its own mode.
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * When on, the next prepared track starts at startPosition instead of its beginning.
     */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /*
     * Hooks the playlist managers call on their worker thread
     */

    /**
     * A playlist file was loaded. If a download-then-play request waits for this playlist, the
     * service takes the loaded list and plays the requested track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override public void run() {
                AudioService service = instance;
                PendingPlay request = pendingPlay;
                // A load of some other playlist leaves the request waiting; with no running
                // instance nothing happens.
                if (service != null && request != null && request.playlistId.equals(loaded.id)) {
                    pendingPlay = null;
                    // The playlist is set first because playIndex reads it from the field.
                    service.setPlaylist(loaded);
                    service.playRequest(loaded, request);
                }
            }
        });
    }

    /**
     * The playlist with this id was rebuilt from the resources and is about to be saved. A request
     * waiting for it asks once more for the saved file, which the manager loads after the save.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        if (expanded == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override public void run() {
                PendingPlay request = pendingPlay;
                // Resends only once per request and only when a load intent exists; otherwise the
                // request waits for a later onPlaylistLoaded.
                if (instance != null && request != null && request.playlistId.equals(expanded.id)
                        && !request.reloadRequested && request.loadIntent != null) {
                    request.reloadRequested = true;
                    try {
                        request.loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent can never load the playlist, so the request is
                        // dropped.
                        pendingPlay = null;
                    }
                }
            }
        });
    }

    /*
     * Playback
     */

    /**
     * A download finished and asks to play its track. The track is played at once when the service
     * holds that playlist; otherwise the playlist is loaded first and onPlaylistLoaded finishes
     * the request.
     */
    private void handleDownloadedPlay(PendingPlay request) {
        Playlist list = playlist;
        if (list != null && request.playlistId.equals(list.id)) {
            pendingPlay = null;
            playRequest(list, request);
        } else if (request.loadIntent != null) {
            // Stored before sending, so the request is already waiting when the load's hook runs.
            pendingPlay = request;
            try {
                request.loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
        }
    }

    /**
     * The index may be stale when the list was shuffled or rebuilt since the request, so the
     * title, when given, decides which track it means.
     */
    private void playRequest(Playlist list, PendingPlay request) {
        int index = request.trackIndex;
        // For example, index 3 with title "X", where track 3 is "Y" and track 1 is "X", plays
        // track 1; with no match the index stays 3 and playIndex checks it.
        if (request.title != null) {
            AudioItem item = list.getItem(index);
            if (item == null || !request.title.equals(item.title)) {
                // With duplicate titles the first match wins.
                for (int i = 0; i < list.size(); i++) {
                    AudioItem candidate = list.getItem(i);
                    if (candidate != null && request.title.equals(candidate.title)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        playIndex(index);
    }

    /**
     * Plays the track at index; -1 means the playlist's current track, or the first one. The
     * paused current track resumes, and the track already playing or preparing goes on.
     */
    private void playIndex(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 takes the playlist's current index, and with no current track, 0.
        if (index == -1) {
            index = list.getCurrentIndex();
            if (index == -1) {
                index = 0;
            }
        }
        AudioItem item = list.isValidIndex(index) ? list.getItem(index) : null;
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The current index moves even when the same track just goes on playing.
        list.setCurrentIndex(index);
        // The same track is never restarted while active: paused resumes, playing or preparing is
        // left alone; after a stop it is played again from the start.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        playItem(item);
    }

    /**
     * Releases the current track and prepares the item. The now-playing text is set before the
     * Preparing broadcast, since the screens read it then.
     */
    private void playItem(AudioItem item) {
        // Releasing first also clears prepared, so the getters report no position or length until
        // the new track is ready.
        releasePlayer();
        currentItem = item;
        duration = -1;
        nowPlayingText = buildNowPlayingText(item);
        // Order of broadcasts: track changed, then Preparing, then the new text.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock held by the player keeps the CPU running while it plays with the
        // screen off.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            setSource(mp, item);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * An asset opens from the playlist's assets folder; a remote file plays from its cached copy
     * when caching is on and the file exists, else streams; a live stream streams.
     */
    private void setSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            streaming = false;
            Playlist list = playlist;
            String folder = list != null ? list.folder : null;
            // For example folder "songs" and uri "a.mp3" give "songs/a.mp3"; with no folder the
            // uri is used as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            // openFd works only for assets stored uncompressed in the package and throws
            // otherwise.
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed right after setDataSource, on success or failure.
                afd.close();
            }
            return;
        }
        // Live streams are never looked up in the cache.
        if (!item.type.isLiveStream() && CachePreferences.isCachingEnabled()) {
            String cachedPath = getCachedPath(item.uri);
            // A map entry whose file is gone from the disk falls back to streaming.
            if (cachedPath != null && new File(cachedPath).exists()) {
                streaming = false;
                mp.setDataSource(cachedPath);
                return;
            }
        }
        streaming = true;
        mp.setDataSource(item.uri);
    }

    /**
     * The full path of the cached file for the uri, or null when it has none.
     */
    private static String getCachedPath(String uri) {
        // Null when no map is registered under this file, which means nothing is cached.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && cacheMap.hasCachedFile(uri)) {
            String path = cacheMap.getCachedPath(uri);
            if (path != null && path.length() > 0) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        int length = mp.getDuration();
        // Live streams report no positive length, so they get -1.
        duration = length > 0 ? length : -1;
        // The seek comes before start, so playback begins at the offset; startPosition is used up
        // either way.
        if (resumePlayback && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        resumePlayback = false;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end ONE_TRACK plays it again, ALL_TRACKS goes on and wraps around, OFF goes
     * on and stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist list = playlist;
        AudioItem item = currentItem;
        // Without a playlist or an item there is nothing to advance to.
        if (list == null || item == null) {
            stop();
            return;
        }
        if (list.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Replays through playItem, which creates a new player and sends the Preparing
            // broadcasts again.
            playItem(item);
            return;
        }
        // The step is taken from the track that ended, wherever the list's index was moved.
        if (!AudioItem.areSame(list.getCurrentItem(), item)) {
            int index = list.indexOf(item);
            if (index != -1) {
                list.setCurrentIndex(index);
            }
        }
        // next returning false means the end of the order was reached without wrapping, and
        // playback stops.
        AudioItem nextItem = list.next(Playlist.AdvanceReason.MANUAL) ? list.getCurrentItem() : null;
        if (nextItem == null) {
            stop();
            return;
        }
        playItem(nextItem);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private void resume() {
        // While still preparing nothing happens; onPrepared will start playback.
        if (prepared && player != null) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        // Only Playing pauses; a pause during Preparing is ignored and the track starts once
        // prepared.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Already stopped sends no second broadcast.
        if (state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    /**
     * NEXT and PREV move through the playlist in play order as the screens do and play the track
     * they land on. At either end they wrap only when all tracks repeat; otherwise nothing changes.
     */
    private void skip(boolean forward) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // At an end without wrapping, moved is false and the current track keeps playing.
        boolean moved = forward ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous();
        AudioItem item = moved ? list.getCurrentItem() : null;
        if (item != null) {
            playItem(item);
        }
    }

    /**
     * The player could not open or play the item: playback stops and the screens show why.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Shows the title, or the uri when the title is empty, or "" when no item is known.
        String name = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : "";
        sendError(getString(R.string.error_unable_to_play, name));
    }

    private void releasePlayer() {
        // prepared is cleared before the player is released, so other threads stop using it first.
        prepared = false;
        MediaPlayer mp = player;
        player = null;
        if (mp != null) {
            mp.release();
        }
    }

    /**
     * Records the state on the service and its playlist, reports it, and moves the service into
     * or out of the foreground.
     */
    private void setState(PlayerState newState) {
        // The field is set before broadcasting, so a receiver calling getState sees the new value.
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type sent is always the STREAM ordinal, whatever the source.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);

        switch (newState) {
            case Preparing:
            case Playing:
                // Calling startForeground on every Preparing and Playing also refreshes the
                // notification's text.
                startForeground(NOTIFICATION_ID, buildNotification(true));
                foreground = true;
                break;
            case Paused:
                // A paused service leaves the foreground but keeps a notification, reposted as not
                // ongoing, so it can be swiped away.
                stopForegroundNotification(false);
                notificationManager.notify(NOTIFICATION_ID, buildNotification(false));
                break;
            case Stopped:
                stopForegroundNotification(true);
                // stopSelf ends the service only once no screen is bound; a waiting request keeps
                // it running.
                if (pendingPlay == null) {
                    stopSelf();
                }
                break;
        }
    }

    private void stopForegroundNotification(boolean removeNotification) {
        if (foreground) {
            stopForeground(removeNotification);
            foreground = false;
        }
        // Cancels even when not in the foreground, which removes a paused notification on stop.
        if (removeNotification && notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * A tap reopens the screen that owns the playlist, marked as coming from the notification so
     * it does not start playback again.
     */
    private Notification buildNotification(boolean ongoing) {
        Intent screenIntent = null;
        Playlist list = playlist;
        if (list != null && list.ownerClassName != null && list.ownerClassName.length() > 0) {
            screenIntent = new Intent();
            screenIntent.setClassName(this, list.ownerClassName);
        } else {
            // Falls back to the app's launch intent, which may be null; the notification then has
            // no tap action.
            screenIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        PendingIntent contentIntent = null;
        if (screenIntent != null) {
            screenIntent.putExtra("fromNotification", true);
            // Brings an existing instance of the screen to the front instead of stacking a new
            // one.
            screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            contentIntent = PendingIntent.getActivity(this, 0, screenIntent, flags);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(ongoing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(ongoing);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    /**
     * The title, followed by the artist when known; the uri when there is no title.
     */
    private static String buildNowPlayingText(AudioItem item) {
        String text = item.title;
        if (text == null || text.length() == 0) {
            // With no title the uri is shown, or "" when that is null too.
            return item.uri != null ? item.uri : "";
        }
        if (item.artist != null && item.artist.length() > 0) {
            // For example title "Song" and artist "Band" give "Song - Band".
            text += " - " + item.artist;
        }
        return text;
    }

    private void sendPositionChanged(int millis) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /**
     * All the service's broadcasts are local and carry CATEGORY_DEFAULT, as the screens' filters
     * ask.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
