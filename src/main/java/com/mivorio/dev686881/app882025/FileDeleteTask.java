/*
 * The callback may be null, in which case the task only deletes the files.
 */
package com.mivorio.dev686881.app882025;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on it whether they are all gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that does not exist counts as deleted. Only a failed delete of an existing
			// file turns the result false, and the loop still tries the remaining paths.
			if (file.exists() && !file.delete())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null)
			callback.onDeleteFinished(success);
	}
}
