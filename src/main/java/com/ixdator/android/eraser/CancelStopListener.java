/*
 * Answers the Cancel choice of the stop-editing dialog by dismissing it, leaving the activity, its
 * result and its edits untouched.
 */
package com.ixdator.android.eraser;

import android.content.DialogInterface;

/** "Cancel" on the stop-editing question: closes it, and editing goes on. */
final class CancelStopListener implements DialogInterface.OnClickListener {
	CancelStopListener(EraserActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
