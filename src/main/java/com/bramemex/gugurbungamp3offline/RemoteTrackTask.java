/*
 * Reads a track's tags on the task's background thread from the first uri passed to execute, and
 * hands the TrackInfo to a callback. The result is null when the retriever fails. Each constructor
 * sets exactly one of onDone and listener, and onPostExecute chooses by testing onDone first.
 */
package com.bramemex.gugurbungamp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri.
 */
final class RemoteTrackTask extends TrackInfoTask<String, TrackInfo> {

    private final OnTrackInfoTaskDone onDone;
    private final MetadataListener listener;

    RemoteTrackTask(final OnTrackInfoTaskDone onDone) {
        this.onDone = onDone;
        this.listener = null;
    }

    RemoteTrackTask(final MetadataListener listener) {
        this.onDone = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that reads http(s) sources.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on both paths, after TrackInfo's constructor has returned.
            release(retriever);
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
