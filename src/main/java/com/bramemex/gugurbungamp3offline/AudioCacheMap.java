/*
 * Keeps one record per remote track URI: its cache state, whether its file was downloaded, the
 * file's name and a saved position. Records are held in insertion order, oldest first. Setters go
 * through obtain, which creates a missing record and calls trim, so the map never grows past
 * maxSize. Each real change is passed to stateListener after the lock is released. load and
 * mergeFrom bring records in by removing and re-adding each key, which makes them the newest, and
 * save writes a snapshot taken under the lock. Readers get copies or plain values, never the
 * stored CacheItem objects.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.Context;
import android.os.Environment;

import com.bramemex.gugurbungamp3offline.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by the remote URI of each track.
 * Setters create a missing record. Every change is reported to stateListener, which is how the
 * service knows the map needs saving. When a new record takes the map over its size, the oldest
 * record is dropped and its downloaded file deleted, which is reported to deleteListener.
 * All methods are synchronized: the map is used from the main thread, from AsyncTasks and from
 * the loader, saver and updater services.
 *
 * The cache file is plain UTF-8 text written atomically (temporary file, then rename): a header
 * line, then one line per record with five tab-separated fields: the key (URL-encoded), the state
 * by name, the downloaded flag (1 or 0), the file name relative to the cache dir (URL-encoded)
 * and the saved position.
 */
public class AudioCacheMap {

    /**
     * Told when a record's downloaded file was deleted to make room.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A map with no records, never changed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    private static final String HEADER = "AudioCacheMap 1";
    private static final String CACHE_DIR = "Android/data/com.bramemex.gugurbungamp3offline/files/audio_cache";

    /**
     * trim calls deleteListener while the map's lock is held, so the listener must not wait on
     * work that needs this map on another thread.
     */
    DeleteListener deleteListener;
    /**
     * This listener is only called after the lock is released. A null here means changes go
     * unreported.
     */
    CacheLoader.AudioCacheListener stateListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * @param maxSize The most records the map keeps
     * @param listener Told when a record's file is deleted to make room, or null
     */
    public AudioCacheMap(int maxSize, DeleteListener listener) {
        this.maxSize = maxSize;
        this.deleteListener = listener;
    }

    /*
     * Lookups
     */

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return A copy of the record, or an empty item if there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned, so a caller that changes the result neither alters the record nor
        // bypasses the stateListener report.
        return (item != null ? new CacheItem(item) : CacheItem.emptyItem());
    }

    /**
     * @return The state of the record, or NONE if there is none.
     */
    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.state : CacheState.NONE);
    }

    /**
     * True when the record says its file was downloaded; the file itself is not checked.
     */
    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    /**
     * @return The file name relative to the cache dir, or "" if none is recorded.
     */
    public synchronized String getCachedFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.localPath : "");
    }

    /**
     * @return The full pathname of the record's file, or "" if no file name is recorded.
     */
    public String getCachedPath(String key) {
        String fileName = getCachedFileName(key);
        // For example, the file name "abcd1234_song.mp3" gives getCacheDir() +
        // "/abcd1234_song.mp3", while an empty name gives "" rather than the dir alone.
        return (fileName.length() > 0 ? getCacheDir() + "/" + fileName : "");
    }

    /**
     * The absolute dir that holds the downloaded files: the app's own folder on external storage.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIR).getAbsolutePath();
    }

    /**
     * A file name for the key, the same every time: a hash of the whole URI followed by the
     * last part of its path, reduced to characters safe in a file name.
     */
    public String makeFileName(String key) {
        String name = key;
        int end = name.length();

        // The name ends at the first '?', or at the first '#' if that comes earlier, so no query
        // or fragment reaches the file name.
        if (name.indexOf('?') >= 0) {
            end = name.indexOf('?');
        }
        if (name.indexOf('#') >= 0 && name.indexOf('#') < end) {
            end = name.indexOf('#');
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // The key's hash, printed as eight hex digits, tells apart URIs whose paths end in the
        // same name. A negative hash prints as its two's-complement digits, still eight of them.
        return String.format(Locale.US, "%08x_%s", key.hashCode(), name);
    }

    /*
     * Changes; each one is reported to stateListener.
     */

    public void setState(String key, CacheState state) {
        synchronized (this) {
            CacheItem item = items.get(key);
            // An unchanged state returns early, with no report. A missing key always gets a new
            // record, even when the state given is NONE.
            if (item != null && item.state == state) {
                return;
            }
            obtain(key).state = state;
        }
        // The report is made after the lock is released, so the listener never runs while other
        // threads wait on the map.
        changed(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheState state;

        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.cached == downloaded) {
                return;
            }
            item = obtain(key);
            item.cached = downloaded;
            // The state is read inside the lock, so the report carries the state as it was at this
            // change.
            state = item.state;
        }
        changed(key, state);
    }

    public void setFileName(String key, String fileName) {
        CacheState state;

        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.localPath.equals(fileName)) {
                return;
            }
            item = obtain(key);
            item.localPath = fileName;
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * Set the saved position.
     */
    public void setItemValue(String key, int value) {
        CacheState state;

        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.value == value) {
                return;
            }
            item = obtain(key);
            item.value = value;
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * Set the saved position and the state.
     */
    public void setItemValue(String key, int value, CacheState state) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.value == value && item.state == state) {
                return;
            }
            item = obtain(key);
            item.value = value;
            item.state = state;
        }
        changed(key, state);
    }

    /**
     * Copy every record of other into this map; where both have a key, other's record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's snapshot is taken before this map is locked, so the two locks are never held at
        // once and merges in opposite directions cannot deadlock.
        Map<String, CacheItem> copy = other.snapshot();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Removing first makes put append the key at the end. A plain put on an existing
                // key would keep its old place, so the merged record would stay old and be dropped
                // first.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
                // Trimming after each record can drop older records, merged ones included, and
                // delete their files. None of this is reported to stateListener.
                trim();
            }
        }
    }

    /*
     * The cache file
     */

    /**
     * Read the records stored in a cache file into this map.
     * @param ctx Context whose files dir holds the file
     * @param filename Name of the cache file, relative to getFilesDir()
     * @param token Stops the reading when cancelled; the map is then left unchanged
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file cannot be read or holds bad data
     */
    public void load(Context ctx, String filename, CancelToken token) throws IOException {
        // openFileInput throws FileNotFoundException when the file does not exist, before any
        // record is read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(filename), "UTF-8"));
        // Records are gathered here and applied only after the whole file has parsed, so a bad
        // line or a cancel leaves this map untouched.
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();

        try {
            String line = reader.readLine();
            int lineNumber = 1;

            if (!HEADER.equals(line)) {
                throw new IOException("Not an audio cache file: " + filename);
            }
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (token.isCancelled()) {
                    return;
                }
                if (line.length() == 0) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so "k\tNONE\t0\tf\t" counts as five
                // fields and then fails in parseInt, giving the same bad-record error with its
                // line number.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad record at line " + lineNumber + " of " + filename);
                }
                // valueOf, parseInt (through NumberFormatException) and URLDecoder.decode all
                // signal bad input with IllegalArgumentException or a subclass of it. The catch
                // turns that into an IOException that names the line.
                try {
                    CacheItem item = new CacheItem();

                    item.state = CacheState.valueOf(fields[1]);
                    if ("1".equals(fields[2])) {
                        item.cached = true;
                    } else if (!"0".equals(fields[2])) {
                        throw new IllegalArgumentException(fields[2]);
                    }
                    item.localPath = URLDecoder.decode(fields[3], "UTF-8");
                    item.value = Integer.parseInt(fields[4]);
                    // A key that appears twice keeps the later record, in the position of its
                    // first appearance.
                    loaded.put(URLDecoder.decode(fields[0], "UTF-8"), item);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad record at line " + lineNumber + " of " + filename, e);
                }
            }
        } finally {
            reader.close();
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : loaded.entrySet()) {
                // This is the same remove-then-put as mergeFrom. Loaded records become the newest,
                // in file order, and records already here that are absent from the file become
                // older than all of them.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
                // trim runs for each record, so when the file holds more than maxSize records,
                // only the last maxSize remain. Dropped records that had downloaded files have
                // those files deleted.
                trim();
            }
        }
    }

    /**
     * Write every record to a cache file. The records go to a temporary file first, which then
     * replaces the cache file, so a reader never sees half a file.
     * @param ctx Context whose files dir holds the file
     * @param filename Name of the cache file, relative to getFilesDir()
     */
    public void save(Context ctx, String filename) throws IOException {
        StringBuilder text = new StringBuilder(HEADER).append('\n');

        // The text is built from a snapshot, so the lock is held only while copying and not during
        // the file write.
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            CacheItem item = entry.getValue();

            // URLEncoder encodes tab and newline, so a key or file name cannot break the line
            // format. load reverses the encoding with URLDecoder.
            text.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('\t')
                    .append(item.state.name()).append('\t')
                    .append(item.cached ? '1' : '0').append('\t')
                    .append(URLEncoder.encode(item.localPath, "UTF-8")).append('\t')
                    .append(item.value).append('\n');
        }

        File target = ctx.getFileStreamPath(filename);
        // The temporary file is created in the target's own dir, so renameTo stays within one file
        // system.
        File temp = File.createTempFile(filename, ".tmp", target.getParentFile());
        FileOutputStream out = new FileOutputStream(temp);
        boolean written = false;

        try {
            out.write(text.toString().getBytes("UTF-8"));
            // sync forces the bytes to storage before the rename, so the file that replaces the
            // old one already holds its data.
            out.getFD().sync();
            written = true;
        } finally {
            out.close();
            // After a failed write, the partial temporary file is removed and the exception goes
            // on to the caller. The old cache file is left as it was.
            if (!written) {
                temp.delete();
            }
        }
        // Two save calls for the same name each write their own temporary file, and whichever
        // renames last wins.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to replace " + target.getAbsolutePath());
        }
    }

    /*
     * Internals
     */

    /**
     * Copies of all records, in the map's order.
     */
    synchronized Map<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * The record for key, created if missing. Call with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new record is at the end, so trim removes older ones first. For example, with
            // maxSize 2 and records A and B, obtaining C drops A and deletes A's file if it was
            // downloaded.
            trim();
        }
        return item;
    }

    /**
     * Drop the oldest records while the map is over its size, deleting their files. Call with
     * the lock held.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();

        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            CacheItem item = eldest.getValue();

            it.remove();
            if (item.cached && item.localPath.length() > 0) {
                File file = new File(getCacheDir(), item.localPath);
                // A file that is already gone counts as deleted. The listener is told only about
                // records that had a downloaded file name, whether or not the deletion worked.
                boolean success = !file.exists() || file.delete();

                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    private void changed(String key, CacheState state) {
        // The field is read once into a local, so the null check and the call see the same
        // listener even if the field changes in between.
        CacheLoader.AudioCacheListener listener = stateListener;

        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }
}
