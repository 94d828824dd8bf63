/*
 * Holds the service only through a WeakReference, so clients must expect service.get() to return
 * null once the service has been collected.
 */
package com.bravenix.pop.sitibadriyah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns, giving its clients the service itself. */
public class LocalBinder<S> extends Binder {
  final WeakReference<S> service;

  LocalBinder(final S service) {
    this.service = new WeakReference<S>(service);
  }
}
