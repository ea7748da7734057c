/*
 * Takes the key at index 0 of eraserUndoList when the task is built, so that list must not be
 * empty then. The state is loaded in the background. On the main thread the working canvas is
 * cleared to transparent before the state is drawn, so no old pixel survives where the state is
 * transparent. A state that can't be loaded leaves the screen as it is.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

/**
 * After the extractor: shows the newest eraser state again, so that a watershed result that was
 * not recorded does not stay on screen.
 */
final class RefreshEraserTask extends AsyncTask<Void, Void, Bitmap> {
	private final EraserActivity activity;
	private final String key;

	RefreshEraserTask(EraserActivity activity) {
		this.activity = activity;
		key = activity.eraserUndoList.get(0);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return BitmapStore.load(activity, key);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			activity.workingCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			activity.workingCanvas.drawBitmap(bitmap, 0, 0, null);
			activity.imageView.invalidate();
		}
	}
}
