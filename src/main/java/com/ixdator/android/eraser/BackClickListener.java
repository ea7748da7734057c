/*
 * Passes a click on the title/back button straight to the activity's confirmStopEditing and keeps
 * no state besides that activity.
 */
package com.ixdator.android.eraser;

import android.view.View;

/** The title/back button asks first, as the Back key does. */
final class BackClickListener implements View.OnClickListener {
	private final EraserActivity activity;

	BackClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.confirmStopEditing();
	}
}
