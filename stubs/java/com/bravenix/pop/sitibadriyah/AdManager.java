package com.bravenix.pop.sitibadriyah;

import android.content.Context;
import android.widget.LinearLayout;

/** A stand-in for the ad service: it shows no ad. */
final class AdManager {
  static void showContentAd(Context context, LinearLayout layout) {
  }

  static void onRestart() {
  }
}
