/*
 * Answers whether the device has a connected network and whether that network is Wi-Fi. Both
 * answers come from asking the connectivity service for the active network, through the
 * application context held by AndromoActivity.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network state, from the system's connectivity service. */
final class ConnectivityUtil {
  static boolean isAvailable() {
    NetworkInfo info = getActiveNetwork();
    return (info != null) && info.isConnected();
  }

  static boolean isOnWifi() {
    NetworkInfo info = getActiveNetwork();
    return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
  }

  /**
   * getActiveNetworkInfo returns null when no network is active, which is why both callers check
   * for null before calling isConnected.
   */
  private static NetworkInfo getActiveNetwork() {
    ConnectivityManager manager = (ConnectivityManager)
        AndromoActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }
}
