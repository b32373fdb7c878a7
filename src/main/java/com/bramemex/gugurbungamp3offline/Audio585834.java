/*
 * Shows one playlist of audio tracks as a scrolling list with play controls, and keeps it in step
 * with a bound playback service and a bound cache service. The list is either built directly from
 * resource arrays or requested from a playlist manager service, whose answer arrives as a local
 * broadcast; that answer is handed to the playback service when the service holds nothing or the
 * same list. Broadcasts from the playback service drive the play and pause buttons, the seek bar,
 * the time labels and the title line, while CacheSyncTask reconciles cache records with files on
 * disk and with the track the service is on. Long-pressing a row offers setting it as ringtone,
 * notification or alarm sound after storage and settings permissions, sharing it, showing its
 * info, and starting downloads or playback. Bindings and receivers are made in onStart and undone
 * in onStop, while onCreate builds the views, restores saved fields and asks for the list.
 */
package com.bramemex.gugurbungamp3offline;

import android.Manifest;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three times over: onClick for the control buttons, onItemClick
 * for row taps and onCreateItemContextMenu for long presses, which is why refreshList passes this
 * for all three roles when it builds the AudioListAdapter.
 */
public class Audio585834 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener {
    /**
     * Assigned in onCreate; playTrackAt, both receivers and updateSeekBar read its adapter
     * directly, so it has to exist before any service connection or broadcast is handled.
     */
    protected RecyclerView recyclerView;
    /**
     * Used only to save and restore the first fully visible row, so the list reopens where the
     * user left it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh action is not wanted;
     * both spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True only on a fresh launch that did not come from the notification; the first of
     * onServiceConnected or refreshList that can play starts track 0 and clears it, so playback is
     * started at most once per launch.
     */
    private boolean startPlaying;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it, and it is saved in the instance state so the spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it from whether
     * the playlist needs expanding.
     */
    private boolean needRefreshAction;

    //region Track info
    private View trackInfoView;
    /**
     * The lookup currently feeding the progress dialog; it is cancelled when that dialog is
     * cancelled and in onDestroy, and cleared by resetTrackInfoState once results are shown.
     */
    @Nullable TrackInfoTask infoTask;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; prepareTrackInfoDialog
     * fills views only while it is set, and it is saved so a recreated activity knows the dialog
     * was up.
     */
    boolean showingTrackInfo;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and reapplied after layout in
     * refreshTrackInfoViews, so a rotated info dialog keeps its place; each new lookup starts it
     * at 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are exactly what the info dialog shows; a null or empty one hides its
     * section, except the title, which falls back to a fixed string. All six are saved and
     * restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The row whose info the progress dialog is fetching; onPrepareDialog reads it to pick a
     * lookup task, and it is saved as a parcelable so the fetch starts again after the activity is
     * recreated.
     */
    @Nullable AudioItem pendingItem;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the network lookup
     * and shows empty stream info. Declared volatile, so a write from any thread is visible to the
     * main-thread reads.
     */
    volatile String lastBadHtml;
    //endregion

    //region Context menu groups
    private static final int MENU_SET_AS_RINGTONE = 1;
    /**
     * With MENU_SET_AS_RINGTONE above, these values are context-menu group ids:
     * onCreateItemContextMenu passes them as the group and the row index as the item id, and
     * onContextItemSelected switches on getGroupId. The three sound values also serve as
     * runtime-permission request codes, which onRequestPermissionsResult switches on.
     */
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Kept in 11 to 19 so no CONTEXT_ group id collides with a MENU_ group id in the one switch of
     * onContextItemSelected.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_QUEUE_FOR_DOWNLOAD = 12;
    private static final int CONTEXT_UNQUEUE_FOR_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME_PLAYBACK = 15;
    private static final int CONTEXT_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_STOP_PLAYBACK = 17;
    private static final int CONTEXT_RESTART_PLAYBACK = 18;
    private static final int CONTEXT_DELETE_CACHED = 19;
    //endregion

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * handle these two and pass any other id to the superclass.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The request code for the system write-settings screen; onActivityResult matches it, and it
     * lies apart from the values 1 to 3 used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Looked up lazily and kept; updatePlayPauseButtons shows exactly one of the two, never both.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTitle, and both share paths use it as
     * the text of last resort.
     */
    int appTitleId = -1;

    /**
     * Each receiver is non-null exactly while it is registered: onStart registers only when the
     * field is null, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it.
     */
    @NonNull private static ParentChecker parentChecker = new ParentChecker();
    private static boolean isFirstRun = true;

    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays need the playlist manager to expand them; then the list is loaded
     * or expanded by that service, saved in onStop and reloaded in onRestart. The flag itself is
     * kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * The list shown in the RecyclerView. It is replaced whenever the manager broadcasts a loaded
     * or expanded list, and after onServiceConnected it may be the very object the service holds.
     */
    private Playlist playlist;
    /**
     * -1 in either field means nothing is pending. Together they carry the chosen sound action and
     * row across the rationale dialog, the system permission request and the write-settings
     * screen, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so nearly every use checks it first.
     */
    @Nullable private AudioService audioService;

    /**
     * Created on the first showToast call and reused after that, so every message goes through the
     * same Toast object.
     */
    private Toast toast = null;

    /**
     * Looked up on first use; onStop drops seekBar and trackTitleView, and updateSeekBar looks the
     * seek bar up again on each call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Filled by applyThemeColor: primaryTint colours the active controls and an active shuffle or
     * repeat indicator, secondaryTint the inactive indicators.
     */
    private int primaryTint = ThemeUtils.DEFAULT_ACTIVE_COLOR;
    private int secondaryTint = ThemeUtils.DEFAULT_ACTIVE_COLOR;

    /**
     * All start true and are never changed here; each gates both the context-menu entry and the
     * handling of that entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * bindRequested is set as soon as bindService is called, serviceBound only when the connection
     * arrives; onStop unbinds when either is set, so a bind still waiting is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Called on the main thread when the playback service binds, this decides whether the service
     * takes this screen's playlist and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service instance is read through the binder's serviceRef; if that yields null,
            // audioService stays null and every step below that needs it is skipped.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is handed over, so the controls first show the service's
            // existing state; when the service holds another list it disables the seek bar and
            // shows the no_track text.
            updateSeekBar();

            // A service already paused on this playlist makes the current time blink, matching
            // what the Paused broadcast does.
            if (audioService != null &&
                serviceHoldsPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // The service has nothing loaded, so it gets this list with resume off.
                // Nothing plays until playTrackAt asks for a track.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    final AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(serviceList);
                    }
                }

                // A track index from the launching intent wins over startPlaying; both are
                // cleared, so a later reconnection does not start playback again. When the service
                // holds a different, non-empty list, neither branch above ran, and it is
                // playTrackAt that hands this list over.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaying = false;
                }
                else if (startPlaying) {
                    playTrackAt(0);
                    startPlaying = false;
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the
            // saved preference values over the list's or service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set in onStart as soon as the bind is asked for, and again when the connection arrives;
     * onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheSession;
    /**
     * The single sync task that may be running; syncCache replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * On every connection the shared cache file is loaded and this screen's own cache file merged
     * into it, before any other use of the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Loading the shared file first and then merging this screen's file means entries from
            // both files are in the cache before syncCache reads them.
            cacheService.loadCache("audio_cache.dat");
            cacheService.mergeCache("Audio585834_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Runs off the main thread over every row of the playlist, reading the activity's fields
     * through activity, and returns a Boolean telling whether any cache record was written;
     * onPostExecute redraws the list only when it is true. As a raw AsyncTask its parameters and
     * result are plain Objects.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as syncCache does; doInBackground dereferences it without a
         * check.
         */
        Audio585834 activity;

        @Override
        protected Object doInBackground(final Object[] objects) {
            // Set whenever a record is written, so the redraw happens only when something changed.
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cachingOn = CachePreferences.isCachingEnabled();
                final boolean downloadOn = CachePreferences.isAutoDownloadEnabled();

                // With a playback service the loop also reconciles playing states and the current
                // row; the else branch below does only the file checks.
                if (activity.audioService != null) {
                    // isCurrent only counts together with serviceIsSame. When the service holds
                    // another playlist, currentItem is AudioItem.empty(), and no entry here is
                    // treated as the playing one.
                    final boolean serviceIsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = serviceIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The count is read once; cancel from syncCache or onStop is noticed by
                    // isCancelled between rows, so a cancelled pass stops before the next row.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        final AudioItem item = activity.playlist.getItem(i);
                        // Null rows are skipped entirely.
                        if (item == null) continue;

                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);

                        // Rows without a cache record skip these checks but still reach the
                        // current-row step further down.
                        if (activity.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // The cached flag is kept only while caching is enabled and the
                            // local file named by localPath still exists. An empty or null
                            // localPath, or a missing file, clears the flag.
                            if (cacheItem.cached) {
                                // Example: a record flagged cached whose localPath names a file
                                // that was deleted gives exists false, so its cached flag is
                                // cleared and changed becomes true. With caching turned off,
                                // exists is false for every record, so each cached flag is
                                // cleared.
                                boolean exists = cachingOn && activity.cacheService != null &&
                                    cacheItem.localPath != null && cacheItem.localPath.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.localPath)).exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in state DOWNLOADED without the cached flag is settled
                                // either way: with its file present the flag is set, otherwise the
                                // state drops to NONE, and both count as a change.
                                boolean exists = cachingOn && activity.cacheService != null &&
                                    cacheItem.localPath != null && cacheItem.localPath.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.localPath)).exists();

                                if (exists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state here is read from the entry fetched above, not re-read
                            // after the setDownloaded or setItemState calls.
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are handed back to the downloader only when
                            // auto-download is on and the item is cacheable and not a live stream.
                            if (downloadOn && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Example: the service moved from row 2 to row 3, so row 2's
                                // record still says PLAYING; since it is not the current item it
                                // is set to STOPPED. When the service holds another list, every
                                // PLAYING or STREAMING record here is stopped.
                                if (!serviceIsSame || !isCurrent) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row's record follows the service: playing and streaming
                        // gives STREAMING, playing otherwise gives PLAYING, paused gives PAUSED.
                        if (serviceIsSame && isCurrent) {
                            final CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                // Any other service state, such as stopped or preparing, leaves
                                // the current row's record as it is and moves to the next row.
                                continue;
                            }

                            activity.cacheService.setItemState(uri, state);
                            changed = true;
                        }
                    }
                }
                else {
                    // No playback service yet, so only the file checks run; playing states are not
                    // touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        final String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean exists = cachingOn && activity.cacheService != null &&
                                    cacheItem.localPath != null && cacheItem.localPath.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.localPath)).exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cachingOn && activity.cacheService != null &&
                                    cacheItem.localPath != null && cacheItem.localPath.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.localPath)).exists();

                                if (exists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * Empty, and the platform calls it instead of onPostExecute after a cancel, so a cancelled
         * pass never redraws; records already written stay written.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object o) {
            final boolean changed = (Boolean)o;

            // Redraws only for an uncancelled pass that changed something and while the list view
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs a new CacheSyncTask in place of one still running, once the cache service is bound.
     */
    private void syncCache() {
        // Before cacheConnection has run there is nothing to sync, so calls from refreshList are
        // dropped; the connection calls this itself once the service is bound.
        if (cacheService == null) return;

        if (cacheTask != null) {
            // Cancelling with interruption lets the old pass stop at its next isCancelled check; a
            // fresh task is built because an AsyncTask can be executed only once.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Its onReceive has an empty body, so any broadcast it receives changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Registered in onStart for five playback actions and removed in onStop; it updates controls,
     * title and times from the playback service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list leaves these controls alone.
            if (!serviceHoldsPlaylist()) return;

            if ("com.bramemex.gugurbungamp3offline.broadcast.STATE_CHANGED".equals(action)) {
                final String stateValue = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.STATE");

                // The extra must name a PlayerState constant, since valueOf throws
                // IllegalArgumentException for any other name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                    // A track about to start: its title is shown, the pause button is shown,
                    // blinking stops and the position resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateSeekBar sets the maximum from the new duration and starts the
                        // once-a-second progress updater.
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    // Paused shows the play button and makes the current time blink until
                    // resetBlink is called.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // onStop drops seekBar, so a Stopped broadcast arriving before the next
                        // updateSeekBar looks it up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked unless it already shows the no_track string, which
                        // is left in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                }

                // Every state change redraws the rows so each row can show the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bramemex.gugurbungamp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied directly to the seek bar and formatted for the time
                    // label, with 0 when the extra is missing.
                    final int position = intent.getIntExtra("com.bramemex.gugurbungamp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bramemex.gugurbungamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.NOW_PLAYING_TEXT");
                // Example: a null or empty text becomes the no_track string; a non-empty text
                // while the service is stopped becomes empty, unless the title already shows
                // no_track, in which case the text is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped) {

                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitleText(nowPlaying);
            }
            else if ("com.bramemex.gugurbungamp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bramemex.gugurbungamp3offline.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a broadcast without a message changes nothing.
                final String errorMessage = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the manager's five broadcasts; it adopts lists the manager has
     * loaded or expanded, starts an expansion when no saved list was found, and stops the spinner
     * on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list: the service takes the new one only if it holds nothing
                // or held the old one.
                final boolean serviceTakesNewList = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the field is reassigned, so the new list gets the
                // current preference values rather than whatever was stored with it.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current-playlist slot, not
                // through the intent.
                final Playlist loadedList = Audio585834_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track into the new list before the rows are
                    // drawn.
                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list, with its modes set, is written back to the playlist file.
                    savePlaylist();

                    // audioService is non-null here, because serviceTakesNewList requires it.
                    if (serviceTakesNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && serviceHoldsPlaylist() &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that no save is sent here;
                // expandPlaylist already asked the manager to save after expanding.
                final boolean serviceTakesNewList = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Audio585834_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceTakesNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expansion even when the manager's slot held no list.
                stopRefreshSpinner();
            }
            else if ("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by stopping the spinner; every other status is
                // ignored. The status must name a PlaylistStatus constant, since valueOf throws
                // otherwise.
                final String statusValue = intent.getStringExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService; both branches have
     * empty bodies.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.bramemex.gugurbungamp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.bramemex.gugurbungamp3offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last value recorded in lastBadHtml.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Adopts the service's current track position into a freshly loaded playlist and hands it to the service
    private void mergeServicePlaylist(final Playlist newList) {
        // Nothing happens without a bound service or with a null list.
        if (audioService != null && newList != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // The equals test is against the playlist field, which both receiver callers have
                // already set to newList; when the service holds an equal list, the index search
                // is skipped and only the player state is copied.
                if (!serviceList.equals(playlist)) {
                    // A service holding a different playlist keeps it: the method returns without
                    // copying state and without handing newList over.
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Example: the service's index 3 whose item matches its current item is kept.
                    // Otherwise the current item is searched in newList, first as an item and then
                    // by uri; if neither finds it the index is -1 and newList keeps its own
                    // current index.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copied even when the index step was skipped, so the new list reports the same
                // play, pause or stop state as the service.
                newList.playerState = audioService.getState();
            }

            // Reached both when the service had no list and when it held this playlist; the start
            // position is reset to 0 each time.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called with the result of a lookup, this clears the lookup state at once, then posts the
     * rest to the main handler, so the progress dialog is removed and the info fields are filled
     * and shown from the message queue.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        resetTrackInfoState();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() and null are both treated as no stream info. That gives
                    // the plain title and an empty stream section, which onPrepareDialog hides.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // The system line separator joins the stream lines, so they show on
                        // separate lines in the dialog text.
                        final String newline = System.getProperty("line.separator");

                        // Example: the item title "Song" with the stream's song title "Hit" becomes
                        // "Song", a blank line, then "Hit". An empty song title leaves it alone.
                        Audio585834.this.trackTitle = (shoutcastInfo.getSongTitle().length() > 0) ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;

                        // Example: a stream with status 0 begins with the offline string, any
                        // other status with the online string; the next lines give current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one
                        // formatted string each.
                        Audio585834.this.trackShoutcast = getString(
                            shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + newline + getString(
                            R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners
                        ) + newline + getString(
                            R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners
                        ) + newline + getString(
                            R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners
                        ) + newline + getString(
                            R.string.metadata_bitrate,
                            shoutcastInfo.bitrate
                        );
                    }
                    else {
                        Audio585834.this.trackTitle = item.title;
                        Audio585834.this.trackShoutcast = "";
                    }

                    // This path always leaves artist, album and year empty, so their sections are
                    // hidden; only the title, stream lines and the item's description can show.
                    Audio585834.this.trackArtist = "";
                    Audio585834.this.trackAlbum = "";
                    Audio585834.this.trackYear = "";
                    Audio585834.this.trackDescription = item.description;
                    Audio585834.this.trackInfoScrollY = 0;
                    Audio585834.this.showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which calls prepareTrackInfoDialog to put
                    // these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Ends a lookup: no task or pending item is left, and the next info dialog opens at its top.
     */
    void resetTrackInfoState() {
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * What onPrepareDialog does for the track-info dialog: while the info is showing, its views
     * get the fields.
     */
    void prepareTrackInfoDialog() {
        // On the first showDialog, onCreateDialog has already built trackInfoView, so the fields
        // are applied on every showing.
        if (this.showingTrackInfo && trackInfoView != null) {
            refreshTrackInfoViews();
        }
    }

    /**
     * Puts the track-info fields into the dialog's views, if the dialog has been built.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A null or empty title shows the track_has_no_title string instead of a blank
                // line.
                titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }

            // Each optional section has a heading, a divider line and a text view, all shown
            // together or all set to GONE. Example: trackArtist "" hides all three artist views,
            // while a non-empty value fills the text and shows them.
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Only the description section restores the scroll; the scroll is posted to
                    // the view so it runs after the new text has been laid out, using
                    // trackInfoScrollY as saved.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio585834.this.trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            }
            else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Both buttons share the one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal with the back button.
     */
    private void showPermissionDialog(
        final String message,
        @Nullable final DialogInterface.OnClickListener listener,
        @Nullable final DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the action and row first, because a permission round trip returns later through
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void applySoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first; OK requests the permission with pendingRequestCode, and any other button or a
            // cancel clears both pending values.
            boolean shouldShowMessage = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
            if (shouldShowMessage) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                        Audio585834.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No rationale needed, so the permission is requested at once, with the menu
                // constant as request code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        }
        else {
            // Permission already held: the sound is set now and both pending values are cleared; a
            // request code other than the three sound actions does nothing.
            switch (requestCode) {
                case MENU_SET_AS_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case MENU_SET_AS_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case MENU_SET_AS_ALARM_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, then syncs the
     * cache, restores the scroll position and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585834);
            recyclerView.setAdapter(listAdapter);
        }
        else {
            final AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Dropped silently until the cache service is bound; the connection then runs its own
        // sync.
        syncCache();

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with the service stopped, or paused on another list, plays
            // row 2; a service playing anything, or paused on this list, is left alone. The value
            // is cleared either way.
            if (autoPlayTrack >= 0) {
                final boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // With no auto-play and no startPlaying request there is nothing to start.
                if (!startPlaying) return;

                final boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame)) {
                    playTrackAt(0);
                }
            }

            // Cleared whether or not playback started, so a fresh launch tries to start track 0
            // only once.
            startPlaying = false;
        }
    }

    // helper to get shared preferences for activity
    private SharedPreferences getAudioPreferences() {
        // A fixed file name rather than getPreferences, which would name the file after this
        // activity class; the shuffle and repeat modes are stored here.
        return getSharedPreferences("com.bramemex.gugurbungamp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved value is returned whenever preferences exist, with OFF when none was stored,
        // so the list, service and OFF fallbacks below apply only when getSharedPreferences gives
        // null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat mode, the saved value, SEQUENTIAL by default, wins whenever preferences
        // exist; the fallbacks apply only without them.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences == null) return null;

        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String shuffleModeValue = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(shuffleModeValue);
    }

    /**
     * Tints the shuffle button: SHUFFLE only recolours with primaryTint and keeps whatever icon is
     * set, while SEQUENTIAL and any other value set the shuffle icon with secondaryTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    imageButton.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists, redraws the indicator, stores the mode name and shows
     * the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode modeValue, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = modeValue;
            if (modeValue == Playlist.ShuffleMode.SHUFFLE) {
                // Switching shuffle on reorders this screen's list at once; switching it off only
                // changes the mode field.
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = modeValue;

            // The service's list is shuffled only when its order differs from this list's, or when
            // this screen has no list; in every case it gets the new mode value.
            if (modeValue == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {

                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(modeValue);

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", modeValue.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the shuffle button passes an on or off message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String repeatModeValue = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeValue);
        }

        return null;
    }

    /**
     * OFF and any unknown value show the plain repeat icon with secondaryTint, ONE_TRACK the
     * repeat-one icon with primaryTint, and ALL_TRACKS the plain icon ending with primaryTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to this list, redraws the indicator, stores the
     * mode name and shows the message when given.
     */
    private void setRepeatMode(final Playlist.RepeatMode modeValue, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(modeValue);
        }
        if (playlist != null) {
            playlist.repeatMode = modeValue;
        }

        updateRepeatIndicator(modeValue);

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", modeValue.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored; otherwise the single Toast gets the new text and is
        // shown.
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

    private void savePlaylist() {
        // The intent carries only the file name; the list itself is passed through the manager's
        // static current-playlist slot, which is filled before the service is started.
        final Intent intent = new Intent("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.action.SAVE", null, this, Audio585834_PlaylistManager.class);
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", "Audio585834_playlist.json");
        Audio585834_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the playlist file, passing a maximum age in milliseconds; the
     * answer comes back as one of the broadcasts PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.action.LOAD", null, this, Audio585834_PlaylistManager.class);
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", "Audio585834_playlist.json");
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * -1 means no colour was given, so the accent is read from the toolbar theme. Example: -1 with
     * no toolbar theme leaves primaryTint as it was; any other value becomes primaryTint directly.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, themeResId);
                accentColor = ThemeUtils.getActiveColor(toolbarContext);

                primaryTint = accentColor;
            }
        }
        else {
            primaryTint = accentColor;
        }
        // secondaryTint starts equal to primaryTint and becomes the theme's inactive shade of it
        // when a toolbar theme exists.
        secondaryTint = primaryTint;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, themeResId);
            secondaryTint = ThemeUtils.getInactiveColor(toolbarContext, primaryTint);
        }

        // Play, pause, previous and next icons and both time labels and the title take
        // primaryTint; the shuffle and repeat indicators take secondaryTint until their own update
        // methods recolour them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean serviceHoldsPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Setting a sound needs mounted external storage; setAsSound checks this first.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M) writing system settings needs no user grant, so true is returned
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
        // hides the ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending action and row, then explains the need for the system-settings
     * permission; OK opens that screen for this package, and its result comes back in
     * onActivityResult under REQUEST_WRITE_SETTINGS, which retries from the pending values.
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.bramemex.gugurbungamp3offline"));

                            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote item's uri
     * is appended after a space. An item with no title falls back to its uri, and a null item gives
     * empty text. The result is always wrapped in the listening_to string.
     */
    private String formatListeningTo(@Nullable final AudioItem audioItem) {
        String itemText = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                itemText = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: no artist but album "B" and year "2001" give "Song (B, 2001)"; a year
                // alone gives "Song (2001)"; with none of the three, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";

                    if (hasArtist) {
                        itemText += artist;

                        if (hasAlbum) {
                            itemText += ", " + album;
                        }

                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemText += album;

                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemText += year;
                    }

                    itemText += ")";
                }

                // A remote item's uri follows the text after a space, so the shared text names the
                // source.
                if (audioItem.isRemote()) {
                    if (itemText.length() > 0) itemText += " ";
                    itemText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                itemText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Moves this list's current index, hands the list to the service with resume off and asks it
     * to play index; when the service is not yet bound, the play intent is also used to bind it.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            // The list's index moves even if the adapter has no item at index, in which case
            // nothing is started.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than from the playlist, so an index past the
        // adapter's rows starts nothing.
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Resume is off, so the track the intent below asks for starts from its beginning.
            audioService.setResumePlayback(false);

            // Action and class come from the service instance; the extra tells it which row to
            // play.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramemex.gugurbungamp3offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            // Not yet bound: the bind is requested with this same play intent and
            // onServiceConnected refreshes the controls; when already bound they are refreshed at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService after checks in this order: storage mounted, a playlist
     * present, a valid row, not a live stream, and telephony for a ringtone; each failure shows a
     * toast and stops.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone; notification and alarm sounds are allowed
                // without one.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item itself, the playlist's folder and the
                // RingtoneManager type; its result broadcasts go to SetRingtoneReceiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bramemex.gugurbungamp3offline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.bramemex.gugurbungamp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bramemex.gugurbungamp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int type) {
        // Only the three RingtoneManager types used by the menu have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    // helper methods
    private void setTrackTitleText(final String text) {
        // Kept even when the view is missing, because other methods compare it with the no_track
        // string and onSaveInstanceState stores it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        // Looked up on first use and then reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * This does nothing until currentTimeView has been looked up. When it runs, it stops the blink
     * and leaves the time visible.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause is shown only when isPlaying is true and the service holds this playlist. In every
     * other case the play button is shown.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && serviceHoldsPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // toggles the current time display on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                // Each tick flips the current time's visibility: blinkState starts false, so the
                // first tick hides the text and the second shows it. resetBlink stops the timer
                // and forces the text visible.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        }
    );
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so posted runnables such as the track-info
     * display run there.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time once, then reposts itself every 1000 ms while the
     * service is playing; a stopped or paused service, or a missing seek bar or service, ends the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getCurrentPosition();
                // A position of -1 puts "0:00" in the label rather than a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * The last text given to setTrackTitleText, kept apart from the view so it can be compared and
     * saved.
     */
    private String statusText;

    private void updateSeekBar() {
        // Looked up on every call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The controls are live only when the service holds this screen's playlist; otherwise
            // the else branch resets everything to the no_track display.
            if (audioService != null && serviceHoldsPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when nothing meaningful is shown yet,
                    // so a title already on screen, such as an error message, stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; a user drag seeks the service only when
                // it holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (serviceHoldsPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar) {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // A service that is missing or playing another list leaves the seek bar disabled
                // at 0 with the play button, zero times and the no_track title, and the rows are
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The display rotation read in onCreate, -1 until then.
     */
    private int rotation = -1;

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio585834_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Reachability of the parent screen is decided by the shared checker, with the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Overridden with an empty body, so the superclass's version does not run on a leave hint.
     */
    @Override
    protected void onUserLeaveHint() { }
    /**
     * The layout every findViewById in onCreate depends on, including the music-controls stub and
     * the recycler.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            // Dispatches the control buttons by view id; ids not listed are ignored.
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play re-hands this list to the service and asks for its current row, or row
                    // 0 without a list; nothing happens until the service is bound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bramemex.gugurbungamp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop only send the service's own action; they are sent whichever list
                // the service holds.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list it moves to the previous track itself;
                // otherwise only this list's current index moves and the rows redraw, with no
                // playback started.
                if (serviceHoldsPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next mirrors previous, advancing this list with the MANUAL reason when the
                // service holds another list.
                if (serviceHoldsPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with its toast.
                final Playlist.ShuffleMode modeValue = getShuffleMode();
                if (modeValue == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode modeValue = getRepeatMode();

                // Three-way cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
                // back to OFF, each with its toast.
                switch (modeValue) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        // A negative index, as the adapter may report for a row that is no longer bound, is
        // ignored.
        if (index < 0) return;

        playTrackAt(index);
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        // Rows outside the playlist get an empty menu.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            // Track info is offered only for a row with an item; a missing item keeps the generic
            // header.
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each sound entry needs its enable flag; the ringtone entry also needs telephony.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(MENU_SET_AS_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(MENU_SET_AS_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(MENU_SET_AS_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The CONTEXT_ actions are offered only where onContextItemSelected acts on them: the
        // cache actions for remote files that are not live streams, by the record's state; the
        // playback actions by this row's state in the service.
        if (audioItem != null) {
            // A row counts as current only when the service holds this playlist and the row is its
            // current index.
            final boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index);
            final boolean isPlaying = isCurrent && audioService.isPlaying();
            final boolean isPaused = isCurrent && audioService.isPaused();

            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service the state is taken as NONE.
                final CacheItem.CacheState state = cacheService != null
                    ? cacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;

                // Example: a QUEUED or DOWNLOADING record offers unqueue; no cached file offers
                // download-and-play and queue; a cached file offers delete.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(CONTEXT_UNQUEUE_FOR_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_unqueue);
                }
                else if (cacheService == null || !cacheService.hasCachedFile(audioItem.uri)) {
                    contextMenu.add(CONTEXT_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(CONTEXT_QUEUE_FOR_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_queue);
                }
                else {
                    contextMenu.add(CONTEXT_DELETE_CACHED, index, Menu.NONE, R.string.audio_context_menu_delete_cached);
                }
            }

            // Example: the current row paused offers resume, stop and restart; the current row
            // playing offers pause, stop and restart; any other row offers play only.
            if (isPaused) {
                contextMenu.add(CONTEXT_RESUME_PLAYBACK, index, Menu.NONE, R.string.audio_context_menu_resume);
            }
            else if (!isPlaying) {
                contextMenu.add(CONTEXT_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
            }
            if (isPlaying) {
                contextMenu.add(CONTEXT_PAUSE_PLAYBACK, index, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (isPlaying || isPaused) {
                contextMenu.add(CONTEXT_STOP_PLAYBACK, index, Menu.NONE, R.string.audio_context_menu_stop);
                contextMenu.add(CONTEXT_RESTART_PLAYBACK, index, Menu.NONE, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row index given when the menu was built.
        int index = item.getItemId();

        // A menu item without a row index goes to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_SET_AS_RINGTONE: {
                    // Each sound action rechecks its flag, then asks for the write-settings grant
                    // when missing and otherwise goes on to the storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(MENU_SET_AS_RINGTONE, index);
                        }
                        else {
                            requestSettingsPermission(MENU_SET_AS_RINGTONE, index);
                        }
                    }
                    break;
                }

                case MENU_SET_AS_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(MENU_SET_AS_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestSettingsPermission(MENU_SET_AS_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }

                case MENU_SET_AS_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(MENU_SET_AS_ALARM_SOUND, index);
                        }
                        else {
                            requestSettingsPermission(MENU_SET_AS_ALARM_SOUND, index);
                        }
                    }
                    break;
                }

                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The row is stored before showDialog, because onPrepareDialog of the
                            // progress dialog reads pendingItem to choose a lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case MENU_SHARE: {
                    if (shareEnabled) {
                        // Stays null when the row or playlist is missing, so only a toast is shown
                        // and no chooser starts.
                        Intent shareIntent = null;
                        String message;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                message = formatListeningTo(audioItem);
                                // An empty text falls back to the listening_to string built with
                                // the app title.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppTitle.getText(this, appTitleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams can be downloaded; other
                        // rows are ignored.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes keep the play and load PendingIntents
                            // distinct, so neither replaces the other.
                            final int requestCode = RequestCodes.next();

                            final Playlist list = playlist;
                            final String title = audioItem.title;

                            // The play intent carries everything needed to play the row later: its
                            // index, the STREAM player type, the playlist id, the manager's action
                            // prefix, the title when present and a PendingIntent that reloads the
                            // playlist file.
                            final Intent playIntent = new Intent("com.bramemex.gugurbungamp3offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
                            if (list != null) {
                                playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYLIST_ID", list.id);
                            }

                            playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio585834_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.TITLE", title);
                            }

                            final Intent loadIntent = Audio585834_PlaylistManager.createLoadIntent(this, "Audio585834_playlist.json");
                            playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent pIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pIntent != null) {
                                // With a bound cache service the download starts directly with the
                                // PendingIntent; otherwise the cache service is started with a
                                // DOWNLOAD intent carrying the uri, AUTOPLAY true and the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent(
                                        "com.bramemex.gugurbungamp3offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    serviceIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY_INTENT", pIntent);

                                    startService(serviceIntent);
                                }
                            }
                            else {
                                // No PendingIntent could be made, so nothing is downloaded and a
                                // toast explains.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_QUEUE_FOR_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Queuing downloads without autoplay: directly when bound, otherwise
                            // by starting the cache service with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                    "com.bramemex.gugurbungamp3offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                serviceIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_UNQUEUE_FOR_DOWNLOAD: {
                    // Unqueue needs the bound cache service; without it nothing is cancelled.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_PLAY:
                case CONTEXT_RESUME_PLAYBACK: {
                    // Play and resume both go through playTrackAt, which turns resume off before
                    // asking for the track.
                    playTrackAt(index);
                    break;
                }

                case CONTEXT_PAUSE_PLAYBACK: {
                    if (audioService != null && playlist != null) {
                        final boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause, stop and restart act only when the service holds this playlist
                        // and the index is its current one.
                        final boolean isCurrent = serviceIsSame && playlist.isCurrentIndex(index);

                        if (isCurrent) {
                            // Resume is turned off and the start position reset before the pause
                            // action is sent.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_STOP_PLAYBACK: {
                    if (audioService != null && playlist != null) {
                        final boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrent = serviceIsSame && playlist.isCurrentIndex(index);

                        if (isCurrent) {
                            // Stop also turns resume off first, so a later play starts from the
                            // beginning.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Restart also resets the item's saved position in the cache, whether or not it is
                // the active one. The list is redrawn whenever anything was done.
                case CONTEXT_RESTART_PLAYBACK: {
                    if (audioService != null && playlist != null) {
                        boolean dataSetChanged = false;

                        final boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrent = serviceIsSame && playlist.isCurrentIndex(index);

                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            // The current track is sought to 0 at once, and its cache record's
                            // value is set to 0 too.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemUri(index), 0);
                            }
                            dataSetChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemUri(index), 0);
                            dataSetChanged = true;
                        }

                        if (dataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_DELETE_CACHED: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Without a bound cache service the delete goes through a DELETE
                            // intent that starts the service; otherwise the service deletes
                            // directly.
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent(
                                    "com.bramemex.gugurbungamp3offline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                serviceIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", audioItem.uri);

                                startService(serviceIntent);
                            }
                            else {
                                cacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups, such as entries the superclass added, go to the superclass.
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its action found nothing to do.
        return true;
    }

    //region Updating the list view
    private void expandPlaylist() {
        // Asks the manager to build the playlist from the four resource arrays, save it to the
        // playlist file and broadcast the result, and starts the spinner meanwhile.
        final Intent intent = new Intent("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585834_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the list built directly in onCreate.
        builder.id = "Audio585834/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // An empty list with the current modes goes into the manager's static slot as the seed the
        // manager expands.
        Audio585834_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585834_track_files);
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585834_track_titles);
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585834_track_descriptions);
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585834_track_types);
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", "Audio585834_playlist.json");
        intent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Stopped again by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    private void restoreListPosition() {
        // getPreferences uses a file named after this activity class, apart from the shuffle and
        // repeat file; a missing entry scrolls to row 0.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int itemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives NO_POSITION, which is stored as 0.
            int itemIndex = firstItemPos != RecyclerView.NO_POSITION ? firstItemPos : 0;

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        // The player state name and current index are stored beside the scroll
                        // position when a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshSpinner() {
        // When the menu does not exist yet the request is recorded, and onCreateOptionsMenu starts
        // the spinner once the refresh item is there.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag also cancels a request still waiting for the menu.
        startProgressWhenReady = false;
    }
    //endregion

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the current modes each time the
        // menu opens.
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            final SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode modeValue = getShuffleMode();
                // SEQUENTIAL ticks the off entry; any other mode ticks the on entry.
                final MenuItem shuffleItem = shuffleSubMenu.findItem(modeValue == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode modeValue = getRepeatMode();

                // OFF and any unknown mode tick the off entry.
                int menuId = R.id.repeat_mode_off;

                switch (modeValue) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem repeatItem = repeatSubMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // The retry goes back through applySoundWithPermission, so the storage
                    // permission is still checked; it runs only when both pending values are set.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // The user came back without granting, so the pending action is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_AS_RINGTONE: {
                // An empty grantResults array, as for an interrupted request, counts as denied and
                // sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case MENU_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case MENU_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, granted or not, and also for request codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its icon, or removed when the option is
        // off.
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be expanded, and a spinner request made
        // earlier is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the inflater with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // The repeat entries act only when a list exists; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.shuffle_mode_on: {
                // The shuffle entries leave handled false, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.share: {
                String message = "";

                // Share text, in order: the prepared service's now-playing text, unless empty or
                // no_track, followed by a remote item's uri; otherwise the current row of this
                // list; otherwise the app title.
                if (audioService != null && audioService.isPrepared()) {
                    final String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatListeningTo(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTitle.getText(this, appTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so restoreListPosition can return to it when
                // the expanded list is drawn.
                saveListPosition();

                expandPlaylist();

                handled = true;
                break;
            }

            // Stop is sent whichever list the service holds, and is reported as handled even
            // without a service.
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps a non-configuration instance, and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in the field so refreshTrackInfoViews and
                // onSaveInstanceState can reach its child views.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // treated as showing after recreation.
                                Audio585834.this.showingTrackInfo = false;
                            }
                        }
                    ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Audio585834.this.showingTrackInfo = false;
                            }
                        }
                    ).create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog shown while a lookup runs; cancelling it stops
                // the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Acts only while a task exists; after resetTrackInfoState the cancel
                            // changes nothing.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showing, so each opening of the progress dialog starts a new lookup for
        // pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                prepareTrackInfoDialog();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use MetadataTask, unless the uri equals lastBadHtml, in which
                    // case the info dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            final MetadataTask.Listener listener = new MetadataCallback(this, item);

                            final MetadataTask metadataTask = new MetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // Other items share one TrackInfoListener: assets are read from a file
                        // descriptor, anything else through RemoteTrackTask with the uri.
                        final MetadataListener listener = new TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                final String uri = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;

                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // null or empty folder opens the uri as given. Before the list is
                                // back (a restored dialog), the fallback below shows the item.
                                final String resourceFileName = folder != null && !"".equals(folder) ? folder + '/' + uri : uri;
                                // openFd throws IOException for a missing asset; then the lookup
                                // state is cleared and FallbackTrackInfoTask is posted instead.
                                final AssetFileDescriptor descriptor = getAssets().openFd(resourceFileName);

                                assetTask.execute(descriptor);
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new FallbackTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            final RemoteTrackTask remoteTask = new RemoteTrackTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, as after the task was cancelled, TrackInfoErrorTask is
                    // posted instead of a lookup.
                    handler.post(new TrackInfoErrorTask(this));
                }

                break;
            }
        }
    }
    //endregion

    //region Instance state (orientation change/app restart)
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on restart: an EXPANDED status expands it again,
        // SAVED loads the saved file if it is at most a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Audio585834_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        // Every key written here is read back in onCreate under the same name, so a key renamed in
        // one place must be renamed in both.
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view at save time, since
                // trackInfoScrollY is not updated while the user scrolls.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        // The spinner request and refresh flag are kept, so a recreated screen shows the same menu
        // and spinner.
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is kept so onCreate can put it back before the service reconnects.
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        // Only the superclass runs here; this screen's fields are restored in onCreate.
        super.onRestoreInstanceState(state);
    }
    //endregion

    private int autoPlayTrack = -1;

    //region Activity Lifecycle
    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // Obtained before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585834_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout; if nothing is
            // inflated, the stub is hidden.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to onClick when the layout has it; missing buttons are
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size, and a linear layout manager that saveListPosition and restoreListPosition
        // use.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppTitle.getResId(this);
        }

        boolean gettingTrackInfo = false;

        // A recreated activity restores the info-dialog fields, title, spinner and playlist flags;
        // a pending item means a lookup was in progress.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // A restored title is shown at once, before the service connection arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // Auto-play from the intent applies only to a fresh start; after recreation it is -1.
            autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Fresh launches not opened from the notification start track 0 once the service and list
        // are both ready.
        startPlaying = state == null && !fromNotification;
        // With the manager idle, the list is either requested from it, when expandable, or built
        // here directly from the resource arrays.
        if (!Audio585834_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585834_track_types, R.array.Audio585834_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A maximum age of a day, or 0 when an info dialog was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built here from the four resource arrays with the
                // current modes and drawn at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio585834/playlist_2";
                builder = builder.addTracks(this,
                    R.array.Audio585834_track_files,
                    R.array.Audio585834_track_titles,
                    R.array.Audio585834_track_descriptions,
                    R.array.Audio585834_track_types
                );

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // The manager is busy, so the list will come later as a broadcast once onStart
            // registers the receiver; only a fresh start recomputes the flags, which are otherwise
            // restored.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585834_track_types, R.array.Audio585834_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner.
            if (Audio585834_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The rotation is read once here.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on each pause means refresh and restart both find the last scroll position.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio585834_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is cancelled, so it cannot redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding and unregistering here mirror the binding and registering in onStart, a bind
        // still waiting for its connection included.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next use after onStart.
        trackTitleView = null;
        seekBar = null;

        // Also clears any spinner request waiting for the menu.
        stopRefreshSpinner();
    }

    /**
     * Assigned in onCreate and used by onStart and onStop for all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept from the last toolbar swatch and used as the controls' background.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatch, int recommendedColor) {
        // -1 means no swatch. The tints are reapplied from recommendedColor in both cases.
        if (swatch != -1) {
            // The swatch colours the music-controls bar when that layout is found.
            swatchColor = swatch;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(recommendedColor);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its result is not delivered after the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // Dropped last, so later calls treat the service as missing.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed, then the playback service is bound with the START action
        // and the STREAM player type unless a bind is already pending or made.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bramemex.gugurbungamp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it; cacheConnection then loads the cache files. It is
        // started too, so a download goes on after the last unbind.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.bramemex.gugurbungamp3offline.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
            // Set now, so onStop also undoes a bind still waiting for its connection.
            cacheBound = true;
        }

        // Each receiver is registered only when its field is null, which onStop restores, so a
        // start never registers one twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.gugurbungamp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.gugurbungamp3offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date at once; onServiceConnected repeats it when the
        // connection arrives.
        updateSeekBar();
    }
    //endregion
}
