/*
 * Caches undo-state bitmaps by their key, and sizeOf weighs each one by getByteCount, so cacheSize
 * is a byte budget: a 200x150 ARGB_8888 entry counts 120000.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The in-memory undo states by key, bounded by their size in bytes. */
final class BitmapLruCache extends LruCache<String, Bitmap> {
	BitmapLruCache(EraserActivity activity, int cacheSize) {
		super(cacheSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}
}
