/*
 * Drives the screen Audio568310 and the bound AudioService through row taps, button clicks and
 * menu items. The tests check the title, the play and pause buttons, the seek bar, the time
 * labels, the playback notification, next and previous, the end-of-track modes and unplayable
 * tracks. tap() clicks, delivers started services and runs due tasks; elapse moves the paused main
 * looper's clock so playback time advances. setUp sets three-second tracks and binds the services
 * before the activity is built.
 */
package com.bravenix.pop.sitibadriyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private AudioService service;
  private Audio568310 activity;

  @Before
  public void setUp() throws Exception {
    // Three-second tracks, so the time label can move before a track ends.
    setTracks(3000, 0);
    service = Host.bindAudioService();
    activity = Robolectric.buildActivity(Audio568310.class).setup().visible().get();
    Host.runStartedServices(service);
  }

  /**
   * Both values are in milliseconds and apply to every source prepared afterwards.
   */
  private static void setTracks(final int duration, final int preparationDelay) {
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(duration, preparationDelay);
      }
    });
  }

  private View row(int position) {
    return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private boolean shows(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void tap(View view) throws Exception {
    view.performClick();
    Host.runStartedServices(service);
    // elapse(0) runs the tasks already due without moving the clock.
    elapse(0);
  }

  private void tapRow(int position) throws Exception {
    tap(row(position));
  }

  private void click(int id) throws Exception {
    tap(activity.findViewById(id));
  }

  private static void elapse(int ms) {
    // Moves the clock by ms and runs the tasks that become due: two seconds after a tap, the label
    // reads 0:02.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void tappingARowPlaysIt() throws Exception {
    tapRow(0);
    assertEquals("First Tone", text(R.id.track_title));
    assertTrue(shows(R.id.pause) && !shows(R.id.play));
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    assertTrue(seekBar.isEnabled());
    // The seek bar's range is the track's 3000 ms, shown as 0:03.
    assertEquals(3000, seekBar.getMax());
    assertEquals("0:03", text(R.id.time_total));
    elapse(2000);
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void pauseBlinksPlayResumesMenuStopResets() throws Exception {
    tapRow(0);
    elapse(1000);
    click(R.id.pause);
    assertTrue(shows(R.id.play) && !shows(R.id.pause));
    // Half a second into the pause the current time is INVISIBLE, as the label blinks; play shows
    // it again at 0:01.
    elapse(500);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(shows(R.id.pause) && shows(R.id.time_current));
    assertEquals("0:01", text(R.id.time_current));
    assertEquals("First Tone", text(R.id.track_title));
    shadowOf(activity).clickMenuItem(R.id.stop);
    // A menu click does not go through tap, so the started intents are delivered by hand.
    Host.runStartedServices(service);
    assertTrue(shows(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void tappingAnotherRowWhilePausedPlaysThatRow() throws Exception {
    tapRow(1);
    click(R.id.pause);
    tapRow(0);
    assertEquals("First Tone", text(R.id.track_title));
    assertTrue(service.isPlaying() && (service.getPlaylist().getCurrentIndex() == 0));
  }

  @Test
  public void pauseWhilePreparingLeavesTheTrackPaused() throws Exception {
    // With a 500 ms preparation delay the track is still Preparing right after the tap. Pausing
    // then leaves it paused once preparation ends, and play then starts it.
    setTracks(3000, 500);
    tapRow(0);
    assertTrue(shows(R.id.pause) && (service.getPlaybackState() == AudioService.PlaybackState.Preparing));
    click(R.id.pause);
    elapse(500);
    assertTrue(service.isPaused() && shows(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying() && shows(R.id.pause));
  }

  @Test
  public void playbackNotificationOpensTheScreenWhilePlayingOrPaused() throws Exception {
    tapRow(0);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("First Tone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The content intent opens Audio568310 with fromNotification set. Pausing keeps the service in
    // the foreground; only stop ends it and removes the notification.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Audio568310.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
    click(R.id.pause);
    assertFalse(shadowOf(service).isForegroundStopped());
    shadowOf(activity).clickMenuItem(R.id.stop);
    Host.runStartedServices(service);
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void nextAndPreviousPlayOrOnlySelect() throws Exception {
    // The service gets a playlist built with no tracks set, so next only moves the screen's
    // selection (row 1 ends up bold) and nothing plays. Once row 0 plays, next and previous play
    // the track they reach.
    service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
    click(R.id.next);
    click(R.id.next);
    assertEquals(Typeface.BOLD, ((TextView) row(1)).getTypeface().getStyle());
    assertEquals("No track", text(R.id.track_title));
    tapRow(0);
    click(R.id.next);
    assertEquals("Second Tone", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("First Tone", text(R.id.track_title));
    assertTrue(shows(R.id.pause));
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    tapRow(0);
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // Calls the listener as a user drag to 1500 ms. Whole seconds are shown, so 1.5 s reads 0:01
    // and, one second later, 2.5 s reads 0:02.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    assertEquals("0:01", text(R.id.time_current));
    elapse(1000);
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void trackEndFollowsRepeatAndShuffle() throws Exception {
    // Traced from the assertions: with no mode set, the end of row 0 plays Second Tone. After the
    // first repeat click the ending track plays again. After the second, the end of the last row
    // wraps to First Tone. After the third, the end of the last row stops playback. With shuffle
    // on, the end of the track first in shuffleOrder plays the one second in shuffleOrder.
    tapRow(0);
    elapse(3000);
    assertEquals("Second Tone", text(R.id.track_title));
    click(R.id.indicator_repeat);
    elapse(3000);
    assertEquals("Second Tone", text(R.id.track_title));
    click(R.id.indicator_repeat);
    tapRow(3);
    elapse(3000);
    assertEquals("First Tone", text(R.id.track_title));
    click(R.id.indicator_repeat);
    tapRow(3);
    elapse(3000);
    assertTrue(shows(R.id.play));
    assertFalse(service.isActive());
    click(R.id.indicator_shuffle);
    Playlist playlist = service.getPlaylist();
    tapRow(playlist.shuffleOrder.get(0));
    elapse(3000);
    assertEquals(playlist.getItem(playlist.shuffleOrder.get(1)).title, text(R.id.track_title));
  }

  @Test
  public void unplayableTrackShowsTheError() throws Exception {
    // A source that cannot be played puts "Unable to play" plus the title in the title label and
    // leaves the play button shown.
    service.getPlaylist().getItem(0).source = "missing.wav";
    tapRow(0);
    assertEquals("Unable to play First Tone", text(R.id.track_title));
    assertTrue(shows(R.id.play));
  }
}
