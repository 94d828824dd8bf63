/*
 * Robolectric tests of the track info dialog reached through a row's long-press menu. They cover
 * local file tags, tags served for a remote track and a live stream's server status. Failures
 * either show only the title or show a toast and no dialog. StreamStatusTask.parseStatus rejects
 * malformed status lines. setUp starts a StreamServer on its default port, makes async loads run
 * at once and opens the visible screen with the service bound. tearDown stops the server.
 */
package com.bravenix.pop.sitibadriyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravenix.pop.sitibadriyah.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private StreamServer server;
  private Audio568310 activity;

  @Before
  public void setUp() throws Exception {
    server = new StreamServer();
    // The server must be up before the screen opens, since the remote and live tracks are fetched
    // from it on the default port.
    server.start(StreamServer.DEFAULT_PORT);
    // The loaders run at once on the calling thread; their results still go through the looper.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable task) {
        task.run();
      }
    });
    Host.setTrackDurations();
    AudioService service = Host.bindAudioService();
    activity = Robolectric.buildActivity(Audio568310.class).setup().visible().get();
    Host.runStartedServices(service);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Long-presses a row, chooses "Track info" and returns the info dialog, or null when none shows. */
  private Dialog trackInfo(int position) {
    ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Track info", shadowOf(menu).getAdapter().getItem(0).toString());
    shadowOf(menu).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog info = ShadowDialog.getLatestDialog();
    // Only a showing dialog that has a title_text view counts, so a leftover menu or progress
    // dialog gives null.
    return ((info != null) && info.isShowing() && (info.findViewById(R.id.title_text) != null)) ? info : null;
  }

  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // A hidden view gives null, so tests can assert a section is absent.
    return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
  }

  @Test
  public void localTrackShowsItsTags() {
    Dialog info = trackInfo(0);
    assertEquals("First Tone\n\nTest Artist - First Tone", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    assertEquals("A one-second test tone.", text(info, R.id.description_text));
  }

  @Test
  public void eachTrackInfoShowsItsOwnTrackAndNoProgressIsLeft() {
    ((android.support.v7.app.AlertDialog) trackInfo(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("Second Tone\n\nTest Artist - Second Tone", text(trackInfo(1), R.id.title_text));
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      assertFalse((dialog instanceof ProgressDialog) && dialog.isShowing());
    }
  }

  @Test
  public void remoteTrackShowsItsTagsFromTheServer() {
    Dialog info = trackInfo(2);
    assertEquals("Remote Tone\n\nStand-in Server - Remote Tone", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
  }

  @Test
  public void liveStreamShowsTheServerStatus() throws Exception {
    // A listener connection that has read some bytes makes the server count one listener while the
    // dialog loads; it is closed only afterwards.
    InputStream listener = new URL("http://localhost:8765/live").openStream();
    listener.read(new byte[64]);
    Dialog info = trackInfo(3);
    listener.close();
    assertEquals("Live Radio\n\nStand-in Live Tone", text(info, R.id.title_text));
    String status = text(info, R.id.shoutcast_text);
    assertTrue(status, status.contains("Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1"));
    assertTrue(status, status.contains("Bitrate: 128 kbps"));
  }

  @Test
  public void failuresShowTitleOnlyOrError() throws Exception {
    // With the server stopped, the live track shows only its title and the status section is
    // hidden.
    server.stop();
    Dialog info = trackInfo(3);
    assertEquals("Live Radio", text(info, R.id.title_text));
    assertNull(text(info, R.id.shoutcast_text));
    info.dismiss();
    // A running server would now answer, but the failed stream is not asked again.
    server = new StreamServer();
    server.start(StreamServer.DEFAULT_PORT);
    info = trackInfo(3);
    assertEquals("Live Radio", text(info, R.id.title_text));
    assertNull(text(info, R.id.shoutcast_text));
    info.dismiss();

    RecyclerView list = activity.findViewById(R.id.recycler);
    ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(1)).source = "missing.wav";
    assertNull(trackInfo(1));
    assertEquals("Unable to get track info: missing.wav", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void badStatusLinesAreRejected() {
    // parseStatus returns null for null, an empty line, HTML, a line of only six fields, and a
    // non-numeric first field.
    assertNull(StreamStatusTask.parseStatus(null));
    assertNull(StreamStatusTask.parseStatus(""));
    assertNull(StreamStatusTask.parseStatus("<html><body></body></html>"));
    assertNull(StreamStatusTask.parseStatus("1,1,1,32,1,128"));
    assertNull(StreamStatusTask.parseStatus("one,1,1,32,1,128,Song"));
  }
}
