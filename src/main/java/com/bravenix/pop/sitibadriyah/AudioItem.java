/*
 * Describes one playable track: its source address or asset name, its text fields and its
 * StreamType. Two items are the same track when their normalized sources match ignoring case and
 * their titles match exactly. Items are passed on as Parcelables, whose write and read orders must
 * stay in step.
 */
package com.bravenix.pop.sitibadriyah;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
  String source;
  String title;
  String description;
  String album;
  String artist;
  String year;
  StreamType streamType = StreamType.STREAM;

  /**
   * empty() hands out this one shared instance, so a change to its fields shows for every caller.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.STREAM);

  AudioItem(final String source, final String title, final String description,
            final StreamType streamType) {
    this.source = source;
    this.title = title;
    this.description = description;
    // A null type falls back to STREAM. The parcel reader relies on this by passing null and
    // setting the type afterwards.
    this.streamType = (streamType != null) ? streamType : StreamType.STREAM;
  }

  static AudioItem empty() {
    return EMPTY;
  }

  boolean hasStream() {
    return (source != null) && (source.length() > 0);
  }

  /** Live streams show their address beside the title. */
  boolean hasSubtitle() {
    return streamType.isLive() && hasStream();
  }

  /** A source without a URI scheme names a file in the app's assets. */
  boolean isLocalAsset() {
    return hasStream() && !source.contains("://");
  }

  /** Trims the address and drops a trailing slash, so two spellings of one address compare equal. */
  static String normalizeUri(final String uri) {
    String normalized = (uri != null) ? uri.trim() : "";
    while (normalized.endsWith("/")) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    return normalized;
  }

  static boolean isSameItem(final AudioItem a, final AudioItem b) {
    if ((a == null) || (b == null)) {
      return a == b;
    }
    return a.equals(b);
  }

  @Override
  public boolean equals(final Object other) {
    if (!(other instanceof AudioItem)) {
      return false;
    }
    final AudioItem item = (AudioItem) other;
    return normalizeUri(source).equalsIgnoreCase(normalizeUri(item.source)) &&
           ((title == null) ? (item.title == null) : title.equals(item.title));
  }

  @Override
  public int hashCode() {
    // The hash is built from the same normalized, lowercased source that equals compares, and
    // titles are left out, so items that are equal hash alike.
    return normalizeUri(source).toLowerCase().hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    out.writeString(source);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(streamType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(final Parcel in) {
      // Fields are read in the order writeToParcel wrote them.
      final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      item.streamType = StreamType.fromName(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(final int size) {
      return new AudioItem[size];
    }
  };
}
