/*
 * Subclasses do their work in doInBackground and return a LoaderResult, which this base class then
 * delivers on the main thread.
 */
package com.bravenix.pop.sitibadriyah;

import android.os.AsyncTask;

/** A background load that reports its LoaderResult to a LoaderCallback on the main thread. */
public abstract class LoaderTask<Params> extends AsyncTask<Params, Void, LoaderResult> {
  interface LoaderCallback {
    void onLoaderFinished(LoaderTask task, LoaderResult result);
  }

  private final LoaderCallback callback;

  LoaderTask(final LoaderCallback callback) {
    this.callback = callback;
  }

  @Override
  protected void onPostExecute(final LoaderResult result) {
    // A cancelled task, or one built with a null callback, delivers nothing, so a caller never
    // hears from a task it has cancelled.
    if ((callback != null) && !isCancelled()) {
      callback.onLoaderFinished(this, result);
    }
  }
}
