/*
 * Always reports the stream player type; the context argument is never read.
 */
package com.melreren;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
