/*
 * Copies the region's pixels into an array when the task is built, runs nativeFloodFill on that
 * copy in the background, and then writes the copy back and records it on the main thread. The
 * region origin (x1, y1) moves the cursor into array coordinates.
 */
package com.ixdator.android.eraser;

import android.os.AsyncTask;

/**
 * The auto erase: fills the visible w x h pixels at (x1, y1) of the working picture from the
 * cursor point (cx, cy), then records the result as one eraser undo entry that a new threshold
 * can still replace.
 */
final class FloodFillTask extends AsyncTask<Void, Void, Void> {
	private final EraserActivity activity;
	private final int w;
	private final int h;
	private final int x1;
	private final int y1;
	private final int cx;
	private final int cy;
	private final int[] pixels;

	/**
	 * The arguments come in the order w, cy, y1, cx, x1, h, not as x/y pairs.
	 */
	FloodFillTask(EraserActivity activity, int w, int cy, int y1, int cx, int x1, int h) {
		this.activity = activity;
		this.w = w;
		this.h = h;
		this.x1 = x1;
		this.y1 = y1;
		this.cx = cx;
		this.cy = cy;
		pixels = new int[w * h];
		activity.workingBitmap.getPixels(pixels, 0, w, x1, y1, w, h);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Example: a region starting at x1 40 with the cursor at cx 50 fills from column 10 of the
		// array.
		activity.nativeFloodFill(pixels, w, h, cx - x1, cy - y1);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.workingBitmap.setPixels(pixels, 0, w, x1, y1, w, h);
		activity.saveEraserState();
		activity.imageView.invalidate();
		activity.autoPending = true;
	}
}
