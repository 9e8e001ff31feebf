/*
 * Loading, expanding and saving each have a running, a finished and an error state; only loading
 * and expanding can also be cancelled.
 */
package com.mivorio.dev686881.app882025;

/** What a playlist manager last did with its playlist; stored in preferences and broadcast by name. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
