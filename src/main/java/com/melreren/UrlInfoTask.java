/*
 * In the background, points a MediaMetadataRetriever at the URI and reads its tags through
 * TrackInfo.read, which also releases the retriever. The result, null on failure, goes to the
 * callback on the UI thread.
 */
package com.melreren;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a local file or a web file.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final DialogCallback callback;

  public UrlInfoTask(DialogCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // http and https URIs use the overload that takes request headers, here empty; anything else
      // is opened as a local path.
      if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
        retriever.setDataSource(uris[0], new HashMap<String, String>());
      } else {
        retriever.setDataSource(uris[0]);
      }
    } catch (RuntimeException e) {
      // A source that can't be opened yields null, which the callback receives.
      return null;
    }
    return TrackInfo.read(retriever);
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
