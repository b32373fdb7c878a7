/*
 * Runs playlist work one intent at a time on the IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD reads a playlist file and keeps it only if it is recent
 * enough. EXPAND builds a larger playlist from the current one plus four string-array resources
 * and can save it afterwards. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in shared preferences, so other components can poll it through the
 * static query methods. A CANCEL intent is handled on the main thread and flags the running file
 * task and expander.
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

public class Audio585833_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; holds the task of the latest load or save.
     */
    private volatile Playlist.PlaylistFileTask fileTask;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the persisted STATUS value; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a service instance; LOAD and a successful EXPAND replace it, while
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Audio585833_PlaylistManager() {
        super("Audio585833_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no STATUS key exists yet; the stored string must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException otherwise, and putStatus only
     * ever writes name().
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
        = context.getSharedPreferences("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // One snapshot is compared twice, so both comparisons see the same stored value.
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return "com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
     * would instead get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent buildIntent = new Intent("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.action.LOAD", null,
                context, Audio585833_PlaylistManager.class);
        buildIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", filename);
        buildIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return buildIntent;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The extra carries the current status, so receivers can tell which failure or cancellation
     * happened; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file age fits
     * maxAge; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAge) {
        Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistFileTask();
        if (this.fileTask != null) {
            try {
                long ageMillis, nowMillis;
                // Taken before the load, so the age is measured from the moment loading began.
                nowMillis = System.currentTimeMillis();
                this.fileTask.load(this, filename);
                // When the task is cancelled the status stays LOADING, and the caller reports
                // cancellation separately. A failed task is ERROR_LOADING.
                if (!this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
                    ageMillis = nowMillis - this.fileTask.lastModified;
                    // Example with maxAge 86,400,000 (one day): a file modified two hours earlier
                    // gives ageMillis 7,200,000 and is FRESH, while one modified in the future
                    // gives a negative age and is STALE.
                    if ( maxAge <= 0L || ( ageMillis >= 0L && ageMillis <= maxAge ) ) {
                        playlist = this.fileTask.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.fileTask.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already visible through
                // getStatus when the following broadcast goes out.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled when the service is destroyed; a pending or
        // running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileTask != null) {
                if (this.fileTask.isPending() || this.fileTask.isRunning()) {
                    this.fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Dispatches on the action; any action other than LOAD, EXPAND or SAVE does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.action.LOAD".equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, without touching any
                // file.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation outranks the result. A load cancelled through the flag, the
                    // file task or a stored expander reports CANCELLED_LOADING even if a playlist
                    // came back.
                    if (this.cancelled
                            || ((this.fileTask != null) && this.fileTask.isCancelled())
                            || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", filename);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Kept so the error broadcasts after expansion can still name the source
                    // playlist.
                    final String playlistId = playlist.id;


                    Playlist expandedPlaylist = null;
                    // Each of the four ids defaults to 0 and must name a string-array resource.
                    final int filesResId = intent.getIntExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test; with the flag set, savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING after the expansion succeeded.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The source playlist's base URL, title, extension and sort order
                                // are copied onto the expander before expand is called.
                                this.playlistExpander.baseUrl = playlist.baseUrl;
                                this.playlistExpander.title = playlist.title;
                                this.playlistExpander.extension = playlist.extension;
                                this.playlistExpander.sortOrder = playlist.sortOrder;

                                expandedPlaylist = this.playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander reports CANCELLED_EXPANDING even if a playlist was
                    // built.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order on success: status EXPANDED, AudioService notified, current
                        // playlist replaced, then PLAYLIST_EXPANDED broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                        // so EXPANDED does not remain the stored status.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // May be null if nothing has been loaded or expanded yet; savePlaylist turns that
                // into ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME");

                this.savePlaylist(playlist, filename);

            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename,null);
        } else {
            // Set again here because EXPAND calls this method directly while its status is still
            // EXPANDED.
            this.setStatus(PlaylistStatus.SAVING);
            this.fileTask = new Playlist.PlaylistFileTask(playlist);
            if (this.fileTask != null) {
                try {
                    this.fileTask.save(this, filename);
                    // SAVED is recorded only when save returns without an IOException.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.fileTask != null) {
                    this.fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
