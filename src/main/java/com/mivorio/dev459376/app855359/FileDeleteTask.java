/*
 * Runs the deletions on the AsyncTask worker thread and hands the combined result to an optional
 * callback on the main thread.
 */
package com.mivorio.dev459376.app855359;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface ResultCallback
    {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; only a failed delete of an existing file clears
            // success, and the loop still goes on through the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
