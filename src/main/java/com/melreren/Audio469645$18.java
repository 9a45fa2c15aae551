package com.melreren;

final class Audio469645$18
	implements Runnable
{
	final AudioItem item;

	Audio469645$18(final Audio469645 this$0, final AudioItem val$audioItem) {
		outer = this$0;
		item = val$audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio469645.dismissTrackInfoProgress(outer);
		Audio469645.refreshAdapter(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio469645.buildTrackDescription(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio469645 outer;
}
