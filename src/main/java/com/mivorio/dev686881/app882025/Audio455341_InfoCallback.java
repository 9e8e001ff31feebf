/*
 * Runs when the tags for one item are loaded and drives the activity's static helpers in a fixed
 * order: clear state, fill fields, refresh views, then prepare and show the dialog.
 */
package com.mivorio.dev686881.app882025;

/**
 * Fills the track fields and shows the info dialog after the progress dialog is removed. Missing
 * track info blanks artist, album and year.
 */
final class Audio455341_InfoCallback implements ItemLoadCallback {
	/**
	 * Holds the activity whose dialogs and info fields this callback changes.
	 */
	final Audio455292 listener;
	final AudioItem item;

	Audio455341_InfoCallback(Audio455292 activity, AudioItem item) {
		this.listener = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		listener.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
		Audio455292.clearTrackState(listener);
		listener.infoTitle = item.title;
		if (trackInfo != null) {
			listener.infoArtist = trackInfo.artist;
			listener.infoAlbum = trackInfo.album;
			listener.infoYear = trackInfo.year;
		} else {
			listener.infoArtist = "";
			listener.infoAlbum = "";
			listener.infoYear = "";
		}
		// Neither of these two fields comes from the loaded tags: shoutcast is always blank, and
		// the description is the item's own.
		listener.infoShoutcast = "";
		listener.infoDescription = item.description;
		// Every field is assigned before refreshTrackViews runs and before the dialog shows.
		Audio455292.refreshTrackViews(listener);
		listener.showingTrackInfo = true;
		Audio455292.prepareTrackDialog(listener);
		// show the track info dialog
		listener.showDialog(Audio455292.DIALOG_TRACK_INFO);
	}
}
