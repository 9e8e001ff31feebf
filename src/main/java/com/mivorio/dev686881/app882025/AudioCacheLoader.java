/*
 * Handles each request on the IntentService worker, one at a time: read the named file, check the
 * cancel flag, register the map, then broadcast the outcome. The cancelable field is the only
 * state the worker shares with onDestroy.
 */
package com.mivorio.dev686881.app882025;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME on the worker thread and registers the map under that
 * name with AudioCacheService.registerCacheMap. Replies with a local LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR broadcast carrying the request's extras (MERGE_AND_DELETE included).
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker assigns it.
	 */
	private volatile Cancelable cancelable;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		// A load still running on the worker thread stops and replies CANCELLED.
		Cancelable running = cancelable;
		if (running != null)
			running.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");
		String reply;
		// A missing or empty name replies ERROR without touching any file.
		if (filename == null || filename.length() == 0) {
			reply = "ERROR";
		} else {
			Cancelable flag = cancelable = new CancellationFlag();
			try {
				AudioCacheMap map = AudioCacheMap.load(this, filename, flag);
				// A cancelled load can return a partial map, so this check keeps such a map from
				// being registered.
				if (flag.isCancelled()) {
					reply = "CANCELLED";
				} else {
					AudioCacheService.registerCacheMap(filename, map);
					reply = "LOADED";
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file gets its own reply rather than ERROR.
				reply = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
				reply = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev686881.app882025.AudioCacheLoader.broadcast." + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver tell which file and request the reply
		// belongs to.
		if (intent.getExtras() != null)
			broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
