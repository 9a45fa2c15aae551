package com.melreren;

/**
 * Receives the outcome of a cache lookup for one item.
 */
final class TrackLoadCallback
  implements CacheLookupTask.ResultListener
{
  final Audio469640 audio;
  final AudioItem item;
  
  TrackLoadCallback(Audio469640 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 record the message; other codes are ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.audio.errorMessage = message;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    Audio469640.access$3300(this.audio, this.item, result);
  }
}
