package com.melreren;

final class Audio469642$18
  implements Runnable
{
  final Audio469642 audio;
  final AudioItem item;

  Audio469642$18(Audio469642 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Opens dialog 2 with only title and description from the item; every other metadata field is
    // blank.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoYear = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoView();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
