/*
 * These Robolectric tests cover AudioCacheService: downloads from a local StreamServer, entries
 * already cached, deletion, saving and loading the cache map file, merging an older file, failing
 * or cancelled downloads, and the screen Audio568310's use of audio_cache.dat. Before each test,
 * start() resets the broadcast singleton, runs AsyncTask work on the calling thread, starts the
 * server on a free port and records every AudioCache broadcast in heard. Services come from
 * service(), or from openScreen through Host. Robolectric only queues started services, so runNext
 * runs each one by hand. stop() shuts the server, destroys every recorded service and unregisters
 * every recorded receiver.
 */
package com.bravenix.pop.sitibadriyah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.bravenix.pop.sitibadriyah.stubs.StreamServer;
import com.google.common.util.concurrent.MoreExecutors;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix for the cache service's actions, e.g. ACTION + "DOWNLOAD"; EXTRA below is the prefix
   * for FROM_URI, FILENAME and MERGE_AND_DELETE.
   */
  private static final String ACTION = "com.bravenix.pop.sitibadriyah.AudioCache.action.";
  private static final String EXTRA = "com.bravenix.pop.sitibadriyah.extra.";
  private final StreamServer server = new StreamServer();
  /**
   * Every service a test creates, so stop() can call onDestroy on each; a test that destroys one
   * itself removes it here.
   */
  private final List<AudioCacheService> services = new ArrayList<AudioCacheService>();
  /**
   * The last part of each AudioCache broadcast action, in arrival order; tests compare the whole
   * list when a single broadcast is expected.
   */
  private final List<String> heard = new ArrayList<String>();
  private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
  private Application app;
  private String base;
  private String url;

  @Before
  public void start() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The broadcast manager is a static singleton: the cache services of earlier tests' screens
    // must not hear this test's broadcasts.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // AsyncTask background work runs at once on the thread that starts it, so idling the main
    // looper is the only step left to deliver its results.
    ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    // A socket bound to port 0 gets a free port from the system; it is closed first so that
    // StreamServer can bind the same port.
    ServerSocket probe = new ServerSocket(0);
    probe.close();
    server.start(probe.getLocalPort());
    base = "http://127.0.0.1:" + probe.getLocalPort() + "/";
    url = base + "remote.wav";
    IntentFilter filter = new IntentFilter();
    // With the default category in the filter, broadcasts that carry that category still match,
    // and broadcasts with no category match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
      filter.addAction("com.bravenix.pop.sitibadriyah.AudioCache.broadcast." + name);
    }
    listen(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps the text after the last dot, so "...AudioCache.broadcast.SAVED" is recorded as
        // "SAVED".
        heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
  }

  /** The local broadcast manager outlives the test, so its receivers are dropped after it. */
  private void listen(BroadcastReceiver receiver, IntentFilter filter) {
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    receivers.add(receiver);
  }

  @After
  public void stop() {
    // The server stops first, then each service is destroyed, then the receivers are removed from
    // the manager instance this test used.
    server.stop();
    for (AudioCacheService service : services) {
      service.onDestroy();
    }
    for (BroadcastReceiver receiver : receivers) {
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
  }

  /** A service whose current cache file is fileName, as a bound client would switch it. */
  private AudioCacheService service(String fileName) {
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    // The same fileName is paired with this service's own map and then made current, so tests can
    // edit service.cache directly and read it back through getItem, isCached and getCachePath.
    AudioCacheService.registerCache(fileName, service.cache);
    service.switchCache(fileName, false);
    services.add(service);
    return service;
  }

  private Intent download(String uri) {
    // The intent has no component, so tests deliver it by calling onStartCommand, or add a class
    // as at startService below.
    return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
  }

  private File cachedFile(AudioCacheService service, String uri) throws Exception {
    // Three bytes are written under the service's cache directory and the uri is marked cached at
    // that path, so DOWNLOAD and DELETE find a finished entry without any download. mkdirs is
    // needed because the directory may not exist yet.
    File file = new File(service.getCacheDirectory(), "kept.wav");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    service.cache.setPath(uri, file.getPath());
    service.cache.setCached(uri, true);
    return file;
  }

  private void idle() {
    // Runs every main-looper task due now, including local broadcasts and posted AsyncTask
    // results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Robolectric runs no started service: the next one started is run here, as Android would. */
  private void runNext() throws Exception {
    // At least one start must be queued; with none, intent is null and the next line throws.
    Intent intent = shadowOf(app).getNextStartedService();
    Class<? extends IntentService> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
    // onHandleIntent is protected in IntentService, so it is made accessible and invoked on the
    // test thread. A fresh instance is built with the intent, and the looper is idled so that its
    // broadcasts arrive.
    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
    idle();
  }

  @Test
  public void downloadLandsInTheCacheAndSavesTheMap() throws Exception {
    AudioCacheService service = service("download.dat");
    // At each FileDownloader progress broadcast, the progress maximum on the download notification
    // is recorded; the first entry must equal the file length.
    final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final List<Integer> progressMax = new ArrayList<Integer>();
    listen(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        progressMax.add(shadowOf(manager).getNotification(R.id.audio_download_notification)
            .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
      }
    }, new IntentFilter("com.bravenix.pop.sitibadriyah.FileDownloader.broadcast.PROGRESS"));

    // The start shows a foreground "Downloading" notification before anything is fetched; the
    // download itself runs only at runNext.
    service.onStartCommand(download(url), 0, 1);
    assertEquals("Downloading",
        shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    runNext();
    // The bytes expected from the server for remote.wav.
    byte[] served = Files.readAllBytes(Paths.get("stubs/audio/remote.wav"));
    File file = new File(service.getCachePath(url));
    // The file lands directly in the cache directory, not in a subfolder.
    assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
    assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    // The maximum is the length in bytes: a 44-byte file, for example, gives 44.
    assertEquals(served.length, (int) progressMax.get(0));
    assertTrue(heard.contains("DOWNLOADED"));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    assertTrue(service.isCached(url));
    // Foreground ends once the download has finished.
    assertTrue(shadowOf(service).isForegroundStopped());
    // The second queued start writes the map, so a fresh load of download.dat already lists url as
    // cached.
    runNext();
    assertTrue(heard.contains("SAVED"));
    assertTrue(AudioCacheMap.load(app, "download.dat").isCached(url));

    // Another URI ending in the same file name gets a file of its own.
    String other = url.replace("127.0.0.1", "localhost");
    // The same path under a different host must not reuse or overwrite the first file, which stays
    // on disk and cached.
    service.onStartCommand(download(other), 0, 1);
    runNext();
    assertNotEquals(file, new File(service.getCachePath(other)));
    assertArrayEquals(served, Files.readAllBytes(Paths.get(service.getCachePath(other))));
    assertTrue(file.exists() && service.isCached(url));
  }

  /** Opens the screen with a new bound cache service, as a new start of the app does. */
  private ActivityController<Audio568310> openScreen() throws Exception {
    // Each call creates a new AudioCacheService; adding it here lets stop() destroy it. The
    // intents the screen started during setup are delivered with player as the bound audio
    // service.
    AudioService player = Host.bindAudioService();
    services.add(Host.cacheService);
    ActivityController<Audio568310> screen = Robolectric.buildActivity(Audio568310.class).setup();
    Host.runStartedServices(player);
    return screen;
  }

  @Test
  public void theScreenKeepsTheCacheInAudioCacheDat() throws Exception {
    // Null is registered for audio_cache.dat before each screen opens, so no map from an earlier
    // service stays paired with that name.
    AudioCacheService.registerCache("audio_cache.dat", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // An older file under the screen's former name, holding one QUEUED entry; opening the screen
    // must merge that entry into audio_cache.dat and delete the file.
    AudioCacheMap older = new AudioCacheMap(8, null);
    older.setStatus(base + "older.wav", CacheItem.CacheState.QUEUED);
    older.save(app, "Audio568310_cache.dat");
    ActivityController<Audio568310> screen = openScreen();
    AudioCacheService service = Host.cacheService;
    assertEquals("audio_cache.dat", service.currentFileName);
    assertEquals(CacheItem.CacheState.QUEUED, service.getItem(base + "older.wav").state);
    assertFalse(app.getFileStreamPath("Audio568310_cache.dat").exists());

    // The list's remote track comes from this test's server; its download is saved with the map.
    TrackListAdapter rows = (TrackListAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
    ((AudioItem) rows.getItem(2)).source = url;
    // setClass gives the intent a component, so Host.runStartedServices routes it to
    // Host.cacheService. With null as bound, every other queued start is built fresh.
    app.startService(download(url).setClass(app, AudioCacheService.class));
    Host.runStartedServices(null);
    // The download has already been written to the screen's map file.
    assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));

    // Bound again, the screen runs its sync task over the list: the downloaded file is still on
    // disk, while a cached entry without a file is no longer cached.
    String tone = ((AudioItem) rows.getItem(0)).source;
    // The tone entry is marked finalized but has no file on disk, which the sync task must notice.
    service.setItemFinalized(tone, true);
    // Stopping and starting the screen rebinds it; idle then delivers the sync task's result.
    screen.pause().stop().start().resume();
    idle();
    assertTrue(service.isCached(url));
    assertFalse(service.isCached(tone));
    screen.pause().stop().destroy();

    // After the screen is destroyed, a screen reopened with a new cache service reads the
    // DOWNLOADED state back from audio_cache.dat.
    AudioCacheService.registerCache("audio_cache.dat", null);
    screen = openScreen();
    assertEquals(CacheItem.CacheState.DOWNLOADED, Host.cacheService.getItem(url).state);
    screen.pause().stop().destroy();
  }

  @Test
  public void alreadyCachedIsNotFetchedAgain() throws Exception {
    AudioCacheService service = service("cached.dat");
    cachedFile(service, url);
    // With the file already cached, the only effect is the ALREADY_IN_CACHE broadcast: nothing is
    // queued and no foreground notification is shown.
    service.onStartCommand(download(url), 0, 1);
    idle();
    assertEquals(List.of("ALREADY_IN_CACHE"), heard);
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    AudioCacheService service = service("delete.dat");
    File file = cachedFile(service, url);
    // DELETE removes both the file and the entry, and sends exactly one broadcast.
    service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 1);
    idle();
    assertFalse(file.exists());
    assertFalse(service.isCached(url));
    assertEquals(List.of("DELETED"), heard);
  }

  @Test
  public void savedCacheLoadsInANewServiceAndMergesAnOlderFile() throws Exception {
    AudioCacheService first = service("saved.dat");
    // The entry is given a path and DOWNLOADED state; SAVE_CACHE then queues a start that writes
    // it to saved.dat.
    first.cache.setPath(url, "/music/remote.wav");
    first.cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
    first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 1);
    runNext();
    AudioCacheMap saved = first.cache;
    // first is destroyed here and dropped from services so stop() does not destroy it again;
    // registering null unpairs saved.dat from first's map.
    first.onDestroy();
    services.remove(first);
    AudioCacheService.registerCache("saved.dat", null);

    AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
    services.add(second);
    // LOAD_CACHE queues the loader; once it has run, switching to saved.dat gives a different map
    // object holding the same path and state.
    second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 1);
    runNext();
    second.switchCache("saved.dat", false);
    assertNotSame(saved, second.cache);
    assertEquals("/music/remote.wav", second.getCachePath(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(url).state);

    AudioCacheMap older = new AudioCacheMap(8, null);
    older.setStatus(base + "older.wav", CacheItem.CacheState.QUEUED);
    older.save(app, "older.dat");
    // The loader is started directly with MERGE_AND_DELETE. Its QUEUED entry joins second's
    // current map, url keeps its DOWNLOADED entry, and older.dat is deleted and marked as not
    // found.
    app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "older.dat")
        .putExtra(EXTRA + "MERGE_AND_DELETE", true));
    runNext();
    assertEquals(CacheItem.CacheState.QUEUED, second.getItem(base + "older.wav").state);
    assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(url).state);
    assertFalse(app.getFileStreamPath("older.dat").exists());
    assertTrue(AudioCacheService.isMarkedNotFound(app, "older.dat"));
  }

  @Test
  public void failingDownloadsEndInErrorOrCancelled() throws Exception {
    AudioCacheService service = service("failing.dat");
    String missing = base + "missing.wav";
    String page = base + "7.html";
    // A FileDownloader built by hand; its onHandleIntent is called directly below, one queued
    // intent at a time.
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    // Three DOWNLOAD starts are queued in order: missing, page, url.
    for (String uri : new String[] {missing, page, url}) {
      service.onStartCommand(download(uri), 0, 1);
    }
    // The CANCEL for url reaches the downloader before any queued download is handled, so url is
    // cancelled when its turn comes.
    downloader.onStartCommand(new Intent("com.bravenix.pop.sitibadriyah.FileDownloader.action.CANCEL")
        .putExtra(EXTRA + "FROM_URI", url), 0, 1);
    // One handled intent per queued DOWNLOAD, taken in the order they were started.
    for (int i = 0; i < 3; i++) {
      downloader.onHandleIntent(shadowOf(app).getNextStartedService());
    }
    idle();
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
    // A cancelled download leaves no file at its cache path.
    assertFalse(new File(service.getCachePath(url)).exists());
    // Foreground ends after all three downloads are over, even though none succeeded.
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
