/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast blank. Unlike TrackInfoCallback, it stops the progress refresh before the
 * fields are filled and the dialog is shown.
 */
package com.bravenix.pop.sitibadriyah;

final class TrackInfoRefreshRunnable implements Runnable {
  TrackInfoRefreshRunnable(final Audio568310 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio568310.DIALOG_TRACK_PROGRESS);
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

    audio.showDialog(Audio568310.DIALOG_TRACK_INFO);
  }

  final Audio568310 audio;
  final AudioItem item;
}
