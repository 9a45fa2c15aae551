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
    public final void onError(final String html, final int status) {
    	// Only statuses -3 and -1 keep the returned html on the activity; every other status drops
    	// it.
    	switch (status) {
    	case -3:
    	case -1:
    		activity.lastBadHtml = html;
    		break;
    	default:
    		break;
    	}
	}
}
