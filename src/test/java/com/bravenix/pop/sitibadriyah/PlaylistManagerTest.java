/*
 * These tests cover the service Audio568310_PlaylistManager, run intent by intent, and how the
 * screen uses it. On a first start the screen expands the playlist from resource arrays and saves
 * it to Audio568310_playlist.json. A later start loads that file while it is under 24 hours old
 * and expands again when it is stale, unreadable or refreshed from the menu. A receiver records
 * each broadcast as its name plus any STATUS extra. The static current playlist and the broadcast
 * singleton are reset before and after each test. handle() runs one intent on the test thread and
 * checks the status the manager stored.
 */
package com.bravenix.pop.sitibadriyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * P prefixes both actions (P + "action.LOAD") and broadcasts (P + "broadcast.PLAYLIST_SAVED"); X
   * prefixes the extras.
   */
  private static final String P = "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.";
  private static final String X = "com.bravenix.pop.sitibadriyah.PlaylistManager.extra.";
  private static final String FILE = "Audio568310_playlist.json";

  private final Application app = RuntimeEnvironment.getApplication();
  private final ArrayList<String> broadcasts = new ArrayList<>();
  private Audio568310_PlaylistManager manager;
  private AudioService service;

  /** The broadcast manager is a static singleton: no test sees another's screens and receivers. */
  @After
  public void forgetOtherTests() {
    // Clears the static current playlist and drops the broadcast manager together with every
    // receiver registered on it.
    Audio568310_PlaylistManager.setCurrentPlaylist(null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }

  @Before
  public void setUp() {
    // Also runs first, since the previous test may come from another class.
    forgetOtherTests();
    // The manager is created but never started; tests call onHandleIntent on it directly.
    manager = Robolectric.buildService(Audio568310_PlaylistManager.class).create().get();
    // Binding must come before any screen is built in a test.
    service = Host.bindAudioService();
    final IntentFilter filter = new IntentFilter();
    for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
        "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(P + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        final String status = intent.getStringExtra(X + "STATUS");
        // P.length() + 10 skips "broadcast.": an ERROR broadcast with STATUS CANCELLED_LOADING is
        // recorded as "ERROR CANCELLED_LOADING".
        broadcasts.add(intent.getAction().substring(P.length() + 10) + ((status != null) ? " " + status : ""));
      }
    }, filter);
  }

  // -- the screen's path

  @Test
  public void firstStartExpandsFromTheArraysAndSaves() throws Exception {
    final Audio568310 screen = Robolectric.buildActivity(Audio568310.class).setup().get();
    // The screen's first start is handled directly and idled, so the refresh item can be seen
    // expanded while the rest of the work is still queued.
    manager.onHandleIntent(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(refreshItem(screen).isActionViewExpanded());
    // Delivering the remaining starts finishes the expand and the save: four rows from the arrays,
    // the file on disk and the refresh item collapsed.
    Host.runStartedServices(service);
    assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertTrue(app.getFileStreamPath(FILE).exists());
    assertFalse(refreshItem(screen).isActionViewExpanded());
  }

  @Test
  public void laterStartLoadsWithin24HoursAndExpandsWhenStale() throws Exception {
    // The first run saves the file and the second loads it; after age() the third finds it STALE
    // and expands.
    startAndStop();
    broadcasts.clear();
    startAndStop();
    assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
    age();
    broadcasts.clear();
    startAndStop();
    assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
    assertEquals("PLAYLIST_EXPANDED", broadcasts.get(1));
  }

  @Test
  public void menuRefreshExpandsAgainKeepingModes() throws Exception {
    final Audio568310 screen = Robolectric.buildActivity(Audio568310.class).setup().get();
    Host.runStartedServices(service);
    // Shuffle and repeat are turned on first; the refresh must build a new playlist object that is
    // the same playlist, has four items and keeps both modes.
    screen.findViewById(R.id.indicator_shuffle).performClick();
    screen.findViewById(R.id.indicator_repeat).performClick();
    final Playlist before = Audio568310_PlaylistManager.getCurrentPlaylist();
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refreshItem(screen).isActionViewExpanded());
    Host.runStartedServices(service);
    final Playlist after = Audio568310_PlaylistManager.getCurrentPlaylist();
    assertTrue((after != before) && after.isSamePlaylist(before) && (after.size() == 4));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, after.repeatMode);
    assertFalse(refreshItem(screen).isActionViewExpanded());
  }

  @Test
  public void unknownModeOrNonObjectItemIsALoadErrorAndTheListIsExpandedAgain() throws Exception {
    startAndStop();
    // Two edits of the saved file: an unknown repeatMode value, and items holding a string instead
    // of an object.
    final JSONObject[] edited = {saved().put("repeatMode", "REPEAT_ALL"),
                                 saved().put("items", new JSONArray().put("tone1.wav"))};
    for (final JSONObject json : edited) {
      write(json);
      broadcasts.clear();
      final ActivityController<Audio568310> screen = Robolectric.buildActivity(Audio568310.class).setup();
      Host.runStartedServices(service);
      // Either edit is a load error; the screen expands the four rows again. The next start then
      // loads, so the file written on the way down is valid again.
      assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
      assertEquals(4, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
      screen.pause().stop().destroy();
      // Intents started while the screen closes are delivered too.
      Host.runStartedServices(service);
      broadcasts.clear();
      startAndStop();
      assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
    }
  }

  // -- the manager's intents

  @Test
  public void saveThenLoadFreshAndStale() throws Exception {
    Audio568310_PlaylistManager.setCurrentPlaylist(list());
    // SAVE stores SAVED, and a load right after is FRESH with the track title "One"; once aged,
    // the same load is STALE.
    assertEquals("PLAYLIST_SAVED", handle(intent("SAVE", FILE), PlaylistStatus.SAVED));
    assertEquals("PLAYLIST_LOADED", handle(intent("LOAD", FILE), PlaylistStatus.FRESH));
    assertEquals("One", Audio568310_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    age();
    assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD", FILE), PlaylistStatus.STALE));
  }

  @Test
  public void expandWithAndWithoutSave() {
    Audio568310_PlaylistManager.setCurrentPlaylist(list());
    // Expanding without saving writes no file. The result keeps the storage key "key" from list(),
    // and its item 3 comes from the arrays as a LIVE stream; expanding with save then writes the
    // file.
    assertEquals("PLAYLIST_EXPANDED", handle(expandIntent(false), PlaylistStatus.EXPANDED));
    final Playlist expanded = Audio568310_PlaylistManager.getCurrentPlaylist();
    assertEquals("key", expanded.id);
    assertEquals(StreamType.LIVE, expanded.getItem(3).streamType);
    assertFalse(app.getFileStreamPath(FILE).exists());
    assertEquals("PLAYLIST_SAVED", handle(expandIntent(true), PlaylistStatus.SAVED));
    assertTrue(app.getFileStreamPath(FILE).exists());
  }

  @Test
  public void cancelStopsTheManager() {
    // The manager is rebuilt with CANCEL as its start, which stops it; a LOAD handled afterwards
    // ends in CANCELLED_LOADING on the ERROR broadcast.
    manager = Robolectric.buildService(Audio568310_PlaylistManager.class, intent("CANCEL", null))
        .create().startCommand(0, 1).get();
    assertTrue(shadowOf(manager).isStoppedBySelf());
    assertEquals("ERROR CANCELLED_LOADING", handle(intent("LOAD", FILE), PlaylistStatus.CANCELLED_LOADING));
  }

  @Test
  public void errorsAreBroadcastWithTheirStatus() throws Exception {
    // With no file the status is NOT_FOUND. Unparsable content gives ERROR_LOADING on
    // PLAYLIST_NOT_LOADED, and an empty filename gives it on ERROR. SAVE and EXPAND, with no
    // current playlist set in this test, end in ERROR_SAVING and ERROR_EXPANDING.
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(intent("LOAD", FILE), PlaylistStatus.NOT_FOUND));
    try (OutputStream out = app.openFileOutput(FILE, 0)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(intent("LOAD", FILE), PlaylistStatus.ERROR_LOADING));
    assertEquals("ERROR ERROR_LOADING", handle(intent("LOAD", ""), PlaylistStatus.ERROR_LOADING));
    assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE", FILE), PlaylistStatus.ERROR_SAVING));
    assertEquals("ERROR ERROR_EXPANDING", handle(expandIntent(true), PlaylistStatus.ERROR_EXPANDING));
  }

  // -- helpers

  private Playlist list() {
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    // A one-track playlist (tone1.wav, "One", type STREAM) stored under the key "key".
    builder.storageKey = "key";
    builder.setTracks(new String[] {"tone1.wav"}, new String[] {"One"}, new String[] {"A tone."},
                      new String[] {"STREAM"});
    return builder.build();
  }

  private Intent intent(final String action, final String filename) {
    // An explicit component and a FILENAME extra, which is null for CANCEL.
    return new Intent(P + "action." + action, null, app, Audio568310_PlaylistManager.class)
        .putExtra(X + "FILENAME", filename);
  }

  private Intent expandIntent(final boolean save) {
    // EXPAND names the four resource arrays to read, plus whether to save afterwards.
    return intent("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", save)
        .putExtra(X + "FILES_RES_ID", R.array.Audio568310_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Audio568310_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio568310_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio568310_track_types);
  }

  /** Handles one intent, checks the stored status and returns the last broadcast. */
  private String handle(final Intent intent, final PlaylistStatus status) {
    // Runs on the test thread and then idles so the broadcast arrives; if none arrived, reading
    // the last entry throws.
    manager.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(status, Audio568310_PlaylistManager.getStatus(app));
    return broadcasts.get(broadcasts.size() - 1);
  }

  private void startAndStop() throws Exception {
    // One screen lifetime: the setup starts are delivered, then the screen is destroyed and the
    // starts made while it closes are delivered.
    final ActivityController<Audio568310> screen = Robolectric.buildActivity(Audio568310.class).setup();
    Host.runStartedServices(service);
    screen.pause().stop().destroy();
    Host.runStartedServices(service);
  }

  private MenuItem refreshItem(final Audio568310 screen) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
  }

  private JSONObject saved() throws Exception {
    // Reads the saved playlist JSON back from the app's files directory.
    return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
  }

  private void write(final JSONObject json) throws Exception {
    try (OutputStream out = app.openFileOutput(FILE, 0)) {
      out.write(json.toString().getBytes("UTF-8"));
    }
  }

  /** Makes the saved file 25 hours old. */
  private void age() throws Exception {
    // Sets savedTime back 25 × 3600000 = 90,000,000 ms, one hour beyond the 24 hours within which
    // a later start still loads the file.
    write(saved().put("savedTime", System.currentTimeMillis() - 25 * 3600000L));
  }
}
