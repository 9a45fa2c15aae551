package com.melreren;

final class TrackInfoLoadListener implements StreamInfoTask.ResultListener {
	final Audio469643 activity;
	final AudioItem item;

	TrackInfoLoadListener(final Audio469643 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo result) {
    	activity.showTrackInfo(item, result);
	}
    
    @Override
    public final void onError(final String url, final int code) {
    	// Only codes -3 and -1 keep the returned url on the activity; every other code drops
    	// it.
    	switch (code) {
    	case StreamInfoTask.ERROR_BAD_PAGE:
    	case StreamInfoTask.ERROR_UNREACHABLE:
    		activity.lastBadStreamUrl = url;
    		break;
    	default:
    		break;
    	}
	}
}
