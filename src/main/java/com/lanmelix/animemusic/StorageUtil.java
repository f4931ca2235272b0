package com.lanmelix.animemusic;

import android.os.Environment;

public class StorageUtil
{
    /**
     * True when external storage, where the audio cache lives, is mounted for reading and writing.
     */
    public static boolean isStorageAvailable()
    {
        // A read-only mount reports a different state, so it gives false.
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
}
