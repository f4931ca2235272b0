package com.lanmelix.animemusic;

import android.app.PendingIntent;

/**
 * What bound clients of AudioCacheService may call.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        /**
         * AudioCacheMap calls this with the entry's key, on the thread that changed the status and
         * after the map's lock is released.
         */
        void onStatusChanged( String fileName, CacheItem.Status status );
    }

    boolean deleteCachedFile( String url );

    CacheItem getItem( String url );

    boolean hasItem( String url );

    boolean isCached( String url );

    String getCacheDirectory();

    String getItemPath( String url );

    String getItemFileName( String url );

    boolean startDownload( String url );

    boolean enqueueDownload( String url, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent );

    void setItemStatus( String fileName, CacheItem.Status status );

    void setItemCached( String fileName, boolean isCached );

    void setItemProgress( String fileName, int progress );

    void setItemProgressAndStatus( String fileName, int progress, CacheItem.Status status );

    /**
     * The listener is called on each status change of the active map, after the STATUS_CHANGE
     * broadcast.
     */
    void setStatusListener( StatusListener listener );
}
