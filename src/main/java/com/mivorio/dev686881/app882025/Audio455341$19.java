package com.mivorio.dev686881.app882025;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio455341_19 implements Runnable {
	final Audio455292 listener;

	Audio455341_19(Audio455292 activity) {
		this.listener = activity;
	}

	@Override
	public final void run() {
		listener.removeDialog(3);
		Toast.makeText(listener, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
