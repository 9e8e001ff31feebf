/*
 * Routes the outcome of a track-data request for one AudioItem back to the activity. Data opens
 * showTrackInfo for that item, while a failure may record its URL in lastBadHtml.
 */
package com.mivorio.dev686881.app882025;

import android.content.DialogInterface;

final class Audio455341_UrlInfoCallback implements DialogCallbacks.Callback {
	final Audio455292 audio;
	final AudioItem item;

	Audio455341_UrlInfoCallback(Audio455292 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDataLoaded(TrackData trackData) {
		audio.showTrackInfo(item, trackData);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only the NEUTRAL and POSITIVE codes record the URL. Other codes leave lastBadHtml unchanged.
		if ((code == DialogInterface.BUTTON_NEUTRAL) || (code == DialogInterface.BUTTON_POSITIVE)) {
			audio.lastBadHtml = url;
		}
	}
}
