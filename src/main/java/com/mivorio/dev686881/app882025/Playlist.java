/*
 * The playback position lives in currentIndex, which is an item index. next() and previous() walk
 * the play order through step(), which in SHUFFLE mode maps positions through the order array and
 * otherwise uses item indexes directly. The builder turns string arrays into AudioItems, expanding
 * M3U entries on the calling thread, and copies its modes onto the new playlist. The loader
 * round-trips every field, including the order and the index, through JSON. Volatile flags on the
 * builder and the loader let another thread cancel them mid-work.
 */
package com.mivorio.dev686881.app882025;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks that AudioService plays and the screen lists: a current index, a shuffle order and a
 * repeat mode. PlaylistBuilder makes one from the four track arrays (fetching each playlist entry's
 * M3U); PlaylistLoader keeps one as a JSON file in the app's files folder.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** AUTOMATIC: the builder puts the tracks of each playlist entry in place of the entry. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** MANUAL: a previous/next request, which wraps around; TRACK_ENDED follows the repeat mode. */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * The generator is static and shared by all playlists, and prepare() replaces it.
	 */
	private static Random random = new Random();

	/** The playlist's path: its asset folder, a slash, and its own name. */
	public final String id;
	public final String name;
	/** The asset folder of ASSET items ("" for none). */
	public final String folder;
	public String description;
	public String album;
	public String artist;
	public String source;
	public String ownerClass;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	/** The shuffle order: order[position] is an item index; null until shuffled. */
	private int[] order;
	/**
	 * -1 means there is no current track. setCurrentIndex keeps every other value inside the item
	 * range.
	 */
	private int currentIndex = -1;

	private Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		// For example, the id "Audio455292/playlist_1" gives the folder "Audio455292". An id with
		// no slash, or with only a leading one, gives "".
		int slash = id != null ? id.lastIndexOf('/') : -1;
		folder = slash > 0 ? id.substring(0, slash) : "";
	}

	/** True when the arrays hold a playlist entry to fetch. */
	public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesId);
		String[] files = resources.getStringArray(trackFilesId);
		// Pairs are read only up to the shorter array, so extra entries in either array are
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST && !TextUtils.isEmpty(files[i]))
				return true;
		}
		return false;
	}

	/** Starts a fresh random sequence for the shuffles that follow. */
	public static void prepare() {
		random = new Random();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index clears the selection rather than failing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps an unselected playlist from matching a caller's -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The key of the item's cache entry: its URL. */
	public String getLocation(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Items are compared with matches(), not by identity, so the first equal item wins
			// when a list holds duplicates.
			if (items.get(i).matches(item))
				return i;
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// The first item with an equal URL wins. TextUtils.equals also treats two null URLs as
			// equal.
			if (TextUtils.equals(items.get(i).url, url))
				return i;
		}
		return -1;
	}

	/** The same playlist (same id), perhaps another copy or another version of it. */
	public boolean isLinkedTo(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same tracks in the same places. */
	public boolean isIdenticalTo(Playlist other) {
		if (other == this)
			return true;
		if (!isLinkedTo(other) || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i)))
				return false;
		}
		return true;
	}

	public boolean sharesOrderWith(Playlist other) {
		// Arrays.equals treats two null orders as equal, so two unshuffled playlists share their
		// order.
		return other != null && Arrays.equals(order, other.order);
	}

	/** A new random order that starts at the current track, so the others all follow it. */
	public void shuffle() {
		int n = items.size();
		int[] newOrder = new int[n];
		for (int i = 0; i < n; i++)
			newOrder[i] = i;
		// This is a Fisher–Yates pass: each slot, from the end down, swaps with a random slot at
		// or before it, giving every permutation the same chance.
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = t;
		}
		// Then the current track is swapped into position 0. For example, current 2 with order
		// [3,2,0,1] becomes [2,3,0,1]. With no current track (-1), nothing moves.
		for (int i = 1; i < n; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		}
		order = newOrder;
	}

	public void previous() {
		currentIndex = step(-1, true);
	}

	/** Moves to the next track; false (the index left alone) when the reason and mode end play here. */
	public boolean next(AdvanceReason reason) {
		// A finished track under ONE_TRACK returns true with the index unchanged, so the same
		// track stays current.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		// Manual moves always wrap. An ended track wraps only under ALL_TRACKS, so under OFF, or
		// with an empty list, reaching the end gives false.
		int index = step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
		if (index == -1)
			return false;
		currentIndex = index;
		return true;
	}

	/** The item index delta places away in play order, or -1 past an end without wrap. */
	private int step(int delta, boolean wrap) {
		int n = items.size();
		if (n == 0)
			return -1;
		// A missing order, or one whose length no longer matches the items, is rebuilt before use.
		if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != n))
			shuffle();
		int[] playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
		int position = currentIndex;
		if (playOrder != null && currentIndex != -1) {
			// This finds the current item's position in the order. It relies on order being a
			// permutation of 0..n-1 that contains currentIndex.
			for (position = 0; playOrder[position] != currentIndex; position++)
				;
		}
		// With no current track, stepping back starts from n so that it lands on the last
		// position, and stepping forward lands on 0.
		if (position == -1 && delta < 0)
			position = n;
		position += delta;
		if (position < 0 || position >= n) {
			if (!wrap)
				return -1;
			// For example, with n = 4, position -1 wraps to (-1 + 4) % 4 = 3, and position 4 wraps
			// to 0.
			position = (position + n) % n;
		}
		// For example, with order [2,3,0,1] and current item 0, the position is 2; adding 1 gives
		// 3, so item 1 comes next.
		return playOrder != null ? playOrder[position] : position;
	}

	/**
	 * Makes a playlist: in the screen's form from its context (playlistPath, fromResources), in the
	 * managers' form from an id and name with addTracks. build() fetches each playlist entry's M3U
	 * (on the caller's thread) and may be cancelled from another thread meanwhile.
	 */
	public static class PlaylistBuilder {

		/** Asset folder and name of the playlist, e.g. "Audio455292/playlist_1": the playlist's id. */
		public String playlistPath;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		public String description;
		public String album;
		public String artist;
		public String source;

		private final String name;
		private final List<String[]> tracks = new ArrayList<>();
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			// The name becomes the app's label, and playlistPath stays null unless the caller sets
			// it.
			name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		public PlaylistBuilder(String id, String name) {
			playlistPath = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId,
											 int trackTypesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
							 resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
		}

		/** Entry i is files[i] with its title, description and type name (see AudioItem.Type). */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// files sets the count. A null array, or a shorter titles, descriptions or types
			// array, gives null for the missing fields.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)});
			}
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : null;
		}

		/** The playlist, or null when cancelled or when a playlist entry could not be fetched. */
		public Playlist build() {
			// running is raised for the whole build and finished is set in finally, so isPending
			// turns false as soon as the build starts and stays false.
			running = true;
			try {
				List<AudioItem> items = new ArrayList<>();
				for (String[] track : tracks) {
					// Cancellation is checked before each entry and again after the loop, since a
					// fetch may stop partway.
					if (cancelled)
						return null;
					AudioItem.Type type = AudioItem.Type.fromName(track[3]);
					// With AUTOMATIC, the entry's file is an M3U URL whose entries take its place.
					// Otherwise the entry is kept as a single item.
					if (type == AudioItem.Type.PLAYLIST && expandMode == ExpandMode.AUTOMATIC)
						fetchM3u(track[0], track[2], items);
					else
						items.add(new AudioItem(type, track[1], track[0], track[2]));
				}
				if (cancelled)
					return null;
				Playlist playlist = new Playlist(playlistPath, name, items);
				playlist.expandMode = expandMode;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.ownerClass = ownerClass;
				playlist.description = description;
				playlist.album = album;
				playlist.artist = artist;
				playlist.source = source;
				// The builder's playlist has no current track (-1), so this shuffle moves nothing
				// to the front.
				if (shuffleMode == ShuffleMode.SHUFFLE)
					playlist.shuffle();
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				running = false;
				finished = true;
			}
		}

		/** Adds the M3U's entries: "#EXTINF:-1,..." marks a live stream, other lengths a file. */
		private void fetchM3u(String url, String description, List<AudioItem> items) throws IOException {
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String title = null;
				boolean live = false;
				String line;
				// The cancel flag is checked on every line, so a cancel stops reading mid-file,
				// and build() then returns null.
				while (!cancelled && (line = in.readLine()) != null) {
					line = line.trim();
					// For example, "#EXTINF:215,Song" gives the title "Song" and a FILE, while
					// "#EXTINF:-1,Radio" marks the next location as a live STREAM.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
						live = line.startsWith("#EXTINF:-1");
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Relative locations are resolved against the M3U's own URL, so a bare
						// file name points into the M3U's folder.
						String location = new URL(base, line).toString();
						items.add(new AudioItem(live ? AudioItem.Type.STREAM : AudioItem.Type.FILE,
												TextUtils.isEmpty(title) ? location : title, location, description));
						// Both values are reset after each location, so an entry without its own
						// #EXTINF gets its URL as the title and the FILE type.
						title = null;
						live = false;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			// True only before build() starts, and only while the builder has not been cancelled.
			return !running && !finished && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/** Reads and writes a playlist as a JSON file in the app's files folder. */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a read. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The read file's time (ms). */
		public long lastModified;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; content that is not a playlist leaves the loader FAILED. */
		public void readFile(Context context, String fileName) throws IOException {
			File file = new File(context.getFilesDir(), fileName);
			// A missing file throws before any state change, so the loader stays PENDING.
			if (!file.isFile())
				throw new FileNotFoundException(file.getPath());
			// If the loader is already cancelled, the call returns quietly and leaves json unset,
			// so toPlaylist will throw.
			if (!moveTo(LoaderState.RUNNING))
				return;
			lastModified = file.lastModified();
			try {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				json = new JSONObject(text);
				moveTo(LoaderState.DONE);
			} catch (JSONException e) {
				// Bad JSON is reported only through the FAILED state, not thrown.
				moveTo(LoaderState.FAILED);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		private synchronized boolean moveTo(LoaderState newState) {
			// Once the state is CANCELLED, every later move is refused and false is returned, so
			// the work stops at its next state change.
			if (state == LoaderState.CANCELLED)
				return false;
			state = newState;
			return true;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/** The playlist of the file that readFile read. */
		public Playlist toPlaylist(Context context) throws IOException {
			if (json == null)
				throw new IOException("No playlist read");
			try {
				JSONArray list = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject entry = list.getJSONObject(i);
					// type, the playlist's modes, playerState and currentIndex are required. A
					// missing one, or an unknown enum name, ends in the IOException below.
					AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.getString("type")),
							entry.optString("title", null), entry.optString("url", null), entry.optString("description", null));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
				result.description = json.optString("description", null);
				result.album = json.optString("album", null);
				result.artist = json.optString("artist", null);
				result.source = json.optString("source", null);
				result.ownerClass = json.optString("ownerClass", null);
				result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.playerState = AudioService.State.valueOf(json.getString("playerState"));
				result.setCurrentIndex(json.getInt("currentIndex"));
				JSONArray order = json.optJSONArray("order");
				// The order is restored as stored, and step() rebuilds it if its length no longer
				// fits the items.
				if (order != null) {
					result.order = new int[order.length()];
					for (int i = 0; i < result.order.length; i++)
						result.order[i] = order.getInt(i);
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist: " + e.getMessage(), e);
			}
		}

		public void writeFile(Context context, String fileName) throws IOException {
			// This requires a loader built with a playlist; the no-argument loader is only for
			// reading.
			moveTo(LoaderState.RUNNING);
			try {
				JSONObject out = new JSONObject();
				// org.json's put() with a null value removes the key, so null fields are simply
				// left out of the file.
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("description", playlist.description);
				out.put("album", playlist.album);
				out.put("artist", playlist.artist);
				out.put("source", playlist.source);
				out.put("ownerClass", playlist.ownerClass);
				out.put("expandMode", playlist.expandMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("playerState", playlist.playerState.name());
				out.put("currentIndex", playlist.currentIndex);
				if (playlist.order != null)
					out.put("order", new JSONArray(playlist.order));
				JSONArray list = new JSONArray();
				for (AudioItem item : playlist.items) {
					list.put(new JSONObject().put("type", item.type.name()).put("title", item.title)
							.put("url", item.url).put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year));
				}
				out.put("items", list);
				File file = new File(context.getFilesDir(), fileName);
				// Writing to a .tmp file and then renaming it keeps the previous file whole if
				// writing fails partway.
				File temp = new File(file.getPath() + ".tmp");
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
					writer.write(out.toString());
				}
				if (!temp.renameTo(file))
					throw new IOException("Cannot write " + file);
				moveTo(LoaderState.DONE);
			} catch (JSONException | IOException e) {
				moveTo(LoaderState.FAILED);
				// JSONException is wrapped so that callers deal only with IOException. Either way,
				// the loader is left FAILED.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}
}
