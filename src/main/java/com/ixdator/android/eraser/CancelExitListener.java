/*
 * Answers the Cancel choice of the exit-extractor dialog by only dismissing it; the activity it is
 * given is not stored.
 */
package com.ixdator.android.eraser;

import android.content.DialogInterface;

/** "Cancel" on the exit-extractor question: closes it, and the extractor stays. */
final class CancelExitListener implements DialogInterface.OnClickListener {
	CancelExitListener(EraserActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
