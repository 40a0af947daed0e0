package com.garvevik.snoring;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of sounds with its current index and play modes. It is built from the track
 * arrays by an Expander, or read back from its JSON file by a PlaylistFile.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Source { MANUAL }

    /**
     * MANUAL is a step the user asked for; AUTO is the step at the end of a sound.
     */
    public enum Advance { MANUAL, AUTO }

    static final int VERSION = 1;

    /**
     * Held while a playlist file is read or written.
     */
    private static final Object fileLock = new Object();

    public List<AudioItem> items = new ArrayList<>();
    public String playlistId;
    public String title;
    /**
     * Asset folder of the sounds; empty for the top of the assets.
     */
    public String folder = "";
    public Source sourceType = Source.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastModified;
    public int version = VERSION;
    public String ownerClass;
    public int resumePosition;
    public int mode;
    public int options;
    public int order;
    public String extras;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Rebuilds the playlist that file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        playlistId = json.optString("playlistId", null);
        title = json.optString("title", null);
        folder = json.optString("folder", "");
        ownerClass = json.optString("ownerClass", null);
        extras = json.optString("extras", null);
        sourceType = Source.valueOf(json.optString("sourceType", Source.MANUAL.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        lastModified = json.optLong("lastModified");
        version = json.optInt("version", VERSION);
        resumePosition = json.optInt("resumePosition");
        mode = json.optInt("mode");
        options = json.optInt("options");
        order = json.optInt("order");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Kind.valueOf(o.optString("kind", "ASSET")));
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        setCurrent(json.optInt("currentIndex", -1));
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId).put("title", title).put("folder", folder)
                .put("ownerClass", ownerClass).put("extras", extras)
                .put("sourceType", sourceType.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("lastModified", lastModified)
                .put("version", version).put("resumePosition", resumePosition).put("mode", mode)
                .put("options", options).put("order", order).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("kind", item.kind.name())
                    .put("album", item.album).put("artist", item.artist).put("year", item.year));
        }
        return json.put("items", array);
    }

    /**
     * Waits until no playlist file is being read or written.
     */
    public static void ensureLoaded() {
        synchronized (fileLock) {
            // nothing more to do once the lock is free
        }
    }

    /**
     * Whether the screen's playlist file exists. Its name is the screen's class name followed by
     * "_playlist.json".
     */
    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * True for the same playlist, possibly in another state: the ids are equal.
     */
    public boolean matches(Playlist other) {
        return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        String url = getItemUrl(index);
        return url != null && url.length() > 0;
    }

    /**
     * An index outside the list clears the current track.
     */
    public void setCurrent(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Steps back one track, from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Moves to the track that plays next and tells whether there is one. A manual step goes to
     * the following track, from the last to the first. At the end of a sound the repeat mode
     * decides: OFF stops, ONE_TRACK keeps the sound, ALL_TRACKS goes on and wraps at the end.
     */
    public boolean advance(Advance advance) {
        if (items.isEmpty()) return false;
        if (advance == Advance.AUTO) {
            if (repeatMode == RepeatMode.OFF) return false;
            if (repeatMode == RepeatMode.ONE_TRACK) return isValidIndex(currentIndex);
        }
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /**
     * The playlist as a JSON file in the app's private files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestampMillis;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; a cancelled load leaves json unset.
         */
        public void load(Context context, String filename) throws IOException {
            synchronized (fileLock) {
                if (isCancelled()) return;
                state = State.RUNNING;
                File file = context.getFileStreamPath(filename);
                if (!file.exists()) {
                    state = State.FAILED;
                    throw new FileNotFoundException(file.getPath());
                }
                try {
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    if (isCancelled()) return;
                    json = new JSONObject(text);
                    timestampMillis = json.getLong("timestamp");
                } catch (JSONException e) {
                    state = State.FAILED;
                    throw new IOException(e);
                }
                if (!isCancelled()) state = State.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            synchronized (fileLock) {
                if (json == null) throw new IOException("nothing to save");
                state = State.RUNNING;
                try {
                    timestampMillis = System.currentTimeMillis();
                    json.put("timestamp", timestampMillis);
                    Files.write(context.getFileStreamPath(filename).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    state = State.FAILED;
                    throw new IOException(e);
                }
                state = State.DONE;
            }
        }
    }

    /**
     * Builds a playlist from the track arrays: files, titles, descriptions and types, one entry
     * per sound. It can be cancelled from another thread.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String id;
        public String name;
        public int mode;
        public int options;
        public int order;
        public String extras;
        public Source sourceType = Source.MANUAL;
        public ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode defaultRepeatMode = RepeatMode.OFF;
        public String ownerClass;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track per file. A title, description or type missing from its array is left
         * empty (an asset for the type).
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) return this;
            state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Kind.fromType(entry(types, i))));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.title = name;
            playlist.items = new ArrayList<>(tracks);
            playlist.mode = mode;
            playlist.options = options;
            playlist.order = order;
            playlist.extras = extras;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = defaultShuffleMode;
            playlist.repeatMode = defaultRepeatMode;
            playlist.ownerClass = ownerClass;
            playlist.lastModified = System.currentTimeMillis();
            if (state == State.RUNNING) state = State.DONE;
            return playlist;
        }
    }

    /**
     * The screen's expander: owned by the context's class unless told otherwise.
     */
    public static class PlaylistExpander extends Expander {
        public enum ExpanderState { DEFAULT }

        public ExpanderState expanderState = ExpanderState.DEFAULT;

        public PlaylistExpander(Context context) {
            super(null, null);
            ownerClass = context.getClass().getName();
        }

        /**
         * Replaces the tracks with the ones the arrays give.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            super.tracks.clear();
            addTracks(files, titles, descriptions, types);
        }
    }
}
