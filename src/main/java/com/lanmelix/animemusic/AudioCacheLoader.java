package com.lanmelix.animemusic;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. The
 * broadcasts carry FILENAME and MERGE_AND_DELETE back to AudioCacheService, which decides what to
 * do with the map.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        // Not foreground, unlike the saver and updater, so no notification is posted while
        // loading.
        super( "AudioCacheLoader", false );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String fileName = intent.getStringExtra( "com.lanmelix.animemusic.extra.FILENAME" );
        // This map has no delete listener. If the file holds more than defaultCacheSize entries,
        // the files of the oldest are deleted during the load and nothing reports it.
        AudioCacheMap cacheMap = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
        try
        {
            cacheMap.load( this, fileName );
            // Cancel is seen only after the whole file is read. A cancelled load registers
            // nothing.
            if ( cancelled )
            {
                broadcast( "com.lanmelix.animemusic.AudioCacheLoader.broadcast.CANCELLED", intent );
            }
            else
            {
                // Registered before LOADED goes out, so receivers of LOADED can already look the
                // map up by name.
                AudioCacheService.registerCacheMap( fileName, cacheMap );
                broadcast( "com.lanmelix.animemusic.AudioCacheLoader.broadcast.LOADED", intent );
            }
        }
        catch ( FileNotFoundException e )
        {
            // A missing file gets its own broadcast, separate from read and parse errors.
            broadcast( "com.lanmelix.animemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            broadcast( "com.lanmelix.animemusic.AudioCacheLoader.broadcast.ERROR", intent );
        }
    }
}
