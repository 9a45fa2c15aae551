/*
 * Reads the tags of an asset through MediaMetadataRetriever and hands the TrackInfo, or null when
 * the asset cannot be read, to the dialog callback.
 */
package com.melreren;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final DialogCallback callback;

  public AssetInfoTask(DialogCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // Only the first descriptor is used; a failure to set the data source or to close the
    // descriptor gives null.
    try {
      retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
      assets[0].close();
    } catch (RuntimeException | IOException e) {
      return null;
    }
    return TrackInfo.read(retriever);
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
