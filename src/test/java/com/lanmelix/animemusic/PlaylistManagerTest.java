/*
 * Tests PlaylistManager through its actions: saving the current playlist and loading it back, the
 * status each failed load or save reports, expanding the current playlist with tracks from
 * resource arrays, cancelling, and the status queries that read shared preferences. Host delivers
 * the intents, and field initializers register the broadcast recorders, so receivers are in place
 * before any test starts a service. Many checks compare tracks flattened to strings by tracks.
 */
package com.lanmelix.animemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a word.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();
    private static final String EXTRA = "com.lanmelix.animemusic.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Field initializers run in declaration order after host's, so host already exists here.
     */
    private final List<Intent> loaded = host.record(PREFIX + "broadcast.PLAYLIST_LOADED");
    private final List<Intent> notLoaded = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    private final List<Intent> saved = host.record(PREFIX + "broadcast.PLAYLIST_SAVED");
    private final List<Intent> expanded = host.record(PREFIX + "broadcast.PLAYLIST_EXPANDED");
    private final List<Intent> errors = host.record(PREFIX + "broadcast.ERROR");

    @After
    public void stopServices() {
        host.close();
    }

    private void start(Intent intent) {
        host.start(PlaylistManager.class, intent);
    }

    private void start(String action, String filename) {
        start(new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename));
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Each track becomes file|title|description|trackType, so two playlists compare by content
     * with one equals.
     */
    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for(Playlist.Track track : playlist.tracks) {
            tracks.add(track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
        }
        return tracks;
    }

    /**
     * Two tracks with id mix-1, name Mix and settings shuffle; the four arrays are read side by
     * side by index.
     */
    private static Playlist mix() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix-1", "Mix");
        expander.settings = "shuffle";
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"song", "song"}).build();
    }

    @Test
    public void aSavedPlaylistLoadsBack() throws Exception {
        Playlist mix = mix();
        PlaylistManager.setCurrentPlaylist(mix);
        start("SAVE", "mix.json");
        host.await(() -> !saved.isEmpty());

        // Cleared so the playlist found after loading can only have come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(host.app, "mix.json"));
        host.await(() -> !loaded.isEmpty());

        assertEquals("mix-1", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(tracks(mix), tracks(PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void failedLoadsAndSavesReportWhy() throws Exception {
        start("LOAD", "missing.json");
        // A file that was never saved reports NOT_FOUND.
        host.await(() -> notLoaded.size() == 1);
        assertEquals("NOT_FOUND", status(notLoaded.get(0)));

        PlaylistManager.setCurrentPlaylist(mix());
        start("SAVE", "old.json");
        host.await(() -> !saved.isEmpty());
        // Sleeping 20 ms makes the file older than the 1 ms maximum age given next, so the load
        // reports STALE.
        Thread.sleep(20);
        start(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.await(() -> notLoaded.size() == 2);
        assertEquals("STALE", status(notLoaded.get(1)));

        // Mode 0 is private mode; the text is not a playlist, so the load must fail with
        // ERROR_LOADING.
        try(OutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        start("LOAD", "bad.json");
        host.await(() -> notLoaded.size() == 3);
        assertEquals("ERROR_LOADING", status(notLoaded.get(2)));
        // After a failed load the stored status no longer counts as loading.
        assertFalse(PlaylistManager.isLoading(host.app));

        // An empty file name fails on the ERROR broadcast rather than on PLAYLIST_NOT_LOADED.
        start("LOAD", "");
        host.await(() -> errors.size() == 1);
        assertEquals("ERROR_LOADING", status(errors.get(0)));

        PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist reports ERROR_SAVING.
        start("SAVE", "none.json");
        host.await(() -> errors.size() == 2);
        assertEquals("ERROR_SAVING", status(errors.get(1)));
    }

    @Test
    public void expandAddsTheArraysTracksAndCanSave() throws Exception {
        PlaylistManager.setCurrentPlaylist(mix());
        // Platform string arrays supply the files, titles, descriptions and track types, and the
        // playlist is saved to expanded.json after expanding.
        start(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));
        host.await(() -> !expanded.isEmpty() && !saved.isEmpty());

        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        Resources resources = host.app.getResources();
        String[] files = resources.getStringArray(android.R.array.organizationTypes);
        // Afterwards the playlist holds exactly the files array's count of tracks, in order, while
        // id, name and settings carry over from mix.
        assertEquals(files.length, playlist.tracks.size());
        for(int i = 0; i < files.length; i++) {
            assertEquals(files[i] + "|" + resources.getStringArray(android.R.array.emailAddressTypes)[i]
                    + "|" + resources.getStringArray(android.R.array.postalAddressTypes)[i]
                    + "|" + resources.getStringArray(android.R.array.phoneTypes)[i],
                    tracks(playlist).get(i));
        }
        assertEquals("mix-1 Mix shuffle", playlist.id + " " + playlist.name + " " + playlist.settings);
        // The expanded playlist is also the very object AudioService holds.
        assertSame(playlist, AudioService.playlist);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());

        PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist reports ERROR_EXPANDING.
        start(new Intent(PREFIX + "action.EXPAND"));
        host.await(() -> !errors.isEmpty());
        assertEquals("ERROR_EXPANDING", status(errors.get(0)));
    }

    @Test
    public void cancelEndsLaterLoadsAndStatusQueriesReadTheStoredStatus() throws Exception {
        // CANCEL sent first makes the next load report CANCELLED_LOADING on the ERROR broadcast.
        start(new Intent(PREFIX + "action.CANCEL"));
        start("LOAD", "missing.json");
        host.await(() -> !errors.isEmpty());
        assertEquals("CANCELLED_LOADING", status(errors.get(0)));

        // The preferences file is named by the prefix without its last character; STATUS is
        // written directly so the queries read it.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as loading and as busy.
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isBusy(host.app));
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "SAVING").commit();
        // SAVING counts as busy, but neither as expanding nor as loading.
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertFalse(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isBusy(host.app));
    }
}
