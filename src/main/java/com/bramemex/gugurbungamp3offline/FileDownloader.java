/*
 * Downloads one URL at a time to a file or directory on the IntentService worker thread, and
 * reports each stage through local broadcasts that also carry the request's extras. Cancel intents
 * are handled in onStartCommand on the main thread. A cancel for the running source raises the
 * shared cancelled flags. A cancel for another source goes into cancelledUris, and onHandleIntent
 * skips that source when its request comes up. downloadFile resolves the target, holds a Wi-Fi
 * lock and hands the transfer to StreamDownloader with a DownloadCallback that broadcasts progress
 * and reports cancellation. After the download returns, the cancelled flag decides between the
 * cancelled and the downloaded broadcast.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * A start intent with this action still reaches the queue, but only onStartCommand acts on it.
     */
    private static final String ACTION_CANCEL = "com.bramemex.gugurbungamp3offline.FileDownloader.action.CANCEL";

    /**
     * Request extras read in onHandleIntent; FROM_URI and TO_PATH are also written into outgoing
     * broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.bramemex.gugurbungamp3offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bramemex.gugurbungamp3offline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.bramemex.gugurbungamp3offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bramemex.gugurbungamp3offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.bramemex.gugurbungamp3offline.extra.OVERWRITE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; each one carries the request's
     * extras plus the source URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.ERROR";

    /**
     * Read from both download and cancel intents; 0 means unset and turns off the age check in
     * onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP = "com.bramemex.gugurbungamp3offline.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.bramemex.gugurbungamp3offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.bramemex.gugurbungamp3offline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.bramemex.gugurbungamp3offline.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker, so it is
     * volatile; each new request resets it.
     */
    private volatile boolean cancelled;
    /**
     * Stays set after a download ends, so a late cancel for the same source still matches it.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Sources whose download was cancelled while it still waited in the queue.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set in onCreate, which runs before any intent arrives; every broadcast helper uses it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that a cancel can flag the transfer in progress; it keeps
     * pointing at the last callback after that download ends.
     */
    volatile DownloadCallback callback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or without downloading when it exists and overwrite is
     * false. Returns null for null arguments, or after broadcasting an IOException. An
     * undeterminable file name throws.
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (from==null || to==null) return null;
        File path = new File(to);
        // For example, a directory target and a URL ending in /song.mp3 give the directory plus
        // song.mp3.
        if (path.isDirectory()) {
            // Derive the file name from the source URL
            String filename = URLUtil.guessFileName(from, null, null);
            if (filename==null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            path = new File(path, filename);
        }
        // An existing file is returned untouched, so onHandleIntent reports it as downloaded
        // without sending a downloading broadcast.
        if (!overwrite && path.exists()) return path;

        // Keep Wi-Fi awake while downloading
        final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    ex.printStackTrace();
                }
            }
            broadcastDownloading(from, path.getAbsolutePath(), intent);
            // The callback is published before the transfer starts so a cancel arriving
            // mid-download can flag it. It gets its own copy of the request intent.
            callback = new DownloadCallback(from, new Intent(intent));
            StreamDownloader.download(from, path, acceptHeader, unacceptableMimeTypes, callback);
            // A cancelled transfer still returns the path here; onHandleIntent checks the
            // cancelled flag before using it.
            return path;
        } catch (IOException ex) {
            ex.printStackTrace();
            // Returning null afterwards keeps onHandleIntent from also sending a downloaded
            // broadcast.
            broadcastError(from, ex.getMessage(), intent);
        } finally {
            // Runs on every exit from the try, unchecked exceptions included.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * The request extras are copied first, so the extras put afterwards win over keys of the same
     * name.
     */
    private void broadcastDownloading(String from, String to, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent!=null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, 0 if it was never called.
     */
    private void broadcastProgress(String from, long bytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent!=null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String from, String to, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent!=null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String from, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent!=null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message can be null, since an exception's getMessage may return null.
     */
    private void broadcastError(String from, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent!=null) intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current callback, so a running transfer sees cancellation
        // at its next progress check.
        cancelled = true;
        if (callback!=null) callback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and has no work of its own.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Each request starts uncancelled, in step with onStartCommand's cancel check.
        synchronized (this) {
            // Holding the same monitor as the synchronized onStartCommand means a cancel sees the
            // old flag and source together or the new pair, never a mix.
            cancelled = false;
            sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        // Set outside the lock; a request without a timestamp leaves it 0, which accepts any
        // cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String to = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so existing files are replaced unless the request says otherwise.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // The error broadcast may carry a null source.
        if (sourceUri==null || to==null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // remove consumes the entry, so a later request for the same source downloads normally.
        if (cancelledUris.remove(sourceUri)) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        final File downloadedFile = downloadFile(sourceUri, to, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled transfer reports cancelled even though
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        // Null means an error was already broadcast.
        if (downloadedFile != null) {
            broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (action!=null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Ignore cancel requests older than the current download
                final boolean timestampOk = (ts==0 || timestamp==0 || ts>=timestamp);
                // A null uri cancels whatever is current. An empty uri, or a stale cancel for the
                // current source, matches neither branch and is dropped.
                if (uri==null || (uri.length()>0 && uri.equals(sourceUri) && timestampOk)) {
                    cancelled = true;
                    if (callback!=null) callback.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                } else if (uri.length()>0 && !uri.equals(sourceUri)) {
                    // Not running yet: onHandleIntent skips it when its turn comes.
                    cancelledUris.add(uri);
                }
            }
        }
        // The cancel intent is still queued; onHandleIntent returns on it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One instance per download; it links StreamDownloader's progress to broadcasts and to both
     * cancelled flags.
     */
    final class DownloadCallback implements StreamDownloader.DownloadListener {
        volatile boolean cancelled;
        /**
         * 0 until setTotalBytes is called, which makes getChunkSize fall back to 2MB.
         */
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        DownloadCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Progress after 5% of total file bytes OR 2MB, which ever is larger.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Also sent as EXTRA_TOTAL_BYTES in later progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
