package com.mivorio.dev686881.app882025;

/**
 * Fills the track fields and shows dialog 2 after dialog 3 is removed. Missing track info blanks
 * artist, album and genre.
 */
final class Audio455341_17 implements ItemLoadCallback {
	final Audio455341 listener;
	final AudioItem item;

	Audio455341_17(Audio455341 activity, AudioItem item) {
		this.listener = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		listener.removeDialog(3);
		listener.loadLikeDislikeState();
		listener.trackTitle = item.title;
		if (trackInfo != null) {
			listener.trackArtist = trackInfo.artist;
			listener.trackAlbum = trackInfo.album;
			listener.trackGenre = trackInfo.genre;
		} else {
			listener.trackArtist = "";
			listener.trackAlbum = "";
			listener.trackGenre = "";
		}
		listener.trackComment = "";
		listener.trackDescription = item.description;
		// Every field is assigned before prepareTrackInfoData runs and before the dialog shows.
		listener.prepareTrackInfoData();
		listener.trackInfoShown = true;
		listener.formatLikeDislikeButtons();
		// show the track info dialog
		listener.showDialog(2);
	}
}
