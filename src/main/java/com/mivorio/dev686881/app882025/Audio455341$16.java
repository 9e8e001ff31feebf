package com.mivorio.dev686881.app882025;

final class Audio455341_16 implements DialogCallbacks.Callback {
	final Audio455292 audio;
	final AudioItem item;

	Audio455341_16(Audio455292 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDataLoaded(TrackData trackData) {
		audio.showTrackInfo(item, trackData);
	}

	@Override
	public final void onFailure(String filename, int state) {
		// Only states -3 and -1 record the filename. Other states leave lastBadHtml unchanged.
		if ((state == -3) || (state == -1)) {
			audio.lastBadHtml = filename;
		}
	}
}
