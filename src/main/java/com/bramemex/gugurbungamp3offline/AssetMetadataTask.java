/*
 * Runs a MediaMetadataRetriever over one bundled asset in doInBackground and hands the result to
 * onPostExecute. The constructor sets exactly one of the two callbacks, and onPostExecute calls
 * whichever one it is. On every path the finally block releases the retriever and closes the
 * descriptor, whether or not the read worked.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its file descriptor, which the task closes.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final OnTrackInfoTaskDone onDone;
    private final MetadataListener listener;

    AssetMetadataTask(final OnTrackInfoTaskDone onDone) {
        this.onDone = onDone;
        this.listener = null;
    }

    AssetMetadataTask(final MetadataListener listener) {
        this.onDone = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes inside the larger file the
            // descriptor belongs to, so the retriever reads only that asset.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            e.printStackTrace();
            return null;
        }
        finally {
            release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        if (onDone != null) {
            onDone.onTrackInfoTaskDone(null);
        }
        else {
            listener.onMetadataLoaded(info);
        }
    }
}
