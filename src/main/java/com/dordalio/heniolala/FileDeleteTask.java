/*
 * Runs deletions on the AsyncTask worker and hands a single all-or-nothing result to the callback
 * on the main thread.
 */
package com.dordalio.heniolala;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the callback on the main
 * thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that no longer exists counts as deleted, so only a failed delete of an
			// existing file gives false.
			if (file.exists() && !file.delete())
				deleted = false;
		}
		// Every path is attempted even after a failure. An empty path list gives true.
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The callback is optional. With none, the deletion simply runs without a report.
		if (callback != null)
			callback.onDeleted(result);
	}
}
