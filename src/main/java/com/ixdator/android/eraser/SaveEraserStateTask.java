/*
 * Gives SaveStateTask the eraser lists, so a new eraser state clears eraserRedoList and refreshes
 * the eraser undo and redo buttons.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Stores a new eraser undo state. */
final class SaveEraserStateTask extends SaveStateTask {
	SaveEraserStateTask(EraserActivity activity, Bitmap bitmap, String key) {
		super(activity, bitmap, key);
	}

	@Override
	ArrayList<String> redoList() {
		return activity.eraserRedoList;
	}

	@Override
	void refreshUndoButtons() {
		EraserActivity.refreshEraserUndoButtons(activity);
	}
}
