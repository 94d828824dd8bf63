/*
 * Formats integer milliseconds, truncating by integer division: 3723999 ms gives "1:02:03".
 */
package com.bravenix.pop.sitibadriyah;

/** Track times as the player shows them. */
final class TimeFormatter {
  /** Milliseconds as "m:ss", or "h:mm:ss" from one hour: 65000 gives "1:05". */
  static String format(int ms) {
    int seconds = ms / 1000;
    int hours = seconds / 3600;
    // The % 60 removes whole hours from the minutes, and the hours are shown only in the h:mm:ss
    // form.
    int minutes = (seconds / 60) % 60;
    seconds %= 60;
    return (hours > 0) ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                       : String.format("%d:%02d", minutes, seconds);
  }
}
