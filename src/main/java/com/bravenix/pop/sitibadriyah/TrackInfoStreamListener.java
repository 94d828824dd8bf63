/*
 * Passes fetched stream info on to audio.showTrackInfo together with its item. A fetch error with
 * code -3 or -1 stores the returned HTML in lastBadHtml, and any other error is dropped.
 */
package com.bravenix.pop.sitibadriyah;

final class TrackInfoStreamListener implements TrackInfoFetcher.Listener {
  TrackInfoStreamListener(final Audio568310 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoFetched(final StreamInfo info) {
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onFetchError(final String html, final int error) {
    if ((error == -3) || (error == -1)) {
      audio.lastBadHtml = html;
    }
  }

  final Audio568310 audio;
  final AudioItem item;
}
