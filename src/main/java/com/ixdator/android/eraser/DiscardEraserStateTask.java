/*
 * Deletes the state's PNG on the background thread, then on the main thread drops its cache entry
 * and refreshes the eraser undo buttons. The cache is touched only in onPostExecute, after the
 * file is already gone.
 */
package com.ixdator.android.eraser;

import android.os.AsyncTask;

/** Drops an eraser state that was taken back: its file and its cache entry. */
final class DiscardEraserStateTask extends AsyncTask<Void, Void, Void> {
	private final EraserActivity activity;
	private final String key;

	DiscardEraserStateTask(EraserActivity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	@Override
	protected Void doInBackground(Void... params) {
		BitmapStore.fileFor(activity, key).delete();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.bitmapCache.remove(key);
		EraserActivity.refreshEraserUndoButtons(activity);
	}
}
