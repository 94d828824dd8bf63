/*
 * Stores the application context in AndromoActivity.appContext during Application.onCreate, which
 * runs before any activity or service is created.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.Application;

/** Keeps the application context for the static helpers, in any process start, screen or service. */
public class AudioApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    AndromoActivity.appContext = this;
  }
}
