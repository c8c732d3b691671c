/*
 * Deletes the file at the first path argument on AsyncTask's background thread. The result of
 * File.delete is passed to the callback on the main thread.
 */
package com.quavanor.rita;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. The result is false if the file is missing or cannot be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null; the result is then dropped.
        if (callback != null) callback.onResult(success);
    }
}
