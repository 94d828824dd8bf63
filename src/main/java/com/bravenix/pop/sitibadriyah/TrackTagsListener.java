/*
 * A single callback through which the tags read from a track are handed on.
 */
package com.bravenix.pop.sitibadriyah;

interface TrackTagsListener {
  void onTagsRead(TrackTags info);
}
