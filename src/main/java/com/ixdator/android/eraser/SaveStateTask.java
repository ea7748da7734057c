/*
 * Subclasses name the redo list and the buttons to refresh. The PNG is written in the background,
 * and the redo cleanup runs afterwards on the main thread, where the shared lists and the cache
 * are changed.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Writes a new undo state to its file. A new state ends the redo history: its states are dropped
 * with their files, then the undo buttons are refreshed.
 */
abstract class SaveStateTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;
	private final Bitmap bitmap;
	private final String key;

	SaveStateTask(EraserActivity activity, Bitmap bitmap, String key) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.key = key;
	}

	abstract ArrayList<String> redoList();

	abstract void refreshUndoButtons();

	@Override
	protected Void doInBackground(Void... params) {
		BitmapStore.write(bitmap, BitmapStore.fileFor(activity, key));
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		ArrayList<String> redoList = redoList();
		// Each redo key loses both its cache entry and its file before the list is emptied, so a
		// later load can't bring that state back.
		for (String redoKey : redoList) {
			activity.bitmapCache.remove(redoKey);
			BitmapStore.fileFor(activity, redoKey).delete();
		}
		redoList.clear();
		refreshUndoButtons();
	}
}
