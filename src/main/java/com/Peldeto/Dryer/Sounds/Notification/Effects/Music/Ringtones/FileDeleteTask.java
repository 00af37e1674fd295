/*
 * Deletes files on an AsyncTask worker thread and reports one overall result through
 * DeleteCallback on the main thread.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and answers on the main thread. Success means none
 * of the files is left, so a file that was already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for(String path : paths) {
            File file = new File(path);
            // Every path is tried even after a failure; a single file that exists but cannot be
            // deleted makes the result false.
            if(file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result counts as failure; with a null callback nothing is reported.
        if(callback != null)
            callback.onResult(result != null && result);
    }
}
