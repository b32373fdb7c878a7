/*
 * Runs each save request on the IntentService worker thread, one after another, as a foreground
 * service. onStartCommand posts the notification on every start before the intent is queued.
 * onHandleIntent then looks up the map registered for the file name and calls its save, and the
 * answer goes out as a local broadcast. onDestroy follows once the queue is empty and removes the
 * notification.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a cache file name to that file, one request at a
 * time. AudioCacheService starts it as a foreground service with the file name in
 * extra.FILENAME, and every request is answered with exactly one local broadcast, SAVED or
 * ERROR, that repeats the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_FILENAME =
            "com.bramemex.gugurbungamp3offline.extra.FILENAME";

    public static final String BROADCAST_SAVED =
            "com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
            "com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Ids of the foreground notifications of the saver and the updater, apart from the
     * download notification of AudioCacheService.
     */
    static final int NOTIFICATION_ID = 0x0ca5e001;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and the updater show while they run, on the channel
     * AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // The title is the saving-status string. setOnlyAlertOnce stops repeated starts under the
        // same id from alerting again, and setShowWhen(false) hides the time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance and used from the worker thread for every answer.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must be followed by startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification that every request handled by this instance
        // shared.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getCacheMap gives null for an empty name or a name nothing is registered under.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;

        // With no registered map the save is skipped and ERROR is sent. A failed write also leaves
        // ERROR, and either way one broadcast still goes out.
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver match the answer to its request.
        // EXTRA_FILENAME is then set again from the value read above.
        result.putExtras(intent);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }
}
