/*
 * BitmapStore.load runs in the background, so both the file read and the cache put happen off the
 * main thread. onPostExecute then passes the stored button to the activity's onClick. A null
 * bitmap means neither the cache nor the file held the key, and in that case both the eraser and
 * the extractor buttons are refreshed, whichever list the key came from.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

/**
 * Reads an undo or redo state that the cache lost back from its file, then finishes the click of
 * the button that asked for it, which now finds the state in the cache.
 */
abstract class LoadStateTask extends AsyncTask<Void, Void, Bitmap> {
	private final EraserActivity activity;
	private final String key;
	private final View button;

	LoadStateTask(EraserActivity activity, String key, View button) {
		this.activity = activity;
		this.key = key;
		this.button = button;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return BitmapStore.load(activity, key);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			activity.onClick(button);
		} else {
			// The state's file is gone: the click did nothing, and the buttons come back.
			EraserActivity.refreshEraserUndoButtons(activity);
			EraserActivity.refreshExtractorUndoButtons(activity);
		}
	}
}
