package com.melreren;

final class TrackInfoDialogCallback implements DialogCallback {
	final Audio469643 activity;
	final AudioItem item;

	TrackInfoDialogCallback(final Audio469643 activity,
			               final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo info) {
    	// Dialog 3 is removed and the pending load cancelled before the fields are filled.
    	activity.removeDialog(3);
    	activity.trackInfoTask = null;
    	activity.pendingItem = null;
        
        if (info != null) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
        	// no track info: show only the item's own title
            activity.trackInfoTitle = item.title;
            // Cleared so artist, album and year from an earlier track do not remain.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        // Shown only after the fields are set, so the dialog opens with the new values.
        activity.showDialog(2);
    }

}
