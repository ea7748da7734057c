/*
 * On the Stop choice, sets RESULT_CANCELED explicitly and finishes, so the caller sees a cancel
 * even if an earlier result was set.
 */
package com.ixdator.android.eraser;

import android.app.Activity;
import android.content.DialogInterface;

/** "Stop editing": ends the activity without a result. */
final class StopEditingListener implements DialogInterface.OnClickListener {
	private final EraserActivity activity;

	StopEditingListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
