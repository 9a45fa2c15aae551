package com.melreren;

import android.widget.Toast;

final class Audio469645$19
	implements Runnable
{
	final Audio469645 outer;
	
	Audio469645$19(final Audio469645 audio469645) {
		outer = audio469645;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
