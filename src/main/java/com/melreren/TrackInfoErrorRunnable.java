/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving every
 * track-info field unchanged.
 */
package com.melreren;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio469643 activity;

	TrackInfoErrorRunnable(final Audio469643 activity) {
		this.activity = activity;
	}

    @Override
    public final void run() {
    	activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
