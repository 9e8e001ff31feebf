/*
 * The contract is keyed by URL strings. The three setters take a key plus a saved flag, a
 * CacheState or a progress number, the download methods take a source URI, and getCacheItem
 * returns the CacheItem kept for a key.
 */
package com.mivorio.dev686881.app882025;

import android.app.PendingIntent;

/** What a client of the audio cache (AudioCacheService) can ask of it. */
public interface CacheController {

	/** Told when the state of a cached URL changes. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void setItemSaved(String key, boolean wasSaved);

	void setItemStatus(String key, CacheItem.CacheState status);

	void setItemProgress(String key, int progress);

	boolean downloadFile(String fromUri);

	boolean startDownload(String fromUri, boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent);

	void cancelDownload(String fromUri);

	void loadAndMerge(String filename);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getCachePath(String fromUri);

	void selectFile(String filename);
}
