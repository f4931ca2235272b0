/*
 * Background service that loads, saves and expands playlists. It handles one queued intent at a
 * time on a worker thread and reports each outcome through local broadcasts. Every status change
 * is kept both in a volatile field and in private SharedPreferences, so the static isLoading,
 * isBusy and isExpanding checks can read it from other components. A loaded or expanded playlist
 * is stored in the static currentPlaylist before its broadcast is sent, and save and expand work
 * on that playlist. A cancel request is handled in onStartCommand on the main thread: it sets the
 * volatile flags that the worker checks after loading or expanding.
 */
package com.lanmelix.animemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService{

    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; the same holds for the next three fields.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Same value as the last one persisted by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Intent actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent on completion; each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.lanmelix.animemusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.lanmelix.animemusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanmelix.animemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lanmelix.animemusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanmelix.animemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanmelix.animemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.lanmelix.animemusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanmelix.animemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lanmelix.animemusic.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file whose STATUS entry holds the PlaylistStatus name.
     */
    private static final String PREFERENCES_NAME = "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a load intent lacks the max-age
     * extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24*60*60*1000;
    /**
     * Zero turns off the staleness check in loadPlaylist, because that check requires maxAgeMillis
     * > 0.
     */
    private static final long NO_MAX_PLAYLIST_AGE_MILLISECS = 0;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Load intents built here always carry a max age of zero, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_PLAYLIST_AGE_MILLISECS);

        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale or missing; only STALE, NOT_FOUND and
     * ERROR_LOADING record a status here, so a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        try {

            // Captured before loading, so the age is measured from the start of the load. Example:
            // saved 25 hours earlier with a 24-hour limit gives an age above the limit, so the
            // result is STALE.
            long startTimeMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if(playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null without setting a status; onHandleIntent then sees the
            // cancellation and records CANCELLED_LOADING.
            if(playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) return playlist;

            long playlistAge = startTimeMillis - playlistFile.savedTimeMillis;
            // A negative age, meaning a save time later than the start time, also counts as stale.
            if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {

                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Not stale - build the playlist
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent publishes the playlist as current and
            // broadcasts it.
            AudioService.notifyPlaylistLoaded(playlist);

        } catch(FileNotFoundException e) {

            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass and would otherwise be unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the preference is missing; valueOf throws IllegalArgumentException if
     * the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(STATUS_PREFERENCE_KEY)) {

            String statusString = preferences.getString(STATUS_PREFERENCE_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Returns the shared prefix of the action and broadcast names above, which is the preferences
     * name plus a dot.
     */
    public static String getPrefix() {
        return "com.lanmelix.animemusic.Audioplayer_1612931154_7af15bccaa.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and is reported as
     * ERROR_SAVING, just as an IOException is.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean playlistSaved = false;
        if(playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {

                playlistFile.save(this, filename);

                playlistSaved = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {

                e.printStackTrace();
                playlistSaved = false;
            }
        }

        if(playlistSaved) {

            broadcastSaved(filename);
        } else {

            // Set before broadcastError, because that method sends the current status name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory copy read by this instance and the persisted copy read by the static
     * queries.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences;
        preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {

                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null; it is then left out of the intent, while the status is always
     * included.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
        // EXPANDING counts as loading as well as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so it is ready before any intent reaches onHandleIntent and needs it to
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // An in-progress load is marked cancelled as the service goes away, unless a save is under
        // way.
        if(status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.LoadState.PENDING
                        || playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING)) {

            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if(expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {

            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {

                // Recorded before the filename is checked, so isLoading reports true from this
                // point.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only if the extra is absent; intents from createLoadIntent
                // always pass zero.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_PLAYLIST_AGE_MILLISECS);

                if(filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // If we were cancelled while loading, exit here.
                if(cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled()) ) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist == null){
                    // Load failed

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
                    // recorded, so receivers can tell why nothing loaded.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    // Load succeeded

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;

                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if(ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is handled, not one passed
                // in the intent.
                final Playlist playlist2save = PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist2save, filename);
            } else if(ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = PlaylistManager.getCurrentPlaylist();
                if(playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;
                String playlistId = playlist.id;

                // Each missing extra defaults to resource id 0.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag to be set and a filename that is not
                // empty.
                final boolean doSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                } else {

                    Resources resources = getResources();
                    if(resources != null) {

                        // Kept in the field so a cancel from the main thread can reach it while
                        // tracks are being added.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);

                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] files = resources.getStringArray(filesResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The new playlist inherits settings, options, extras and flags from the
                        // current one.
                        expander.settings = playlist.settings;
                        expander.options = playlist.options;
                        expander.extras = playlist.extras;
                        expander.flags = playlist.flags;

                        // addTracks takes files first, in a different order from the one in which
                        // the arrays are read above.
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                    }
                }
                // Don't save it if we were aborted during playlist expansion
                if(expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if(newPlaylist == null) {

                    // Reached when resources were null, when the early cancelled branch ran, or
                    // when build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(newPlaylist);

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaces the current playlist before the broadcast, so receivers and a later
                    // save see the expanded one.
                    currentPlaylist = newPlaylist;

                    localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(localIntent);

                    if(doSave)
                        savePlaylist(newPlaylist, filename);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only CANCEL intents are acted on here; all others just go to the queue.
        if(intent == null || !ACTION_CANCEL.equals(intent.getAction())) {

            // Do nothing
        } else {
            // Cancel the current activity

            cancelled = true;
            // The cancellation is marked right away on the main thread, because the worker may be
            // busy with an earlier intent and cannot see the cancel until that work ends.
            if(playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if(expander != null) expander.cancel();

            stopSelf();
        }

        // The CANCEL intent is still queued, and in onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
