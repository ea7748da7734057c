/*
 * Gives SaveStateTask the extractor lists, so a new marks state clears extractorRedoList and
 * refreshes the extractor undo and redo buttons.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Stores a new extractor undo state (the marks). */
final class SaveExtractorStateTask extends SaveStateTask {
	SaveExtractorStateTask(EraserActivity activity, Bitmap bitmap, String key) {
		super(activity, bitmap, key);
	}

	@Override
	ArrayList<String> redoList() {
		return activity.extractorRedoList;
	}

	@Override
	void refreshUndoButtons() {
		EraserActivity.refreshExtractorUndoButtons(activity);
	}
}
