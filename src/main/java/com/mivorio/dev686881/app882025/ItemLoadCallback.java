/*
 * InfoCallback implements this interface, turning the tags into the track-info dialog.
 */
package com.mivorio.dev686881.app882025;

/** Receives, on the main thread, the tags that AssetTrackInfoTask or StreamTask read (null when none). */
public interface ItemLoadCallback {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
