/*
 * Binds the reload to eraserUndoButton, whose click is replayed after a successful load.
 */
package com.ixdator.android.eraser;

/** Finishes an eraser undo whose state was not in the cache. */
final class LoadEraserUndoTask extends LoadStateTask {
	LoadEraserUndoTask(EraserActivity activity, String key) {
		super(activity, key, activity.eraserUndoButton);
	}
}
