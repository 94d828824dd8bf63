/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras and calls setSound, then sends exactly one broadcast. setSound picks the shared
 * folder and media-store flag for the type, and opens the source as an asset or an HTTP stream. It
 * then creates the media-store entry, writes the bytes through it, and only then sets the default.
 * A false return or any IOException or RuntimeException along the way ends in the ERROR broadcast.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies one track into the shared folder for its kind of sound, registers the copy with the
 * media store and makes it the default sound of that RingtoneManager type. The outcome goes out
 * as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.bravenix.pop.sitibadriyah.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.bravenix.pop.sitibadriyah.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.bravenix.pop.sitibadriyah.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.bravenix.pop.sitibadriyah.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.bravenix.pop.sitibadriyah.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so every path that misses the success assignment, including a null
        // item, an item without a stream, or a false setSound, reports failure.
        String action = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra falls back to TYPE_RINGTONE, and setSound's default branch also
            // treats any unknown type as a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if ((item != null) && item.hasStream() && setSound(item, folder, type))
                action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // Any failed step leaves action at ERROR.
        }
        Intent reply = new Intent(action);
        // The reply carries no extras, so receivers learn only success or failure, from the
        // action.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Each type maps to a shared folder and to the media-store column that marks the entry as
        // that kind of sound; for example, TYPE_ALARM gives DIRECTORY_ALARMS and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        // Takes the last path segment of the source, so "sounds/bell.mp3" gives "bell.mp3", and a
        // source without a slash is used whole.
        String name = item.source.substring(item.source.lastIndexOf('/') + 1);
        // guessContentTypeFromName goes by the extension and returns null for one it does not
        // know, hence the audio/mpeg fallback below.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(flag, true);

        // The track is opened first, so a missing asset or a failed fetch registers nothing.
        // Local assets live under the playlist's folder; "" is the assets root.
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isLocalAsset()) {
            in = getAssets().open(((folder == null) || (folder.length() == 0)) ? item.source : folder + "/" + item.source);
        } else {
            // The connection keeps default timeouts; on an HTTP error status getInputStream throws
            // an IOException, which ends in the ERROR broadcast.
            connection = (HttpURLConnection) new URL(item.source).openConnection();
            in = connection.getInputStream();
        }
        Uri uri;
        try {
            // From Q the media store names the file in the shared folder and hands out a stream
            // to it; before Q the file is written there directly and registered by its path.
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the store refuses the row, and then no stream is opened
                // and nothing is written.
                out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The folder is created when it is missing; if that fails, no row is inserted and
                // uri stays null.
                uri = (dir.isDirectory() || dir.mkdirs())
                        ? getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values)
                        : null;
                // The row is inserted first with DATA pointing at the path, and this stream then
                // fills that file.
                out = (uri != null) ? new FileOutputStream(file) : null;
            }
            // A refused insert or a failed folder creation returns false here, while the outer
            // finally still closes the source.
            if (out == null)
                return false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at end of stream, and every chunk, however short, is
                // written.
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            // The source stream and connection are released whether or not the copy succeeded.
            in.close();
            if (connection != null)
                connection.disconnect();
        }
        // This is reached only after the copy completes without an exception, so the default never
        // names a file whose copy failed partway.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
