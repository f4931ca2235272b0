/*
 * Saves the cache map registered under the intent's FILENAME extra to the app's private file of
 * that name, then reports SAVED, CANCELLED or ERROR by local broadcast. It runs as a foreground
 * worker, and a name with no registered map is reported as ERROR, like a failed write.
 */
package com.lanmelix.animemusic;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver()
    {
        super( "AudioCacheSaver", true );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String fileName = intent.getStringExtra( "com.lanmelix.animemusic.extra.FILENAME" );
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap( fileName );
        try
        {
            // A worker already being destroyed writes nothing, because cancellation is checked
            // before the map is looked at.
            if ( cancelled )
            {
                broadcast( "com.lanmelix.animemusic.AudioCacheSaver.broadcast.CANCELLED", intent );
                return;
            }
            if ( cacheMap == null )
            {
                throw new IOException( "No cache map " + fileName );
            }
            cacheMap.save( this, fileName );
            broadcast( "com.lanmelix.animemusic.AudioCacheSaver.broadcast.SAVED", intent );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            broadcast( "com.lanmelix.animemusic.AudioCacheSaver.broadcast.ERROR", intent );
        }
    }
}
