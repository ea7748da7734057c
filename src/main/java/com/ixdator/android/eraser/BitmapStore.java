/*
 * Ties each undo-state key to one PNG file in the cache folder and moves bitmaps between memory
 * and those files. newKey makes a random key and fileFor names its file. write stores a bitmap
 * there. load looks in the activity's bitmapCache first and decodes the file only on a miss, then
 * caches what it read, so later loads of the same key are served from memory.
 */
package com.ixdator.android.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/** The files behind the undo states: one PNG per cache key in the app's cache folder. */
final class BitmapStore {
	private BitmapStore() {
	}

	static String newKey() {
		return UUID.randomUUID().toString();
	}

	static File fileFor(Context context, String key) {
		return new File(context.getCacheDir(), key + ".png");
	}

	/** A mutable ARGB_8888 bitmap, or null when the file is missing or unreadable. */
	static Bitmap decode(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/** Writes the bitmap as a PNG, transparency kept. */
	static boolean write(Bitmap bitmap, File file) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return false;
		}
	}

	/** The state under key, from the cache or else read back from its file into the cache. */
	static Bitmap load(EraserActivity activity, String key) {
		Bitmap b = activity.bitmapCache.get(key);
		// A miss also happens after the LruCache has evicted the entry, and only then is the file
		// read.
		if (b == null) {
			b = decode(fileFor(activity, key));
			if (b != null) {
				activity.bitmapCache.put(key, b);
			}
		}
		return b;
	}
}
