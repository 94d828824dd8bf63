/*
 * Holds the cache record for one track. It keeps the source URI key, the local file path, a
 * CacheState, and the download progress and playback position, and it is Serializable so the whole
 * record can be written out.
 */
package com.bravenix.pop.sitibadriyah;

import java.io.Serializable;

/**
 * One track of an AudioCacheMap, keyed by its source URI. retained is set once the file at path
 * is a complete download.
 */
public class CacheItem implements Serializable {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    final String key;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean retained;
    int progress;
    int position;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Gives a record with an empty key, path "" and state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
