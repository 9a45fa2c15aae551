/*
 * Shows the track info dialog for one item using only the item's own title and description. It
 * drops the progress dialog and the pending lookup, redraws the rows, blanks the other fields and
 * resets the scroll before it sets the flag and shows the dialog.
 */
package com.melreren;

final class Audio469645ShowTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;

	Audio469645ShowTrackInfoRunnable(final Audio469645 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio469645.TRACK_INFO_PROGRESS_DIALOG);
		Audio469645.clearTrackInfoLookup(activity);
		Audio469645.redrawRows(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio469645.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio469645.TRACK_INFO_DIALOG);
	}

	private final Audio469645 activity;
}
