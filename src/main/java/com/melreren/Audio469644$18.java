package com.melreren;

final class Audio469644$18 implements Runnable {
    final Audio469644 this$0;
    final AudioItem val$item;
    
    Audio469644$18(Audio469644 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        // Same result as a null TrackInfo in Audio469644$17, except that access$5500 runs before
        // the fields are set.
        this.this$0.removeDialog(3);
        Audio469644.access$5300(this.this$0);
        Audio469644.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio469644.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
