/*
 * Downloads one URL into one file for the cache service and reports each stage by local broadcast:
 * DOWNLOADING first, PROGRESS while bytes arrive, then DOWNLOADED, CANCELLED or ERROR. The Accept
 * header and the list of refused content types come from the starting intent. That intent is also
 * given the progress and error extras, so each later broadcast carries them. Cancellation arrives
 * through the cancelled flag that onDestroy sets, which the copy loop checks after each read.
 */
package com.lanmelix.animemusic;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, replacing a file there. A failed or cancelled
 * download leaves nothing at TO_PATH.
 */
public class FileDownloader extends AudioCacheWorker
{
    public FileDownloader()
    {
        super( "FileDownloader", false );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        File file = new File( intent.getStringExtra( "com.lanmelix.animemusic.extra.TO_PATH" ) );
        broadcast( "com.lanmelix.animemusic.FileDownloader.broadcast.DOWNLOADING", intent );

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL( intent.getStringExtra(
                    "com.lanmelix.animemusic.extra.FROM_URI" ) ).openConnection();
            connection.setRequestProperty( "Accept", intent.getStringExtra(
                    "com.lanmelix.animemusic.extra.ACCEPT_HEADER" ) );
            // Any status outside 200 to 299 is an error; for example, 404 gives the message "404
            // Not Found".
            if ( connection.getResponseCode() / 100 != 2 )
            {
                throw new IOException( connection.getResponseCode() + " "
                        + connection.getResponseMessage() );
            }
            // "text/html; charset=utf-8" is of type text/html.
            String type = String.valueOf( connection.getContentType() ).split( ";" )[0].trim();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.lanmelix.animemusic.extra.UNACCEPTABLE_MIME_TYPES" );
            if ( unacceptableTypes != null && unacceptableTypes.contains( type ) )
            {
                throw new IOException( "Unacceptable type " + type );
            }

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1
            // while PROGRESS_BYTES grows.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream( file );
            try
            {
                byte[] buffer = new byte[8192];
                // The loop ends at end of stream, where read returns -1, or as soon as cancelled
                // is set; in that case the partial file is deleted after the streams close.
                for ( int count = in.read( buffer ); count > 0 && !cancelled;
                        count = in.read( buffer ) )
                {
                    out.write( buffer, 0, count );
                    bytes += count;
                    // At most four progress broadcasts a second.
                    if ( System.currentTimeMillis() - lastProgressTime >= 250 )
                    {
                        lastProgressTime = System.currentTimeMillis();
                        intent.putExtra( "com.lanmelix.animemusic.extra.PROGRESS_BYTES", bytes );
                        intent.putExtra( "com.lanmelix.animemusic.extra.TOTAL_BYTES", total );
                        broadcast( "com.lanmelix.animemusic.FileDownloader.broadcast.PROGRESS",
                                intent );
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            if ( cancelled )
            {
                file.delete();
                broadcast( "com.lanmelix.animemusic.FileDownloader.broadcast.CANCELLED", intent );
            }
            else
            {
                broadcast( "com.lanmelix.animemusic.FileDownloader.broadcast.DOWNLOADED", intent );
            }
        }
        catch ( IOException e )
        {
            // Removes any partly written file, so a failure leaves nothing at TO_PATH.
            // ERROR_MESSAGE holds the exception's text, for example "java.io.IOException:
            // Unacceptable type text/html".
            file.delete();
            intent.putExtra( "com.lanmelix.animemusic.extra.ERROR_MESSAGE", e.toString() );
            broadcast( "com.lanmelix.animemusic.FileDownloader.broadcast.ERROR", intent );
        }
        finally
        {
            // Runs after success, cancel or error alike, so an opened connection is always
            // released.
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
    }
}
