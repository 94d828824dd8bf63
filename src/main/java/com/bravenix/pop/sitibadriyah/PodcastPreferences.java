/*
 * Reads the stream_type preference from the default shared preferences, falling back to STREAM;
 * fromName also maps any unknown stored name to STREAM.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
final class PodcastPreferences {
  static StreamType getStreamType(Context context) {
    return StreamType.fromName(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("stream_type", StreamType.STREAM.name()));
  }
}
