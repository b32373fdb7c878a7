/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistFileTask, rejects it as stale when a positive max age is exceeded, and stores
 * the result in the static currentPlaylist. An expand rebuilds that current playlist from four
 * resource string arrays through a Playlist.PlaylistExpander and can save it afterwards, and a
 * save writes currentPlaylist to a named file. Every phase is recorded both in the volatile status
 * field and in private shared preferences, so other components can read it through getStatus.
 * Cancel requests act in onStartCommand on the calling thread, flagging the running task instead
 * of waiting in the queue.
 */
package com.bramemex.gugurbungamp3offline;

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

public class Audio585834_PlaylistManager extends IntentService {
    /**
     * Shared prefix for request action names and, through BROADCAST_PREFIX, for broadcast names;
     * extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.bramemex.gugurbungamp3offline.PlaylistManager.extra.";

    /**
     * Name of the shared preferences holding the status
     */
    private static final String PREFERENCES_NAME = "com.bramemex.gugurbungamp3offline.Audio585834.PlaylistManager";

    /**
     * Returns the prefix that starts every action and broadcast name declared here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Action to load a playlist
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand the currently loaded playlist based on specified resources
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save the current playlist
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel loading or expanding operation
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Filename of the playlist
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Resource ID of the string array of track files
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Resource ID of the string array of track titles
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Resource ID of the string array of track descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the string array of track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Whether the expanded playlist is saved to the given filename
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Maximum allowed age of the playlist in milliseconds
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Every BROADCAST_* name below starts with this, so a receiver can tell broadcasts apart from
     * request actions by prefix.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Broadcast intent send when playlist has loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast intent sent when error occurs during loading, expanding or saving playlist
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast send when playlist has been expanded by resources
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast intent sent when playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Put on loaded and expanded broadcasts, and on error broadcasts whenever a playlist id is
     * known.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Holds the PlaylistStatus name current when a not-loaded or error broadcast is sent, letting
     * receivers tell NOT_FOUND from STALE or ERROR_LOADING.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Broadcast intent sent when playlist has not been loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Key inside the PREFERENCES_NAME file under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";
    /**
     * Used only when a load intent carries no max-age extra: one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Static so that it outlives each service instance: an expand or save handled by a later
     * instance still finds the playlist loaded earlier.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread, hence volatile; it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The expander of the current expand and the task of the current load or save are kept in
     * fields so that onStartCommand and onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFileTask fileTask;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read the reason from here rather than
     * from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio585834_PlaylistManager() {
        super("Audio585834_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it works from any component with a context, whether or not
     * the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Falls back to UNKNOWN when the preferences file or key is absent, for example before any
     * request has been handled.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio585834_PlaylistManager.ACTION_LOAD, null, context, Audio585834_PlaylistManager.class);
        result.putExtra(Audio585834_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio585834_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a file task other than a save is marked cancelled, by setting its state directly;
        // while saving, the task is left to finish.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Status becomes LOADING before validation, so even an empty filename passes through
            // LOADING on its way to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns: a cancel that arrived mid-load ends in
                // CANCELLED_LOADING and an error broadcast carrying the filename, and any loaded
                // playlist is dropped. Because expander persists, an expand cancelled earlier in
                // this instance also makes this load report as cancelled.
                if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null here means loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING,
                // which this broadcast passes on as EXTRA_STATUS.
                if (playlist == null) {
                    Intent result = new Intent();
                    result.setAction(Audio585834_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(Audio585834_PlaylistManager.EXTRA_STATUS, status.name());
                    result.putExtra(Audio585834_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                    return;
                }
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(Audio585834_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success; a failed, stale or missing
                    // load keeps the previous one.
                    currentPlaylist = playlist;
                    result.putExtra(Audio585834_PlaylistManager.EXTRA_FILENAME, filename);
                    result.putExtra(Audio585834_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already loaded; without one the request ends at
                // ERROR_EXPANDING and an error broadcast with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist sourcePlaylist = Audio585834_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still counts as a save request here; savePlaylist then
                    // rejects it with ERROR_SAVING and an error broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request started prevents a new expander
                    // from being built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the source id and folder, and the title, author,
                            // description and image are copied onto it, so the expanded playlist
                            // carries the same metadata.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = sourcePlaylist.title;
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // expander.cancel() can come from onStartCommand or onDestroy while expand
                    // runs; checking after building makes such a result get dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // EXPANDED is set before the broadcast and before any save, so a following
                        // save moves status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist and runs before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent result = new Intent();
                        result.setAction(Audio585834_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        result.putExtra(Audio585834_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast, using
                    // the new playlist, which by now is also currentPlaylist.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when
                // currentPlaylist is null or no filename was given.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands queued intents to a single worker, so a cancel handled in
        // onHandleIntent would run only after the load or expand it targets; acting here reaches
        // the running task at once. The cancel intent is still queued, and onHandleIntent does
        // nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the task neither failed nor was cancelled and the file is fresh
     * enough; every other outcome returns null with the reason left in status, and a cancel sets
     * none here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFileTask();
        if (fileTask != null) {
            try {
                // Taken before the load, so the time spent reading is not counted in the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.isCancelled()) {
                    // cancelled while loading
                } else if (fileTask.hasFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMillis = nowMillis - fileTask.lastModified;
                    // Example: maxAgeMillis of one day (86,400,000) and a file modified 25 hours
                    // ago gives ageMillis 90,000,000, not new, so STALE; a lastModified in the
                    // future gives a negative age and is stale too. With maxAgeMillis 0 or less
                    // the check is skipped and the file loads whatever its age.
                    boolean isNew = (ageMillis >= 0) && (ageMillis <= maxAgeMillis);
                    if ((maxAgeMillis > 0) && !isNew) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException has to be caught ahead of its superclass IOException so
                // that a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * After validation, writes through a new file task held in fileTask, where a cancel from
     * onStartCommand also reaches it; success sets SAVED and broadcasts the filename, an
     * IOException sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistFileTask(playlist);
        if (fileTask == null) {
            return;
        }
        try {
            fileTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS is read from the field, so setStatus has to be called first for the broadcast
     * to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The field serves this instance's broadcasts; the preference copy serves getStatus for other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is persisted before the broadcast
                // that usually follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sent only after fileTask.save has returned without an exception.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(Audio585834_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(Audio585834_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }
}
