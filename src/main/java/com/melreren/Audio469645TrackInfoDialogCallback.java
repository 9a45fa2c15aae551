/*
 * Fills the track info dialog for one item from a looked-up TrackInfo. It drops the progress
 * dialog and the lookup, takes the title and description from the item and the artist, album and
 * year from the result, then resets the scroll, sets the flag and redraws the rows before it shows
 * the dialog.
 */
package com.melreren;

final class Audio469645TrackInfoDialogCallback
	implements DialogCallback
{
	final AudioItem item;

	Audio469645TrackInfoDialogCallback(final Audio469645 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(Audio469645.TRACK_INFO_PROGRESS_DIALOG);
		Audio469645.clearTrackInfoLookup(activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty, so no earlier track's values stay on
		// screen.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio469645.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio469645.redrawRows(activity);
		activity.showDialog(Audio469645.TRACK_INFO_DIALOG);
	}

	private final Audio469645 activity;
}
