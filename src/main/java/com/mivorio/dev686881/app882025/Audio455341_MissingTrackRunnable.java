/*
 * Leaves the activity's info fields and dialog state untouched: only the progress dialog goes, and
 * the user sees the unable_to_get_track_info message.
 */
package com.mivorio.dev686881.app882025;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast instead of track info.
 */
final class Audio455341_MissingTrackRunnable implements Runnable {
	final Audio455292 listener;

	Audio455341_MissingTrackRunnable(Audio455292 activity) {
		this.listener = activity;
	}

	@Override
	public final void run() {
		listener.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(listener, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
