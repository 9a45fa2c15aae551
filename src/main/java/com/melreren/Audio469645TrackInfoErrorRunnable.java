/*
 * Closes the track info progress dialog and shows a long toast saying the info is unavailable; the
 * lookup state and the info fields are left as they were.
 */
package com.melreren;

import android.widget.Toast;

final class Audio469645TrackInfoErrorRunnable
	implements Runnable
{
	final Audio469645 activity;
	
	Audio469645TrackInfoErrorRunnable(final Audio469645 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio469645.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
