/*
 * Reads the Intent's Uri twice in the background, once for the bounds and once for the pixels,
 * together with any saved eraser and extractor states whose keys sit at index 0 of the undo lists.
 * On the main thread it builds the working, marks and snapshot bitmaps with their canvases and
 * hands them to the view. The keys and the resolver are captured in the constructor. Any failure
 * yields null, which finishes the activity, and back and done become clickable only after a full
 * setup.
 */
package com.ixdator.android.eraser;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the picture named by the Intent's data, or the saved states of a recreated activity, and
 * sets the screen up for editing. A picture that can't be read ends the activity.
 */
final class StartupTask extends AsyncTask<Void, Void, Bitmap[]> {
	private final EraserActivity activity;
	private final ContentResolver resolver;
	private final Uri uri;
	private final String eraserKey;
	private final String extractorKey;

	StartupTask(EraserActivity activity) {
		this.activity = activity;
		resolver = activity.getContentResolver();
		// An Intent without data leaves this null, and doInBackground then gives up at once.
		uri = activity.getIntent().getData();
		eraserKey = activity.eraserUndoList.isEmpty() ? null
				: activity.eraserUndoList.get(0);
		extractorKey = activity.extractorUndoList.isEmpty() ? null
				: activity.extractorUndoList.get(0);
	}

	@Override
	protected Bitmap[] doInBackground(Void... params) {
		if (uri == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled in, and decode
			// opens a fresh stream for the real pass.
			decode(options);
			// sizeLimit is in megapixels; the sample size halves each side until the picture fits.
			options.inSampleSize = 1;
			// Example: a 4000x3000 picture with sizeLimit 3 has 12 million pixels. Sample 2 gives
			// 2000x1500 = 3 million, which is not over the limit, so the loop stops at 2. The long
			// cast keeps the product from overflowing int.
			while ((long) (options.outWidth / options.inSampleSize)
					* (options.outHeight / options.inSampleSize) > activity.sizeLimit * 1000000L) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap picture = decode(options);
			// decodeStream gives null for data that isn't a picture, which ends the activity just
			// as a missing Uri does.
			if (picture == null) {
				return null;
			}
			// A key whose state can't be loaded gives null here, and onPostExecute then falls back
			// to the picture, or to an empty marks bitmap.
			return new Bitmap[] { picture,
					eraserKey == null ? null : BitmapStore.load(activity, eraserKey),
					extractorKey == null ? null : BitmapStore.load(activity, extractorKey) };
		} catch (IOException | SecurityException e) {
			// A SecurityException covers a Uri that the app may not open.
			return null;
		}
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		// Each call opens its own stream and closes it on return.
		try (InputStream in = resolver.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	@Override
	protected void onPostExecute(Bitmap[] result) {
		EraserActivity a = activity;
		if (result == null) {
			a.finish();
			return;
		}
		Bitmap picture = result[0];
		int w = picture.getWidth();
		int h = picture.getHeight();
		a.originalBitmap = picture;
		// The working bitmap is a mutable copy, so erasing never changes originalBitmap, which the
		// view draws beneath it.
		a.workingBitmap = (result[1] != null ? result[1] : picture).copy(Bitmap.Config.ARGB_8888, true);
		// A photo without alpha decodes as opaque; erased pixels need the alpha channel.
		a.workingBitmap.setHasAlpha(true);
		// A newly created ARGB_8888 bitmap is fully transparent, which means no marks.
		a.extractorBitmap = result[2] != null ? result[2].copy(Bitmap.Config.ARGB_8888, true)
				: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		a.snapshotBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		a.workingCanvas = new Canvas(a.workingBitmap);
		a.extractorCanvas = new Canvas(a.extractorBitmap);
		a.snapshotCanvas = new Canvas(a.snapshotBitmap);
		a.imageWidth = w;
		a.imageHeight = h;
		// setBitmaps refits the view to the new picture size.
		a.imageView.setBitmaps(a.workingBitmap, a.extractorBitmap);
		a.imageView.setOriginalBitmap(a.originalBitmap);
		// Index 0 of each undo list is the state shown, so a new picture starts both lists.
		if (a.eraserUndoList.isEmpty()) {
			a.saveEraserState();
		}
		if (a.extractorUndoList.isEmpty()) {
			a.saveExtractorState();
		}
		// After recreation the saved ids bring back the tools that were selected before.
		a.selectEraserTool(a.savedEraserButtonId, a.selectedExtractorId);
		EraserActivity.refreshEraserUndoButtons(a);
		EraserActivity.refreshExtractorUndoButtons(a);
		// Done writes workingBitmap, which is null until this setup, so these buttons become
		// clickable only now.
		a.backButton.setClickable(true);
		a.doneButton.setClickable(true);
	}
}
