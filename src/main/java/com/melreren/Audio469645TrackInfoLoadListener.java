/*
 * Takes one stream info lookup's outcome for a fixed item. A loaded result is handed, with that
 * item, to Audio469645.showTrackInfo, while the bad-page and unreachable errors only record the
 * failing url on the activity.
 */
package com.melreren;

/**
 * Stream info listener bound to one audio item.
 */
final class Audio469645TrackInfoLoadListener
	implements StreamInfoTask.ResultListener
{
	final AudioItem item;

	Audio469645TrackInfoLoadListener(final Audio469645 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 keep the url, as lastBadStreamUrl; other codes are ignored.
		switch(code) {
			case StreamInfoTask.ERROR_BAD_PAGE: case StreamInfoTask.ERROR_UNREACHABLE:
				activity.lastBadStreamUrl = url;
				break;
		}
	}

	@Override
	public final void onLoaded(final StreamInfo streamInfo) {
		Audio469645.showTrackInfo(activity, this.item, streamInfo);
	}

	private final Audio469645 activity;
}
