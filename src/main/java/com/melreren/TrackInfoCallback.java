package com.melreren;

/**
 * Fills the info fields from the looked-up track and opens dialog 2.
 */
final class TrackInfoCallback
  implements DialogCallback
{
  final Audio469640 audio;
  final AudioItem item;
  
  TrackInfoCallback(Audio469640 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void a(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens.
    this.audio.removeDialog(3);
    Audio469640.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoGenre = trackInfo.genre;
      this.audio.infoComment = "";
      this.audio.infoPath = this.item.path;
      Audio469640.access$5100(this.audio);
      this.audio.infoDialogRequested = true;
      Audio469640.access$5500(this.audio);
      this.audio.showDialog(2);
      return;
    }
    // Without track info the dialog still opens, showing the item's title and path with the other
    // fields blank.
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio469640.access$5100(this.audio);
    this.audio.infoDialogRequested = true;
    Audio469640.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
