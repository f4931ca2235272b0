/*
 * Drives the audio cache service and the playlist service under Robolectric and prints what they
 * broadcast. It mounts external storage first, since the cache lives there. It then starts the
 * cache service and takes its API from the binder that onBind returns. Finally it asks the
 * playlist service to load playlist.json and waits for a recorded broadcast before printing them
 * all.
 */
package com.lanmelix.animemusic;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The app's start, with Robolectric as the Android host: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final String CACHE = "com.lanmelix.animemusic.AudioCache.broadcast.";
    private static final String PLAYLISTS =
            PlaylistManager.getPrefix() + "broadcast.";

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Set before any service starts, so the storage check reports external storage as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> broadcasts = host.record(CACHE + "STATUS_CHANGE", CACHE + "ERROR",
                CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "CANCELLED",
                CACHE + "LOADED", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "SAVED",
                PLAYLISTS + "PLAYLIST_LOADED", PLAYLISTS + "PLAYLIST_NOT_LOADED",
                PLAYLISTS + "PLAYLIST_SAVED", PLAYLISTS + "PLAYLIST_EXPANDED", PLAYLISTS + "ERROR");

        AudioCacheService service = host.start(AudioCacheService.class,
                new Intent("com.lanmelix.animemusic.AudioCache.action.START"));
        @SuppressWarnings("unchecked")
        AudioCacheApi cache = ((ServiceBinder<AudioCacheApi>) service.onBind(
                new Intent(host.app, AudioCacheService.class))).getService();
        System.out.println("cache directory: " + cache.getCacheDirectory());

        host.start(PlaylistManager.class,
                PlaylistManager.createLoadIntent(host.app,
                        "playlist.json"));
        // The condition holds as soon as one broadcast is recorded, so broadcasts that arrive
        // after that may not be printed.
        host.await(() -> !broadcasts.isEmpty());
        for(Intent broadcast : broadcasts) {
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
        host.close();
    }
}
