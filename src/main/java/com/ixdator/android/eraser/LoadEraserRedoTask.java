/*
 * Binds the reload to eraserRedoButton, whose click is replayed after a successful load.
 */
package com.ixdator.android.eraser;

/** Finishes an eraser redo whose state was not in the cache. */
final class LoadEraserRedoTask extends LoadStateTask {
	LoadEraserRedoTask(EraserActivity activity, String key) {
		super(activity, key, activity.eraserRedoButton);
	}
}
