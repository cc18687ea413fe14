/*
 * Deletes the given paths on a background thread, then hands the callback, on the main thread,
 * true only when every path is gone afterwards.
 */
package com.dranelix.LaguSeventeenOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as gone; a failed delete makes the result false, yet the
            // loop still tries every remaining path.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
