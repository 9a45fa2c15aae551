package com.melreren;

/**
 * Opens dialog 2 with only the item's title and path. The artist, album, genre and comment are
 * always blank.
 */
final class TrackReadyRunnable
  implements Runnable
{
  final Audio469640 audio;
  final AudioItem item;
  
  TrackReadyRunnable(Audio469640 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio469640.access$5300(this.audio);
    Audio469640.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio469640.access$5100(this.audio);
    this.audio.infoDialogRequested = true;
    this.audio.showDialog(2);
  }
}
