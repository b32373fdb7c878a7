/*
 * Runs File.delete for each given path in AsyncTask's background step, then passes the combined
 * result to the callback in onPostExecute.
 */
package com.bramemex.gugurbungamp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports on the main thread whether every one of them
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread once the files are deleted.
     */
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        // Keeps going after a failure so every path is tried. A single failed delete, including a
        // path that does not exist, makes the whole result false, and with no paths the result is
        // true.
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
