/*
 * Writes the working bitmap to a new cutout-<random key>.png under getFilesDir and, only if the
 * PNG was written, sets RESULT_OK with that file's Uri. The activity finishes either way, so a
 * failed write finishes without setting a result here.
 */
package com.ixdator.android.eraser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

/** Saves the cut-out as a PNG in the app's files and returns its Uri to the caller. */
final class DoneClickListener implements View.OnClickListener {
	private final EraserActivity activity;

	DoneClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		File file = new File(activity.getFilesDir(), "cutout-" + BitmapStore.newKey() + ".png");
		if (BitmapStore.write(activity.workingBitmap, file)) {
			activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		}
		activity.finish();
	}
}
