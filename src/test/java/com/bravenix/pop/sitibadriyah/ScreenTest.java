/*
 * Robolectric tests of the main screen Audio568310. They cover the initial track list and empty
 * player, and shuffle and repeat changed from the indicators and the menu, which must survive
 * closing and reopening the screen. They also cover share intents, the long-press track menu and
 * the track info dialog across recreation, plus AspectRatioImageView's measuring. setUp sets track
 * durations and binds the service before each test. open builds a visible activity and runs the
 * services it started. tearDown destroys whatever controller open left.
 */
package com.bravenix.pop.sitibadriyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  private AudioService service;
  private ActivityController<Audio568310> controller;

  @Before
  public void setUp() {
    Host.setTrackDurations();
    service = Host.bindAudioService();
  }

  /** Closes the screen, so its receivers do not outlive the test in the shared LocalBroadcastManager. */
  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
  }

  private Audio568310 open() throws Exception {
    // visible() attaches the window so the list lays out its rows and getChildAt can find them.
    controller = Robolectric.buildActivity(Audio568310.class).setup().visible();
    Host.runStartedServices(service);
    return controller.get();
  }

  private static String text(Audio568310 activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * The position is an index among the list's laid-out children, not an adapter position.
   */
  private static View row(Audio568310 activity, int position) {
    return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Long-presses a row and returns the context menu's dialog. */
  private static AlertDialog longPress(Audio568310 activity, int position) {
    row(activity, position).performLongClick();
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Joins the dialog's items with ", " so a whole menu can be compared as one string; an empty
   * adapter gives "".
   */
  private static String items(AlertDialog dialog) {
    Adapter adapter = shadowOf(dialog).getAdapter();
    String text = "";
    for (int i = 0; i < adapter.getCount(); i++) {
      text += ((i > 0) ? ", " : "") + adapter.getItem(i);
    }
    return text;
  }

  @Test
  public void opensWithTheTracksAndNoTrack() throws Exception {
    Audio568310 activity = open();
    assertEquals("Siti Badriyah", activity.getSupportActionBar().getTitle());
    RecyclerView list = activity.findViewById(R.id.recycler);
    // All four rows are laid out, and each row is itself a TextView holding the title.
    assertEquals(4, list.getChildCount());
    String[] titles = {"First Tone", "Second Tone", "Remote Tone", "Live Radio"};
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
    }
    assertEquals("No track", text(activity, R.id.track_title));
    assertEquals("0:00", text(activity, R.id.time_current));
    assertEquals("0:00", text(activity, R.id.time_total));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
  }

  @Test
  public void shuffleFromIndicatorAndMenuIsKept() throws Exception {
    Audio568310 activity = open();
    View indicator = activity.findViewById(R.id.indicator_shuffle);
    // Each indicator click flips shuffle, with a toast for each state.
    indicator.performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    indicator.performClick();
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    // The menu turns shuffle on again after the two clicks left it off.
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
    // The screen is destroyed and reopened, so the checked item must come from state kept outside
    // the activity.
    controller.pause().stop().destroy();
    Host.runStartedServices(service);
    Menu menu = shadowOf(open()).getOptionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
  }

  @Test
  public void repeatCyclesFromIndicatorIsSetFromMenuAndKept() throws Exception {
    Audio568310 activity = open();
    ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
    // Clicks cycle off to one track, then all tracks, then off; after the first click the icon is
    // the repeat-one drawable.
    indicator.performClick();
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    indicator.performClick();
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    indicator.performClick();
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
    controller.pause().stop().destroy();
    Host.runStartedServices(service);
    Menu menu = shadowOf(open()).getOptionsMenu();
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
  }

  @Test
  public void sharesNowPlayingOrARowAndGoesToCurrentTrack() throws Exception {
    Audio568310 activity = open();
    // Before any track is chosen, the share text names the app title.
    shadowOf(activity).clickMenuItem(R.id.share);
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to Siti Badriyah", send.getStringExtra(Intent.EXTRA_TEXT));
    // Tapping row 0 and running the services makes First Tone the track the share text names.
    row(activity, 0).performClick();
    Host.runStartedServices(service);
    shadowOf(activity).clickMenuItem(R.id.share);
    assertEquals("Listening to First Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    // goto_current_track reports no track playing, even though a track was chosen above.
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    // Item 4 of a row's long-press menu is Share; for the live stream the text also carries its
    // URL.
    shadowOf(longPress(activity, 3)).clickOnItem(4);
    assertEquals("Listening to Live Radio http://localhost:8765/live",
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void longPressOpensTheTrackMenu() throws Exception {
    Audio568310 activity = open();
    AlertDialog menu = longPress(activity, 1);
    assertEquals("Second Tone", shadowOf(menu).getTitle());
    assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share", items(menu));
    menu.dismiss();
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    // Without a phone the ringtone item is dropped and the other four keep their order.
    assertEquals("Track info, Set as notification sound, Set as alarm sound, Share", items(longPress(activity, 1)));
  }

  @Test
  public void recreateKeepsTitleAndTrackInfo() throws Exception {
    // AsyncTask work runs at once on the calling thread, so the info dialog's load finishes inside
    // the click.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable task) {
        task.run();
      }
    });
    Audio568310 activity = open();
    row(activity, 0).performClick();
    Host.runStartedServices(service);
    shadowOf(longPress(activity, 0)).clickOnItem(0);
    idle();
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    // After recreation the dialog is a new instance, still showing, with the same track's title.
    Host.recreate(controller);
    Host.runStartedServices(service);
    activity = controller.get();
    assertEquals("First Tone", text(activity, R.id.track_title));
    Dialog restored = ShadowDialog.getLatestDialog();
    assertTrue((restored != info) && restored.isShowing());
    assertTrue(((TextView) restored.findViewById(R.id.title_text)).getText().toString().startsWith("First Tone"));
  }

  @Test
  public void recreateWhileALocalTrackInfoLoadsStillShowsIt() throws Exception {
    final ArrayList<Runnable> loads = new ArrayList<>();
    // Loads are held instead of run, so the info load is still pending when the screen is
    // recreated.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable task) {
        loads.add(task);
      }
    });
    shadowOf(longPress(open(), 0)).clickOnItem(0);
    idle();
    Host.recreate(controller);
    // A copy is iterated so loads can queue further tasks without disturbing the loop.
    for (Runnable load : new ArrayList<>(loads)) {
      load.run();
    }
    // Idling delivers the load results, which must still reach a showing dialog after recreation.
    idle();
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("First Tone"));
  }

  @Test
  public void imageKeepsItsDrawableRatio() {
    Context context = RuntimeEnvironment.getApplication();
    // With the 2:1 image and AT_MOST 400x300, width 400 gives height 200, which fits under 300.
    AspectRatioImageView both = image(context, "heightFollowsWidth|widthFollowsHeight");
    both.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
    assertEquals(400, both.getMeasuredWidth());
    assertEquals(200, both.getMeasuredHeight());
    AspectRatioImageView height = image(context, "heightFollowsWidth");
    // Only height follows here: an exact width of 300 gives height 150.
    height.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    assertEquals(150, height.getMeasuredHeight());
    FrameLayout ancestor = new FrameLayout(context);
    // The ancestor carries the id that aspectParentId names, so its 600 layout width times 0.5
    // caps the width at 300 and the height at 150.
    ancestor.setId(R.id.recycler);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 1000));
    AspectRatioImageView limited = image(context, "heightFollowsWidth|widthFollowsHeight");
    ancestor.addView(limited);
    limited.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
    assertEquals(300, limited.getMeasuredWidth());
    assertEquals(150, limited.getMeasuredHeight());
    // In a window with no such ancestor, the walk stops at the top view and sets no limit.
    AspectRatioImageView unlimited = image(context, "heightFollowsWidth|widthFollowsHeight");
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(unlimited);
    unlimited.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
    assertEquals(400, unlimited.getMeasuredWidth());
  }

  /** A view over a 200x100 image; the limit is half an ancestor R.id.recycler's width. */
  private static AspectRatioImageView image(Context context, String follow) {
    AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFollow, follow)
        .addAttribute(R.attr.aspectParentId, "@id/recycler")
        .addAttribute(R.attr.aspectWidthRatio, "0.5")
        .build());
    view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
    return view;
  }
}
