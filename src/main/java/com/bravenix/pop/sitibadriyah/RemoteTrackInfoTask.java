/*
 * Opens the URL on the background thread and passes the body stream to
 * AssetTrackInfoTask.readTags. Whatever readTags returns becomes the result's data, and any
 * failure becomes the error message.
 */
package com.bravenix.pop.sitibadriyah;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags of a remote WAV file, fetching only the start of it that holds them. */
public class RemoteTrackInfoTask extends LoaderTask<String> {
  RemoteTrackInfoTask(final LoaderCallback callback) {
    super(callback);
  }

  @Override
  protected LoaderResult doInBackground(final String... params) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(params[0]).openConnection();
      // Both timeouts are ten seconds, so an unresponsive server ends in a failed result rather
      // than a task that never finishes.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      final int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        return new LoaderResult(false, null, "HTTP " + code);
      }
      final InputStream in = connection.getInputStream();
      try {
        return new LoaderResult(true, AssetTrackInfoTask.readTags(in), null);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return new LoaderResult(false, null, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
