package com.melreren;

import android.widget.Toast;

final class Audio469644$19 implements Runnable {
    final Audio469644 this$0;
    
    Audio469644$19(Audio469644 activity) {
        super();
        this.this$0 = activity;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
