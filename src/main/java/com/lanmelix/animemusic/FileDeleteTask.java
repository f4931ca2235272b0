package com.lanmelix.animemusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult( boolean success );
    }

    private final DeleteResultListener listener;

    public FileDeleteTask( DeleteResultListener listener )
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        // Uses only the first path, so execute needs at least one. Returns false when the file is
        // missing or the delete fails.
        return new File( paths[0] ).delete();
    }

    @Override
    protected void onPostExecute( Boolean success )
    {
        // Runs on the main thread.
        listener.onResult( success );
    }
}
