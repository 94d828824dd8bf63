/*
 * Looks up a screen's label for an index into activity_000_classes, or the app's label for -1.
 * When the package manager knows no activity of that name, the app's label is returned instead.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Labels of the app's activities. */
final class ActivityLabels {
  /** The label of the activity at that index of activity_000_classes; the app's label for -1. */
  static String getLabel(Context context, int index) {
    PackageManager manager = context.getPackageManager();
    CharSequence label = context.getApplicationInfo().loadLabel(manager);
    // Any index other than -1 must lie inside the array, or the array access throws before any
    // lookup.
    if (index != -1) {
      String name = context.getPackageName() + "."
          + context.getResources().getStringArray(R.array.activity_000_classes)[index];
      try {
        label = manager.getActivityInfo(new ComponentName(context, name), 0).loadLabel(manager);
      } catch (PackageManager.NameNotFoundException e) {
        // keeps the app's label
      }
    }
    return label.toString();
  }
}
