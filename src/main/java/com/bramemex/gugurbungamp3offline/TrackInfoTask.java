/*
 * Base for background lookups of track details. Subclasses pick the parameter and result types and
 * report through OnTrackInfoTaskDone. The static release frees a retriever, and a failing release
 * is only printed, never passed on.
 */
package com.bramemex.gugurbungamp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups, so one field holds, and can cancel, whichever lookup runs. A
 * cancelled lookup calls none of its callbacks: AsyncTask then skips onPostExecute.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Called on the UI thread when a lookup ends. html is the status page read for a live stream,
     * null when none was read and for a file's tags.
     */
    interface OnTrackInfoTaskDone {
        void onTrackInfoTaskDone(String html);
    }

    /**
     * Frees the retriever's native resources once the tags are read.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException here; catching it means ending a lookup
            // never fails on freeing the retriever.
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
