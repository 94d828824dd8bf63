/*
 * Only declares the Listener pair of callbacks, one for fetched stream info and one for an error.
 */
package com.bravenix.pop.sitibadriyah;

final class TrackInfoFetcher {
  interface Listener {
    void onTrackInfoFetched(StreamInfo info);

    void onFetchError(String html, int error);
  }
}
