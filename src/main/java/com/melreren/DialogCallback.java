/*
 * Declares the single callback that hands back a track's tags.
 */
package com.melreren;

/**
 * Receives the tags of a track, or null when they can't be read.
 */
public interface DialogCallback {
  void onTrackInfo(TrackInfo info);
}
