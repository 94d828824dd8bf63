/*
 * Serializes the AudioCacheMap that AudioCacheService holds for a file name into that private
 * file. It runs on the IntentService worker thread and reports the outcome by local broadcast.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files directory and answers SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService. The id is its own, apart from the download's.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");
        Intent answer = new Intent("com.bravenix.pop.sitibadriyah.AudioCacheSaver.broadcast.SAVED");
        try {
            // save is synchronized on the map, so it waits for any change in progress on another
            // thread.
            AudioCacheService.getCache(fileName).save(this, fileName);
        }
        catch (IOException e) {
            answer.setAction("com.bravenix.pop.sitibadriyah.AudioCacheSaver.broadcast.ERROR");
        }
        // Only FILENAME is carried back, not the request's other extras.
        answer.putExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
