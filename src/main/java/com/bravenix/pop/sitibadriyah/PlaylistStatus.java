/*
 * Names the phases of the manager's load, expand and save steps, with an in-progress value and
 * outcome values for each.
 */
package com.bravenix.pop.sitibadriyah;

/** What the playlist manager last did, kept in its preferences and sent with its broadcasts. */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
