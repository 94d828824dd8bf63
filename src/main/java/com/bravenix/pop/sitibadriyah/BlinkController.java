/*
 * Repeats a blink step every 500 ms, while running is true, on a Handler tied to the creating
 * thread.
 */
package com.bravenix.pop.sitibadriyah;

import android.os.Handler;

/** Runs a blink step every interval while running; the owner starts it by posting runnable. */
final class BlinkController {
  final Handler handler = new Handler();
  final int interval = 500;
  final Runnable runnable;
  boolean running;

  BlinkController(final Runnable blink) {
    runnable = new Runnable() {
      @Override
      public void run() {
        blink.run();
        // The owner must set running before posting the runnable, or the step runs once and is not
        // posted again. reset removes a pending post and ends the repeats.
        if (running) {
          handler.postDelayed(this, interval);
        }
      }
    };
  }

  /** Stops the blinking. */
  void reset() {
    handler.removeCallbacks(runnable);
    running = false;
  }
}
