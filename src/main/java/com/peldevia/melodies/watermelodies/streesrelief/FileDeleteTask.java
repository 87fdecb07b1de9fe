package com.peldevia.melodies.watermelodies.streesrelief;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, then tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onDeleted(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file already gone counts as deleted. Once any path fails the result stays false.
			// With no paths it is true.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onDeleted(success);
		}
	}
}
