package com.melreren;

import android.widget.Toast;

final class Audio469641$19
  implements Runnable
{
  final Audio469641 audio;

  Audio469641$19(Audio469641 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dismisses dialog 3 before reporting failure; a duration of 1 is Toast.LENGTH_LONG.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
