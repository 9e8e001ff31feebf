/*
 * Points a MediaMetadataRetriever at the URL on the background thread, reads its tags through
 * readTags and always releases it. onPostExecute then hands the result to the callback on the main
 * thread.
 */
package com.mivorio.dev686881.app882025;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags from its URL and hands them to the callback. */
public class StreamTask extends TrackInfoTask {
	private final ItemLoadCallback callback;

	public StreamTask(ItemLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource((String) params[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfoLoaded((TrackInfo) result);
	}
}
