/*
 * Holds the title, artist, album, year and genre tags of an audio source; a tag the source lacks
 * stays null.
 */
package com.melreren;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
  public String title;
  public String artist;
  public String album;
  public String year;
  public String genre;

  /**
   * Reads the tags of the retriever's source and releases it.
   * @return null when the source can't be read
   */
  static TrackInfo read(MediaMetadataRetriever retriever) {
    // The retriever must already have its data source set; finally releases it on every path, so
    // callers must not use it afterwards.
    try {
      TrackInfo info = new TrackInfo();
      info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
      return info;
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing is left to free
      }
    }
  }
}
