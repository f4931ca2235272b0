/*
 * Holds a playlist and two ways to obtain one. PlaylistFile reads and writes it as a JSON object
 * in the app's private files, and PlaylistExpander builds it from parallel arrays of track values.
 * Both keep a volatile state that another thread may set to CANCELLED. Their loops check that
 * state and stop early without throwing, so a caller must read the state afterwards to know
 * whether the result is complete.
 */
package com.lanmelix.animemusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with the settings, options, extras and flags that its file keeps.
 */
public class Playlist {

    public static class Track {

        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public final String settings;
    public final String options;
    public final String extras;
    public final int flags;
    public final List<Track> tracks = new ArrayList<Track>();

    private Playlist(String id, String name, String settings, String options, String extras,
            int flags) {
        this.id = id;
        this.name = name;
        this.settings = settings;
        this.options = options;
        this.extras = extras;
        this.flags = flags;
    }

    /**
     * Copies the fields and tracks of the file's playlist, so the file must have loaded or been
     * built with a playlist; otherwise its playlist is null.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name, file.playlist.settings, file.playlist.options,
                file.playlist.extras, file.playlist.flags);
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist in the app's private files, as one JSON object.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, from System.currentTimeMillis().
         */
        public long savedTimeMillis;
        /**
         * Null until load succeeds, unless it is given to the constructor; save writes it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; ends FAILED when the file
         * holds no playlist.
         */
        public void load(Context context, String filename) throws IOException {

            // A cancel that arrives before the load starts leaves the state CANCELLED and reads
            // nothing. Each later check returns the same way, so a stopped load differs from a
            // finished one only in its state.
            if(isCancelled()) return;
            state = LoadState.RUNNING;

            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), "UTF-8"));
            try {
                for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if(isCancelled()) return;
                    text.append(line);
                }
            } finally {
                reader.close();
            }

            // Parsing starts only after the reader is closed. The playlist is replaced and LOADED
            // is set only after every track and savedTimeMillis are read, so a failed or cancelled
            // load keeps the previous playlist.
            try {
                JSONObject json = new JSONObject(text.toString());
                // id, name, flags, tracks and savedTimeMillis are required: a missing one throws
                // JSONException, and the state ends FAILED instead of the method throwing.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"),
                        json.optString("settings", null), json.optString("options", null),
                        json.optString("extras", null), json.getInt("flags"));
                JSONArray jsonTracks = json.getJSONArray("tracks");
                for(int i = 0; i < jsonTracks.length(); i++) {
                    if(isCancelled()) return;
                    JSONObject track = jsonTracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                }
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
                state = LoadState.LOADED;
            } catch(JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {

            String text;
            try {
                JSONArray jsonTracks = new JSONArray();
                for(Track track : playlist.tracks) {
                    jsonTracks.put(new JSONObject().put("file", track.file)
                            .put("title", track.title).put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // Stamped before the JSON is built, so the value written equals the field after
                // the call.
                savedTimeMillis = System.currentTimeMillis();
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("settings", playlist.settings).put("options", playlist.options)
                        .put("extras", playlist.extras).put("flags", playlist.flags)
                        .put("savedTimeMillis", savedTimeMillis).put("tracks", jsonTracks)
                        .toString();
            } catch(JSONException e) {
                throw new IOException(e);
            }

            // MODE_PRIVATE replaces any earlier content, so the whole object is written each time.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist from arrays of track values; cancel() from another thread stops it.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String settings;
        public String options;
        public String extras;
        public int flags;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track for each file, from the values at the same index of each array.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {

            // A cancelled expander stays CANCELLED and adds nothing. Every array is read at each
            // index below files.length, so each must be at least as long as files; for example,
            // two files and one title throw ArrayIndexOutOfBoundsException at index 1.
            if(!isCancelled()) state = ExpandState.RUNNING;
            for(int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {

            // Builds from whatever tracks were added, even after a cancel, so a cancelled expander
            // returns a partial playlist while its state stays CANCELLED. settings, options,
            // extras and flags are taken as they are at this call.
            Playlist playlist = new Playlist(id, name, settings, options, extras, flags);
            playlist.tracks.addAll(tracks);
            if(!isCancelled()) state = ExpandState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
