package com.bramemex.gugurbungamp3offline;

/**
 * Receives the file tags of an asset or remote track, on the UI thread.
 */
interface MetadataListener {

    /**
     * info is null when the file's tags could not be read.
     */
    void onMetadataLoaded(TrackInfo info);
}
