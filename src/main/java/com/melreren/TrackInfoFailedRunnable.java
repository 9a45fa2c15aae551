package com.melreren;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast instead of opening dialog 2.
 */
final class TrackInfoFailedRunnable
  implements Runnable
{
  final Audio469640 audio;
  
  TrackInfoFailedRunnable(Audio469640 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
