/*
 * Both checks are constants that return true, so every branch a caller makes on them always takes
 * the enabled path. The private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev686881.app882025;

/**
 * The audio cache switches. The app has no settings screen for them: caching is on, so downloads
 * requested from the player are stored and kept, and auto-download is on, so items queued for
 * download (for example in a cache file saved before the app stopped) are fetched again.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
