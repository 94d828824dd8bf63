/*
 * Derives a status URL from the stream URL, fetches it on the background thread, and joins the
 * body into one string for parseStatus. The callback then gets either the parsed StreamInfo or an
 * error message in a LoaderResult. parseStatus is static, so it can parse a body without any
 * connection.
 */
package com.bravenix.pop.sitibadriyah;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (scheme://host:port/7.html) and parses its one
 * line "current listeners,status,peak,max,unique,bitrate,song title".
 */
public class StreamStatusTask extends LoaderTask<String> {
  StreamStatusTask(final LoaderCallback callback) {
    super(callback);
  }

  @Override
  protected LoaderResult doInBackground(final String... params) {
    HttpURLConnection connection = null;
    try {
      final URL stream = new URL(params[0]);
      final URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      connection = (HttpURLConnection) status.openConnection();
      // Such servers send the stream itself, not the page, to clients that are not browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      final int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        return new LoaderResult(false, null, "HTTP " + code);
      }
      final BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream(), "UTF-8"));
      final StringBuilder body = new StringBuilder();
      String line;
      // readLine drops line breaks, so a body split over several lines is joined with nothing
      // between the pieces.
      while ((line = reader.readLine()) != null) {
        body.append(line);
      }
      reader.close();
      final StreamInfo info = parseStatus(body.toString());
      if (info == null) {
        // The raw body is put in the message so the caller can see what the server actually sent.
        return new LoaderResult(false, null, "Bad status line: " + body);
      }
      return new LoaderResult(true, info, null);
    } catch (Exception e) {
      return new LoaderResult(false, null, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** The StreamInfo of a status page body (HTML tags dropped), or null for a bad line. */
  static StreamInfo parseStatus(final String body) {
    if (body == null) {
      return null;
    }
    // The song title is everything after the sixth comma, commas included.
    final String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    final StreamInfo info = new StreamInfo();
    try {
      // A blank or non-numeric count rejects the whole line rather than leaving that field at
      // zero.
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.status = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    info.currentSong = fields[6].trim();
    return info;
  }
}
