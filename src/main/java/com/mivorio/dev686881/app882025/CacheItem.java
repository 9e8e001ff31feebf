/*
 * A plain mutable record with public fields. A new item, which is also what emptyItem() returns,
 * has an empty file path, downloaded false, state NONE and progress 0.
 */
package com.mivorio.dev686881.app882025;

/** The cache entry of one URL: its file name in the cache directory, whether it is saved, its state. */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String filePath = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem emptyItem() {
		return new CacheItem();
	}
}
