package com.melreren;

final class Audio469644$16 implements CacheLookupTask.ResultListener {
    final Audio469644 this$0;
    final AudioItem val$item;
    
    Audio469644$16(Audio469644 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }
    
    @Override
    public final void onResult(LoadResult lr) {
        Audio469644.access$3300(this.this$0, this.val$item, lr);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; other errors leave the earlier
        // value.
        if ((errorCode == -3) || (errorCode == -1)) this.this$0.lastBadHtml = html;
    }
}
