/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread, as a foreground
 * service that shows the saver's notification under its own id. It first checks the action and
 * that the file name, key and path are all non-empty. It then finds or loads the map, updates the
 * key's record, saves the map and answers with one broadcast. A failed check or an IOException
 * gives ERROR.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bramemex.gugurbungamp3offline.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one of AudioCacheService.
 * The map registered under that file name is used if there is one, else the file is loaded (a
 * missing file starts an empty map). The record of extra.KEY is marked downloaded, with the file
 * named by extra.PATH, and the map is saved to the file. AudioCacheService starts it as a
 * foreground service with the action SET_DOWNLOADED, and every request is answered with exactly
 * one local broadcast, SAVED or ERROR, that repeats the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED =
            "com.bramemex.gugurbungamp3offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.bramemex.gugurbungamp3offline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY =
            "com.bramemex.gugurbungamp3offline.extra.KEY";
    public static final String EXTRA_PATH =
            "com.bramemex.gugurbungamp3offline.extra.PATH";

    public static final String BROADCAST_SAVED =
            "com.bramemex.gugurbungamp3offline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
            "com.bramemex.gugurbungamp3offline.AudioCacheUpdater.broadcast.ERROR";

    /**
     * One above the saver's id, so both services can show their notifications at once without
     * replacing each other.
     */
    private static final int NOTIFICATION_ID = AudioCacheSaver.NOTIFICATION_ID + 1;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must be followed by startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;

        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())
                && filename != null && filename.length() > 0
                && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

                if (cacheMap == null) {
                    // A map built here has neither a delete listener nor a state listener. Records
                    // its size limit drops lose their files unreported, and none of the changes
                    // below is reported.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        // The token is new and nothing here cancels it, so the whole file is read.
                        // A bad header or record still ends in the IOException catch and an ERROR.
                        cacheMap.load(this, filename, new CancelSignal());
                    } catch (FileNotFoundException e) {
                        // No file yet: it starts with this record
                    }
                }
                // Only the last part of the path is kept, since records hold names relative to
                // getCacheDir(). For "/x/audio_cache/ab12_song.mp3" it stores "ab12_song.mp3".
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                // Name, flag and state are set in that order, so the record is marked DOWNLOADED
                // only after its file name and flag are in place. On a registered map each step is
                // reported separately.
                cacheMap.setState(key, CacheState.DOWNLOADED);
                // The save runs even when every setter returned early, so the file ends up
                // matching the map.
                cacheMap.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        broadcastManager.sendBroadcast(result);
    }
}
