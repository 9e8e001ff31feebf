/*
 * Each request runs on the IntentService worker in turn: find or load the map, record the download
 * with three setters, save unless cancelled, then broadcast the outcome. On Android O and later,
 * every start first creates the notification channel and puts the service in the foreground.
 * onDestroy cancels any running save and removes the notification.
 */
package com.mivorio.dev686881.app882025;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map of that name, else the file itself) and saves the file. Replies with a local
 * SAVED, CANCELLED or ERROR broadcast carrying the request's extras. Started as a foreground
 * service, so it shows the saving notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker assigns it.
	 */
	private volatile Cancelable cancelable;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Notification channels exist only from API 26, so older versions skip the foreground
		// step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
			startForeground(R.id.audio_cache_save_notification, notification);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Cancelable running = cancelable;
		if (running != null)
			running.cancel();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.PATH");
		// A request that fails the checks below, or any IOException, leaves the reply at ERROR.
		String reply = "ERROR";
		if ("com.mivorio.dev686881.app882025.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
			&& filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
			Cancelable flag = cancelable = new CancellationFlag();
			try {
				// A registered map is preferred over the file; a missing file starts an empty map
				// rather than failing.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename, flag);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				// Only the file name is stored, because getPath resolves it against the cache
				// directory: a PATH ending in audio/x_song.mp3 stores "x_song.mp3".
				map.setFilename(key, new File(path).getName());
				map.setSaved(key, true);
				// setStatus runs last, so its listener hears DOWNLOADED only after the name and
				// the flag are in place.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				if (!flag.isCancelled())
					map.save(this, filename, flag);
				// A cancel that arrives after the save has finished still replies CANCELLED.
				reply = flag.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev686881.app882025.AudioCacheUpdater.broadcast." + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null)
			broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
