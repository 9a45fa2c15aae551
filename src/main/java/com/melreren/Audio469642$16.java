package com.melreren;

/**
 * Listener for a cache lookup. On error only codes -1 and -3 keep the returned HTML; every other
 * code is dropped.
 */
final class Audio469642$16
  implements CacheLookupTask.ResultListener
{
  final Audio469642 audio;
  final AudioItem item;

  Audio469642$16(Audio469642 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastHtml = html;
  }
}
