package com.mivorio.dev686881.app882025;

/**
 * Shows dialog 2 with only the title and description. Artist, album and genre are cleared so an
 * earlier track's values do not carry over.
 */
final class Audio455341_18 implements Runnable {
	final Audio455341 listener;
	final AudioItem item;

	Audio455341_18(Audio455341 activity, AudioItem item) {
		this.listener = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		listener.removeDialog(3);
		listener.loadLikeDislikeState();
		listener.formatLikeDislikeButtons();
		listener.trackTitle = item.title;
		listener.trackArtist = "";
		listener.trackAlbum = "";
		listener.trackGenre = "";
		listener.trackComment = "";
		listener.trackDescription = item.description;
		listener.prepareTrackInfoData();
		listener.trackInfoShown = true;
		// show the track info dialog
		listener.showDialog(2);
	}
}
