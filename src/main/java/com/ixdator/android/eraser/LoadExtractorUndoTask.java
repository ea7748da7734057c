/*
 * Binds the reload to extractorUndoButton, whose click is replayed after a successful load.
 */
package com.ixdator.android.eraser;

/** Finishes an extractor undo whose state was not in the cache. */
final class LoadExtractorUndoTask extends LoadStateTask {
	LoadExtractorUndoTask(EraserActivity activity, String key) {
		super(activity, key, activity.extractorUndoButton);
	}
}
