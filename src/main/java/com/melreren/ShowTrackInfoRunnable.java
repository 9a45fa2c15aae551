/*
 * Shows track info built only from an AudioItem's title and description: it closes dialog 3,
 * clears the pending lookup and the other fields, and opens dialog 2 once every field is set.
 */
package com.melreren;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio469643 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio469643 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
