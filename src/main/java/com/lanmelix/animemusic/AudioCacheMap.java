package com.lanmelix.animemusic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by URL. Past its capacity the least recently used entry is dropped and its
 * file deleted. The worker services use maps from their own threads, so every access holds the
 * map's lock.
 */
public class AudioCacheMap
{
    /**
     * Called with the evicted entry's key while the map's lock is held, on the thread whose put
     * caused the eviction. success is the result of File.delete. Files that are already gone are
     * not reported.
     */
    public interface DeleteListener
    {
        void onFileDeleted( String fromUri, String toPath, boolean success );
    }

    /**
     * Shared map that holds nothing; it is never made the active map.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap( 0, null );

    /**
     * Read once per notification, so it can be set or cleared from another thread without taking
     * the lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * With capacity 0 each new entry is dropped as soon as it is added. The map stays empty and
     * item() hands back an entry that is no longer in it, so EMPTY_MAP keeps nothing.
     */
    public AudioCacheMap( final int capacity, DeleteListener deleteListener )
    {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true )
        {
            @Override
            protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest )
            {
                // Runs after each insert. For example, with capacity 2, adding a third URL drops
                // whichever of the three was used least recently.
                if ( size() <= capacity )
                {
                    return false;
                }
                // The file is deleted before the entry is removed. An entry without a file name
                // deletes nothing.
                deleteFile( eldest.getKey(), eldest.getValue().fileName );
                return true;
            }
        };
    }

    private void deleteFile( String key, String fileName )
    {
        File file = fileName != null ? new File( getDirectory(), fileName ) : null;
        if ( file != null && file.exists() )
        {
            boolean success = file.delete();
            // Read once, so a listener cleared from another thread cannot turn null between the
            // check and the call.
            DeleteListener listener = deleteListener;
            if ( listener != null )
            {
                listener.onFileDeleted( key, file.getPath(), success );
            }
        }
    }

    /**
     * The entry for key, created READY and not cached when missing. The caller holds the lock.
     */
    private CacheItem item( String key )
    {
        CacheItem item = items.get( key );
        if ( item == null )
        {
            // This put may evict another entry and delete its file.
            item = CacheItem.empty();
            items.put( key, item );
        }
        return item;
    }

    public synchronized CacheItem getItem( String key )
    {
        // get counts as a use in access order, so reading an entry keeps it from eviction. A miss
        // adds nothing.
        CacheItem item = items.get( key );
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem( String key )
    {
        // containsKey does not change the access order.
        return items.containsKey( key );
    }

    public boolean isCached( String key )
    {
        return getItem( key ).cached;
    }

    public synchronized void setCached( String key, boolean cached )
    {
        item( key ).cached = cached;
    }

    public synchronized void setProgress( String key, int progress )
    {
        item( key ).progress = progress;
    }

    /**
     * The listener runs after the lock is released, so it may call back into maps. If two threads
     * set the same key, their notifications can arrive in a different order from the changes.
     */
    public void setStatus( String key, CacheItem.Status status )
    {
        synchronized ( this )
        {
            item( key ).status = status;
        }
        notifyStatus( key, status );
    }

    public void setProgressAndStatus( String key, int progress, CacheItem.Status status )
    {
        synchronized ( this )
        {
            CacheItem item = item( key );
            item.progress = progress;
            item.status = status;
        }
        notifyStatus( key, status );
    }

    private void notifyStatus( String key, CacheItem.Status status )
    {
        AudioCacheApi.StatusListener listener = statusListener;
        if ( listener != null )
        {
            listener.onStatusChanged( key, status );
        }
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory()
    {
        // Built anew on each call from the current external storage directory.
        return new File( Environment.getExternalStorageDirectory(), "AnimeMusic" ).getPath();
    }

    /**
     * "" when the entry has no file.
     */
    public String getFileName( String key )
    {
        String fileName = getItem( key ).fileName;
        return fileName != null ? fileName : "";
    }

    public synchronized void setFileName( String key, String fileName )
    {
        // null is allowed here; getFileName turns it into "".
        item( key ).fileName = fileName;
    }

    /**
     * The entry's file in the cache folder, or "" when it has none.
     */
    public String getPath( String key )
    {
        String fileName = getFileName( key );
        return fileName.length() > 0 ? new File( getDirectory(), fileName ).getPath() : "";
    }

    /**
     * The URL's hash, so that equal names from different URLs differ, and its last path segment
     * with only safe characters; e.g. "http://host/a/Song 1.mp3" gives its hash in hex, then
     * "_Song_1.mp3".
     */
    public String createFileName( String url )
    {
        String name = Uri.parse( url ).getLastPathSegment();
        return Integer.toHexString( url.hashCode() ) + "_"
                + ( name != null ? name.replaceAll( "[^A-Za-z0-9._-]", "_" ) : "" );
    }

    /**
     * Adds copies of the other map's entries that this map lacks.
     */
    public void merge( AudioCacheMap other )
    {
        Map<String, CacheItem> others;
        // Copies under the other map's lock, then inserts under this one, and never holds both.
        // Two maps merging into each other at the same time cannot deadlock.
        synchronized ( other )
        {
            others = new LinkedHashMap<String, CacheItem>( other.items );
        }
        synchronized ( this )
        {
            for ( Map.Entry<String, CacheItem> entry : others.entrySet() )
            {
                // Entries already here win and are left unchanged. Copying field by field means
                // the two maps never share a CacheItem. Added entries may evict old ones here and
                // delete their files.
                if ( !items.containsKey( entry.getKey() ) )
                {
                    CacheItem item = item( entry.getKey() );
                    item.status = entry.getValue().status;
                    item.cached = entry.getValue().cached;
                    item.progress = entry.getValue().progress;
                    item.fileName = entry.getValue().fileName;
                }
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to the app's private file fileName as one
     * JSON object from URL to {"file", "cached", "status"}.
     */
    public void save( Context context, String fileName ) throws IOException
    {
        // progress is not written, so loaded entries start at 0.
        JSONObject json = new JSONObject();
        try
        {
            synchronized ( this )
            {
                for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
                {
                    // JSONObject.put with a null value removes the key. An entry without a file
                    // therefore has no "file", and load reads it back as null.
                    json.put( entry.getKey(), new JSONObject()
                            .put( "file", entry.getValue().fileName )
                            .put( "cached", entry.getValue().cached )
                            .put( "status", entry.getValue().status.name() ) );
                }
            }
        }
        catch ( JSONException e )
        {
            throw new IOException( e );
        }
        // The JSON is built first, so a JSON failure does not truncate the existing file.
        OutputStream out = context.openFileOutput( fileName, Context.MODE_PRIVATE );
        try
        {
            out.write( json.toString().getBytes( "UTF-8" ) );
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Adds the entries of the app's private file fileName, as save wrote them. Throws
     * FileNotFoundException when there is no such file.
     */
    public void load( Context context, String fileName ) throws IOException
    {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader( new InputStreamReader(
                context.openFileInput( fileName ), "UTF-8" ) );
        try
        {
            // Line breaks are dropped. JSONObject.toString writes none, so files written by save
            // are unaffected by the join.
            for ( String line = reader.readLine(); line != null; line = reader.readLine() )
            {
                text.append( line );
            }
            JSONObject json = new JSONObject( text.toString() );
            synchronized ( this )
            {
                // Unlike merge, this overwrites the fields of entries already present and makes
                // each loaded key the most recently used. A bad entry throws after the earlier
                // ones have been applied.
                for ( Iterator<String> keys = json.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    JSONObject entry = json.getJSONObject( key );
                    CacheItem item = item( key );
                    item.fileName = entry.optString( "file", null );
                    item.cached = entry.getBoolean( "cached" );
                    // An unknown status name throws IllegalArgumentException, which is turned into
                    // an IOException below.
                    item.status = CacheItem.Status.valueOf( entry.getString( "status" ) );
                }
            }
        }
        catch ( JSONException | IllegalArgumentException e )
        {
            throw new IOException( e );
        }
        finally
        {
            reader.close();
        }
    }
}
