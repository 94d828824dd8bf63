/*
 * A plain holder for a stream's listener counts, status, bitrate and current song; empty() always
 * returns the same single instance.
 */
package com.bravenix.pop.sitibadriyah;

/** What the track info loaders learn about a track or a live stream. */
public class StreamInfo {
  int status;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  String currentSong = "";

  private static final StreamInfo EMPTY = new StreamInfo();

  /** The one shared "nothing known" instance; callers compare it by reference. */
  static StreamInfo empty() {
    return EMPTY;
  }

  /**
   * Guards against currentSong being set to null later, since the field is package-visible and
   * writable.
   */
  String getCurrentSong() {
    return (currentSong != null) ? currentSong : "";
  }
}
