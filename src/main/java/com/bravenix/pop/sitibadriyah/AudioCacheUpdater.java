/*
 * Records a finished download in a cache map and writes the map back to its file. It handles one
 * request at a time on an IntentService worker thread, holding itself in the foreground with its
 * own notification meanwhile.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the saved one) and saves that file. The answer, SAVED or ERROR, carries the
 * request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService. The id is its own, apart from the download's.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.KEY");
        Intent answer = new Intent("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is preferred, so the in-memory copy others read gets the change.
            // The file is read only when no map is registered, and a missing or unreadable file
            // ends in ERROR.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                map = AudioCacheMap.load(this, fileName);
            map.setPath(key, intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.PATH"));
            // Marking the item retained makes a later eviction delete the downloaded file.
            map.setCached(key, true);
            // Path and flag are set before the status, so a listener told DOWNLOADED already finds
            // both. A map just read from the file has no listener.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        }
        catch (IOException | ClassNotFoundException e) {
            answer.setAction("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.broadcast.ERROR");
        }
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
