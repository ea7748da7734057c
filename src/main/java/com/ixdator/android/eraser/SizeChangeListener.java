/*
 * Every progress change updates the value label. The value goes to autoThreshold while Auto is
 * selected, and otherwise to eraserWidthDip with a redraw so that the ring resizes.
 */
package com.ixdator.android.eraser;

import android.widget.SeekBar;

/**
 * The shared 0..50 seek bar: the auto threshold while Auto is selected, else the brush or marker
 * size. Letting go of a new threshold right after an auto tap re-runs that fill with it.
 */
final class SizeChangeListener implements SeekBar.OnSeekBarChangeListener {
	private final EraserActivity activity;

	SizeChangeListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.updateSeekBarValue();
		if (activity.autoButton.isSelected()) {
			activity.autoThreshold = progress;
		} else {
			activity.eraserWidthDip = progress;
			activity.imageView.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// autoPending is cleared first so one release replays the fill only once. The previous
		// eraser state is restored before the fill runs, so the new threshold replaces the earlier
		// fill instead of adding a second step.
		if (activity.autoButton.isSelected() && activity.autoPending) {
			activity.autoPending = false;
			EraserActivity.restorePreviousEraserState(activity);
			activity.floodFillAtCursor();
		}
	}
}
