/*
 * Opens the track-info dialog for an item whose tags were not loaded. The helpers run in this
 * order: remove the progress dialog, clear state, prepare the dialog, set fields, refresh views,
 * show.
 */
package com.mivorio.dev686881.app882025;

/**
 * Shows the info dialog with only the title and description. Artist, album and year are cleared so an
 * earlier track's values do not carry over.
 */
final class Audio455341_IoFailureRunnable implements Runnable {
	final Audio455292 listener;
	final AudioItem item;

	Audio455341_IoFailureRunnable(Audio455292 activity, AudioItem item) {
		this.listener = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		listener.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
		Audio455292.clearTrackState(listener);
		Audio455292.prepareTrackDialog(listener);
		listener.infoTitle = item.title;
		listener.infoArtist = "";
		listener.infoAlbum = "";
		listener.infoYear = "";
		listener.infoShoutcast = "";
		listener.infoDescription = item.description;
		Audio455292.refreshTrackViews(listener);
		// The flag is set only after the views are refreshed, just before the dialog is shown.
		listener.showingTrackInfo = true;
		// show the track info dialog
		listener.showDialog(Audio455292.DIALOG_TRACK_INFO);
	}
}
