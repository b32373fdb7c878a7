/*
 * Reads the artist, album and year tags once from a MediaMetadataRetriever whose data source is
 * already set, and keeps each in a final field.
 */
package com.bramemex.gugurbungamp3offline;

import android.media.MediaMetadataRetriever;

/**
 * The file tags of a track. A missing tag is "".
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags of the retriever's data source.
     */
    TrackInfo(final MediaMetadataRetriever retriever) {
        // The constructor never releases the retriever, so freeing it stays with the caller.
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        // extractMetadata returns null for an absent key.
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
