/*
 * Holds the artist, album and year read from one track file.
 */
package com.bravenix.pop.sitibadriyah;

/** The tags read from a track file. */
final class TrackTags {
  String artist;
  String album;
  String year;
}
