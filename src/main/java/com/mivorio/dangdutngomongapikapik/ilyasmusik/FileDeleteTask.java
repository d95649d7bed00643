package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success. A single file still on disk
        // afterwards makes the whole result false, even if the others were removed.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Without a listener the result is dropped; the deletions still happened.
        if (listener != null) {
            listener.onFileDeleted(success);
        }
    }
}
