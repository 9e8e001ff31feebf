/*
 * parse strips the markup, splits the rest into at most seven fields and fills a new instance. It
 * returns null when the field count is wrong or any of the first six is not an integer. The title
 * is whatever follows the sixth comma.
 */
package com.mivorio.dev686881.app882025;

/**
 * A Shoutcast server's status as its "/7.html" page gives it: listener counts, server status,
 * bitrate and the song now playing. empty() is the one shared "no data" instance.
 */
public class TrackData {
	/**
	 * Every empty() call returns this same object, so callers must not change its public fields.
	 */
	private static final TrackData EMPTY = new TrackData();

	public int currentListeners;
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	public static TrackData empty() {
		return EMPTY;
	}

	/**
	 * Reads the seven comma-separated values of a status page (currentListeners, serverStatus,
	 * peakListeners, maxListeners, uniqueListeners, bitrate, song title; the title may hold
	 * commas itself), with any HTML tags around them. Null when the page is not such a status.
	 */
	public static TrackData parse(String page) {
		// For example, "<p>12,1,40,100,9,128,Song, Part 2</p>" gives 12, 1, 40, 100, 9, 128 and
		// the title "Song, Part 2"; the limit of 7 keeps the title's own comma.
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A page with fewer than seven comma-separated fields returns null.
		if (values.length != 7)
			return null;
		TrackData data = new TrackData();
		try {
			data.currentListeners = Integer.parseInt(values[0].trim());
			data.serverStatus = Integer.parseInt(values[1].trim());
			data.peakListeners = Integer.parseInt(values[2].trim());
			data.maxListeners = Integer.parseInt(values[3].trim());
			data.uniqueListeners = Integer.parseInt(values[4].trim());
			data.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title can be empty when nothing follows the sixth comma.
		data.songTitle = values[6].trim();
		return data;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
