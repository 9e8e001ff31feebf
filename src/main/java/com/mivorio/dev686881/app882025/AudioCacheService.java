/*
 * Keeps an in-memory map of cached audio items for the selected cache file and drives separate
 * services that download files, load and save maps, and record downloads into cache files that are
 * not current. Requests go out as service intents from startDownload, selectFile, loadAndMerge and
 * onStartCommand. Replies come back as local broadcasts to four inner receivers, which update item
 * state, the pending-download set and the active-download count, then re-broadcast results under
 * AudioCache action names. A static registry keyed by cache file name hands maps to the saver and
 * receives the loader's maps. lastChangeTime against lastSaveTime decides whether a save is due
 * when downloads drain or the service is destroyed.
 */
package com.mivorio.dev686881.app882025;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Actions onStartCommand recognises; START and SET_ITEM return without doing anything, and an
	 * unknown action also just returns START_NOT_STICKY.
	 */
	private static final String ACTION_START = "com.mivorio.dev686881.app882025.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev686881.app882025.AudioCache.action.DOWNLOAD";
	private static final String ACTION_SAVE_CACHE = "com.mivorio.dev686881.app882025.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.mivorio.dev686881.app882025.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_DELETE = "com.mivorio.dev686881.app882025.AudioCache.action.DELETE";
	private static final String ACTION_SET_ITEM = "com.mivorio.dev686881.app882025.AudioCache.action.SET_ITEM";

	/**
	 * Set in onCreate; every broadcast helper and receiver registration goes through it, so all of
	 * them require onCreate to have run.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver is registered in onCreate and unregistered and nulled in onDestroy; the null
	 * checks in onCreate keep one from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Taken from the TIMESTAMP extra of the last SAVED reply that matched pendingSaveFile; 0 until
	 * then.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by every status change and after each accepted load or merge; compared with
	 * lastSaveTime by hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Name of the cache file with a save in flight, or empty. startSaving refuses a second request
	 * for the same name until a saver reply clears it.
	 */
	private String pendingSaveFile;
	/**
	 * Name of the cache file with a load in flight, or empty; startLoading skips a repeat request
	 * for it, and loader replies for any other name are ignored.
	 */
	private String pendingLoadFile;

	/**
	 * A load waiting for the outstanding save; any matching saver reply (saved, cancelled or
	 * error) starts it and clears it.
	 */
	private String queuedLoadFile = "";
	/**
	 * Name the current cacheMap belongs to, empty until a file is selected. Download and cancel
	 * intents carry it so the downloader's replies can be matched back to this map.
	 */
	private String currentFileName = "";

	/**
	 * Downloads started by startDownload and not yet answered. Incremented before startForeground,
	 * decremented by the receivers and clamped at 0; on reaching 0 the map is saved if changed and
	 * the foreground notification removed.
	 */
	private int activeDownloads;

	/**
	 * Source URIs with a download in flight. Created lazily and set back to null whenever it
	 * empties, which is why isPending checks for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Process-wide and shared by every instance; created lazily by registerCacheMap. As a
	 * ConcurrentHashMap it accepts no null keys or values, which the callers' checks keep out.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * When not null, receives each status change after the local STATUS_CHANGE broadcast.
	 */
	private CacheController.StatusListener externalListener;

	/**
	 * A null or empty name is ignored; a null map removes the entry for that name instead of
	 * storing it.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap addMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (addMap != null)
				{
					cacheMaps.put(filename, addMap);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name and before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap result = null;

		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
			{
				result = cacheMaps.get(filename);
			}
		}

		return result;
	}

	/**
	 * Saves the current map under currentFileName only when changes are newer than the last
	 * accepted save; with an empty currentFileName startSaving does nothing.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentFileName, cacheMap);
		}
	}

	/**
	 * Records the flag under "notfound_" plus the name in the "AudioCacheService" preferences,
	 * which loadAndMerge reads to skip that file; apply writes asynchronously.
	 */
	private static void markFileNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips an empty name, a null map, or a name whose save is already pending. A different name
	 * replaces pendingSaveFile, so a late reply for the earlier save no longer matches and is
	 * ignored.
	 */
	private void startSaving(String filename, AudioCacheMap mapToBeSaved)
	{
		if (filename != null && filename.length() > 0)
		{
			if (mapToBeSaved != null)
			{
				if (!filename.equals(pendingSaveFile))
				{
					Intent intent = new Intent(this, AudioCacheSaver.class);

					// The intent carries the file name and the request time. The map to write is
					// published in the static registry under that name before the saver starts.
					registerCacheMap(filename, mapToBeSaved);

					intent.putExtra("com.mivorio.dev686881.app882025.extra.FILENAME", filename);
					intent.putExtra("com.mivorio.dev686881.app882025.extra.TIMESTAMP", System.currentTimeMillis());

					pendingSaveFile = filename;

					// ContextCompat starts it as a foreground service on API 26 and later and with
					// startService below that.
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * Sends an ERROR broadcast carrying the message and, under the FILE extra, the key of the item
	 * that failed.
	 */
	final void broadcastErrorFor(String filename, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FILE", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * With no registered map, the current map (with doMerge) or else an empty one is registered
	 * under the name and the loader is asked to fill it; the LOADED reply calls back here with
	 * doMerge true. Otherwise the registered map is reused with this service's listeners. With
	 * doMerge, the current map is first passed to its mergeFrom. Either way the name becomes
	 * current.
	 */
	private void activateCache(String filename, boolean doMerge)
	{
		AudioCacheMap cacheOfNewFile = getCacheMap(filename);
		if (cacheOfNewFile == null)
		{
			// Without doMerge a fresh map replaces the current one for the loader to fill; with
			// doMerge the current map itself is registered under the new name and keeps its items.
			if (!doMerge || cacheMap == null)
			{
				cacheMap = new AudioCacheMap(mapListener);
			}
			cacheMap.statusListener = statusListener;
			registerCacheMap(filename, cacheMap);

			// If this name's load is already pending, startLoading sends nothing new.
			startLoading(filename);
		}
		else
		{
			cacheOfNewFile.deleteListener = mapListener;
			cacheOfNewFile.statusListener = statusListener;

			// A map is never merged into itself; when the registered map already is the current
			// one only the listeners change.
			if (doMerge && cacheMap != null && cacheOfNewFile != cacheMap)
			{
				cacheOfNewFile.mergeFrom(cacheMap);
			}

			cacheMap = cacheOfNewFile;
		}

		currentFileName = filename;
	}

	private boolean hasUnsavedChanges()
	{
		// Both are wall-clock milliseconds and start at 0, so a fresh service reports no changes.
		// Example: a change at 1000 and a save requested at 1500 give false once it is saved;
		// another change at 1600, even before that reply, gives true.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so the empty content text set for the foreground start and the
	 * progress set by PROGRESS replies change the same builder. Its "audio_cache" channel is
	 * created in onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Generic failure: ERROR with an empty FILE extra and no message, used when no specific item
	 * or text is available.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Skips a null or empty name and one already loading. Uses a plain startService, unlike the
	 * saver. Clears queuedLoadFile when that is the name now being loaded, so it is not loaded
	 * twice.
	 */
	final void startLoading(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(pendingLoadFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev686881.app882025.extra.FILENAME", filename);

				pendingLoadFile = filename;

				this.startService(intent);

				if (filename.equals(queuedLoadFile))
				{
					queuedLoadFile = "";
				}
			}
		}
	}

	/**
	 * Reports the map's delete results: success becomes a DELETED broadcast with key and path,
	 * failure an error carrying the formatted message for that path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String key, String path, boolean didDelete)
		{
			if (didDelete)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Instance initialisers run in textual order, so mapListener above is already set when this
	 * map is built. onDestroy sets this field to null, which is why the public methods check it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each status change stamps lastChangeTime, so any state change marks the map as unsaved, then
	 * broadcasts STATUS_CHANGE with the state's name and the key under FILE.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory("android.intent.category.DEFAULT");
			broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.STATUS", state.name());
			broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (externalListener != null)
			{
				externalListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * The set ignores duplicates, so adding a URI from both startDownload and the DOWNLOADING
	 * reply leaves one entry.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}

	/**
	 * DOWNLOADED carries the source URI and the local path; sent for the current map and again for
	 * updater replies.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Same extras as DOWNLOADED; used both by mapListener and by the delete callback in
	 * deleteCachedFile.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}

	/**
	 * LOADED is sent after a normal load is activated and after a merge-and-delete load; both set
	 * lastChangeTime first.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * True only when the argument is in pendingDownloads, which holds source URIs, so callers pass
	 * a URI here.
	 */
	final boolean isPending(String filename)
	{
		return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
	}

	/**
	 * These three setters forward to the current map and do nothing once onDestroy has cleared it.
	 */
	@Override
	public final void setItemSaved(String key, boolean wasSaved)
	{
		if (cacheMap != null)
		{
			cacheMap.setSaved(key, wasSaved);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setItemProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * Same as startDownload with no overwrite, no auto-play and no auto-play intent.
	 */
	@Override
	public final boolean downloadFile(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when a download is already pending, a new one was sent, or the file is already
	 * cached; false when there is no map, the URI is null or empty, or a download is needed while
	 * caching is disabled.
	 */
	@Override
	public final boolean startDownload(String fromUri, boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		boolean result;

		if (isPending(fromUri))
		{
			// Already in progress; consider it a success
			return true;
		}

		result = false;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// A download is needed when overwriting is asked, the item is not cached, or its
			// cached file is gone. Example: cached item whose file was removed gives isCached true
			// but exists false, so it is downloaded again.
			if (overwriteExisting || !cacheMap.isCached(fromUri) || !new File(cacheMap.getPath(fromUri)).exists())
			{
				if (CacheSettings.isCacheEnabled())
				{
					String toPath;

					// Goes through statusListener, so queuing alone stamps lastChangeTime and
					// broadcasts STATUS_CHANGE.
					cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

					// mkdirs returns false for an existing directory, which is harmless since the
					// result is not checked.
					new File(cacheMap.getCacheDirectory()).mkdirs();

					// The generated name is stored on the item first, so getPath below resolves it
					// to the full path sent as TO_PATH.
					toPath = cacheMap.createFilename(fromUri);

					cacheMap.setFilename(fromUri, toPath);

					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("com.mivorio.dev686881.app882025.extra.TO_PATH", cacheMap.getPath(fromUri));
					downloadIntent.putExtra("com.mivorio.dev686881.app882025.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY", autoPlay);
					downloadIntent.putExtra("com.mivorio.dev686881.app882025.extra.AUDIO_CACHE_FILENAME", currentFileName);
					downloadIntent.putExtra("com.mivorio.dev686881.app882025.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoPlayIntent != null)
					{
						downloadIntent.putExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY_INTENT", autoPlayIntent);
					}

					// The downloader intent always carries false here; overwriteExisting only
					// decides whether a download is started in this method.
					downloadIntent.putExtra("com.mivorio.dev686881.app882025.extra.OVERWRITE", false);

					// Replies whose content type is listed here are to be treated as unacceptable
					// by the downloader.
					ArrayList<String> mimeTypeList = new ArrayList<>();
					mimeTypeList.add("text/html");

					downloadIntent.putStringArrayListExtra("com.mivorio.dev686881.app882025.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);

					// The download is counted and the service moved to the foreground only when it is
					// sent. The receivers decrement the count and leave the foreground at zero.
					Notification foregroundNotification = getNotificationBuilder().setContentText("").build();

					++activeDownloads;

					startForeground(R.id.audio_download_notification, foregroundNotification);

					startService(downloadIntent);

					// Added after the service start; the DOWNLOADING reply adds it again, which
					// the set absorbs.
					addPendingDownload(fromUri);

					result = true;
				}
			}
			else
			{
				// Cached and present on disk: status becomes READY and ALREADY_IN_CACHE is
				// broadcast, with no foreground start and no change to the download count.
				String toPath = cacheMap.getPath(fromUri);

				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(broadcastIntent);

				result = true;
			}
		}

		return result;
	}

	/**
	 * Only a QUEUED or DOWNLOADING item gets a cancel request. Status and counters change later,
	 * when the downloader's CANCELLED reply arrives.
	 */
	@Override
	public final void cancelDownload(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState itemStatus = cacheMap.getStatus(fromUri);
			if (itemStatus == CacheItem.CacheState.QUEUED || itemStatus == CacheItem.CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.mivorio.dev686881.app882025.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.mivorio.dev686881.app882025.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.mivorio.dev686881.app882025.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Calls length on the name, so it must not be null. Skips files flagged as not found and the
	 * current file; the loader is asked with MERGE_AND_DELETE, whose LOADED reply merges that
	 * file's items into the current map and deletes it.
	 */
	@Override
	public final void loadAndMerge(String filename)
	{
		if (filename.length() > 0)
		{
			boolean ignoreFile;

			// If file not found after a prior attempt, skip trying to load it again
			ignoreFile = false;

			if (filename.length() > 0)
			{
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null)
				{
					ignoreFile = preferences.getBoolean("notfound_" + filename, false);
				}
			}

			if (!ignoreFile)
			{
				if (!filename.equals(currentFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev686881.app882025.extra.FILENAME", filename);
					intent.putExtra("com.mivorio.dev686881.app882025.extra.MERGE_AND_DELETE", true);
					this.startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true once the item is cached and caching is enabled, even if the later delete fails;
	 * the outcome arrives as DELETED or an error broadcast. A path whose file is already gone is
	 * just marked unsaved and READY without any broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		boolean result;

		result = false;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled() && cacheMap.isCached(fromUri))
		{
			final String toPath = cacheMap.getPath(fromUri);
			if (toPath != null && toPath.length() > 0)
			{
				File existingFile = new File(toPath);
				if (existingFile.exists())
				{
					// The saved flag and status change only when the delete reports success; a
					// failure leaves the item as it was.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onDeleteFinished(boolean success)
						{
							if (success)
							{
								cacheMap.setSaved(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, toPath);
							}
							else
							{
								broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					});
					task.execute(toPath);
				}
				else
				{
					cacheMap.setSaved(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				}
			}

			result = true;
		}
		return result;
	}

	/**
	 * After onDestroy clears the map, callers get CacheItem.emptyItem instead of null.
	 */
	@Override
	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		else
		{
			return CacheItem.emptyItem();
		}
	}

	@Override
	public final boolean hasItem(String key)
	{
		boolean result;
		result = false;
		if (cacheMap != null)
		{
			result = cacheMap.hasItem(key);
		}
		return result;
	}

	@Override
	public final boolean isCached(String key)
	{
		boolean isCached = false;
		if (cacheMap != null)
		{
			isCached = cacheMap.isCached(key);
		}
		return isCached;
	}

	/**
	 * Returns an empty string when no map is present.
	 */
	@Override
	public final String getCachePath(String fromUri)
	{
		String result;

		result = "";

		if (cacheMap != null)
		{
			result = cacheMap.getPath(fromUri);
		}

		return result;
	}

	/** The absolute path of a cached file's name (a CacheItem's filePath) in the cache directory. */
	public final String getLocalPath(String filePath)
	{
		return new File(AudioCacheMap.EMPTY.getCacheDirectory(), filePath).getAbsolutePath();
	}

	/**
	 * Calls length, so the name must not be null. Same name: nothing. No current name: the
	 * existing map is adopted under the new name with its items kept. Otherwise the old map is
	 * registered and saved, then the new one activated without merge. Example: current "a", select
	 * "b": "a" is saved, then "b" reuses a registered map or loads a fresh one.
	 */
	@Override
	public final void selectFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (!filename.equals(currentFileName))
				{
					if (currentFileName != null && currentFileName.length() > 0)
					{
						// Registering before saving keeps the old map reachable by name, so
						// selecting it again later reuses it through activateCache instead of
						// reloading.
						registerCacheMap(currentFileName, cacheMap);
						saveCache(currentFileName);
					}
					else
					{
						activateCache(filename, true);
						return;
					}
				}
				else
				{
					return;
				}
			}

			activateCache(filename, false);
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true makes the platform call onRebind, not onBind, for later clients while the
	 * service is still alive.
	 */
	@Override public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * The broadcast manager is set first because the receiver registrations below use it, and the
	 * channel is created before any notification can be posted.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance with lights, vibration, badge and lock-screen display off keeps the
			// download notification quiet.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// AudioCacheMap.EMPTY is replaced rather than given this service's listener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(mapListener);
		}
		
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882025.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev686881.app882025.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev686881.app882025.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev686881.app882025.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev686881.app882025.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the pending names after registering means no reply from before this
				// instance can match.
				pendingSaveFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				pendingLoadFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882025.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev686881.app882025.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev686881.app882025.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no reply touches the map while it is being torn down.
	 * Clearing pendingSaveFile beforehand lets saveIfChanged request a save even if one was in
	 * flight; the registry keeps the map reachable for the saver after the listeners are detached.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Reads the action without a null check, so the intent and its action must be present. Every
	 * branch returns START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
			return START_NOT_STICKY;
		}

		if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
			// With no name in the intent the current file is used; with neither, saveCache gets a
			// null or empty name and startSaving ignores it.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			// ONLY_IF_CHANGED true saves only when changes are newer than the last accepted save;
			// absent or false always saves.
			if (!intent.getBooleanExtra("com.mivorio.dev686881.app882025.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				saveCache(filename);
			}

			return START_NOT_STICKY;
		}

		if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			// With no name in the intent and no current file, startLoading ignores the request.
			startLoading(filename);

			return START_NOT_STICKY;
		}

		if (action.equals(ACTION_SET_ITEM))
		{
			return START_NOT_STICKY;
		}

		if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev686881.app882025.extra.OVERWRITE", false);

			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY_INTENT");

			// Missing OVERWRITE and AUTOPLAY extras default to false and a missing auto-play
			// intent to null.
			startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);

			return START_NOT_STICKY;
		}

		if (action.equals(ACTION_DELETE))
		{
			String url = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FROM_URI");

			deleteCachedFile(url);

			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles replies from the updater, which records downloads into cache files that are not
	 * current; keys are source URIs, and only pending ones release the download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev686881.app882025.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.PATH");

					// The auto-play intent is sent before the bookkeeping; a cancelled
					// PendingIntent is swallowed so the count is still released.
					if (intent.getBooleanExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY", false))
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}

					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// A key that is not pending still gets DOWNLOADED, with no change to the
						// count.
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			// Cancelled and failed updates send no broadcast of their own; they only release a
			// pending download so the foreground can end.
			if ("com.mivorio.dev686881.app882025.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev686881.app882025.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles loader replies; only a reply for pendingLoadFile or the current file changes state,
	 * except merge-and-delete replies, which are matched by the MERGE_AND_DELETE flag.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// Example: current "b", loadAndMerge("a"): the map loaded for "a" takes the
					// current items, becomes the current map for "b", and "a" is deleted, flagged
					// as not found and dropped from the registry.
					if (intent.getBooleanExtra("com.mivorio.dev686881.app882025.extra.MERGE_AND_DELETE", false))
					{
						boolean didMerge = false;

						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
						{
							AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
							if (loadedMap != null)
							{
								loadedMap.deleteListener = mapListener;
								loadedMap.statusListener = statusListener;

								if (loadedMap != cacheMap && cacheMap != null)
								{
									loadedMap.mergeFrom(cacheMap);
								}

								cacheMap = loadedMap;

								// Points the registry entry for the current name at the merged
								// map, so later lookups of that name find it.
								registerCacheMap(currentFileName, cacheMap);

								File loadedFile = getFileStreamPath(filename);
								String fromPath = loadedFile.getAbsolutePath();

								if (loadedFile.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleteFinished(boolean success)
										{
										}
									});
									task.execute(fromPath);
								}

								// Flags the merged file so loadAndMerge never asks for it again.
								markFileNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0)
								{
									if (cacheMaps != null)
									{
										cacheMaps.remove(filename);
									}
								}

								didMerge = true;
							}
						}

						if (didMerge)
						{
							// Marks the merged map as changed so the next saveIfChanged writes it
							// under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					}

					// A plain load is applied only if its file is still current; activateCache
					// with doMerge then makes the loader's registered map current and merges the
					// previous current map's items into it.
					if (filename.equals(currentFileName))
					{
						activateCache(filename, true);

						if (filename.equals(queuedLoadFile))
						{
							queuedLoadFile = "";
						}

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						pendingLoadFile = "";
					}
				}

				return;
			}

			// Only the reply for the pending load is reported, then the pending name is cleared.
			if ("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFile))
				{
					broadcastCancelled(filename);
					pendingLoadFile = "";
				}
				return;
			}

			if ("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
				// A missing file during merge-and-delete is only flagged so it is skipped later;
				// no error is broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev686881.app882025.extra.MERGE_AND_DELETE", false))
				{
					markFileNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename != null && filename.equals(pendingLoadFile))
				{
					broadcastError();
					pendingLoadFile = "";
				}
				return;
			}

			if ("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
				// Merge-and-delete errors are dropped silently; only the pending plain load
				// reports an error.
				if (intent.getBooleanExtra("com.mivorio.dev686881.app882025.extra.MERGE_AND_DELETE", false))
				{
					return;
				}

				if (filename != null && filename.equals(pendingLoadFile))
				{
					broadcastError();
					pendingLoadFile = "";
				}
				return;
			}
		}
	}

	/**
	 * Handles saver replies for pendingSaveFile. Saved, cancelled and error replies all clear the
	 * pending save and start any queued load, so a waiting load proceeds whatever the save's
	 * outcome.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
				// Only the reply for the outstanding save counts. lastSaveTime, the time the save was
				// requested, is what hasUnsavedChanges compares against, so later changes stay unsaved.
				if (filename != null && filename.equals(pendingSaveFile))
				{
					lastSaveTime = intent.getLongExtra("com.mivorio.dev686881.app882025.extra.TIMESTAMP", 0);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					pendingSaveFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						startLoading(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					broadcastCancelled(filename);
					pendingSaveFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						startLoading(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile))
				{
					broadcastError();
					pendingSaveFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						startLoading(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
				return;
			}

		}
	}

	/**
	 * Handles downloader replies; a reply updates the current map when its AUDIO_CACHE_FILENAME
	 * matches currentFileName or the map already holds the URI. onDestroy unregisters it before
	 * clearing cacheMap.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while "a" was current and "b" is current now; the reply
			// names "a", so it is false and the current map is touched only if "b" holds the same
			// URI.
			boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

			// No return after this block; the later action checks simply fail to match.
			if ("com.mivorio.dev686881.app882025.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.TO_PATH");

						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

						// Also covers downloads this service did not count, so later replies for
						// the URI are treated as pending.
						addPendingDownload(fromUri);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.mivorio.dev686881.app882025.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.TO_PATH");

						// The saved flag is set before the status change, so listeners notified of
						// DOWNLOADED see the item as saved.
						cacheMap.setSaved(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY", false))
						{
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null)
							{
								try
								{
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}

						// Computed before the URI is removed from the set, since removal would
						// make isPending false.
						boolean isPending = isCurrentFile || isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// A reply for the current file always releases one count, even when its
						// URI was not in the set.
						if (isPending)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// If the download belongs to a cache file that is not currently loaded, have the updater record it there
					if (!isCurrentFile)
					{
						final String toPath = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.TO_PATH");
						if (audioCacheFilename == null || audioCacheFilename.isEmpty())
						{
							return;
						}
						if (fromUri == null || fromUri.isEmpty())
						{
							return;
						}
						if (toPath == null || toPath.isEmpty())
						{
							return;
						}

						Intent updaterIntent = new Intent("com.mivorio.dev686881.app882025.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
						{
							// All downloader extras are copied, AUTOPLAY and its intent among
							// them, before KEY and PATH are set. For a URI also present in the
							// current map, both this block and the one above run.
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.mivorio.dev686881.app882025.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.mivorio.dev686881.app882025.extra.KEY", fromUri);
						updaterIntent.putExtra("com.mivorio.dev686881.app882025.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
				return;
			}

			if ("com.mivorio.dev686881.app882025.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.hasItem(fromUri))
					{

						long progressBytes = intent.getLongExtra("com.mivorio.dev686881.app882025.extra.PROGRESS_BYTES", 0);
						long contentLength = intent.getLongExtra("com.mivorio.dev686881.app882025.extra.TOTAL_BYTES", 0);
						String contentText = "";
						// Example: "/cache/abc.mp3" shows "abc.mp3"; backslashes are tried when
						// there is no forward slash, and a path with neither separator is shown
						// whole.
						String toPath = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.TO_PATH");
						if (toPath != null)
						{
							int slashIndex = toPath.lastIndexOf('/');
							if (slashIndex < 0)
							{
								slashIndex = toPath.lastIndexOf('\\');
							}
							if (slashIndex >= 0)
							{
								contentText = toPath.substring(slashIndex + 1);
							}
							else
							{
								contentText = toPath;
							}
						}

						// Both byte counts are cast to int for setProgress, and the shared builder
						// keeps the newest text and progress.
						Notification progressNotification = getNotificationBuilder().setContentText(contentText).setProgress((int) contentLength, (int) progressBytes, false).build();

						// Uses the foreground notification's id, so the progress replaces that
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, progressNotification);
					}
				}
				return;
			}

			if ("com.mivorio.dev686881.app882025.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.hasItem(fromUri))
					{
						// Sets CANCELLED, then releases the download only when it was pending or
						// belongs to the current file.
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

						boolean isPending = isCurrentFile || isPending(fromUri);
						if (isPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev686881.app882025.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.hasItem(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.ERROR_MESSAGE");
						// With a message the ERROR broadcast carries the text but no FILE extra;
						// without one broadcastError sends an empty FILE.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							broadcastIntent.putExtra("com.mivorio.dev686881.app882025.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							broadcastError();
						}

						boolean isPending = isCurrentFile || isPending(fromUri);
						if (isPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}
	}
}
