/*
 * Hands out 1, 2, 3 and so on within one process; synchronized keeps concurrent callers from
 * getting the same code.
 */
package com.bravenix.pop.sitibadriyah;

/** Distinct request codes for PendingIntents. */
final class RequestCodes {
  private static int last;

  static synchronized int next() {
    return ++last;
  }
}
