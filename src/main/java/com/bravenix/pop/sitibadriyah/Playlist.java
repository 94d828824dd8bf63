/*
 * Models a playlist as an item list plus currentIndex, and moves that index according to the
 * repeat and shuffle rules. In SHUFFLE mode, step finds the current index's place in shuffleOrder,
 * moves along that permutation, and maps the result back to an item index. shuffleOrder must be
 * rebuilt with shuffle after the items change, as build and the loading constructor do.
 * PlaylistBuilder assembles a list from parallel track arrays and has a cancel flag that another
 * thread can set. PlaylistLoader writes a list to a JSON file and reads it back into a JSONObject,
 * which the Playlist(PlaylistLoader, Context) constructor turns into items.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/** An ordered list of tracks with a current index and the play modes that move it. */
public class Playlist {

  enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  enum ExpansionMode { AUTOMATIC }

  enum AdvanceMode { MANUAL, AUTOMATIC }

  ArrayList<AudioItem> items = new ArrayList<>();
  /**
   * Holds a permutation of 0..size-1, giving item indexes in shuffled play order; step indexes
   * into it, so it must cover every item.
   */
  ArrayList<Integer> shuffleOrder = new ArrayList<>();
  RepeatMode repeatMode = RepeatMode.OFF;
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  String folderPath = "";
  String id;
  String name;
  String playlistId;
  String settings;
  int version;
  int position;
  String extras;

  /**
   * -1 means there is no current track; getItem and isCurrentIndex treat any out-of-range value
   * the same way.
   */
  private int currentIndex = -1;

  private Playlist() {
  }

  /**
   * The list a loader read from its file. An unknown mode name or an item that is not an object
   * makes the file unreadable.
   */
  Playlist(final PlaylistLoader loader, final Context ctx) throws IOException {
    // Reads loader.json directly, so load must have succeeded on that loader before this runs.
    final JSONObject json = loader.json;
    // A file without an id leaves id null, and isSamePlaylist then never matches this list.
    id = playlistId = json.optString("id", null);
    name = json.optString("name", null);
    try {
      // valueOf throws IllegalArgumentException for a name outside the enum, which the catch turns
      // into IOException; a missing key keeps the current default.
      repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
      shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
      final JSONArray array = json.optJSONArray("items");
      for (int i = 0; (array != null) && (i < array.length()); i++) {
        final JSONObject o = array.getJSONObject(i);
        final AudioItem item = new AudioItem(o.optString("source", null), o.optString("title", null),
            o.optString("description", null), StreamType.fromName(o.optString("streamType")));
        item.album = o.optString("album", null);
        item.artist = o.optString("artist", null);
        item.year = o.optString("year", null);
        items.add(item);
      }
    } catch (final JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
    // The saved index is restored unchecked, so it may exceed the item count; getCurrentItem then
    // returns null.
    currentIndex = json.optInt("currentIndex", -1);
    // The shuffle order is not saved, so every load gets a fresh permutation of the loaded items.
    shuffle();
  }

  /** Nothing is kept across playlists that could need checking. */
  static void validate() {
  }

  static boolean isExpandable(final Context ctx) {
    return ctx.getResources().getBoolean(R.bool.playlist_expandable);
  }

  int size() {
    return items.size();
  }

  boolean isValidIndex(final int index) {
    return (index >= 0) && (index < items.size());
  }

  AudioItem getItem(final int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  String getSource(final int index) {
    final AudioItem item = getItem(index);
    return (item != null) ? item.source : null;
  }

  int getCurrentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(final int index) {
    currentIndex = index;
  }

  boolean isCurrentIndex(final int index) {
    return isValidIndex(index) && (index == currentIndex);
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /**
   * Lists match only by a non-null id, so two lists without ids are never the same.
   */
  boolean isSamePlaylist(final Playlist other) {
    return (other != null) && (id != null) && id.equals(other.id);
  }

  /** One step back in play order, wrapping to the last track. */
  boolean previous() {
    return step(-1, true);
  }

  /**
   * AUTOMATIC (a track ended) stays on the track with ONE_TRACK and stops after the last one
   * unless ALL_TRACKS; MANUAL always wraps.
   */
  boolean advance(final AdvanceMode mode) {
    // With ONE_TRACK, a track that ended keeps currentIndex unchanged, and the method reports true
    // only if the index points at an item.
    if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
      return isValidIndex(currentIndex);
    }
    // For example, with 3 items at index 2 and repeat OFF, AUTOMATIC passes wrap false, so step
    // returns false and the index stays 2; MANUAL would wrap to 0.
    return step(1, (mode == AdvanceMode.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS));
  }

  private boolean step(final int delta, final boolean wrap) {
    final boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
    // With shuffleOrder [2,0,1] and currentIndex 0, indexOf gives 1, so +1 picks position 2, which
    // is item 1. When currentIndex is -1, indexOf also gives -1, so a step forward lands on
    // position 0 in either mode.
    int next = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
    if ((next < 0) || (next >= size())) {
      // An empty list never wraps, so the index is left alone and false is returned.
      if (!wrap || (size() == 0)) {
        return false;
      }
      // Wrapping jumps to the other end rather than using modulo: a step of -1 from position 0
      // lands on size-1, and a step past the end lands on 0.
      next = (next < 0) ? size() - 1 : 0;
    }
    // In shuffle mode, next is a position in shuffleOrder and has to be mapped back to the item
    // index it holds.
    currentIndex = shuffled ? shuffleOrder.get(next) : next;
    return true;
  }

  /**
   * Builds a fresh identity list 0..n-1 and permutes it with Collections.shuffle; the old order is
   * discarded rather than updated, so any change to the items needs this call again.
   */
  void shuffle() {
    shuffleOrder = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      shuffleOrder.add(i);
    }
    Collections.shuffle(shuffleOrder);
  }

  /** Builds a playlist for a screen, or expands one from track arrays for the manager. */
  static class PlaylistBuilder {

    enum ExpanderState { NOT_STARTED, RUNNING, RESOURCES, FINISHED, CANCELLED }

    String storageKey;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String ownerClass;
    ExpanderState expanderState = ExpanderState.NOT_STARTED;
    /**
     * state is volatile so that a cancel from another thread is seen by the addTracks loop;
     * expanderState is a separate field that neither addTracks nor cancel touches.
     */
    volatile ExpanderState state = ExpanderState.NOT_STARTED;
    String settings;
    int version;
    int position;
    String extras;

    private String name;
    private final ArrayList<AudioItem> items = new ArrayList<>();

    /**
     * This constructor sets nothing, so storageKey and name stay null and a built playlist gets a
     * null id.
     */
    PlaylistBuilder(final Context ctx) {
    }

    PlaylistBuilder(final String id, final String name) {
      storageKey = id;
      this.name = name;
    }

    void setTracks(final String[] files, final String[] titles, final String[] descriptions,
                   final String[] types) {
      // Clearing first makes setTracks replace the tracks instead of appending to those already
      // added.
      items.clear();
      addTracks(files, titles, descriptions, types);
    }

    /** Each types entry names the StreamType of its track. */
    PlaylistBuilder addTracks(final String[] files, final String[] titles,
                              final String[] descriptions, final String[] types) {
      // The four arrays are parallel and read at the same index, so titles, descriptions and types
      // must each be at least as long as files.
      state = ExpanderState.RUNNING;
      // A cancel stops the loop between tracks and keeps the tracks already added; state then
      // stays CANCELLED instead of becoming FINISHED.
      for (int i = 0; (i < files.length) && !isCancelled(); i++) {
        items.add(new AudioItem(files[i], titles[i], descriptions[i], StreamType.fromName(types[i])));
      }
      if (!isCancelled()) {
        state = ExpanderState.FINISHED;
      }
      return this;
    }

    /** The playlist id is the storage key, so every list built for one screen is the same list. */
    Playlist build() {
      // The item list is copied into the new playlist (the AudioItem objects themselves are
      // shared), so adding tracks later does not change a list already built; currentIndex starts
      // at -1.
      final Playlist playlist = new Playlist();
      playlist.id = playlist.playlistId = storageKey;
      playlist.name = name;
      playlist.items.addAll(items);
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.settings = settings;
      playlist.version = version;
      playlist.position = position;
      playlist.extras = extras;
      // shuffle must run after addAll so that shuffleOrder covers every copied item.
      playlist.shuffle();
      return playlist;
    }

    void cancel() {
      state = ExpanderState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }
  }

  /** Reads and writes a playlist as JSON in the app's files directory. */
  static class PlaylistLoader {

    enum LoaderState { NOT_STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

    volatile LoaderState state = LoaderState.NOT_STARTED;
    /**
     * Holds the savedTime stamp in milliseconds, set from the file by load and from the clock by
     * save.
     */
    long savedTimeMillis;

    private Playlist playlist;
    /**
     * Filled by load and read by the Playlist constructor; save never sets it.
     */
    private JSONObject json;

    PlaylistLoader() {
    }

    PlaylistLoader(final Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /** A missing file throws FileNotFoundException; one that is not a saved list, IOException. */
    void load(final Context ctx, final String filename) throws IOException {
      // Only JSONException is caught below, so a missing file or a read error propagates and
      // leaves state at RUNNING.
      state = LoaderState.RUNNING;
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = ctx.openFileInput(filename)) {
        final byte[] buffer = new byte[8192];
        // The bytes are gathered whole before decoding, so a multi-byte UTF-8 character split
        // across two reads still decodes correctly.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
          bytes.write(buffer, 0, n);
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        // getLong throws JSONException when savedTime is absent, so valid JSON without it counts
        // as unreadable and sets FAILED.
        savedTimeMillis = json.getLong("savedTime");
        state = LoaderState.FINISHED;
      } catch (final JSONException e) {
        state = LoaderState.FAILED;
        throw new IOException(e);
      }
    }

    void save(final Context ctx, final String filename) throws IOException {
      state = LoaderState.RUNNING;
      // The timestamp is taken before writing, so savedTimeMillis changes even if the write then
      // fails.
      savedTimeMillis = System.currentTimeMillis();
      try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
        final JSONArray array = new JSONArray();
        for (final AudioItem item : playlist.items) {
          // JSONObject.put with a null value removes the key, so a null album, artist or year is
          // left out of the file, and the loading constructor's optString with a null default
          // reads it back as null.
          array.put(new JSONObject().put("source", item.source).put("title", item.title)
              .put("description", item.description).put("streamType", item.streamType.name())
              .put("album", item.album).put("artist", item.artist).put("year", item.year));
        }
        // These keys mirror the ones the loading constructor reads; currentIndex is saved but
        // shuffleOrder is not.
        out.write(new JSONObject().put("savedTime", savedTimeMillis)
            .put("id", playlist.id).put("name", playlist.name).put("items", array)
            .put("currentIndex", playlist.getCurrentIndex())
            .put("repeatMode", playlist.repeatMode.name())
            .put("shuffleMode", playlist.shuffleMode.name()).toString().getBytes("UTF-8"));
        state = LoaderState.FINISHED;
      } catch (final JSONException e) {
        state = LoaderState.FAILED;
        throw new IOException(e);
      }
    }
  }
}
