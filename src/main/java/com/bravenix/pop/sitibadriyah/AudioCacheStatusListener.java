/*
 * Callback that AudioCacheMap.setStatus calls with the item's key and its new state.
 */
package com.bravenix.pop.sitibadriyah;

/**
 * Told of every status an AudioCacheMap records for one of its items.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String itemKey, CacheItem.CacheState state);
}
