/*
 * An immutable holder that readTags fills; when it is built there, at least one field is non-null.
 */
package com.mivorio.dev686881.app882025;

/** The tags read from a track's file: artist, album and year (each null when the file has none). */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
