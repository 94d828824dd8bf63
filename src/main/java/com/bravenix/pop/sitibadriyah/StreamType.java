/*
 * Has just two delivery kinds; fromName turns stored names or entries from the track-type arrays
 * into one of them.
 */
package com.bravenix.pop.sitibadriyah;

/** How a track is delivered: a whole file (local asset or remote) or a live stream. */
public enum StreamType {
  STREAM,
  LIVE;

  boolean isLive() {
    return this == LIVE;
  }

  /** The type an entry of a track types array names; anything unknown is a plain stream. */
  static StreamType fromName(final String name) {
    for (final StreamType type : values()) {
      // Matching ignores case and surrounding spaces, so " live " gives LIVE; null is compared as
      // an empty string and falls through to STREAM.
      if (type.name().equalsIgnoreCase((name != null) ? name.trim() : "")) {
        return type;
      }
    }
    return STREAM;
  }
}
