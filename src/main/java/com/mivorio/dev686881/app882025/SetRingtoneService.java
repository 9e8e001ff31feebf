/*
 * Requests run one at a time on the IntentService worker thread, so the copy, the download and the
 * MediaStore calls never block the screen. onHandleIntent checks the item, then calls copyTrack,
 * addToMediaStore and RingtoneManager in that order, because each step needs the file or Uri of
 * the one before. Any IOException or RuntimeException from these steps becomes the ERROR
 * broadcast, with the title and the exception's message. Every request therefore gets exactly one
 * reply.
 */
package com.mivorio.dev686881.app882025;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound (AUDIO_ITEM, AUDIO_FOLDER and
 * RINGTONE_TYPE, a RingtoneManager.TYPE_*): copies it (an asset from the folder, the cached
 * download, or the remote URL) into the external-storage folder of that sound type, adds it to
 * the MediaStore with the matching flag, sets it with RingtoneManager and sends the local
 * broadcast RINGTONE_SET, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev686881.app882025.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";
	public static final String MESSAGE = PREFIX + "MESSAGE";
	/** The cache file whose downloads the screen keeps (AudioCacheService's registry). */
	static final String CACHE_FILE = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// Without the extra, the request is treated as a ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		// A missing item or URL is answered at once with ERROR, and nothing is written to storage.
		if (item == null || item.url == null || item.url.length() == 0) {
			result = new Intent(ERROR).putExtra(MESSAGE, getString(R.string.sound_no_track));
		} else {
			try {
				File file = copyTrack(item, intent.getStringExtra(AUDIO_FOLDER), type);
				Uri uri = addToMediaStore(file, item, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				// Reading the setting back turns a write that returned without taking effect into
				// an error.
				if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
					throw new IOException(getString(R.string.sound_setting_unchanged));
				result = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type);
			} catch (IOException | RuntimeException e) {
				result = new Intent(ERROR).putExtra(MESSAGE, getString(R.string.sound_not_set, item.title, e.getMessage()));
			}
		}
		// With this category on the intent, a receiver's IntentFilter matches only if it also
		// lists CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm get their own folders; every other value, TYPE_RINGTONE included,
		// lands in the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// If the folder is missing and cannot be made, its path becomes the error message.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException(dir.getPath());
		// An asset keeps its own file name; a URL's name is guessed from it.
		File file = new File(dir, item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null));
		if (item.isAsset()) {
			// Asset paths are relative to the playlist folder, as the screen opens them.
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
			copy(getAssets().open(path), file);
			return file;
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		// The cached copy is used only if the map exists, lists the URL and its file is still on
		// disk; otherwise the URL is downloaded again.
		if (cache != null && cache.isCached(item.url) && new File(cache.getPath(item.url)).isFile()) {
			copy(new FileInputStream(cache.getPath(item.url)), file);
		} else {
			DownloadUtils.download(item.url, file, "audio/*", Collections.singletonList("text/html"), null);
		}
		return file;
	}

	/**
	 * Closes both streams, the given one included, even when a read or write fails; an existing
	 * file at the target is overwritten from the start.
	 */
	private static void copy(InputStream from, File to) throws IOException {
		try (InputStream in = from; OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
	}

	/** Adds the file to the MediaStore (in place of an earlier row for the same path) with the type's flag. */
	private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type comes from the file name's extension; when the extension is unknown, the
		// column is left out.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		if (mimeType != null)
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// For the three known types exactly one of these flags is true; any other type value
		// leaves all three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Removing rows with the same path first means that setting the same file twice leaves one
		// row, not two.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = resolver.insert(table, values);
		if (uri == null)
			throw new IOException(getString(R.string.sound_not_stored));
		return uri;
	}
}
