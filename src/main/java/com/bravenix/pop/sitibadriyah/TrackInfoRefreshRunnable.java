package com.bravenix.pop.sitibadriyah;

final class TrackInfoRefreshRunnable implements Runnable {
  TrackInfoRefreshRunnable(final Audio568310 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.stopRefreshProgress();

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.refreshTrackInfo();

    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }

  final Audio568310 audio;
  final AudioItem item;
}
