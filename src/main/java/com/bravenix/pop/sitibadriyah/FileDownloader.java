/*
 * Runs as an IntentService, so downloads are handled one at a time on a single worker thread,
 * while onStartCommand still runs on the main thread for every incoming intent. A CANCEL intent
 * puts its FROM_URI into a shared synchronized set, and the worker's read loop checks that set
 * between chunks and stops the matching download. The outcome goes out as a local broadcast ending
 * in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Whenever a download stops early, its
 * partial file is deleted.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every answer carries the request's extras
 * back, so AudioCacheService finds AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT in it.
 */
public class FileDownloader extends IntentService {
    /**
     * Holds the URIs whose downloads were asked to stop; the main thread writes it in
     * onStartCommand and the worker thread reads it, hence the synchronized wrapper.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once; queued behind the download it names, it only ends the service.
        if ("com.bravenix.pop.sitibadriyah.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.bravenix.pop.sitibadriyah.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.ACCEPT_HEADER"));
            // Opening the output stream creates or truncates the file at TO_PATH before the
            // content type is checked, so a rejected type still leaves a file behind, which the
            // IOException handler deletes.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                String type = connection.getContentType();
                // Only the media type before any ";" parameters is compared, so "audio/mpeg;
                // charset=x" is matched as "audio/mpeg".
                if (type != null && intent.getStringArrayListExtra("com.bravenix.pop.sitibadriyah.extra.UNACCEPTABLE_MIME_TYPES")
                        .contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable content type " + type);
                answer("DOWNLOADING", intent);
                // getContentLength returns -1 when the server sends no length, and then
                // TOTAL_BYTES is -1 in every PROGRESS broadcast.
                long total = connection.getContentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                // The loop ends when read returns -1 at end of stream. A cancel is checked before
                // each write, and removing the URI from the set means one cancel stops one
                // download.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    if (cancelled.remove(uri))
                        throw new InterruptedException();
                    out.write(buffer, 0, n);
                    done += n;
                    // A copy of the request carries the byte counts, so the original intent,
                    // reused for the final answer, never gains the PROGRESS extras.
                    answer("PROGRESS", new Intent(intent)
                            .putExtra("com.bravenix.pop.sitibadriyah.extra.PROGRESS_BYTES", done)
                            .putExtra("com.bravenix.pop.sitibadriyah.extra.TOTAL_BYTES", total));
                }
            }
            // This is sent only after both streams have closed, so the file is complete when
            // DOWNLOADED arrives.
            answer("DOWNLOADED", intent);
        }
        catch (InterruptedException e) {
            file.delete();
            answer("CANCELLED", intent);
        }
        catch (IOException e) {
            file.delete();
            answer("ERROR", new Intent(intent).putExtra("com.bravenix.pop.sitibadriyah.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * The action is the fixed prefix plus the status word, for example the prefix followed by
     * "ERROR".
     */
    private void answer(String status, Intent request) {
        Intent intent = new Intent("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast." + status);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
