/*
 * A value type for one playlist entry. Items are compared by type, URL and title, and they travel
 * between components as a Parcelable. The type decides whether an entry is read as an asset and
 * whether it may be cached or shared.
 */
package com.mivorio.dev686881.app882025;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist. Its type is one of the names in the *_track_types arrays: an asset
 * shipped with the app, a remote file, a live stream or a playlist to expand (an M3U URL).
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type of a track-types array entry ("asset", "file", "stream", "playlist"). */
		public static Type fromName(String name) {
			// Null gives FILE, and trimming plus Locale.US upper-casing turn " stream" into STREAM
			// whatever the device locale; a Turkish locale would otherwise turn "playlist" into
			// "PLAYLİST". Unknown names throw IllegalArgumentException.
			return name == null ? FILE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	/**
	 * The same instance is returned by every empty() call.
	 */
	private static final AudioItem EMPTY = new AudioItem(Type.FILE, "", "", "");

	public final Type type;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;

	public AudioItem(Type type, String title, String url, String description) {
		this.type = type;
		this.title = title;
		this.url = url;
		this.description = description;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean sameItem(AudioItem a, AudioItem b) {
		// Two nulls count as the same item; artist, album, year and description are not compared.
		return a == b || (a != null && a.matches(b));
	}

	public boolean matches(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(url, other.url)
				&& TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Remote files can be cached; assets are local already and streams and playlists have no end. */
	public boolean isDownloadable() {
		return type == Type.FILE && !TextUtils.isEmpty(url);
	}

	public boolean hasShareableUrl() {
		return type != Type.ASSET && !TextUtils.isEmpty(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the reads in CREATOR.
		out.writeString(type.name());
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(url);
		out.writeString(description);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Type type = Type.valueOf(in.readString());
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			// Java evaluates arguments left to right, so these two reads take url and then
			// description, matching the write order.
			AudioItem item = new AudioItem(type, title, in.readString(), in.readString());
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
