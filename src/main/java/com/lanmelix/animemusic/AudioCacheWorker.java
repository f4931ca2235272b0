package com.lanmelix.animemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts. Each reports through local broadcasts that
 * carry the extras of the intent that started it, and work in flight when the service is
 * destroyed ends as CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService
{
    /**
     * Not the download notification's id, so a worker that stops does not remove that one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Written by onDestroy on the main thread and read by onHandleIntent on the worker thread.
     */
    protected volatile boolean cancelled;

    /**
     * True for the workers started with startForegroundService.
     */
    private final boolean foreground;

    AudioCacheWorker( String name, boolean foreground )
    {
        super( name );
        this.foreground = foreground;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // On the channel that AudioCacheService creates.
        if ( foreground )
        {
            // A service started with startForegroundService must call startForeground soon after,
            // or the system stops it with an error.
            startForeground( NOTIFICATION_ID, new NotificationCompat.Builder( this, "audio_cache" )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .build() );
        }
    }

    final void broadcast( String action, Intent intent )
    {
        Intent localIntent = new Intent( action );
        localIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // All extras are copied. Receivers get FILENAME plus whatever the worker put on the intent
        // before this call, such as FileDownloader's progress.
        localIntent.putExtras( intent );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( localIntent );
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy, so the running job sees it at its next check.
        cancelled = true;
        super.onDestroy();
    }
}
