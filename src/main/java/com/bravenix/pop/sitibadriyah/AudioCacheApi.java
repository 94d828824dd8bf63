/*
 * Lists the calls a bound client can make on the audio cache: starting or queueing downloads,
 * deleting files, looking up items and paths, and recording an item's finalized flag, state and
 * position.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface AudioCacheApi {
    boolean download(String sourceUri, boolean skipCheckExists, boolean playOnCompletion, PendingIntent autoPlayIntent);

    boolean queueDownload(String itemKey);

    boolean deleteItem(String fileName);

    CacheItem getItem(String itemKey);

    boolean isTracked(String itemKey);

    String getCachePath(String itemKey);

    void setItemFinalized(String key, boolean isFinalized);

    void setItemStatus(String itemKey, CacheItem.CacheState state);

    void setItemPosition(String itemKey, int position);
}
