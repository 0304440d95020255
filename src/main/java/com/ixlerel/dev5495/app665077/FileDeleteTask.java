/*
 * An AsyncTask that deletes paths[0] in the background and passes the outcome to its callback on
 * the main thread.
 */
package com.ixlerel.dev5495.app665077;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // delete() returns false for a file that was already missing, so !exists() counts that
        // case as success too.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
