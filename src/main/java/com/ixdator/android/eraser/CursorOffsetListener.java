/*
 * Puts every progress value of the offset seek bar into the image view's cursor offset and redraws
 * it, whether the value came from the user or was set in code; the touch-tracking callbacks do
 * nothing.
 */
package com.ixdator.android.eraser;

import android.widget.SeekBar;

/** The 0..90 dip offset of the cursor above the finger. */
final class CursorOffsetListener implements SeekBar.OnSeekBarChangeListener {
	private final EraserActivity activity;

	CursorOffsetListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.imageView.setCursorOffsetDip(progress);
		activity.imageView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
