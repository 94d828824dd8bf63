/*
 * Parses a WAV asset on the task's background thread and wraps the resulting StreamInfo, or the
 * error text, in a LoaderResult for the callback. It walks the RIFF chunks, taking the byte rate
 * from the fmt chunk and the title and artist from a LIST/INFO chunk.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a local asset: a WAV file's fmt chunk and its RIFF LIST/INFO chunk. */
public class AssetTrackInfoTask extends LoaderTask<AssetFileDescriptor> {
  AssetTrackInfoTask(final LoaderCallback callback) {
    super(callback);
  }

  @Override
  protected LoaderResult doInBackground(final AssetFileDescriptor... params) {
    try {
      final InputStream in = params[0].createInputStream();
      // The finally closes the stream whether parsing returns or throws.
      try {
        return new LoaderResult(true, readTags(in), null);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return new LoaderResult(false, null, e.toString());
    }
  }

  /**
   * Reads a WAV stream's chunks up to the end of its tags: the song line ("Artist - Title", or the
   * title alone) from INFO's IART and INAM, the bitrate in kbps from fmt's byte rate.
   */
  static StreamInfo readTags(final InputStream stream) throws IOException {
    final DataInputStream in = new DataInputStream(stream);
    final byte[] header = new byte[12];
    in.readFully(header);
    if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII")) ||
        !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
      throw new IOException("Not a WAV file");
    }
    final StreamInfo info = new StreamInfo();
    String title = "";
    String artist = "";
    boolean hasFormat = false;
    boolean hasTags = false;
    final byte[] chunk = new byte[8];
    // Reading the first byte alone lets a clean end of stream (read returns -1) end the loop,
    // while a chunk cut short inside its 8-byte header still throws from readFully. The loop also
    // stops as soon as both fmt and INFO have been seen.
    while (!(hasFormat && hasTags) && (in.read(chunk, 0, 1) == 1)) {
      in.readFully(chunk, 1, 7);
      final String id = new String(chunk, 0, 4, "US-ASCII");
      final int size = littleEndian(chunk, 4);
      // RIFF pads odd-sized bodies to an even length, so a size of 5 occupies 6 bytes.
      final int padded = size + (size & 1);
      if ("fmt ".equals(id) || "LIST".equals(id)) {
        final byte[] body = new byte[padded];
        in.readFully(body);
        if ("fmt ".equals(id)) {
          // The byte rate sits at offset 8 of the fmt body and is masked as unsigned. Example:
          // 176400 bytes per second gives 176400 * 8 / 1000 = 1411.
          info.bitrate = (int) ((littleEndian(body, 8) & 0xffffffffL) * 8 / 1000);
          hasFormat = true;
        } else if ("INFO".equals(new String(body, 0, 4, "US-ASCII"))) {
          hasTags = true;
          int pos = 4;
          while (pos + 8 <= size) {
            final String tag = new String(body, pos, 4, "US-ASCII");
            // Each INFO entry is a 4-byte tag and a 4-byte length. The length is capped at the
            // bytes left in the chunk, and NULs and surrounding spaces are stripped from the text.
            final int length = Math.min(littleEndian(body, pos + 4), size - pos - 8);
            final String value = new String(body, pos + 8, length, "UTF-8").replace("\0", "").trim();
            if ("INAM".equals(tag)) {
              title = value;
            } else if ("IART".equals(tag)) {
              artist = value;
            }
            pos += 8 + length + (length & 1);
          }
        }
      } else {
        in.skipBytes(padded);
      }
    }
    if (!hasFormat) {
      throw new IOException("No fmt chunk");
    }
    info.currentSong = ((artist.length() > 0) && (title.length() > 0)) ? artist + " - " + title
                                                                        : artist + title;
    info.status = 1;
    return info;
  }

  private static int littleEndian(final byte[] b, final int at) {
    return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8) | ((b[at + 2] & 0xff) << 16) | (b[at + 3] << 24);
  }
}
