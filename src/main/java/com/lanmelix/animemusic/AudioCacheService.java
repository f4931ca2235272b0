/*
 * Runs an Android service that keeps the active audio cache map, keyed by URL, and starts
 * downloads and deletions for it. Bound clients call it through a ServiceBinder, and other
 * components send it action intents that onStartCommand handles. The actual work is done by
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their result broadcasts
 * come back to four inner receivers registered in onCreate, which update item status and report
 * changes as local broadcasts. A pending-URL set and activeDownloadCount keep the service in the
 * foreground while downloads run, and the map is saved when the count drops to zero. A static
 * registry keyed by cache file name holds the maps the saver and loader work with.
 */
package com.lanmelix.animemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * URLs whose download this service has counted toward activeDownloadCount and not yet seen
     * finish. The set is null rather than empty when nothing is pending, so every removal site
     * resets it to null once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads still holding the foreground notification. It is raised in
     * startForegroundNotification and lowered by finish broadcasts, clamped at zero. On reaching
     * zero the map is saved if it changed, and the notification is removed.
     */
    private int activeDownloadCount;

    /**
     * Cache file that the active cacheMap belongs to; empty until selectCacheFile sets it.
     * enqueueDownload stamps it into each download intent so finish broadcasts can be matched
     * against it.
     */
    String currentFileName = "";
    /**
     * Cache file name waiting to be loaded once a running save settles; the saver receiver loads
     * and clears it on SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    /**
     * File the saver is writing now; startSaver drops a second request for the same name until a
     * saver broadcast naming it resets this to empty. Starts null, then set to empty in onCreate.
     */
    private String savingFileName;
    /**
     * File the loader is reading now; loadFile ignores a repeat request for this name until a
     * loader outcome or onDestroy resets it.
     */
    private String loadingFileName;

    /**
     * Turns deletions that AudioCacheMap performs itself into DELETED or ERROR broadcasts; it is
     * attached again to maps the service adopts in selectCacheFile and in the loader receiver.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted( String fromUri, String toPath, boolean success )
        {
            if ( success )
            {
                broadcastDeleted( fromUri, toPath );
            }
            else
            {
                // The message embeds the target path through the unable_to_delete_file string, and
                // the source URI goes as the FILE extra.
                broadcastErrorMessage( fromUri,
                        getString( R.string.unable_to_delete_file, toPath ) );
            }
        }
    };
    /**
     * deleteListener is declared above, so Java's textual initializer order guarantees it is set
     * when passed here. onCreate replaces this map if it is null or the shared EMPTY_MAP, and
     * onDestroy sets the field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( defaultCacheSize(), deleteListener );



    /**
     * One receiver per helper service; each is created and registered in onCreate only while its
     * field is null, then unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it outlives a single service instance and is reached through the public static
     * accessors; created lazily on the first registration with a non-empty name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Optional in-process listener, called after the local STATUS_CHANGE broadcast for each status
     * change.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Only one external listener is kept: a later call replaces it, and null removes it.
     */
    public final void setStatusListener( AudioCacheApi.StatusListener listener )
    {
        externalListener = listener;
    }

    /**
     * Attached to the active map. Each status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true until the next SAVED broadcast. It then sends STATUS_CHANGE with the
     * item key and the status name.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged( String fileName, CacheItem.Status status )
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lanmelix.animemusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status goes as its enum name, so a receiver rebuilds it with
            // CacheItem.Status.valueOf, as the SET_ITEM action does.
            intent.putExtra("com.lanmelix.animemusic.extra.STATUS", status.name());
            intent.putExtra("com.lanmelix.animemusic.extra.FILE", fileName);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

            if ( externalListener != null ) {
                externalListener.onStatusChanged( fileName, status );
            }
        }
    };

    /**
     * Wall-clock time of the last SAVED broadcast that matched savingFileName.
     */
    private long lastSaveTime;

    /**
     * Wall-clock time of the last status change or adopted load; both times start at 0, so before
     * any change hasUnsavedChanges is false.
     */
    private long lastChangeTime;
    /**
     * Returns null for a null or empty name, before the registry exists, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap( String fileName )
    {
        return ( fileName != null
                && fileName.length() > 0
                && cacheMaps != null )
                ? cacheMaps.get( fileName )
                : null;
    }

    /**
     * Registering null removes the entry, because ConcurrentHashMap rejects null values; a null or
     * empty name is ignored entirely.
     */
    public static void registerCacheMap( String fileName, AudioCacheMap cacheMap )
    {
        if ( fileName == null || fileName.length() <= 0 )
        {
            return;
        }

        if ( cacheMaps == null )
        {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if ( cacheMap != null )
        {
            cacheMaps.put( fileName, cacheMap );
        }
        else
        {
            cacheMaps.remove( fileName );
        }
    }

    private void saveIfChanged()
    {
        // Save only if changed since last save

        if ( hasUnsavedChanges() )
        {
            // startSaver itself skips an empty currentFileName and a save already running for that
            // name.
            startSaver( currentFileName, cacheMap );
        }
    }

    /**
     * Example: a status change at 5000 ms after a save at 4000 ms gives true; a SAVED at 6000 ms
     * makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Shares the ERROR action with broadcastError, which sends an empty FILE and no message, so
     * listeners see both forms under one action.
     */
    final void broadcastErrorMessage( String url, String message )
    {
        Intent errorMessageIntent = new Intent();
        errorMessageIntent.setAction(
                "com.lanmelix.animemusic.AudioCache.broadcast.ERROR" );
        errorMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorMessageIntent.putExtra(
                "com.lanmelix.animemusic.extra.ERROR_MESSAGE", message);
        errorMessageIntent.putExtra(
                "com.lanmelix.animemusic.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(errorMessageIntent);
    }

    /**
     * Reports a request skipped because the file is already on disk, with the same FROM_URI and
     * TO_PATH extras as DOWNLOADED.
     */
    private final void broadcastAlreadyInCache( String fromUri, String toPath )
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(
                "com.lanmelix.animemusic.AudioCache.broadcast.ALREADY_IN_CACHE" );
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(
                "com.lanmelix.animemusic.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra(
                "com.lanmelix.animemusic.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Adding a URI already in the set leaves the set unchanged, so duplicates collapse.
     */
    private void addPendingDownload( String uri ) {

        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add( uri );
    }

    /**
     * False when no set exists or the URI is null.
     */
    final boolean isPendingDownload( String uri )
    {
        return ( pendingDownloads != null
                && uri != null
                && pendingDownloads.contains( uri ) );
    }

    /**
     * The binder is built around this instance so bound clients can call the AudioCacheApi methods
     * directly.
     */
    @Override
    public IBinder onBind( Intent intent ) {
        return new ServiceBinder<>( this );
    }

    /**
     * Returns false when nothing can be done: no map, empty URL, storage unavailable, or the URL
     * not marked cached. True means the request was taken. The file deletion itself can still
     * fail, and that failure is reported only as an ERROR broadcast.
     */
    public final boolean deleteCachedFile( String url )
    {
        if ( cacheMap == null
                || url == null
                || url.length() <= 0
                || !StorageUtil.isStorageAvailable()
                || !cacheMap.isCached( url ) )
        {
            return false;
        }

        String path = cacheMap.getPath( url );
        // A cached entry without a path counts as done and leaves the map untouched.
        if ( path == null || path.length() <= 0 )
        {
            return true;
        }
        // The map is updated and DELETED is broadcast only from the task's callback after it
        // reports success, not when the task is started.
        final File file = new File( path );
        if ( file.exists() )
        {
            FileDeleteTask task = new FileDeleteTask(
                    new FileDeleteTask.DeleteResultListener()
            {
                @Override
                public final void onResult( boolean success )
                {
                    if ( success )
                    {
                        cacheMap.setCached( url, false );
                        cacheMap.setStatus( url, CacheItem.Status.READY );
                        broadcastDeleted( url, path );
                    }
                    else
                    {
                        broadcastErrorMessage( url,
                                getString( R.string.unable_to_delete_file,
                                        path ) );
                    }
                }
            });
            task.execute( path );
        }
        else
        {
            // A file already missing from disk is marked uncached and READY, and no broadcast is
            // sent.
            cacheMap.setCached( url, false );
            cacheMap.setStatus( url, CacheItem.Status.READY );
        }

        return true;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active. The accessors below
     * likewise return false or an empty string in that case.
     */
    public final CacheItem getItem( String url )
    {
        if ( cacheMap != null )
        {
            return cacheMap.getItem( url );
        }
        else
        {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem( String url )
    {
        if ( cacheMap != null )
        {
            return cacheMap.hasItem( url );
        }
        else
        {
            return false;
        }
    }

    public final boolean isCached( String url )
    {
        if ( cacheMap != null )
        {
            return cacheMap.isCached( url );
        }
        else
        {
            return false;
        }
    }

    public final String getCacheDirectory()
    {
        if ( cacheMap != null )
        {
            return cacheMap.getDirectory();
        }

        return "";
    }

    public final String getItemPath( String url )
    {
        if ( cacheMap != null )
        {
            return cacheMap.getPath( url );
        }

        return "";
    }

    public final String getItemFileName( String url )
    {
        if ( cacheMap != null )
        {
            return cacheMap.getFileName( url );
        }

        return "";
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean startDownload( String url )
    {
        return enqueueDownload( url, false, false, null );
    }

    /**
     * Returns true when the URL is already pending, already on disk, or its download was started.
     * Returns false for a missing map, an empty URL or unavailable storage. A cached entry whose
     * file has vanished falls through and is downloaded again.
     */
    public final boolean enqueueDownload( String url, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent )
    {
        // Checked before the map test, so a repeated request for a running download returns true
        // without starting a second one.
        if ( isPendingDownload( url ) )
        {
            return true;
        }

        if ( cacheMap == null || url == null || url.length() <= 0 )
        {
            return false;
        }

        // Only with overwrite false does an existing file stop the request; with overwrite true
        // the file is fetched again.
        if ( !overwrite && cacheMap.isCached( url ) )
        {
            String filePath = cacheMap.getPath( url );
            File file = new File( filePath );
            if ( file.exists() )
            {
                cacheMap.setStatus( url, CacheItem.Status.READY );
                broadcastAlreadyInCache( url, filePath );
                return true;
            }

        }

        if ( !StorageUtil.isStorageAvailable() )
        {
            return false;
        }
        // Setting QUEUED goes through the map's status listener, which sends STATUS_CHANGE and
        // stamps lastChangeTime.
        cacheMap.setStatus( url, CacheItem.Status.QUEUED );

        // mkdirs creates the cache directory and any missing parents, and does nothing when it
        // already exists.
        new File(cacheMap.getDirectory()).mkdirs();

        // The generated name is stored on the item before the intent is built, because TO_PATH is
        // read back through getPath.
        String fileName = cacheMap.createFileName( url );
        cacheMap.setFileName( url, fileName );

        Intent downloadIntent = new Intent( this, FileDownloader.class );
        downloadIntent.putExtra( "com.lanmelix.animemusic.extra.FROM_URI", url );
        downloadIntent.putExtra( "com.lanmelix.animemusic.extra.TO_PATH",
                cacheMap.getPath( url ) );
        downloadIntent.putExtra( "com.lanmelix.animemusic.extra.ACCEPT_HEADER",
                "audio/*" );
        downloadIntent.putExtra(
                "com.lanmelix.animemusic.extra.AUTOPLAY", autoplay );
        // The active cache file name travels with the download, so FileDownloaderReceiver can tell
        // whether a finish belongs to the map that was active at enqueue time.
        downloadIntent.putExtra(
                "com.lanmelix.animemusic.extra.AUDIO_CACHE_FILENAME",
                currentFileName );
        downloadIntent.putExtra(
                "com.lanmelix.animemusic.extra.TIMESTAMP",
                System.currentTimeMillis());
        if ( autoplayIntent != null )
        {
            downloadIntent.putExtra(
                    "com.lanmelix.animemusic.extra.AUTOPLAY_INTENT",
                    autoplayIntent );
        }
        downloadIntent.putExtra(
                "com.lanmelix.animemusic.extra.OVERWRITE", false );
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add( "text/html" );
        downloadIntent.putStringArrayListExtra(
                "com.lanmelix.animemusic.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes );
        // This raises activeDownloadCount and shows the foreground notification only for a download
        // that is started, so each count has a finish to release it.
        startForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );
        this.startService( downloadIntent );

        // Once added, later calls for this URL return true at the top until a finish broadcast
        // removes it.
        addPendingDownload( url );

        return true;
    }

    /**
     * Pass-throughs to the active map that do nothing when no map is set; the fileName parameter
     * here is the item key, the URL.
     */
    public final void setItemStatus( String fileName, CacheItem.Status status )
    {
        if ( cacheMap != null )
        {
            cacheMap.setStatus( fileName, status );
        }
    }

    public final void setItemCached( String fileName, boolean isCached )
    {
        if ( cacheMap != null )
        {
            cacheMap.setCached( fileName, isCached );
        }
    }

    public final void setItemProgress( String fileName, int progress )
    {
        if ( cacheMap != null )
        {
            cacheMap.setProgress( fileName, progress );
        }
    }

    public final void setItemProgressAndStatus( String fileName,
            int progress, CacheItem.Status status )
    {
        if ( cacheMap != null )
        {
            cacheMap.setProgressAndStatus( fileName, progress, status );
        }
    }

    /**
     * Constructor argument for each AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Registers the map in the static registry under the name, records savingFileName, then starts
     * AudioCacheSaver. A request for the name already being saved is dropped until a saver
     * broadcast resets savingFileName.
     */
    private void startSaver( String fileName, AudioCacheMap cacheMap )
    {
        if ( fileName != null && fileName.length() > 0
                && cacheMap != null && !fileName.equals( savingFileName ) )
        {
            Intent saveCacheIntent = new Intent( this,
                    AudioCacheSaver.class );
            registerCacheMap( fileName, cacheMap );
            saveCacheIntent.putExtra(
                    "com.lanmelix.animemusic.extra.FILENAME", fileName );
            savingFileName = fileName;
            // startForegroundService obliges the started service to call startForeground promptly
            // on Android 8.0 and later.
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    /**
     * Writes true under the key notfound_ plus the file name in this service's private
     * preferences; apply writes to disk asynchronously.
     */
    private static void markNotFound( Context context, String fileName )
    {
        if ( fileName != null && fileName.length() > 0 )
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if ( prefsEditor != null )
                {
                    prefsEditor.putBoolean(
                            "notfound_" + fileName, true );
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Each call uses the same notification id, so repeated calls replace one notification while
     * the counter climbs. For example, two enqueued downloads leave activeDownloadCount at 2 with
     * one notification shown.
     */
    private void startForegroundNotification( Notification notification ) {
        activeDownloadCount++;
        startForeground( R.id.audio_download_notification, notification );
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One builder on the audio_cache channel, created on first use and reused. Callers change it
     * with setContentText and setProgress before build, so a progress value stays on the builder
     * until it is set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
        }
        return notificationBuilder;
    }
    /**
     * Set in onCreate; every broadcast helper sends through it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Generic error with an empty FILE extra and no message, used when there is no specific
     * description.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.lanmelix.animemusic.AudioCache.broadcast.ERROR" );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.lanmelix.animemusic.extra.FILE", "" );
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Uses the FILENAME extra rather than FILE, because it names a cache file, not an item.
     */
    final void broadcastCancelled( String fileName ) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(
                "com.lanmelix.animemusic.AudioCache.broadcast.CANCELLED" );
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(
                "com.lanmelix.animemusic.extra.FILENAME", fileName );
        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sent on both deletion paths: map-initiated deletions through deleteListener and the task
     * callback in deleteCachedFile.
     */
    final void broadcastDeleted( String fromUri, String toPath )
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(
                "com.lanmelix.animemusic.AudioCache.broadcast.DELETED" );
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(
                "com.lanmelix.animemusic.extra.FROM_URI", fromUri);
        deletedIntent.putExtra(
                "com.lanmelix.animemusic.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Saves the active map under the given name, which can differ from currentFileName.
     */
    final void saveFile( String fileName )
    {
        startSaver( fileName, cacheMap );
    }

    /**
     * Starts AudioCacheLoader with a plain startService unless that same name is already loading.
     */
    final void loadFile( String fileName )
    {
        if ( fileName != null && fileName.length() > 0
                && !fileName.equals( loadingFileName ) )
        {
            Intent loadCacheIntent = new Intent( this,
                    AudioCacheLoader.class );
            loadCacheIntent.putExtra(
                    "com.lanmelix.animemusic.extra.FILENAME", fileName );
            loadingFileName = fileName;
            startService(loadCacheIntent);

            // A pending load for this name is now under way, so it is no longer pending.
            if ( fileName.equals( pendingFileName ) )
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Makes the named file's map the active one. With no registered map, it creates and registers
     * an empty map and starts loading the file; the LOADED broadcast later re-enters here. With a
     * registered map, it attaches this service's listeners and, when merge is true, folds the
     * previous active map into it.
     */
    final void selectCacheFile( String fileName, boolean merge )
    {
        // This local shadows the field; this.cacheMap is the active map throughout.
        AudioCacheMap cacheMap = getCacheMap( fileName );
        if ( cacheMap == null )
        {
            this.cacheMap = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(), deleteListener );
            this.cacheMap.statusListener = statusListener;
            registerCacheMap( fileName, this.cacheMap );
            loadFile( fileName );
        }
        else
        {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself.
            if ( merge && this.cacheMap != null && cacheMap != this.cacheMap )
            {
                cacheMap.merge( this.cacheMap );
            }
            this.cacheMap = cacheMap;
        }

        // Set after the switch, so a later LOADED broadcast for this name matches currentFileName
        // and gets adopted.
        currentFileName = fileName;
    }

    final void broadcastLoaded( String fileName )
    {
        Intent loadIntent = new Intent();
        loadIntent.setAction(
                "com.lanmelix.animemusic.AudioCache.broadcast.LOADED" );
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(
                "com.lanmelix.animemusic.extra.FILENAME", fileName );
        this.localBroadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Used by the updater receiver; FileDownloaderReceiver builds its DOWNLOADED broadcast inline
     * with the same action and extras.
     */
    final void broadcastDownloaded( String fromUri, String toPath )
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(
                "com.lanmelix.animemusic.AudioCache.broadcast.DOWNLOADED" );
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(
                "com.lanmelix.animemusic.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra(
                "com.lanmelix.animemusic.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sets up the broadcast manager and notification channel first, since every broadcast helper
     * and the foreground notification depend on them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        // Notification channels exist only from Android 8.0 (API 26); on earlier versions the
        // builder's channel id is ignored.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW );

            // Low importance, hidden on the lock screen, and no badge, lights or vibration keep
            // the download notification quiet.
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );

            notificationManager.createNotificationChannel( channel );
        }

        // Replaces the shared EMPTY_MAP so this service does not attach its listener to that
        // shared instance.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP )
        {
            cacheMap = new AudioCacheMap( AudioCacheService.defaultCacheSize(),
                    deleteListener );
        }

        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if ( downloaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanmelix.animemusic.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(downloaderReceiver,
                    intentFilter);
        }

        if ( saverReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanmelix.animemusic.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(saverReceiver,
                    intentFilter);
            // Reset together with registration, so a name left from an earlier lifetime cannot
            // block startSaver.
            savingFileName = "";
        }

        if ( loaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanmelix.animemusic.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(loaderReceiver,
                    intentFilter);
            loadingFileName = "";
        }

        if ( updaterReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction(
                    "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(updaterReceiver,
                    intentFilter );
        }
    }

    /**
     * Dispatches on the intent action; the START action only brings the service up. The other
     * branches call the same methods bound clients use. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        String action = intent.getAction();

        if ( action.equals( "com.lanmelix.animemusic.AudioCache.action.START" ) )
        {
        }
        else if ( action.equals(
                "com.lanmelix.animemusic.AudioCache.action.SAVE_CACHE" ) )
        {
            String fileName = intent.getStringExtra(
                    "com.lanmelix.animemusic.extra.FILENAME" );
            // An empty FILENAME falls back to the active cache file; if both are empty, startSaver
            // ignores the request.
            if ( ( fileName == null || fileName.length() == 0 )
                    && ( currentFileName != null && currentFileName.length() > 0 ) )
            {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED, the save runs only when a change came after the last SAVED;
            // without it, the save is always attempted.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.lanmelix.animemusic.extra.ONLY_IF_CHANGED", false );
            if ( !onlyIfChanged || hasUnsavedChanges() )
            {
                saveFile( fileName );
            }
        }
        else if ( action.equals(
                "com.lanmelix.animemusic.AudioCache.action.LOAD_CACHE" ) )
        {
            String fileName = intent.getStringExtra(
                    "com.lanmelix.animemusic.extra.FILENAME" );
            // Same fallback as for saving; loadFile ignores an empty name.
            if ( ( fileName == null || fileName.length() == 0 )
                && ( currentFileName != null && currentFileName.length() > 0 ) )
            {
                fileName = currentFileName;
            }

            loadFile( fileName );
        }
        else if ( action.equals(
                "com.lanmelix.animemusic.AudioCache.action.SET_ITEM" ) )
        {
            // STATUS must hold an exact CacheItem.Status name, as sent in STATUS_CHANGE. valueOf
            // throws IllegalArgumentException for any other string, and NullPointerException when
            // the extra is missing.
            setItemStatus( intent.getStringExtra( "com.lanmelix.animemusic.extra.FILE" ),
                    CacheItem.Status.valueOf( intent.getStringExtra(
                            "com.lanmelix.animemusic.extra.STATUS" ) ) );
        }
        else if ( action.equals(
                "com.lanmelix.animemusic.AudioCache.action.DOWNLOAD" ) )
        {
            String uri = intent.getStringExtra(
                    "com.lanmelix.animemusic.extra.FROM_URI" );

            boolean overwrite = intent.getBooleanExtra(
                    "com.lanmelix.animemusic.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra(
                    "com.lanmelix.animemusic.extra.AUTOPLAY", false );

            PendingIntent autoplayIntent =
                    intent.getParcelableExtra( "com.lanmelix.animemusic.extra.AUTOPLAY_INTENT" );

            // The boolean result is not returned to the sender of the intent.
            enqueueDownload( uri, overwrite, autoplay, autoplayIntent );
        }
        else if ( action.equals(
                "com.lanmelix.animemusic.AudioCache.action.DELETE" ) )
        {
            String uri = intent.getStringExtra(
                    "com.lanmelix.animemusic.extra.FROM_URI" );

            deleteCachedFile( uri );
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    /**
     * Unregisters all four receivers first so no late broadcast reaches the service while it is
     * being torn down. It then saves, while cacheMap and currentFileName are still set. Only after
     * that does it detach the listeners and drop the map.
     */
    @Override
    public void onDestroy()
    {
        if ( downloaderReceiver != null )
        {
            this.localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if ( saverReceiver != null )
        {
            this.localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFileName = "";
        }

        if ( loaderReceiver != null )
        {
            this.localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFileName = "";
        }

        if ( updaterReceiver != null )
        {
            this.localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // savingFileName was reset to empty just above, so a save still running for the same name
        // does not block this final one.
        saveIfChanged();

        // Detaching the listeners stops a map still held in the static registry from calling back
        // into this destroyed service.
        if ( cacheMap != null )
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind( Intent intent )
    {
        return true;
    }

    /**
     * Only broadcasts naming the file in savingFileName count. Each one resets savingFileName and
     * then starts the load waiting in pendingFileName, so that load starts only after the running
     * save settles.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.lanmelix.animemusic.AudioCacheSaver.broadcast.SAVED".equals( action ) )
            {
                String fileName = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FILENAME" );
                if ( fileName != null
                    && fileName.equals( savingFileName ) )
                {
                    // Only success advances lastSaveTime; a cancelled or failed save leaves
                    // hasUnsavedChanges unchanged.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                            "com.lanmelix.animemusic.AudioCache.broadcast.SAVED" );
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "com.lanmelix.animemusic.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Reset so startSaver accepts this name again.
                    savingFileName = "";

                    if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }

                }
            }
            else if ( "com.lanmelix.animemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
            {
                String fileName = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FILENAME" );
                if ( fileName != null
                    && fileName.equals( savingFileName ) )
                {
                    broadcastCancelled( fileName );
                    savingFileName = "";

                    if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            else if ( "com.lanmelix.animemusic.AudioCacheSaver.broadcast.ERROR".equals(action) )
            {
                String fileName = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FILENAME" );
                if ( fileName != null
                        && fileName.equals( savingFileName ) )
                {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes in two modes. With MERGE_AND_DELETE, the loaded file is a side
     * cache: it is folded into the active cache and then deleted. Otherwise a LOADED result is
     * adopted only when it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.lanmelix.animemusic.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                String fileName = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FILENAME" );
                if ( fileName != null && fileName.length() > 0 ) {
                    if ( intent.getBooleanExtra(
                            "com.lanmelix.animemusic.extra.MERGE_AND_DELETE", false) ) {
                        // A merge-and-delete result for the active file itself is skipped, as the
                        // steps below would otherwise delete the active cache file.
                        if ( !fileName.equals( currentFileName ) ) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap( fileName );
                            if ( cacheMap != null ) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if ( cacheMap != AudioCacheService.this.cacheMap
                                        && AudioCacheService.this.cacheMap != null ) {
                                    // The active map's entries are merged into the loaded map.
                                    // That map then becomes active and is registered under the
                                    // active file name, so the next save writes the combined
                                    // entries there.
                                    cacheMap.merge( AudioCacheService.this.cacheMap );
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                AudioCacheService.registerCacheMap( AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap );

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the side file is deleted in the background, and
                                // the result is ignored.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // Do nothing here
                                                }
                                            });
                                    task.execute(path);
                                }
                                // Flags the side file as not found and removes its registry entry,
                                // so it is not looked up again under its own name.
                                markNotFound(AudioCacheService.this, fileName);

                                if ( AudioCacheService.cacheMaps != null ) {
                                    AudioCacheService.cacheMaps.remove( fileName );
                                }

                                // Stamping lastChangeTime makes the merged entries an unsaved
                                // change, so a conditional save or onDestroy writes them.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }

                        // Returns here even when nothing was merged, so a merge-and-delete LOADED
                        // never reaches selectCacheFile.
                        return;
                    }

                    // A plain load is adopted only if its file is still the active one.
                    if ( fileName.equals( currentFileName ) ) {
                        // With merge true, selectCacheFile folds the map active during loading
                        // into the registered one when they differ, so statuses set in the
                        // meantime are kept.
                        selectCacheFile( fileName, true );

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.lanmelix.animemusic.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action) )
            {
                String fileName = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FILENAME" );

                // Only a broadcast for the name being loaded is reported; others are ignored.
                if ( fileName != null && fileName.equals( loadingFileName ) ) {
                    broadcastCancelled( fileName );
                    loadingFileName = "";
                }
            }
            else if ( "com.lanmelix.animemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action) )
            {
                String fileName = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FILENAME" );
                // For a side file, a missing file is only flagged as not found, and no error is
                // broadcast.
                if (intent.getBooleanExtra(
                        "com.lanmelix.animemusic.extra.MERGE_AND_DELETE", false) ) {
                    markNotFound( AudioCacheService.this, fileName );
                }
                else if ( fileName != null && fileName.equals( loadingFileName ) )
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ( "com.lanmelix.animemusic.AudioCacheLoader.broadcast.ERROR".equals(action) )
            {
                String fileName = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FILENAME" );

                // Errors for side files produce no broadcast and leave loadingFileName as it is.
                if (intent.getBooleanExtra(
                        "com.lanmelix.animemusic.extra.MERGE_AND_DELETE", false) ) {
                    return;
                }

                if ( fileName != null && fileName.equals( loadingFileName ) )
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Relays downloader broadcasts for the active map. A broadcast is handled when it carries the
     * active cache file name or its URL is already an item of the active map. DOWNLOADED,
     * CANCELLED and ERROR also release one count when the download belonged to the current file or
     * was pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra(
                    "com.lanmelix.animemusic.extra.AUDIO_CACHE_FILENAME" );
            // Compares the name stamped at enqueue time, so a download started before a switch of
            // cache files no longer counts as current.
            boolean isCurrentFile = cacheFileName != null
                    && cacheFileName.equals( currentFileName );

            if ( "com.lanmelix.animemusic.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action) )
            {
                String uri = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FROM_URI" );
                // Reads cacheMap without a null check; onCreate sets it, and onDestroy unregisters
                // this receiver before nulling it.
                if ( uri != null && uri.length() > 0
                        && ( isCurrentFile
                        || cacheMap.hasItem( uri ) ) )
                {
                    String path = intent.getStringExtra(
                            "com.lanmelix.animemusic.extra.TO_PATH" );

                    cacheMap.setStatus( uri, CacheItem.Status.DOWNLOADING );

                    // Downloads started elsewhere also become pending here once they report
                    // DOWNLOADING, and are counted like an enqueued one.
                    if ( !isPendingDownload( uri ) ) {
                        startForegroundNotification(
                                getNotificationBuilder().setContentText( "" ).build() );
                    }
                    // Adding after the check means a second DOWNLOADING for the same URL does not
                    // raise the count again.
                    addPendingDownload( uri );

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                            "com.lanmelix.animemusic.AudioCache.broadcast.DOWNLOADING" );
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                            "com.lanmelix.animemusic.extra.FROM_URI", uri);
                    downloadingIntent.putExtra(
                            "com.lanmelix.animemusic.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(
                            downloadingIntent);
                }
            }
            else if ( "com.lanmelix.animemusic.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action) )
            {
                String uri = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0
                    && ( isCurrentFile || cacheMap.hasItem( uri ) ) )
                {
                    String path = intent.getStringExtra(
                            "com.lanmelix.animemusic.extra.TO_PATH" );
                    // Marked cached before the DOWNLOADED status is set, so listeners reacting to
                    // the status change see the item as cached.
                    cacheMap.setCached( uri, true );
                    cacheMap.setStatus( uri, CacheItem.Status.DOWNLOADED );

                    boolean autoPlay = intent.getBooleanExtra(
                            "com.lanmelix.animemusic.extra.AUTOPLAY", false );
                    // The autoplay PendingIntent fires once the file is reported on disk; a
                    // cancelled PendingIntent is ignored.
                    if ( autoPlay )
                    {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.lanmelix.animemusic.extra.AUTOPLAY_INTENT" );
                        if ( autoplayIntent != null )
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch ( PendingIntent.CanceledException ce )
                            {
                            }
                        }
                    }

                    // Computed before the URL leaves the set, because isPendingDownload would be
                    // false afterwards.
                    boolean countedAsPending = isCurrentFile
                            || isPendingDownload( uri );
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( uri );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction(
                            "com.lanmelix.animemusic.AudioCache.broadcast.DOWNLOADED" );
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra(
                            "com.lanmelix.animemusic.extra.FROM_URI", uri);
                    downloadedIntent.putExtra(
                            "com.lanmelix.animemusic.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(
                            downloadedIntent);

                    // Example: with two downloads counted, the first finish leaves the count at 1
                    // and the notification up. The second brings it to 0, starts a save if
                    // anything changed, and removes the notification.
                    if ( countedAsPending ) {
                        activeDownloadCount--;
                        if ( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Stop notifications
                            stopForeground( true );
                        }
                    }
                }

                // A download stamped with another cache file is written into that file by
                // AudioCacheUpdater. This runs even when the block above already updated the
                // active map because the URL was also one of its items.
                if ( !isCurrentFile )
                {
                    String path = intent.getStringExtra(
                            "com.lanmelix.animemusic.extra.TO_PATH" );

                    if ( cacheFileName != null
                            && !cacheFileName.isEmpty()
                            && uri != null
                            && !uri.isEmpty()
                            && path != null
                            && !path.isEmpty() )
                    {
                        Intent updateCacheMapIntent = new Intent("com.lanmelix.animemusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras are copied first, so the three put afterwards
                        // replace any same-named values.
                        updateCacheMapIntent.putExtras(intent.getExtras());
                        updateCacheMapIntent.putExtra("com.lanmelix.animemusic.extra.AUDIO_CACHE_FILENAME",
                                cacheFileName);
                        updateCacheMapIntent.putExtra("com.lanmelix.animemusic.extra.KEY",
                                uri);
                        updateCacheMapIntent.putExtra("com.lanmelix.animemusic.extra.PATH",
                                path);

                        ContextCompat.startForegroundService( AudioCacheService.this, updateCacheMapIntent);
                    }
                }
            }
            else if ( "com.lanmelix.animemusic.FileDownloader.broadcast.PROGRESS"
                    .equals(action) )
            {
                String uri = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0
                        && ( isCurrentFile
                        || cacheMap.hasItem( uri ) ) )
                {
                    long progress = intent.getLongExtra(
                            "com.lanmelix.animemusic.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra(
                            "com.lanmelix.animemusic.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(
                            "com.lanmelix.animemusic.extra.TO_PATH" );
                    String tickerText = "";
                    if ( path != null ) {
                        // Shows only the last path segment; for example, /cache/song.mp3 gives
                        // song.mp3. A backslash is tried only when no slash exists, and a path
                        // with neither is shown whole.
                        int index = path.lastIndexOf( '/' );
                        if ( index < 0 ) {
                            index = path.lastIndexOf( '\\' );
                        }
                        if ( index >= 0 ) {
                            tickerText = path.substring( index + 1 );
                        }
                        else {
                            tickerText = path;
                        }
                    }
                    // setProgress takes ints, so the byte counts are cast. A missing TOTAL_BYTES
                    // defaults to 0, which gives a zero maximum.
                    Notification downloadNotification = getNotificationBuilder()
                            .setContentText( tickerText )
                            .setProgress( (int) total, (int) progress, false )
                            .build();

                    // Notifying with the foreground id replaces the notification shown by
                    // startForeground in place.
                    notificationManager.notify( R.id.audio_download_notification, downloadNotification );
                }
            }
            else if ( "com.lanmelix.animemusic.FileDownloader.broadcast.CANCELLED"
                    .equals(action) )
            {
                String uri = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0
                        && ( isCurrentFile
                        || cacheMap.hasItem( uri ) ) )
                {
                    // Released like DOWNLOADED, but the only report is the CANCELLED status change
                    // sent through the map listener.
                    cacheMap.setStatus( uri, CacheItem.Status.CANCELLED );

                    boolean countedAsPending = isCurrentFile
                            || isPendingDownload( uri );

                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( uri );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    if ( countedAsPending ) {
                        activeDownloadCount--;
                        if ( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Stop notifications
                            stopForeground( true );
                        }
                    }
                }
            }
            else if ( "com.lanmelix.animemusic.FileDownloader.broadcast.ERROR".equals(action) )
            {
                String uri = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0
                        && ( isCurrentFile
                        || cacheMap.hasItem( uri ) ) )
                {
                    // A description from the downloader is forwarded with the URL; without one,
                    // the generic error is sent.
                    cacheMap.setStatus( uri, CacheItem.Status.ERROR );

                    String errorDesc = intent.getStringExtra(
                            "com.lanmelix.animemusic.extra.ERROR_MESSAGE" );

                    if ( errorDesc != null && errorDesc.length() > 0 )
                    {
                        broadcastErrorMessage( uri, errorDesc );
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean countedAsPending = isCurrentFile
                            || isPendingDownload( uri );

                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( uri );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    if ( countedAsPending ) {
                        activeDownloadCount--;
                        if ( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Stop notifications
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of writing a download into a cache file other than the active one, as
     * started from FileDownloaderReceiver. Only a URL still in pendingDownloads releases a count
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.SAVED".equals(action) )
            {
                String uri = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.KEY" );

                if (uri != null && uri.length() > 0 )
                {
                    String path = intent.getStringExtra(
                            "com.lanmelix.animemusic.extra.PATH" );

                    // Autoplay fires here for downloads stamped with another cache file, after the
                    // updater has recorded them.
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.lanmelix.animemusic.extra.AUTOPLAY", false );
                    if ( autoPlay )
                    {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.lanmelix.animemusic.extra.AUTOPLAY_INTENT" );
                        if ( autoplayIntent != null )
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch ( PendingIntent.CanceledException ce )
                            {
                            }
                        }
                    }

                    // A download whose URL is not an item of the active map skips the release in
                    // FileDownloaderReceiver and stays pending. Its count is released here, after
                    // DOWNLOADED is broadcast.
                    if ( isPendingDownload( uri ) ) {
                        pendingDownloads.remove( uri );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded( uri, path );

                        activeDownloadCount--;
                        if ( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Stop notifications
                            stopForeground( true );
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ( "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
            {
                String uri = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.KEY" );

                if (uri != null && uri.length() > 0 )
                {
                    // Cancel and error release only a pending count; no status is set and nothing
                    // is broadcast for them here.
                    if ( isPendingDownload( uri ) ) {
                        pendingDownloads.remove( uri );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if ( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Stop notifications
                            stopForeground( true );
                        }
                    }
                }
            }
            else if ( "com.lanmelix.animemusic.AudioCacheUpdater.broadcast.ERROR".equals(action) )
            {
                String uri = intent.getStringExtra(
                        "com.lanmelix.animemusic.extra.KEY" );

                if (uri != null && uri.length() > 0 )
                {
                    if ( isPendingDownload( uri ) ) {
                        pendingDownloads.remove( uri );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if ( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Stop notifications
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }
}
