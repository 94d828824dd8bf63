/*
 * Closes the track progress dialog and shows a long toast saying track info could not be fetched;
 * the dialog and toast calls need to run on the UI thread.
 */
package com.bravenix.pop.sitibadriyah;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(final Audio568310 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio568310.DIALOG_TRACK_PROGRESS);

    Toast.makeText(
            audio,
                    R.string.unable_to_get_track_info, 
                    Toast.LENGTH_LONG
    ).show();
  }

  final Audio568310 audio;
}
