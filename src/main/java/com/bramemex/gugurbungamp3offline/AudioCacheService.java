/*
 * Keeps one current AudioCacheMap of download records for audio files, persists it through
 * separate loader and saver services, and runs downloads through a downloader service, reporting
 * results to the app as local broadcasts. Bound clients and start commands call the public
 * operations, which change the current map or start a task service. The results return as local
 * broadcasts caught by four inner receivers, which update the map, the set of queued URLs and the
 * foreground count. A static registry maps cache filenames to maps, so a map can pass by name
 * between this service and the loader and saver tasks. The service stays in the foreground while
 * downloads it started are unfinished. When the last one ends, it saves the current map if it
 * changed after the last save began, then leaves the foreground.
 */
package com.bramemex.gugurbungamp3offline;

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

import com.bramemex.gugurbungamp3offline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * A service that manages the audio cache maps, their saving and loading, and the downloads
 * of the cached files.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Register an AudioCacheMap for a cache file, or unregister it when cacheMap is null.
     * @param file Filename for the cache, relative to getFilesDir()
     * @param cacheMap An AudioCacheMap instance
     */
    public static void registerCacheMap(String file, AudioCacheMap cacheMap) {
        // Null or empty file names are ignored. The registry is created lazily on first use and is
        // static, so entries outlive any one service instance. Registering a second map under the
        // same name replaces the first.
        if ( file != null && file.length() > 0 ) {
            if ( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if ( cacheMaps != null ) {
                if ( cacheMap != null ) {
                    cacheMaps.put(file, cacheMap);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }
    /**
     * Get a registered AudioCacheMap.
     * @param file Filename for the cache, relative to getFilesDir()
     */
    public static AudioCacheMap getCacheMap(String file) {
        // Returns null for a null or empty name, before anything was registered, or when nothing
        // is registered under that name. switchCurrentFile uses a null result to decide that a
        // fresh map must be built and loaded.
        AudioCacheMap cacheMap = null;
        if ( file != null && file.length() > 0 ) {
            if ( cacheMaps != null ) {
                cacheMap = cacheMaps.get(file);
            }
        }
        return cacheMap;
    }

    /*
     * Internal broadcast receivers for those broadcasts needed to implement the service's responses.
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        /**
         * Handles results from the AudioCacheUpdater, which records a finished download in a cache
         * file other than the current one. SAVED relays a DOWNLOADED broadcast and can fire the
         * autoplay intent. SAVED, CANCELLED and ERROR each release the key's queue entry and
         * foreground slot, but only when the key was queued here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action	= intent.getAction();
            String key;

            if ( "com.bramemex.gugurbungamp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                key = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    String	path	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.PATH");

                    // When autoplay is requested, the PendingIntent from the extras is sent. One
                    // that was already cancelled is skipped silently, so the rest of the result is
                    // still handled.
                    if (intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException c) {
                                // ignore it
                            }
                        }
                    }
                    // Only a key this service queued holds a foreground slot, so only then is the
                    // count lowered. A key that was not queued still gets its DOWNLOADED
                    // broadcast, without touching the count.
                    if ( isQueued(key) ) {
                        if ( queuedUrls != null ) {
                            queuedUrls.remove(key);
                            if ( queuedUrls.isEmpty() ) {
                                // Free up the set
                                queuedUrls	= null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Each download started by startDownload raised foregroundCount by one,
                        // and this lowers it. Clamping at zero keeps an extra result from driving
                        // it negative. At zero, the map is saved if it changed, and the download
                        // notification is removed along with the foreground state.
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount	= 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ( "com.bramemex.gugurbungamp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                // A cancelled update sends no DOWNLOADED broadcast. It only frees the queue entry
                // and foreground slot, with the same release steps as a saved update.
                key = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isQueued(key) ) {
                        if ( queuedUrls != null ) {
                            queuedUrls.remove(key);
                            if ( queuedUrls.isEmpty() ) {
                                // Free up the set
                                queuedUrls	= null;
                            }
                        }
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount	= 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ( "com.bramemex.gugurbungamp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                // An updater error is handled like a cancellation: no broadcast of its own, only
                // the release of a queued key.
                key = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isQueued(key) ) {
                        if ( queuedUrls != null ) {
                            queuedUrls.remove(key);
                            if ( queuedUrls.isEmpty() ) {
                                // Free up the set
                                queuedUrls	= null;
                            }
                        }
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount	= 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into cache-map changes, app broadcasts and notification
     * updates. A broadcast concerns the current map when it names the current cache file or when
     * its key already exists in that map. A DOWNLOADED result that names another cache file is
     * also forwarded to the AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @SuppressWarnings( "deprecation" )
        @Override
        public void onReceive(Context context, Intent intent) {
            String action	= intent.getAction();
            String path;
            String key;
            long progressBytes;
            long totalBytes;
            String message;
            // isCurrent compares the cache filename named in the broadcast with currentFile.
            // startDownload puts currentFile under this extra in each request. A missing name
            // never matches.
            String cacheFilename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent	= (cacheFilename != null && cacheFilename.equals(currentFile));

            if ( "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI");
                if ( key != null && key.length() > 0 ) {
                    if ( isCurrent || cacheMap.hasItem(key) ) {
                        path	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH");
                        // Each setState on the current map reaches cacheListener, which stamps
                        // lastChangeTime and broadcasts STATUS_CHANGE, so this also marks the map
                        // as unsaved. addQueued leaves the set unchanged if the key is already
                        // there.
                        cacheMap.setState(key, CacheState.DOWNLOADING);
                        addQueued(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ( "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                key = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI");
                if ( key != null && key.length() > 0 ) {
                    if ( isCurrent || cacheMap.hasItem(key) ) {
                        path	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED state are set. The flag is
                        // what deleteFromCache later resets to false.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException c) {
                                    // ignore it
                                }
                            }
                        }

                        // queued is read before the key leaves the set; otherwise the removal
                        // below would make isQueued false and the foreground slot would never be
                        // released. A current-file result counts as queued even if its key was
                        // never added.
                        boolean queued = (isCurrent || isQueued(key));
                        if ( queuedUrls != null ) {
                            queuedUrls.remove(key);
                            if ( queuedUrls.isEmpty() ) {
                                // Free up the set
                                queuedUrls	= null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if ( queued ) {
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount	= 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the current map knows the key, so such a download is
                    // both marked here and handed to the updater.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH");

                        // The forward is sent only when the cache filename, key and saved path are
                        // all non-empty; otherwise the result is dropped here.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updater = new Intent("com.bramemex.gugurbungamp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All of the downloader's extras, including any autoplay flag and
                                // PendingIntent, are copied first. The cache filename, key and
                                // path are then set under the updater's own extra names.
                                updater.putExtras(intent.getExtras());
                            }

                            updater.putExtra("com.bramemex.gugurbungamp3offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updater.putExtra("com.bramemex.gugurbungamp3offline.extra.KEY", key);
                            updater.putExtra("com.bramemex.gugurbungamp3offline.extra.PATH", toPath);
                            // It is started as a foreground service so it may start while the app
                            // is in the background on Android O and later. ContextCompat falls
                            // back to startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            if ( "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                key = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI");
                if ( key != null && key.length() > 0 ) {
                    if ( isCurrent || cacheMap.hasItem(key) ) {
                        // Missing byte counts default to 0.
                        progressBytes	= intent.getLongExtra("com.bramemex.gugurbungamp3offline.extra.PROGRESS_BYTES", 0);
                        totalBytes	= intent.getLongExtra("com.bramemex.gugurbungamp3offline.extra.TOTAL_BYTES", 0);
                        path	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH");
                        message	= "";
                        // The notification text is the last path segment. Example: for TO_PATH
                        // /x/audio/abc.mp3, lastIndexOf('/') finds the slash before abc.mp3, the
                        // pre-increment skips past it, and the text becomes abc.mp3. A path with
                        // only backslashes is split at its last backslash, and a path with neither
                        // separator is shown whole.
                        if ( path != null ) {
                            int iOffset	= path.lastIndexOf('/');

                            if ( iOffset < 0 ) {
                                iOffset	= path.lastIndexOf('\\');
                            }
                            if ( iOffset >= 0 ) {
                                message	= path.substring(++iOffset);
                            } else {
                                message	= path;
                            }
                        }
                        // The shared builder is changed in place, so this text and progress stay
                        // on it for the next build until replaced. Posting under the foreground
                        // notification's id replaces that notification rather than adding a second
                        // one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress(
                                        (int)totalBytes,
                                        (int)progressBytes,
                                        false
                                )
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                // A progress report changes nothing that needs saving, so it returns at once.
                return;
            }
            if ( "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                key = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI");
                if ( key != null && key.length() > 0 ) {
                    if ( isCurrent || cacheMap.hasItem(key) ) {
                        // The item is marked CANCELLED. As for DOWNLOADED, the queue entry and
                        // foreground slot are released only for a key queued here or for a
                        // current-file download.
                        cacheMap.setState(key, CacheState.CANCELLED);
                        if ( isCurrent || isQueued(key) ) {
                            if ( queuedUrls != null ) {
                                queuedUrls.remove(key);
                                if ( queuedUrls.isEmpty() ) {
                                    // Free up the set
                                    queuedUrls	= null;
                                }
                            }
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount	= 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ( "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.ERROR".equals(action) ) {
                key = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI");
                if ( key != null && key.length() > 0 ) {
                    if ( isCurrent || cacheMap.hasItem(key) ) {
                        cacheMap.setState(key, CacheState.ERROR);
                        // A downloader error message is passed on under the FILE extra of the
                        // AudioCache ERROR broadcast. Without a message, broadcastError sends the
                        // same action with an empty FILE.
                        message	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.ERROR_MESSAGE");
                        if ( message != null && message.length() > 0 ) {
                            Intent errorIntent = new Intent();

                            errorIntent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if ( isCurrent || isQueued(key) ) {
                            if ( queuedUrls != null ) {
                                queuedUrls.remove(key);
                                if ( queuedUrls.isEmpty() ) {
                                    // Free up the set
                                    queuedUrls	= null;
                                }
                            }
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount	= 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result naming savingFile is acted on, so results for
     * an earlier file are ignored. SAVED, CANCELLED and ERROR each clear savingFile, so another
     * save of that file can start, and each starts loading pendingFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action	= intent.getAction();
            String filename;

            if ( "com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");
                if ( filename != null && filename.equals(savingFile) ) {
                    // lastSaveTime is the time the save started, so changes made while it ran
                    // still count as unsaved.
                    lastSaveTime	= saveStartTime;
                    broadcastSaved(filename);
                    savingFile	= "";
                    if ( pendingFile != null && pendingFile.length() > 0 ) {
                        startLoading(pendingFile);
                        pendingFile	= "";
                    }
                }
            } else if ( "com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");
                if ( filename != null && filename.equals(savingFile) ) {
                    // A cancelled save leaves lastSaveTime unchanged. The map still counts as
                    // having unsaved changes, so the next saveCacheIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile	= "";
                    if ( pendingFile != null && pendingFile.length() > 0 ) {
                        startLoading(pendingFile);
                        pendingFile	= "";
                    }
                }
            } else if ( "com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");
                if ( filename != null && filename.equals(savingFile) ) {
                    // A failed save likewise keeps the map marked unsaved.
                    broadcastError();
                    savingFile	= "";
                    if ( pendingFile != null && pendingFile.length() > 0 ) {
                        startLoading(pendingFile);
                        pendingFile	= "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request. A plain load is started by
     * startLoading and tracked through loadingFile. A merge is started by mergeCache, is flagged
     * by MERGE_AND_DELETE, and is not tracked in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @SuppressWarnings( "deprecation" )
        @Override
        public void onReceive(Context context, Intent intent) {
            String action	= intent.getAction();
            String filename;
            AudioCacheMap newMap;
            String mergedPath;
            File mergedFile;

            if ( "com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");
                if ( filename != null && filename.length() > 0 ) {
                    // In a merge, the loader has registered the loaded map under filename. The
                    // current entries are merged into that map, it becomes the current map under
                    // currentFile, and the merged file is deleted, flagged not found and dropped
                    // from the registry so mergeCache never loads it again.
                    if ( intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.extra.MERGE_AND_DELETE", false) ) {

                        // A merge of the current file itself is skipped, since it would delete the
                        // file the current map belongs to.
                        if ( filename != null && filename.length() > 0 && !filename.equals(currentFile) ) {
                            newMap = AudioCacheService.getCacheMap(filename);

                            if ( newMap != null ) {
                                newMap.deleteListener	= deleteCallback;
                                newMap.stateListener	= AudioCacheService.this.cacheListener;

                                // Entries of the current map are merged into the loaded map, not
                                // the other way round. If the loader handed back the current map
                                // itself, nothing is merged.
                                if ( newMap != cacheMap && cacheMap != null ) {
                                    newMap.mergeFrom(cacheMap);
                                }
                                cacheMap	= newMap;
                                // The merged map is registered again under currentFile, so later
                                // saves and lookups by the current name find it.
                                AudioCacheService.registerCacheMap(currentFile, cacheMap);

                                mergedFile = AudioCacheService.this.getFileStreamPath(filename);
                                mergedPath = mergedFile.getAbsolutePath();

                                // Deletion runs in a FileDeleteTask, and the not-found mark below
                                // is written straight away without waiting for it.
                                if ( mergedFile.exists() ) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to do once the merged cache file is deleted
                                        }
                                    }).execute(mergedPath);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if ( cacheMaps != null ) {
                                    cacheMaps.remove(filename);
                                }

                                // Merging changed the map, so lastChangeTime is stamped by hand to
                                // make hasUnsavedChanges true. The broadcast names the merged
                                // file, not currentFile.
                                lastChangeTime	= System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if ( filename.equals(currentFile) ) {
                        // Only a load of the file that is still current is applied.
                        // switchCurrentFile takes the map registered under that name and merges
                        // the current map's entries into it, so changes made while the load ran
                        // are kept.
                        switchCurrentFile( filename, true );
                        if ( filename.equals(pendingFile) ) {
                            pendingFile	= "";
                        }
                        // Loading replaced the map, so lastChangeTime marks it changed, and the
                        // next saveCacheIfChanged writes it back with the merged-in entries.
                        lastChangeTime	= System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile	= "";
                    }
                }
            } else if ( "com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");
                // CANCELLED, and the non-merge FILE_NOT_FOUND and ERROR results, are matched
                // against loadingFile and clear it, so the file may be loaded again.
                if ( filename != null && filename.equals(loadingFile) ) {
                    broadcastCancelled(filename);
                    loadingFile	= "";
                }
            } else if ( "com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");
                // A merge source that does not exist is marked not found, so mergeCache skips that
                // name from then on. A merge ERROR leaves no mark, so that merge can be tried
                // again.
                if ( intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.extra.MERGE_AND_DELETE", false) ) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ( filename != null && filename.equals(loadingFile) ) {
                        broadcastError();
                        loadingFile	= "";
                    }
                }
            } else if ( "com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");
                if ( !intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.extra.MERGE_AND_DELETE", false) ) {
                    if ( filename != null && filename.equals(loadingFile) ) {
                        broadcastError();
                        loadingFile	= "";
                    }
                }
            }
        }
    }

    /*
     * Basic service operations
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        NotificationChannel channel;

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager	= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later every notification needs a channel, so the low-importance
        // audio_cache channel used by getNotificationBuilder is created here. It is hidden on the
        // lock screen and has no badge, lights or vibration. Creating an existing channel id again
        // does not add a second channel.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            channel	= new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, but it may have been cleared or be the shared
        // EMPTY map; in either case a fresh one is made. The listener attached next routes the
        // map's state changes into lastChangeTime and the STATUS_CHANGE broadcast.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.stateListener	= cacheListener;

        IntentFilter filter;
        // Register our broadcast receivers
        if ( downloaderReceiver == null ) {
            // Each receiver is created and registered once per instance, guarded by its field, and
            // onDestroy unregisters it and sets the field back to null. LocalBroadcastManager
            // delivers only broadcasts sent within this app process.
            filter = new IntentFilter("com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if ( saverReceiver == null ) {
            filter	= new IntentFilter("com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver	= new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-progress names start empty, so the first save or load of any file is not
                // taken for a duplicate.
                savingFile	= "";
            }
        }

        if ( loaderReceiver == null ) {
            filter	= new IntentFilter("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver	= new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile	= "";
            }
        }

        if ( updaterReceiver == null ) {
            filter	= new IntentFilter("com.bramemex.gugurbungamp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver	= new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no late task result reaches the fields cleared
        // below. saveCacheIfChanged still starts a save task for a changed map.
        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver	= null;
        }

        if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver	= null;
            savingFile	= "";
        }

        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver	= null;
            loadingFile	= "";
        }

        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver	= null;
        }

        // Save anything that has changed before we exit
        saveCacheIfChanged();

        // Listeners are detached because the map can stay in the static registry after this
        // service is gone; otherwise its callbacks would reach the destroyed instance.
        if ( cacheMap != null ) {
            cacheMap.stateListener	= null;
            cacheMap.deleteListener	= null;
        }

        cacheMap	= null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the start action. Each handled action runs the same operation bound
        // clients call, and any other action is ignored.
        String action	= intent.getAction();
        String key;

        if ( action.equals("com.bramemex.gugurbungamp3offline.AudioCache.action.START") ) {
            // Nothing to do on a plain start
        } else if ( action.equals("com.bramemex.gugurbungamp3offline.AudioCache.action.SAVE_CACHE") ) {
            String filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");
            boolean canIgnore	= false;

            // save the cache and replace it in the hashmap
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed after the last save
            // began; without it, the map is saved every time. If neither the extra nor currentFile
            // names a file, filename stays empty and startSaving does nothing.
            canIgnore = intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.extra.ONLY_IF_CHANGED", false);
            if ( canIgnore && !hasUnsavedChanges() ) {
                // no point in saving
            } else {
                saveCache(filename);
            }
        } else if ( action.equals("com.bramemex.gugurbungamp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME");

            // A missing or empty filename falls back to currentFile. startLoading ignores an empty
            // name and a name already being loaded.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoading(filename);
        } else if ( action.equals("com.bramemex.gugurbungamp3offline.AudioCache.action.SET_ITEM") ) {
            // set an item
            // Not implemented yet
        } else if ( action.equals("com.bramemex.gugurbungamp3offline.AudioCache.action.DOWNLOAD") ) {
            // The OVERWRITE extra is passed on as startDownload's reload flag.
            key	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI");
            startDownload(key,
                    intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY_INTENT"));
        } else if ( action.equals("com.bramemex.gugurbungamp3offline.AudioCache.action.DELETE") ) {
            key	= intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI");
            deleteFromCache(key);
        } // else ignore the unsupported action
        // START_NOT_STICKY keeps the system from restarting the service by itself after it is
        // killed with no pending start commands.
        return START_NOT_STICKY;
    }

    /*
     * Live data that is stored between calls.
     */
    // savingFile and loadingFile name the cache file of a running save or load task,
    // and are "" while no such task is running.
    private String	currentFile	= "";
    private String	loadingFile;
    private String	savingFile;
    /**
     * When non-empty, names a file to load once the running save ends; startLoading clears it when
     * that file's load begins.
     */
    private String	pendingFile	= "";
    private CacheLoader.AudioCacheListener	externalListener;
    /**
     * Stamped on every state change of the current map and after each load or merge.
     */
    private long	lastChangeTime;
    /**
     * Takes the start time of the last successful save. Example: a save starts at 1000, a change
     * lands at 1500, and SAVED arrives at 2000. lastSaveTime becomes 1000, and since 1500 > 1000
     * the map still counts as unsaved.
     */
    private long	lastSaveTime;
    private long	saveStartTime;
    /**
     * Keys of downloads this service is tracking. The set is null rather than empty when idle.
     */
    private Set<String>	queuedUrls;
    /**
     * Downloads started by startDownload that have not yet reported an end. The service stays in
     * the foreground while this is above zero.
     */
    private int	foregroundCount;
    /**
     * Static, shared by every instance and created lazily. Keys are cache filenames relative to
     * the files directory.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheLoaderReceiver	loaderReceiver;
    private AudioCacheSaverReceiver	saverReceiver;
    private FileDownloaderReceiver	downloaderReceiver;
    private AudioCacheUpdaterReceiver	updaterReceiver;
    private NotificationManager	notificationManager;
    /**
     * Built once and reused for every download notification.
     */
    private NotificationCompat.Builder	notificationBuilder;

    LocalBroadcastManager broadcastManager;

    /*
     * Utility functions
     */

    private void saveCacheIfChanged() {
        // Saves the current map under currentFile, but only when something changed after the last
        // save began. An empty currentFile makes startSaving do nothing.
        if (hasUnsavedChanges()) {
            startSaving( currentFile, cacheMap );
        }
    }

    /**
     * The size argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Every download adds one to the count even though all downloads share one notification.
        // startForeground with the same id updates it, and it is removed only when the count falls
        // to zero.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private static void markNotFound(Context context, String pathname) {

        // The flag lives in the private preferences file named after this class, under notfound_
        // followed by the cache name, e.g. notfound_old.cache. apply writes it asynchronously, and
        // nothing in this class clears it.
        if ( pathname != null && pathname.length() > 0 ) {
            // Make a note that there is no cache
            // for this file since we have one in memory.
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE );

            if ( prefs != null ) {
                SharedPreferences.Editor edit = prefs.edit();

                if ( edit != null ) {
                    edit.putBoolean("notfound_"+pathname, true);
                    edit.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String pathname) {
        boolean noCache	= false;

        // Reads the flag markNotFound writes. A null or empty name, or an absent key, counts as
        // not marked.
        if ( pathname != null && pathname.length() > 0 ) {
            // see if we saved a no-cache flag on the file
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE );

            if ( prefs != null ) {
                noCache	= prefs.getBoolean("notfound_"+pathname, false);
            }
        }
        return noCache;
    }

    private void switchCurrentFile( final String pathname, boolean mergesIn ) {
        // A map already registered for pathname is reused and given this service's listeners;
        // otherwise a new map is registered under pathname and filled by a load. With mergesIn,
        // the entries of the map being left are merged into the new current map. currentFile
        // changes last, after the map is in place.
        AudioCacheMap newMap = getCacheMap(pathname);

        if ( newMap == null ) {
            AudioCacheMap oldMap	= cacheMap;
            cacheMap	= new AudioCacheMap(defaultCacheSize(), deleteCallback);
            // Entries from the outgoing map are carried over, so the LOADED call merges them in.
            if ( mergesIn && oldMap != null ) {
                cacheMap.mergeFrom(oldMap);
            }
            cacheMap.stateListener	= cacheListener;
            registerCacheMap(pathname, cacheMap);
            startLoading(pathname);
        } else {
            newMap.deleteListener	= deleteCallback;
            newMap.stateListener	= cacheListener;
            if ( mergesIn && cacheMap != null && newMap != cacheMap ) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap	= newMap;
        }
        currentFile	= pathname;
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change stamped in the same millisecond as the save start
        // counts as saved.
        return (this.lastChangeTime > this.lastSaveTime);
    }

	private AudioCacheMap.DeleteListener deleteCallback =
		new AudioCacheMap.DeleteListener() {
            // Receives the map's own file-deletion results and turns each into a DELETED
            // broadcast, or into an ERROR carrying the unable_to_delete_file text with the path.
            @Override
            public void onDeleted(String key, String path, boolean success) {

                if ( success ) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                    AudioCacheService.this.broadcastErrorWithMessage(key,
                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        }
	;
    /**
     * This initializer runs after deleteCallback's because fields initialize in declaration
     * order; moved above it, the map would get a null delete listener. cacheListener is declared
     * later and is still null here, so onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	private CacheLoader.AudioCacheListener cacheListener =
        new AudioCacheListener() {
            // Runs for every state change on a map that carries this listener. The broadcast sends
            // the state's enum name and the key under FILE, and the stamped time marks the map
            // unsaved.
            @Override
            public void onStateChanged(String key, CacheState state) {
                AudioCacheService.this.lastChangeTime	= System.currentTimeMillis();

                Intent intent = new Intent();

                intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bramemex.gugurbungamp3offline.extra.STATUS", state.name());
                intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if ( externalListener != null ) {
                    externalListener.onStateChanged(key, state);
                }
            }
        }
    ;

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder uses the audio_cache channel created in onCreate. It is ongoing and alerts
        // only once, so progress updates replace the notification quietly.
        if (notificationBuilder == null) {
            notificationBuilder	= new NotificationCompat.Builder(getApplicationContext(),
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

    private void saveCache(String destFilename) {
        // save the cache and replace it in the hashmap
        startSaving( destFilename, cacheMap );
    }

    private void addQueued(String key) {
        if ( queuedUrls == null ) {
            // The set is created on first use, and adding a key that is already queued leaves it
            // unchanged.
            queuedUrls	= new ArraySet<>();
        }
        queuedUrls.add(key);
    }

    private void startSaving(String fileName, AudioCacheMap cache) {

        // A save of the file already being saved is not started again. A save of a different file
        // replaces savingFile, so the saver receiver then ignores results for the earlier one. The
        // map is registered under fileName first because the task intent carries only the name.
        if ( fileName != null && fileName.length() > 0 && cache != null ) {
            if ( !fileName.equals(savingFile) ) {
                Intent task = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                registerCacheMap(fileName, cache);
                task.putExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME", fileName);
                savingFile	= fileName;
                // The time is taken just before the task starts, so changes made while it runs
                // stay counted as unsaved.
                saveStartTime	= System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, task);
            }
        }
    }

    void startLoading(String fileName) {

        // A load of the file already loading is skipped, and starting one clears pendingFile if it
        // named this file. The loader is started with startService, while the saver is started as
        // a foreground service.
        if ( fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile) ) {
            Intent task = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            task.putExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME", fileName);
            loadingFile	= fileName;
            startService(task);
            if ( fileName.equals(pendingFile) ) {
                pendingFile	= "";
            }
        }
    }

    /*
     * Broadcasts to notify listeners.  The service broadcasts when its status changes.
     */
    void broadcastLoaded(final String filename) {
        // Each broadcast helper sends a local broadcast in CATEGORY_DEFAULT, which matches the
        // receiver filters here that also list that category.
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string, with no key or message.
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorWithMessage(String key, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes under ERROR_MESSAGE and the key under FILE, unlike the downloader error
        // relay, which puts the message under FILE.
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Cache operations offered to bound clients.  Most of them only deal with the current
     * AudioCacheMap; loading, saving and downloading hand the work to other services.
     */

    /**
     * Switch to the audio cache stored in path.  If another cache is current, it is saved first.
     * @param path Relative or full pathname for the cache to use.
     */

    public void loadCache(String path) {
        // only switch if the passed path is actually a different one from what is current
        if ( path.length() > 0 ) {
            // If the path equals currentFile, the method returns at once. With a current file set,
            // the current map is saved under its name first, and the new file's map then replaces
            // it without merging. With no current file yet, entries gathered so far are merged
            // into the loaded map. With no map at all, the switch runs without merging.
            if ( cacheMap != null ) {
                if ( path.equals(currentFile) ) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    saveCurrentCache();
                } else {
                    switchCurrentFile(path, true);
                    return;
                }
            }
            switchCurrentFile( path, false );
        }
    }

    /**
     * Load the cache stored in path and merge it into the current one; the file is deleted
     * afterwards.
     * @param path Relative pathname of the cache to merge.
     */
    public void mergeCache(String path) {
        // Only a non-empty name with no not-found mark, other than the current file, is merged.
        // The loader runs with MERGE_AND_DELETE, and the loader receiver does the merge, the
        // deletion and the marking. loadingFile is not set, so a merge does not block a normal
        // load.
        if ( path.length() > 0 && !isMarkedNotFound(this, path) && !path.equals(currentFile) ) {
            Intent task = new Intent(this, AudioCacheLoader.class);

            task.putExtra("com.bramemex.gugurbungamp3offline.extra.FILENAME", path);
            task.putExtra("com.bramemex.gugurbungamp3offline.extra.MERGE_AND_DELETE", true);
            startService(task);
        }
    }

    private void saveCurrentCache() {
        // The map is published under currentFile before the save task starts.
        AudioCacheService.registerCacheMap(currentFile, cacheMap);
        saveCache(currentFile);
    }

    boolean isQueued(String key) {
        // A null key, or no set at all, means the key is not queued.
        return (queuedUrls != null && key != null && queuedUrls.contains(key));
    }

    /**
     * These setters change only the current map and do nothing while there is none. State changes
     * reach cacheListener and so mark the map unsaved.
     */
    public void setItemValue(String key, int value) {
        if ( cacheMap != null ) {
            cacheMap.setItemValue(key, value);
        }
    }

    public void setItemValue(String key, int value, CacheState state) {
        if ( cacheMap != null ) {
            cacheMap.setItemValue(key, value, state);
        }
    }

    public void setItemState(String key, CacheState state) {
        if ( cacheMap != null ) {
            cacheMap.setState(key, state);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        if ( cacheMap != null ) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Download remoteURI and save the file under the key.
     * If it is already in the cache, do nothing and return.
     * @param remoteUri The URL of the remote file
     * @return true if it was already in the cache or was queued for downloading, false if there was a problem.
     */

    public boolean download(String remoteUri) {
        // A plain download keeps an existing file and does no autoplay.
        return startDownload(remoteUri, false, false, null);
    }

    /**
     * Download remoteURI and save the file under the key.
     * @param remoteUri The URL of the remote file
     * @param reload Ignore the cache unless it's not pointing to an existing file.  If reload is true,
     * this will replace the existing file.
     * @param autoplay Whether playIntent is sent once the file is downloaded
     * @param playIntent The intent sent to start playing, or null
     * @return true if it was already in the cache (and reload was false) or was queued for downloading,
     * false if there was a problem.
     */
    public boolean startDownload(final String remoteUri, final boolean reload, final boolean autoplay, final PendingIntent playIntent) {

        // A key already queued returns true before any other check, so a second request neither
        // restarts the download nor takes another foreground slot.
        if (isQueued(remoteUri)) {
            // already queued so we just say true
            return true;
        }

        if ( cacheMap != null && remoteUri != null && remoteUri.length() > 0 ) {
            // Without reload, a recorded file that still exists on disk is reused: the item goes
            // to READY and ALREADY_IN_CACHE is sent. If the recorded file has vanished, the
            // request falls through to a new download.
            if ( !reload && cacheMap.hasCachedFile(remoteUri) ) {
                String path = this.cacheMap.getCachedPath(remoteUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(remoteUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(remoteUri, path);
                    return true;
                }
            }

            // If storage is not ready, nothing is queued and false is returned. Otherwise the item
            // is set QUEUED, the cache dir is created if missing, and a file name is made for the
            // key before TO_PATH is read, since the cached path comes from that name.
            if ( CachePreferences.isStorageReady() ) {
                this.cacheMap.setState(remoteUri, CacheItem.CacheState.QUEUED);
                (new File(this.cacheMap.getCacheDir())).mkdirs();
                String fileName = this.cacheMap.makeFileName(remoteUri);
                this.cacheMap.setFileName(remoteUri, fileName);
                final Intent downReq = new Intent(AudioCacheService.this, FileDownloader.class);
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", remoteUri);
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.TO_PATH", cacheMap.getCachedPath(remoteUri));
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.ACCEPT_HEADER", "audio/*");
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY", autoplay);
                // The current cache filename lets the downloader's broadcasts be matched back to
                // this cache through isCurrent in FileDownloaderReceiver.
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.TIMESTAMP", System.currentTimeMillis());

                if (playIntent != null) {
                    downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY_INTENT", playIntent);
                }

                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.OVERWRITE", false);

                ArrayList<String> bad_mime_types = new ArrayList<>();
                bad_mime_types.add("text/html");
                downReq.putStringArrayListExtra("com.bramemex.gugurbungamp3offline.extra.UNACCEPTABLE_MIME_TYPES", bad_mime_types);

                // The service goes into the foreground only for a download it starts, and each
                // one adds one to foregroundCount.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The foreground notification is posted before the downloader starts, and the key
                // is queued afterwards. Together, the count and the queued set decide when the
                // foreground state ends.
                startService(downReq);

                addQueued(remoteUri);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Turn off downloading for remoteURI if downloading.
     * @param remoteUri The key used for the item in the cacheMap
     * This gets triggered as a CANCELLED broadcast picked up by the AudioCacheService.
     */
    public void cancelDownload(String remoteUri) {
        CacheState state;
        Intent downReq;

        // A CANCEL is sent only for keys the map shows as QUEUED or DOWNLOADING. The map is not
        // changed here; the CANCELLED broadcast handled by FileDownloaderReceiver sets the state
        // and frees the foreground slot.
        if ( cacheMap != null && remoteUri != null && remoteUri.length() > 0 ) {
            state	= cacheMap.getState(remoteUri);
            if ( state == CacheState.QUEUED || state == CacheState.DOWNLOADING ) {
                // Only cancel what the map still shows as queued or downloading.
                downReq = new Intent("com.bramemex.gugurbungamp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", remoteUri);
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                downReq.putExtra("com.bramemex.gugurbungamp3offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downReq);
            }
        }
    }

    /**
     * Delete a file from the cache
     * @param key The key used for the item in the cacheMap
     */
    public boolean deleteFromCache(final String key) {
        final String path;

        // Returns true once the key has a recorded cached file and storage is ready, though the
        // deletion itself finishes later in a FileDeleteTask and reports through DELETED or ERROR
        // broadcasts. The item is reset to not downloaded and READY after a successful delete, or
        // at once when the file is already missing.
        if ( cacheMap != null && key != null && key.length() > 0
                && CachePreferences.isStorageReady() && cacheMap.hasCachedFile(key) ) {
            path	= cacheMap.getCachedPath(key);
            if ( path != null && path.length() > 0 ) {
                if ( new File(path).exists() ) {
                    FileDeleteTask task	= new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {

                            // cacheMap is read through the service when the callback runs, so the
                            // reset applies to whichever map is current at that moment.
                            if ( success ) {
                                // We deleted the file, so clear it from the map
                                AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                AudioCacheService.this.cacheMap.setState(key, CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorWithMessage(key,
                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute( path );
                } else {
                    // The file does not exist, so just clear it from the map
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setState(key, CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /*
     * Simple lookups in the current cache map.
     */

    /**
     * Get basic status information for this key in the cacheMap.
     * @param key The key used for the item in the cacheMap
     * @return The current item for the key, or an empty item if there is no cache map.
     */
    public CacheItem getItem(String key) {
        CacheItem info;

        // Without a map, an empty item is returned rather than null.
        if ( cacheMap != null ) {
            info	= cacheMap.getItem(key);
        } else {
            info	= CacheItem.emptyItem();
        }
        return info;
    }
    /**
     * Check whether this key is in the cacheMap
     * @param key The key used for the item in the cacheMap
     * @return true if the key is present.
     */
    public boolean hasItem(String key) {

        // This lookup and the ones below return false or an empty string when there is no current
        // map.
        return (this.cacheMap != null && this.cacheMap.hasItem(key));
    }
    /**
     * Check whether a cached file is recorded for key.
     * @param key The key used for the item in the cacheMap
     * @return true if a cached file is recorded for the key.
     */
    public boolean hasCachedFile(String key) {

        return (this.cacheMap != null && this.cacheMap.hasCachedFile(key));
    }

    /**
     * Get the complete cachedPath for key if it is defined.
     * @param key The key used for the item in the cacheMap
     * @return The full pathname to the file or "" if the entry is not defined
     */
    public String getCachedPath(String key) {

        return (cacheMap != null ? this.cacheMap.getCachedPath(key) : "");
    }

    /**
     * Get the relative cachedPath for key if it is defined.
     * @param key The key used for the item in the cacheMap
     * @return The filename of the file or "" if the entry is not defined
     */
    public String getCachedFileName(String key) {

        return (cacheMap != null ? this.cacheMap.getCachedFileName(key) : "");
    }

    /**
     * Get the absolute cache dir pathname
     */
    public String getCacheDirPath() {

        return (cacheMap != null ? this.cacheMap.getCacheDir() : "");
    }

    /**
     * Get the absolute pathname of a file in the cache dir
     * @param localPath The filename relative to the cache dir, as in CacheItem.localPath
     */
    public String getFilePath(String localPath) {

        // Joins the two parts with a slash. For example, cache dir /x/audio and a.mp3 give
        // /x/audio/a.mp3; with no map the dir part is empty, which gives /a.mp3.
        return getCacheDirPath() + "/" + localPath;
    }
}
