package com.mivorio.dev686881.app882025;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio455588 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio455588 audio455588, AudioItem audioitem) {

		activity = audio455588;
		item = audioitem;
	}

	/**
	 * Shows only the title and description. The other fields are blanked so nothing from an
	 * earlier track remains.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio455588.access$5300(activity);
		Audio455588.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio455588.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
