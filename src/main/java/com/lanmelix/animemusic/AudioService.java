package com.lanmelix.animemusic;

/**
 * Stands in for the player, which is not part of this code: it only keeps the playlist that the
 * player is to work from.
 */
public class AudioService {

    /**
     * Written from PlaylistManager's worker thread; volatile so that readers on other threads see
     * the latest playlist.
     */
    static volatile Playlist playlist;

    static void notifyPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
