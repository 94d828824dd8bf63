/*
 * Opens the launcher screen Audio568310 with one-second tracks and bound services, as the app
 * starts. screen() prints lines prefixed "[drive]": the toolbar title, the rows on screen, the
 * track title, the time labels, the play and pause visibility and the menu titles. screenshot()
 * draws the window's decor view into a PNG in the temp directory. The fixed size and density
 * qualifiers keep the layout the same from run to run.
 */
package com.bravenix.pop.sitibadriyah;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start (run by Main): opens the launcher screen as the app does and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DriveApp {
  private static Audio568310 open() throws Exception {
    // Durations are set before binding, and binding happens before the activity is built, so
    // bindService hands out the binders; the starts made during setup are then delivered.
    Host.setTrackDurations();
    AudioService service = Host.bindAudioService();
    Audio568310 activity = Robolectric.buildActivity(Audio568310.class).setup().visible().get();
    Host.runStartedServices(service);
    return activity;
  }

  private static void print(String line) {
    System.out.println("[drive] " + line);
  }

  private static String visibility(Audio568310 activity, int id) {
    // Both INVISIBLE and GONE print as "hidden".
    return (activity.findViewById(id).getVisibility() == View.VISIBLE) ? "visible" : "hidden";
  }

  private static String titles(Menu menu) {
    String text = "";
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // Recurses into submenus: items A and B, where B has a submenu with C and D, give "A, B (C,
      // D)".
      text += ((i > 0) ? ", " : "") + item.getTitle()
          + (item.hasSubMenu() ? " (" + titles(item.getSubMenu()) + ")" : "");
    }
    return text;
  }

  @Test
  public void screen() throws Exception {
    Audio568310 activity = open();
    print("toolbar title: " + activity.getSupportActionBar().getTitle());
    RecyclerView list = activity.findViewById(R.id.recycler);
    // Only the rows currently laid out as children are printed, not every item in the adapter.
    for (int i = 0; i < list.getChildCount(); i++) {
      print("row " + i + ": " + ((TextView) list.getChildAt(i)).getText());
    }
    print("track title: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
    print("time: " + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
        + ((TextView) activity.findViewById(R.id.time_total)).getText());
    print("play: " + visibility(activity, R.id.play) + ", pause: " + visibility(activity, R.id.pause));
    print("menu: " + titles(shadowOf(activity).getOptionsMenu()));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void screenshot() throws Exception {
    View root = open().getWindow().getDecorView();
    // The decor view must already have a non-zero size, which visible() in open gives it;
    // createBitmap rejects a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File(System.getProperty("java.io.tmpdir"), "Audio568310.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    print("screenshot: " + file.getAbsolutePath());
  }
}
