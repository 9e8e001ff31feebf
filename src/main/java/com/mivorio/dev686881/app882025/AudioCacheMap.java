/*
 * Setters create an entry on first use through itemOf, while readers answer unknown URLs with
 * defaults and add nothing. mergeFrom and save copy entries under the lock, then delete files,
 * build JSON and call listeners outside it. load and save are the only paths to storage, and both
 * stop early when their Cancelable is cancelled.
 */
package com.mivorio.dev686881.app882025;

import android.app.ActivityThread;
import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one audio cache file: URL -> CacheItem (file name in the cache directory, saved
 * flag, state, progress). Saved as JSON in the app's files directory. The service changes it on
 * the main thread while the saver writes it on a worker, so every access is synchronized.
 */
public class AudioCacheMap {

	/**
	 * For each file that mergeFrom deletes, the listener is given the URL, the absolute path and
	 * whether File.delete succeeded.
	 */
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean didDelete);
	}

	/** Placeholder for "no map of its own". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	public CacheController.StatusListener statusListener;

	/**
	 * LinkedHashMap keeps first-insertion order, and putting an existing key again keeps its
	 * place, so save writes entries in the order their URLs first appeared.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The "audio" folder of the app's cache directory. */
	public String getCacheDirectory() {
		// Only builds the path; nothing here creates the folder.
		return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getAbsolutePath();
	}

	/** A file name for the URL's download: its own name after a hash of the whole URL. */
	public String createFilename(String fromUri) {
		// The hex hash prefix keeps two URLs with the same file name, such as two different
		// song.mp3 links, from sharing one cache file unless their hashes collide.
		return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
	}

	public synchronized boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key yields CacheItem.emptyItem() and adds nothing to the map.
		return item != null ? item : CacheItem.emptyItem();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/** The absolute path of the URL's file, or "" when it has none. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if (item == null || item.filePath == null || item.filePath.length() == 0)
			return "";
		// Stored names are relative to getCacheDirectory; for example, "x_song.mp3" resolves to
		// the audio folder's x_song.mp3.
		return new File(getCacheDirectory(), item.filePath).getAbsolutePath();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setFilename(String key, String filename) {
		// These setters add an empty entry for an unknown key before setting their one field.
		itemOf(key).filePath = filename;
	}

	public synchronized void setSaved(String key, boolean saved) {
		itemOf(key).downloaded = saved;
	}

	public synchronized void setProgress(String key, int progress) {
		itemOf(key).progress = progress;
	}

	/** The status listener hears of each change. */
	public void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = itemOf(key);
			if (item.state == state)
				return;
			item.state = state;
		}
		// The listener runs after the lock is released, so other threads are not blocked on the
		// map while it works.
		CacheController.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	/**
	 * Takes in the other map's entries. Where both hold a URL, the other's entry wins unless only
	 * this one has the file; a file of this map that the winning entry no longer names is deleted
	 * and the delete listener told.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		// The other map is copied under its own lock, and this lock is taken separately
		// afterwards, so the two locks are never held together.
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		List<String[]> superseded = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem their = entry.getValue();
				// Example: if mine is downloaded at a.mp3 and theirs is not downloaded, mine is
				// kept. If theirs is downloaded at b.mp3, it replaces mine and a.mp3 is queued for
				// deletion. If mine is not downloaded, theirs always wins.
				if (mine == null || their.downloaded || !mine.downloaded) {
					// getPath takes the same lock again, which Java's reentrant monitors allow,
					// and it reads the old entry before put replaces it.
					if (mine != null && mine.downloaded && !mine.filePath.equals(their.filePath))
						superseded.add(new String[] {entry.getKey(), getPath(entry.getKey())});
					items.put(entry.getKey(), copy(their));
				}
			}
		}
		// Deletion and listener calls happen after the lock is released.
		for (String[] keyAndPath : superseded) {
			boolean deleted = new File(keyAndPath[1]).delete();
			DeleteListener listener = deleteListener;
			if (listener != null)
				listener.onDeleteResult(keyAndPath[0], keyAndPath[1], deleted);
		}
	}

	/** Writes the entries to the named file in the app's files directory unless cancelled first. */
	public void save(Context context, String filename, Cancelable cancelable) throws IOException {
		Map<String, CacheItem> snapshot;
		synchronized (this) {
			// Entries are copied under the lock and serialized without it, so the map stays usable
			// while the JSON is built.
			snapshot = new LinkedHashMap<>();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				snapshot.put(entry.getKey(), copy(entry.getValue()));
		}
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				// Checked for each entry; a cancelled save returns before opening the file, so any
				// earlier file is left as it was.
				if (cancelable != null && cancelable.isCancelled())
					return;
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("url", entry.getKey()).put("file", item.filePath)
						.put("downloaded", item.downloaded).put("state", item.state.name()).put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Reads a file written by save; a missing file gives FileNotFoundException. */
	public static AudioCacheMap load(Context context, String filename, Cancelable cancelable) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			// Cancellation stops the loop and returns the entries read so far, so callers must
			// check the flag before using the map.
			for (int i = 0; i < array.length() && !(cancelable != null && cancelable.isCancelled()); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.filePath = object.optString("file");
				item.downloaded = object.optBoolean("downloaded");
				// A missing state reads as NONE; an unknown name makes valueOf throw
				// IllegalArgumentException, which is reported as an IOException.
				item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
				item.progress = object.optInt("progress");
				// An entry without "url" throws JSONException and fails the whole load.
				map.items.put(object.getString("url"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	private CacheItem itemOf(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private static CacheItem copy(CacheItem from) {
		CacheItem item = new CacheItem();
		item.filePath = from.filePath;
		item.downloaded = from.downloaded;
		item.state = from.state;
		item.progress = from.progress;
		return item;
	}
}
