/*
 * Calls the activity's runWaterShed on the background thread, then redraws the image view and
 * refreshes the extractor undo buttons on the main thread once it has returned.
 */
package com.ixdator.android.eraser;

import android.os.AsyncTask;

/** Runs the watershed over the current extractor marks and shows its result. */
final class ReloadExtractorTask extends AsyncTask<Void, Void, Void> {
	private final EraserActivity activity;

	ReloadExtractorTask(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		activity.runWaterShed();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.imageView.invalidate();
		EraserActivity.refreshExtractorUndoButtons(activity);
	}
}
