/*
 * Binds the reload to extractorRedoButton, whose click is replayed after a successful load.
 */
package com.ixdator.android.eraser;

/** Finishes an extractor redo whose state was not in the cache. */
final class LoadExtractorRedoTask extends LoadStateTask {
	LoadExtractorRedoTask(EraserActivity activity, String key) {
		super(activity, key, activity.extractorRedoButton);
	}
}
