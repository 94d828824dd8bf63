/*
 * Handles one request at a time on the IntentService worker thread. It deserializes an
 * AudioCacheMap from the app's private file of that name, registers it with AudioCacheService and
 * answers by local broadcast.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME and registers it with AudioCacheService under that name. The
 * answer, LOADED, FILE_NOT_FOUND or ERROR, carries the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");
        Intent answer = new Intent("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        }
        catch (FileNotFoundException e) {
            answer.setAction("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        }
        catch (IOException | ClassNotFoundException e) {
            answer.setAction("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.ERROR");
        }
        // Copies every extra of the request, which is how FILENAME and MERGE_AND_DELETE reach the
        // receiver unchanged.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
