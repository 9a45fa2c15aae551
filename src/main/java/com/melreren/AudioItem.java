/*
 * Holds one playlist track: immutable title, uri, description and type, plus mutable album, artist
 * and year. It travels between components as a Parcelable. Two tracks are the same when their type
 * and uri match; titles are never compared, and the shared EMPTY placeholder never matches, though
 * isSame still accepts the identical reference.
 */
package com.melreren;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, file or URL, description and type.
 */
public class AudioItem implements Parcelable {
  /** The type tokens of the track-types arrays. */
  public enum Type {
    /** A file under the playlist's asset folder. */
    ASSET,
    /** A downloadable web file. */
    URL,
    /** A live SHOUTcast stream. */
    STREAM,
    /** An asset folder whose audio files become tracks when the playlist is expanded. */
    FOLDER;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    public static Type parse(String token) {
      // Trims and upper-cases with Locale.US so that " stream " gives STREAM whatever the device
      // locale is; an unknown token makes valueOf throw IllegalArgumentException.
      return valueOf(token.trim().toUpperCase(java.util.Locale.US));
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

  public final String title;
  public final String uri;
  public final String description;
  public final Type type;
  public String album;
  public String artist;
  public String year;

  public AudioItem(String title, String uri, String description, Type type) {
    this.title = title;
    this.uri = uri;
    this.description = description;
    this.type = type;
  }

  /** A placeholder that matches no track. */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  public boolean isDownloadable() {
    return type == Type.URL;
  }

  public boolean isWebUrl() {
    return uri.startsWith("http://") || uri.startsWith("https://");
  }

  public boolean matches(AudioItem other) {
    return other != null && this != EMPTY && other != EMPTY && type == other.type && uri.equals(other.uri);
  }

  public static boolean isSame(AudioItem a, AudioItem b) {
    // Two nulls count as the same; a null against a non-null does not, because matches rejects a
    // null argument.
    return a == null ? b == null : (a == b || a.matches(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The order of the writes must match the reads in createFromParcel exactly; the type travels
    // as its enum name.
    out.writeString(title);
    out.writeString(uri);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
