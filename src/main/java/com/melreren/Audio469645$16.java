package com.melreren;

/**
 * Stream info listener bound to one audio item.
 */
final class Audio469645$16
	implements StreamInfoTask.ResultListener
{
	final AudioItem item;

	Audio469645$16(final Audio469645 this$0, final AudioItem val$audioItem) {
		outer = this$0;
		item = val$audioItem;
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 keep the message, as lastBadHtml; other codes are ignored.
		switch(code) {
			case -3: case -1:
				outer.lastBadHtml = message;
				break;
		}
	}

	@Override
	public final void onLoaded(final StreamInfo streamInfo) {
		Audio469645.showTrackInfo(outer, this.item, streamInfo);
	}

	private final Audio469645 outer;
}
