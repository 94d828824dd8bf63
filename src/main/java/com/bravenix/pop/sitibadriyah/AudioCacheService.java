/*
 * Runs an Android service that keeps a map of audio items for one named file at a time, keyed by
 * source URI, and coordinates downloads and the loading and saving of those maps through helper
 * services and app-local broadcasts. Requests arrive as start intents or through the AudioCacheApi
 * methods: download() starts FileDownloader, loadCache() starts AudioCacheLoader and startSaving()
 * starts AudioCacheSaver. Four receivers registered in onCreate consume those services' result
 * broadcasts, update the active map and rebroadcast AudioCache.* events. currentFileName names the
 * active map held in cache, and the static cacheRegistry holds maps by file name. pendingDownloads
 * and activeDownloadCount track downloads in flight, and when the count reaches zero the map is
 * saved if lastChangeTime is newer than lastSaveTime and the foreground notification is removed.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Raised by one in showForegroundNotification for each download started, lowered when a
     * counted download ends in any way; at zero or below it is reset to 0, triggering a
     * save-if-changed and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Name of the file the active map belongs to; download() stamps it on each request as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares it with that extra to tell whether
     * a result belongs to the active map.
     */
    String currentFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose plain load is in flight; loadCache refuses a second request for the same name,
     * and loader results other than LOADED are only acted on when their name matches this.
     */
    private String loadingFileName;
    /**
     * Name of a load to start after the current save ends; the saver receiver runs it and then
     * clears it, and loadCache clears it when it starts the same name directly.
     */
    private String pendingLoadFileName = "";
    /**
     * Keys handed to FileDownloader whose result has not arrived; set back to null when it
     * empties, so isPending and the removal code check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Declared before cache on purpose: field initializers run in textual order, so moving this
     * below the next line would hand the first map a null listener.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new CacheDeleteHandler();
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every map the service adopts as active; it stamps lastChangeTime and
     * rebroadcasts each status change.
     */
    private AudioCacheStatusListener internalStatusListener = new StatusChangeHandler();
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheStatusListener clientStatusListener;
    /**
     * isCacheChanged compares these two: for example, a change at 1000 ms followed by a save that
     * started at 900 ms and completed leaves lastSaveTime at 900, so the map still counts as
     * changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * File whose save is in flight; startSaving ignores a repeat request for it and the saver
     * receiver drops results for any other name. It is reset to "" when each result is handled.
     */
    private String savingFileName;
    /**
     * Taken when a save starts and copied into lastSaveTime on success, so changes made during the
     * save stay marked unsaved.
     */
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Static, so it outlives any one service instance; created lazily as a ConcurrentHashMap by
     * registerCache and looked up by getCache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity given to every new map this service creates, both at construction, in onCreate and
     * in switchCache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles AudioCacheSaver results for the save this service started; each outcome clears
     * savingFileName and then runs any load waiting in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");
            if ("com.bravenix.pop.sitibadriyah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // A result for a name other than savingFileName, or after savingFileName was
                // reset, belongs to no save this service is tracking and is ignored.
                if (path == null || !path.equals(savingFileName))
                    return;
                // The save holds the map as it was when the save started; a later change is
                // still unsaved.
                lastSaveTime = savingStartTime;
                broadcastSaved(path);
                // Cleared before the deferred load so that a following startSaving for the same
                // name is no longer blocked.
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if ("com.bravenix.pop.sitibadriyah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if (path == null || !path.equals(savingFileName))
                    return;
                // A cancelled save leaves lastSaveTime unchanged, so the next saveCacheIfChanged
                // still finds the map changed and saves again.
                broadcastCancelled(path);
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if ("com.bravenix.pop.sitibadriyah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                if (path == null || !path.equals(savingFileName)) {
                    return;
                }
                // Sends the generic error with an empty FILE extra, since the saver's message is
                // not forwarded.
                broadcastError();
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, the service that FileDownloaderReceiver starts for
     * downloads that finished under a file other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.KEY");
            if ("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                if (key != null && key.length() > 0) {
                    String file = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.PATH");
                    // The autoplay intent is fired before any bookkeeping; if its sender was
                    // cancelled the exception is swallowed and processing continues.
                    if (intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                    }

                    // Only keys still in pendingDownloads count against activeDownloadCount; an
                    // unknown key is just rebroadcast as DOWNLOADED.
                    if (AudioCacheService.this.isPending(key) ){
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, file);

                        // Example: two downloads running gives a count of 2; this result brings it
                        // to 1 and the notification stays, the next brings it to 0, which saves if
                        // changed and calls stopForeground(true), removing the notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveCacheIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, file);
                }
            }
            else if ("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error only settle the bookkeeping for a pending key; neither
                // sends a broadcast of its own.
                if (key != null && key.length() > 0 && isPending(key) ){
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                if (key != null && key.length() > 0 && isPending(key) ){
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load becomes the active map through switchCache; a
     * MERGE_AND_DELETE load is merged with the active map and its file removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");
                // A LOADED result without a file name cannot be matched to any map and is dropped.
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.MERGE_AND_DELETE", false)) {

                    // Merging the current file into itself would end with its own stored file
                    // deleted below, so that case returns early.
                    if (fileName != null && fileName.length() > 0 &&
                            fileName.equals(currentFileName)) {
                        return;
                    }
                    // Merge the current cache into the loaded one, then drop the loaded file
                    AudioCacheMap loadedCache = getCache(fileName);
                    if (loadedCache != null) {
                        // The loaded map adopts this service's listeners and absorbs the current
                        // entries. It then becomes the active map, registered under
                        // currentFileName rather than fileName.
                        loadedCache.deleteListener = deleteListener;
                        loadedCache.statusListener = internalStatusListener;
                        if (loadedCache != cache && cache != null)
                            loadedCache.merge(cache);
                        cache = loadedCache;
                        registerCache(currentFileName, cache);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory; the delete runs in a FileDeleteTask whose result is ignored.
                        File f = getFileStreamPath(fileName);
                        String filePath = f.getAbsolutePath();
                        if (f.exists() == true)
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean status) {
                                }
                            }
                            ).execute(filePath);
                        // Records the name under the notfound_ prefix that isMarkedNotFound reads,
                        // and drops its registry entry so getCache(fileName) returns null from
                        // then on.
                        markNotFound(AudioCacheService.this, fileName);
                        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                            cacheRegistry.remove(fileName);
                    }
                    else
                        return;
                }
                else {
                    // A plain load is applied only if its file is still the current one. Results
                    // for a file the user has since left are dropped without a LOADED broadcast,
                    // but end that file's load so it can be loaded again.
                    if (fileName.equals(currentFileName)) {
                        // Passing true lets switchCache merge the map that was active before into
                        // the loaded one.
                        switchCache(fileName, true);

                        if( fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                    }
                    else {
                        // A stale result still clears loadingFileName when it matches, so
                        // loadCache will accept that name again.
                        if (fileName.equals(loadingFileName))
                            loadingFileName = "";
                        return;
                    }
                }

                // Stamping a change after either branch makes the next saveCacheIfChanged write
                // the loaded or merged map back under currentFileName.
                lastChangeTime = System.currentTimeMillis();

                broadcastLoaded(fileName);

                // A merge result leaves loadingFileName alone, so a plain load in flight at the
                // same time stays tracked.
                if (!intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.MERGE_AND_DELETE", false))
                    loadingFileName = "";
            }
            else if ("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");
                // A cancellation is reported only for the plain load in flight; others are
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");
                // For a merge source that is missing, the name is only recorded as not found and
                // nothing is broadcast.
                if (intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.ERROR".equals(action) &&
                    !intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.MERGE_AND_DELETE", false)) {

                String fileName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");

                if ( fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Turns the map's deletion callbacks into a DELETED broadcast on success or an ERROR broadcast
     * carrying the formatted unable_to_delete_file message.
     */
    class CacheDeleteHandler implements AudioCacheMap.CacheDeleteListener {
        CacheDeleteHandler() {
        }

        @Override
        public final void onCacheDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    }

    class StatusChangeHandler implements AudioCacheStatusListener {
        StatusChangeHandler() {
        }

        @Override
        public final void onStatusChanged(String itemKey, CacheItem.CacheState state) {
            // The timestamp makes isCacheChanged true, so the next saveCacheIfChanged persists
            // this change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by enum name, so receivers compare it with CacheItem.CacheState
            // names.
            intent.putExtra("com.bravenix.pop.sitibadriyah.extra.STATUS", state.name());
            intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILE", itemKey);
            localBroadcastManager.sendBroadcast(intent);

            if (clientStatusListener != null)
                clientStatusListener.onStatusChanged(itemKey, state);
        }
    }

    /**
     * A null or empty key is ignored, and a null map removes the key's entry instead of storing
     * null, which ConcurrentHashMap would reject.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheRegistry == null)
            return;

        if (cacheMap != null)
            cacheRegistry.put(key, cacheMap);
        else
            cacheRegistry.remove(key);
    }

    /**
     * Returns null for a null or empty key, before the registry exists, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(key);
        return null;
    }

    /**
     * The key must not be null; an empty key returns false without reading preferences.
     */
    static boolean isMarkedNotFound(Context context, String key) {
        boolean result = false;

        if (key.length() > 0) {
            // markNotFound writes to the same store with the same "notfound_" prefix.
            SharedPreferences notFoundStore = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (notFoundStore != null)
                result = notFoundStore.getBoolean("notfound_" + key, false);
        }

        return result;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isMarkedNotFound sees the mark immediately.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0)
            return;
        SharedPreferences notFoundStore = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (notFoundStore == null)
            return;
        SharedPreferences.Editor edit = notFoundStore.edit();
        if (edit == null)
            return;
        edit.putBoolean("notfound_" + key, true);
        edit.apply();
    }

    /**
     * Ignores an empty name, a null map or a save already running under the same name.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0 || map == null || key.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver is given only the file name, so the map is registered under that name before
        // the service starts.
        registerCache(key, map);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME", key);
        // Set before starting so a second request arriving meanwhile is refused; savingStartTime
        // later becomes lastSaveTime on success.
        savingFileName = key;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles FileDownloader broadcasts. Results for the active file, or for keys the active map
     * tracks, update that map; DOWNLOADED results for other files are also passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent){
            String audioCacheRef;
            String itemKey;
            String downloadingTarget;
            String fileDownloaderStatus = intent.getAction();
            String filename;
            int forCurrentCache;
            audioCacheRef = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.AUDIO_CACHE_FILENAME");
            // 1 when the download was started while its file was the active one, else 0; a null or
            // missing AUDIO_CACHE_FILENAME yields 0.
            forCurrentCache = currentFileName != null && currentFileName.equals(audioCacheRef) ? 1 : 0;
            if ("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.DOWNLOADING".equals(fileDownloaderStatus)){
                itemKey = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI");
                if (!(itemKey == null || itemKey.length() <= 0)){
                    // Example: a download started under file a finishes after a switch to file b;
                    // it is applied here only if b's map also contains the key.
                    if (!(forCurrentCache == 0 && !cache.contains(itemKey))) {
                        downloadingTarget = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH");
                        cache.setStatus(itemKey, CacheItem.CacheState.DOWNLOADING);
                        // Only the key set changes here; activeDownloadCount is not raised by this
                        // broadcast.
                        trackPendingDownload(itemKey);

                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.DOWNLOADING");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", itemKey);
                        msgIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH", downloadingTarget);
                        localBroadcastManager.sendBroadcast(msgIntent);
                    }
                }
            }
            if("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.DOWNLOADED".equals(fileDownloaderStatus)){
                itemKey = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI");
                if(itemKey!=null && itemKey.length() >0){
                    if(!(forCurrentCache == 0 && !cache.contains(itemKey))){
                        filename = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH");
                        int countedDownload;
                        // The item is marked cached before its status changes, so a listener
                        // reacting to DOWNLOADED already sees it as cached.
                        cache.setCached(itemKey, true);
                        cache.setStatus(itemKey, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY", false)){
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null){
                                try{
                                    pendingIntent.send();
                                }
                                catch(PendingIntent.CanceledException exception){

                                }
                            }
                        }
                        // A download is counted only if it belongs to the active file or is still
                        // pending, matching the decrements to downloads that raised the counter.
                        if(forCurrentCache != 0 || isPending(itemKey)){
                            countedDownload = 1;
                        }
                        else{
                            countedDownload = 0;
                        }

                        // The key leaves pendingDownloads whether or not it was counted, so a
                        // repeat DOWNLOADED cannot lower the count again.
                        if(pendingDownloads != null){
                            pendingDownloads.remove(itemKey);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(itemKey, filename);
                        if(countedDownload != 0){
                            activeDownloadCount--;
                            if(activeDownloadCount <= 0){
                                activeDownloadCount = 0;

                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a result under another file, AudioCacheUpdater is started with the
                    // original extras plus the file name, key and path. This runs even when the
                    // active map also tracked the key above.
                    if(forCurrentCache == 0){
                        filename = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH");
                        if(audioCacheRef!=null && audioCacheRef.length() >0 && itemKey!=null && itemKey.length() > 0 && filename != null && filename.length() > 0){
                            Intent updateIntent = new Intent ("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if( intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.AUDIO_CACHE_FILENAME", audioCacheRef);
                            updateIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.KEY", itemKey);
                            updateIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress updates the download notification only; no broadcast is sent and the map is
            // not changed.
            if("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.PROGRESS".equals(fileDownloaderStatus)){
                itemKey = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI");
                if(itemKey !=null && itemKey.length() > 0 &&
                        (forCurrentCache != 0 || cache.contains(itemKey))){
                    long downloadProgressBytes = intent.getLongExtra("com.bravenix.pop.sitibadriyah.extra.PROGRESS_BYTES", 0);
                    long downloadTotalBytes = intent.getLongExtra("com.bravenix.pop.sitibadriyah.extra.TOTAL_BYTES", 0);
                    String displayName = "";
                    filename = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH");
                    if(filename !=null){
                        // The display name is the part after the last '/', or after the last '\\'
                        // if there is no '/': "/music/a/song.mp3" gives "song.mp3", and a path
                        // with neither separator is used whole.
                        int separator = filename.lastIndexOf('/');
                        if(separator<0){
                            separator = filename.lastIndexOf('\\');
                        }
                        if(separator>=0){
                            displayName = filename.substring(separator+1);
                        }
                        else{
                            displayName = filename;
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder().setContentText(displayName).setProgress((int) downloadTotalBytes, (int) downloadProgressBytes, false);
                    Notification notificationToUpdate = builder.build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification's text and progress bar rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notificationToUpdate);
                }
            }
            // A cancelled download sets status CANCELLED and settles the counter the same way as a
            // finished one, but sends no broadcast.
            if("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.CANCELLED".equals(fileDownloaderStatus)){
                itemKey = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI");
                if(itemKey != null && itemKey.length() > 0 && (forCurrentCache !=0 || cache.contains(itemKey))){
                    cache.setStatus(itemKey, CacheItem.CacheState.CANCELLED);
                    if(forCurrentCache !=0 || isPending(itemKey)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(itemKey);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if(activeDownloadCount<=0){
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.ERROR".equals(fileDownloaderStatus)){
                itemKey = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI");
                if(itemKey != null && itemKey.length() > 0 && (forCurrentCache !=0 || cache.contains(itemKey))){
                    cache.setStatus(itemKey, CacheItem.CacheState.ERROR);
                    String fileError = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded together with the key;
                    // otherwise the generic error with an empty FILE is sent.
                    if(fileError != null && fileError.length() > 0 ){
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.ERROR_MESSAGE", fileError);
                        errorIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILE", itemKey);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else{
                        broadcastError();
                    }
                    if(forCurrentCache != 0 || isPending(itemKey)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(itemKey);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if(activeDownloadCount <= 0){
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the active map under currentFileName; with an empty currentFileName startSaving
     * returns and nothing is saved.
     */
    private void saveCacheIfChanged() {
        if (isCacheChanged()) {
            startSaving(currentFileName, cache);
        }
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Always saves the active map, even when key names a file other than currentFileName, and
     * registers it under that key.
     */
    final void saveCache(String key) {
        startSaving(key, cache);
    }
    /**
     * This and the setters below do nothing once cache is null, as it is after onDestroy.
     */
    public final void setItemProgress(String itemKey, int progress) {
        if (cache != null)
            cache.setProgress(itemKey, progress);
    }
    public final void setItemPosition(String itemKey, int position) {
        if (cache != null)
            cache.setPosition(itemKey, position);
    }
    public final void setItemStateAt(String itemKey, int index, CacheItem.CacheState state) {
        if (cache != null)
            cache.setStatusAt(itemKey, index, state);
    }
    public final void setItemStatus(String itemKey, CacheItem.CacheState state) {
        if (cache != null)
            cache.setStatus(itemKey, state);
    }
    /**
     * All AudioCache.* broadcasts go through LocalBroadcastManager, so only receivers in this app
     * process get them.
     */
    final void broadcastDownloaded(String itemKey, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", itemKey);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * With no registered map for key, a fresh empty map is registered and its load started, and
     * the entries of the previously active map are not carried over. Otherwise the registered map
     * adopts this service's listeners and, when cancel is true, absorbs the previous map's
     * entries.
     */
    final void switchCache(String key, boolean cancel) {
        AudioCacheMap map = getCache(key);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(key, cache);
            loadCache(key);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            if (cancel && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        }
        // Set last, after loadCache has started the loader, and before any loader broadcast can be
        // handled, which is the comparison point the LOADED handler uses.
        currentFileName = key;
    }

    /**
     * True only for a key that download() or a DOWNLOADING broadcast added and no result has
     * removed yet.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Each call raises the counter by one; repeated calls with the same id update the one
     * foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The set is created lazily, matching the code that resets it to null when it empties.
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }
    /**
     * Queues without skipping the cached-file check and without autoplay.
     */
    public final boolean queueDownload(String itemKey) {
        return download(itemKey, false, false, null);
    }

    /**
     * Returns true once the item qualifies, before the asynchronous delete finishes; it requires
     * connectivity, a tracked cached item and a non-empty stored path, and an empty path still
     * returns true with nothing changed.
     */
    public final boolean deleteItem(final String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0 &&
                ConnectivityUtil.isAvailable() == true &&
                cache.isCached(fileName)) {
            final String path = cache.getPath(fileName);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean status) {
                            if (status == true) {
                                cache.setCached(fileName, false);
                                cache.setStatus(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, path);
                            }
                            else {
                                broadcastErrorMessage(fileName,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }
                    ).execute(path);
                } else {
                    // When the file is already gone the item is simply reset to not cached and
                    // READY, with no DELETED broadcast.
                    cache.setCached(fileName, false);
                    cache.setStatus(fileName, CacheItem.CacheState.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * These getters fall back to an empty item, false or "" while no map is active.
     */
    public final CacheItem getItem(String itemKey) {
        if (cache != null)
            return cache.getItem(itemKey);
        return CacheItem.empty();
    }
    public final boolean isTracked(String itemKey) {
        if (cache != null)
            return cache.contains(itemKey);
        return false;
    }
    public final boolean isCached(String itemKey) {
        if (cache != null)
            return cache.isCached(itemKey);
        return false;
    }
    public final String getCachePath(String itemKey) {
        if (cache != null)
            return cache.getPath(itemKey);
        return "";
    }
    public final String getCachedFileName(String itemKey) {
        if (cache != null)
            return cache.getFileName(itemKey);
        return "";
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String itemPath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", key);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH", itemPath);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Finalizing an item is the same as setting its cached flag in the map.
     */
    public final void setItemFinalized(String key, boolean isFinalized) {
        if (cache != null)
            cache.setCached(key, isFinalized);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty FILE extra separates this generic error from item-specific ones sent by
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False when no change has been stamped since the last completed save started.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the one getNotificationBuilder uses; it is
        // created quietly, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioCacheChannel);
        }
        // Replaces a missing or shared EMPTY map with a new one before attaching the status
        // listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cache.statusListener = internalStatusListener;

        // Each receiver is registered once, guarded by its field; the tracking name paired with a
        // receiver is reset when it is registered.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilterDownloader = new IntentFilter("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.DOWNLOADED");
            intentFilterDownloader.addAction("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.DOWNLOADING");
            intentFilterDownloader.addAction("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.PROGRESS");
            intentFilterDownloader.addAction("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.CANCELLED");
            intentFilterDownloader.addAction("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.ERROR");
            intentFilterDownloader.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilterDownloader);
        }
        if (saverReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.bravenix.pop.sitibadriyah.AudioCacheSaver.broadcast.SAVED");
            iFilter.addAction("com.bravenix.pop.sitibadriyah.AudioCacheSaver.broadcast.CANCELLED");
            iFilter.addAction("com.bravenix.pop.sitibadriyah.AudioCacheSaver.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, iFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.LOADED");
            iFilter.addAction("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            iFilter.addAction("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.CANCELLED");
            iFilter.addAction("com.bravenix.pop.sitibadriyah.AudioCacheLoader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, iFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bravenix.pop.sitibadriyah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Receivers are removed first so no results arrive while the service is torn down.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saved before cache is set to null, because startSaving registers the map by name for the
        // saver to use after this instance is gone.
        saveCacheIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Maps this service switched away from stay in the registry with its listeners too.
        if (cacheRegistry != null)
            for (AudioCacheMap map : cacheRegistry.values())
                if (map.statusListener == internalStatusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
        // With cache null, the API methods return their defaults and setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String itemKey;
        String key;

        // The intent and its action must be non-null. Returning START_NOT_STICKY means the system
        // does not restart the service with a null intent.
        final String intentAction = intent.getAction();
        // START and SET_ITEM take no action; they only start the service.
        if (intentAction.equals("com.bravenix.pop.sitibadriyah.AudioCache.action.START")) {

        }
        else if (intentAction.equals("com.bravenix.pop.sitibadriyah.AudioCache.action.SAVE_CACHE")) {
            final String fileName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName when one is set;
            // ONLY_IF_CHANGED then skips the save unless isCacheChanged.
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                key = currentFileName;
            else
                key = fileName;
            final boolean onlyIfChanged = intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged == false || isCacheChanged()) {
                saveCache(key);
            }
        }
        else if (intentAction.equals("com.bravenix.pop.sitibadriyah.AudioCache.action.LOAD_CACHE")) {
            itemKey = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME");
            // Same fallback as SAVE_CACHE: an empty FILENAME loads currentFileName.
            key = (itemKey == null || itemKey.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0 ? currentFileName : itemKey;
            loadCache(key);
        }
        else if (intentAction.equals("com.bravenix.pop.sitibadriyah.AudioCache.action.SET_ITEM")) {

        }
        else if (intentAction.equals("com.bravenix.pop.sitibadriyah.AudioCache.action.DOWNLOAD")) {
            itemKey = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI");
            // OVERWRITE becomes skipCheckExists, so an already cached file is downloaded again
            // rather than reported as ALREADY_IN_CACHE.
            final boolean overwrite = intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY_INTENT");
            download(itemKey, overwrite, autoPlay, pendingIntent);
        }
        else if (intentAction.equals("com.bravenix.pop.sitibadriyah.AudioCache.action.DELETE"))
            deleteItem(intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI"));
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started; returns false for an empty key, no active map, or no connectivity.
     */
    public final boolean download(String sourceUri, boolean skipCheckExists,
                                  boolean playOnCompletion, final PendingIntent autoPlayIntent) {
        if (isPending(sourceUri))
            return true;

        if (cache != null && sourceUri != null && sourceUri.length() > 0) {

            // A cached item whose file has vanished falls through and is downloaded again.
            if (skipCheckExists == false && cache.isCached(sourceUri) == true) {

                final String path = cache.getPath(sourceUri);
                File f = new File(path);
                if (f.exists()) {
                    cache.setStatus(sourceUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(sourceUri, path);
                    return true;
                }
            }

            if (ConnectivityUtil.isAvailable() == true) {
                // The notification and counter increment come only with a download that starts,
                // so every path that ends one is matched by a decrement.
                showForegroundNotification(
                        getNotificationBuilder().setContentText("").build());
                // The request always carries OVERWRITE false, whatever skipCheckExists was.
                boolean forceDownload = false;
                cache.setStatus(sourceUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created if missing before a path inside it is assigned.
                File dirPath = new File(cache.getDirectory());
                dirPath.mkdirs();
                // The new path is stored in the map first, and TO_PATH is read back from the map.
                String savePath = cache.createPath(sourceUri);
                cache.setPath(sourceUri, savePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", sourceUri);
                intent.putExtra("com.bravenix.pop.sitibadriyah.extra.TO_PATH", cache.getPath(sourceUri));
                intent.putExtra("com.bravenix.pop.sitibadriyah.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY", playOnCompletion);

                // Tags the request with the active file so results can be matched after a switch;
                // see forCurrentCache.
                intent.putExtra("com.bravenix.pop.sitibadriyah.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.bravenix.pop.sitibadriyah.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.bravenix.pop.sitibadriyah.extra.OVERWRITE", forceDownload);
                // Asks for audio and lists text/html as a type the downloader should reject.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");

                intent.putStringArrayListExtra("com.bravenix.pop.sitibadriyah.extra.UNACCEPTABLE_MIME_TYPES",  unacceptableTypes);
                // A plain startService is used here because this service has just entered the
                // foreground above.
                startService(intent);
                // Tracked after the start, so later calls for the same key return true at the top
                // until a result arrives.
                trackPendingDownload(sourceUri);
                return true;
            }
        }

        return false;
    }

    /**
     * The builder is created once and reused, so text set for one progress update stays until the
     * next one replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }
    /**
     * Ignores an empty key or one already loading; the result comes back through
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME", key);

            loadingFileName = key;
            startService(intent);
            // Starting a load that was waiting as pendingLoadFileName removes it from the wait.
            if( key.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }
}
