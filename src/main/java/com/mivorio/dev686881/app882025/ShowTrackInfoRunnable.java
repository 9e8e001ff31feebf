/*
 * Replaces the track-info progress dialog with the track-info dialog. The dialog is filled only
 * from the AudioItem's title and description, while artist, album, year and shoutcast are set to
 * empty strings before the views are refreshed and the dialog is shown.
 */
package com.mivorio.dev686881.app882025;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio455292 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio455292 activity, AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
		Audio455292.clearTrackState(activity);
		Audio455292.prepareTrackDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		Audio455292.refreshTrackViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio455292.DIALOG_TRACK_INFO);
	}
}
