/*
 * Every read and edit of the entries holds the map's lock, and each setter goes through track,
 * which creates a missing entry and may evict others at once. Listeners are volatile and are
 * called only after the lock is released, so they may call back into the map. write and read
 * round-trip the entries as a JSON array in map order, the format the cache loader, saver and
 * updater services use.
 */
package com.garvevik.snoring;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: url to CacheItem, oldest entry first. Cached files live in one directory on
 * external storage. Beyond its capacity the map drops its oldest unretained entries and deletes
 * their files, telling its DeleteListener; status changes go to its StatusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With capacity 0, any entry track creates is still unretained when evict runs, so it is
     * dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "com.garvevik.snoring/audio_cache";

    private final int capacity;
    /**
     * Insertion order is age: putting an existing key again keeps its place, so an entry does not
     * grow younger when it changes.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A name in the cache directory that belongs to url alone, keeping its extension.
     */
    public String getTempFileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // For "song.mp3" the dot is at 4 and 8 - 4 = 4 ≤ 5, so ".mp3" is kept; a name whose only
        // dot leads, or with five or more characters after the dot, gets no extension.
        String extension = dot > 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        // %08x prints the hash as eight hex digits even when negative, so spellings that normalize
        // alike share one file.
        return new File(getDirectory(), String.format("%08x", AudioItem.normalize(url).hashCode()) + extension).getPath();
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A downloaded or retained entry.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && (item.retained || item.status == CacheItem.CacheStatus.DOWNLOADED);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A null or untracked key gives CacheItem.empty() instead of null, so callers can read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The entry's file; a key the map does not track is taken as a file name in the cache
     * directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : new File(getDirectory(), key).getPath();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setPath(String key, String path) {
        // May create the entry and so evict older ones before the path is set.
        CacheItem item = track(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setRetained(String key, boolean retained) {
        track(key).retained = retained;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // The status changes under the lock, but the listener is read once into a local and called
        // outside it.
        synchronized (this) {
            track(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setItemStatus(key, status);
        }
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Two separately locked steps: between them a reader can see the new progress with the old
        // status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in the other map's entries; on the same url the other map's entry wins.
     */
    public void absorb(AudioCacheMap other) {
        // Locks this map, then the other. putAll replaces the values of shared keys in place and
        // appends new keys in the other map's order; eviction runs after both locks are released.
        synchronized (this) {
            synchronized (other) {
                items.putAll(other.items);
            }
        }
        evict();
    }

    private CacheItem track(String key) {
        // Callers already hold the lock; evict takes it again, which Java's reentrant monitors
        // allow.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    /**
     * Drops the oldest unretained entries while the map holds more than its capacity, deleting
     * their files.
     */
    private void evict() {
        // Entries are chosen under the lock, but files are deleted outside it, so disk work and
        // listener calls do not block the map.
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Retained entries are skipped, so the map can stay over capacity. With capacity 2 and
            // entries A (retained), B and C in that order, only B goes.
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (!entry.getValue().retained) {
                    it.remove();
                    deleted.add(new String[] { entry.getKey(), entry.getValue().path });
                }
            }
        }
        for (String[] entry : deleted) {
            File file = new File(entry[1]);
            // The listener hears of each existing file the map tried to delete, with success false
            // when the delete failed.
            if (entry[1].length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry[0], entry[1], success);
                }
            }
        }
    }

    /**
     * Writes the entries as JSON.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                            .put("retained", item.retained).put("fileName", item.fileName)
                            .put("path", item.path).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a map written by write.
     */
    public static AudioCacheMap read(File file, int capacity) throws IOException {
        try {
            // Nothing is evicted while loading, so a map that was read may hold more entries than
            // capacity until the next new entry or absorb.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name throws IllegalArgumentException and a missing field
                // throws JSONException; both become IOException, so a bad file yields no map.
                item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
                item.retained = o.getBoolean("retained");
                item.fileName = o.getString("fileName");
                item.path = o.getString("path");
                item.progress = o.getInt("progress");
                map.items.put(o.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
