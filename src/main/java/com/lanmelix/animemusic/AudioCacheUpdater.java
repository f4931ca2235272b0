package com.lanmelix.animemusic;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: SET_DOWNLOADED marks KEY
 * cached and DOWNLOADED, with the file name of PATH, in the map of AUDIO_CACHE_FILENAME and
 * writes that file.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    private static final String ACTION_SET_DOWNLOADED =
            "com.lanmelix.animemusic.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater", true );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Any other action is dropped with no broadcast.
        if ( !ACTION_SET_DOWNLOADED.equals( intent.getAction() ) )
        {
            return;
        }

        String fileName = intent.getStringExtra(
                "com.lanmelix.animemusic.extra.AUDIO_CACHE_FILENAME" );
        String key = intent.getStringExtra( "com.lanmelix.animemusic.extra.KEY" );
        String path = intent.getStringExtra( "com.lanmelix.animemusic.extra.PATH" );
        try
        {
            // The registered map holds changes that may not be in the file yet.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap( fileName );
            if ( cacheMap == null )
            {
                // A missing file throws FileNotFoundException, which is an IOException. It ends as
                // ERROR and no file is created.
                cacheMap = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
                cacheMap.load( this, fileName );
            }
            // Checked once, after loading and before any change. A cancel after this point is not
            // seen and the save runs to the end.
            if ( cancelled )
            {
                broadcast( "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.CANCELLED", intent );
                return;
            }
            // These are three separately locked steps, so another thread may see the entry cached
            // before its file name is set. Status goes last, so a registered map's listener hears
            // DOWNLOADED only after both are set.
            cacheMap.setCached( key, true );
            // Only the name is kept; getPath joins it to the cache directory.
            cacheMap.setFileName( key, new File( path ).getName() );
            cacheMap.setStatus( key, CacheItem.Status.DOWNLOADED );
            cacheMap.save( this, fileName );
            broadcast( "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.SAVED", intent );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            broadcast( "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.ERROR", intent );
        }
    }
}
