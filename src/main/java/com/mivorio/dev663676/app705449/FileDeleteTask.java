/*
 * Runs with file paths as parameters. doInBackground ANDs each deletion into one result, and
 * onPostExecute hands it to the callback.
 */
package com.mivorio.dev663676.app705449;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// delete runs before the &&, so every path is tried even after a failure. A missing
			// file counts as a failure, and no paths at all give true.
			success = new File(path).delete() && success;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
