/*
 * Reads an asset's tags on a background thread and passes them to an ItemLoadCallback. The asset
 * descriptor arrives as the first parameter and is closed here on every path.
 */
package com.mivorio.dev686881.app882025;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's tags through its AssetFileDescriptor (closed when done) and hands them to the callback. */
public class AssetTrackInfoTask extends TrackInfoTask {
	private final ItemLoadCallback callback;

	public AssetTrackInfoTask(ItemLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length pick out the asset's bytes within the descriptor's file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// When the retriever cannot read the source, the result is null, and the callback
			// receives a null TrackInfo.
			return null;
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfoLoaded((TrackInfo) result);
	}
}
