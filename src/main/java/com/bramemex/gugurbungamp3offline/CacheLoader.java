package com.bramemex.gugurbungamp3offline;

/**
 * Something that keeps audio cache maps loaded: AudioCacheService.
 */
public interface CacheLoader {

    /**
     * Told about every change of a record in an AudioCacheMap.
     */
    interface AudioCacheListener {
        /**
         * @param key The key of the record that changed (the remote URI)
         * @param state The record's state after the change
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
