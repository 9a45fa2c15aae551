package com.melreren;

final class Audio469645$17
	implements DialogCallback
{
	final AudioItem item;

	Audio469645$17(final Audio469645 this$0, final AudioItem val$item) {
		outer = this$0;
		item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio469645.dismissTrackInfoProgress(outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audio469645.buildTrackDescription(outer);
		outer.showingTrackInfo = true;
		Audio469645.refreshAdapter(outer);
		outer.showDialog(2);
	}

	private final Audio469645 outer;
}
