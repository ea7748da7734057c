/*
 * Each click flips the activity's brightBackground field and then calls updateBackground, so two
 * clicks bring the flag back to where it started.
 */
package com.ixdator.android.eraser;

import android.view.View;

/** Switches the background behind the picture between bright and dark. */
final class BackgroundColorListener implements View.OnClickListener {
	private final EraserActivity activity;

	BackgroundColorListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.brightBackground = !activity.brightBackground;
		activity.updateBackground();
	}
}
