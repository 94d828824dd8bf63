/*
 * Keeps an ordered list of CacheItem records keyed by source address, with index 0 the next to be
 * evicted. Reads go through find, and setters go through item, which creates a missing record and
 * evicts first when the list is full. The capacity and items are written and read whole by Java
 * serialization in save and load, which the cache IntentServices call on worker threads. The
 * methods that touch items are synchronized, so those threads and the caller never interleave.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The tracks of one cache file, oldest first. Past capacity the oldest item is dropped and its
 * downloaded file deleted. Saved and loaded as a whole through Java serialization; the listeners
 * are not saved.
 */
public class AudioCacheMap implements Serializable {
    public interface CacheDeleteListener {
        void onCacheDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final ArrayList<CacheItem> items = new ArrayList<CacheItem>();
    /**
     * These are transient, so a map read by load has both listeners null until a caller sets them
     * again. Until then, evictions and status changes notify no one.
     */
    transient CacheDeleteListener deleteListener;
    transient AudioCacheStatusListener statusListener;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    // Synchronized like the item methods, so a save on a worker thread sees no change half made.
    synchronized void save(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    private CacheItem find(String key) {
        for (CacheItem item : items)
            if (item.key.equals(key))
                return item;
        return null;
    }

    private CacheItem item(String key) {
        CacheItem item = find(key);
        if (item == null) {
            // Eviction happens only when a new key is added to a full list. The dropped file is
            // deleted only if the item was marked retained, and the listener hears the result of
            // File.delete. Example: capacity 2 holding a and b; setting c removes a and leaves b
            // and c.
            if (items.size() >= capacity) {
                CacheItem oldest = items.remove(0);
                if (oldest.retained) {
                    boolean deleted = new File(oldest.path).delete();
                    if (deleteListener != null)
                        deleteListener.onCacheDeleted(oldest.key, oldest.path, deleted);
                }
            }
            item = new CacheItem(key);
            items.add(item);
        }
        return item;
    }

    /**
     * Items of other replace the items of this map under the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (CacheItem item : other.items) {
            // ArrayList.remove(null) changes nothing, so a key new to this map is simply appended.
            // A replaced key moves to the end, making it the last to be evicted.
            items.remove(find(item.key));
            items.add(item);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bravenix.pop.sitibadriyah/files/audio_cache").getPath();
    }

    /**
     * Each key gets its own file: a hash of the whole key, then the last part of the key without
     * its query or fragment.
     */
    public String createPath(String key) {
        String name = key.split("[?#]", 2)[0];
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name.substring(name.lastIndexOf('/') + 1)).getPath();
    }

    public synchronized boolean contains(String key) {
        return find(key) != null;
    }

    /**
     * An untracked key gives an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = find(key);
        // The empty item is not added to the list, so reads never create records or evict.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public boolean isCached(String key) {
        return getItem(key).retained;
    }

    /**
     * Like every setter below, an untracked key gets a new record here, which can evict the oldest
     * item.
     */
    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).retained = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    /**
     * Moves the item to index in the order (0 is dropped first) and records its state.
     */
    public synchronized void setStatusAt(String key, int index, CacheItem.CacheState state) {
        CacheItem item = item(key);
        items.remove(item);
        // The index is clamped after the removal. Example: with three other items, index 10 puts
        // the item at 3, the end.
        items.add(Math.min(index, items.size()), item);
        setStatus(key, state);
    }
}
