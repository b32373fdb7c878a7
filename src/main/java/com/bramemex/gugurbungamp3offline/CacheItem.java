/*
 * Holds one track's cache record as four public fields. A copy constructor produces the snapshots
 * the map hands out, and equality is by value over all four fields.
 */
package com.bramemex.gugurbungamp3offline;

/**
 * One record of an AudioCacheMap: the state of a remote track in the cache, whether its file has
 * been downloaded, the file name relative to the cache dir and the saved position.
 * The map hands out copies, so a CacheItem is a snapshot.
 */
public class CacheItem {

    /**
     * The states of a cached track. They are stored and broadcast by name, so the names must
     * stay as they are.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True while a downloaded file is recorded for the track.
     */
    public boolean cached;
    /**
     * File name relative to the cache dir, or "" before one is chosen.
     */
    public String localPath = "";
    /**
     * The saved position, in milliseconds.
     */
    public int value;

    public CacheItem() {
    }

    /**
     * Copies field by field; the path string is shared, which is harmless because strings are
     * immutable.
     */
    CacheItem(CacheItem other) {
        this.state = other.state;
        this.cached = other.cached;
        this.localPath = other.localPath;
        this.value = other.value;
    }

    /**
     * An item for a key that is not in the cache: state NONE, not cached, no file.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheItem)) {
            return false;
        }
        CacheItem other = (CacheItem) o;
        // Equal only when state, flag, position and path all match, which keeps it consistent with
        // hashCode below.
        return state == other.state && cached == other.cached && value == other.value
                && localPath.equals(other.localPath);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields with the multiply-by-31 scheme, so equal records hash
        // alike. Example: two records that differ only in value have hashes that differ by exactly
        // the difference of their values.
        return ((state.hashCode() * 31 + (cached ? 1 : 0)) * 31 + localPath.hashCode()) * 31 + value;
    }
}
