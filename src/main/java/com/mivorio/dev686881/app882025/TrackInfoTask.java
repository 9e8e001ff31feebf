/*
 * Gives subclasses two helpers. readTags turns a retriever whose source is set into a TrackInfo.
 * release frees the retriever and swallows its errors, so subclasses can call it in finally
 * without masking their result.
 */
package com.mivorio.dev686881.app882025;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info fetches that the screen keeps in infoTask: executed with a stream URL
 * (String) or an asset's AssetFileDescriptor, cancelled when the screen goes away.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

	/** Artist, album and year from a retriever whose data source is set; null when none could be read. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Returning null when all three tags are missing lets callers treat "no tags" the same as
		// a failed read.
		if (artist == null && album == null && year == null)
			return null;
		return new TrackInfo(artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing left to free
		}
	}
}
