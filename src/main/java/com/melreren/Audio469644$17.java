package com.melreren;

final class Audio469644$17 implements DialogCallback {
    final Audio469644 this$0;
    final AudioItem val$item;
    
    Audio469644$17(Audio469644 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the filled-in fields.
        this.this$0.removeDialog(3);
        Audio469644.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio469644.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio469644.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
