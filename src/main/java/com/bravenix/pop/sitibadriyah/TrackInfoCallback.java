/*
 * When tag reading finishes, swaps the track progress dialog for the track-info dialog on the
 * Audio568310 activity. Title and description always come from the AudioItem, while artist, album
 * and year come from the tags, or are blank when none were read; the Shoutcast field is always
 * cleared.
 */
package com.bravenix.pop.sitibadriyah;

final class TrackInfoCallback implements TrackTagsListener {
  TrackInfoCallback(final Audio568310 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTagsRead(final TrackTags info) {
    audio.removeDialog(Audio568310.DIALOG_TRACK_PROGRESS);
    audio.clearTrackInfo();

    audio.trackInfoTitle = item.title;

    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.refreshTrackInfo();
    audio.showingTrackInfo = true;

    audio.stopRefreshProgress();
    audio.showDialog(Audio568310.DIALOG_TRACK_INFO);
  }

  final Audio568310 audio;
  final AudioItem item;
}
