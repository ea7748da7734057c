/*
 * On the Exit choice, ends the extractor first and then selects the tool of the clicked button,
 * passing the current selectedExtractorId along. The button's view is captured when the dialog is
 * built.
 */
package com.ixdator.android.eraser;

import android.content.DialogInterface;
import android.view.View;

/** "Exit extractor": leaves the extractor for the tool whose button was clicked. */
final class ExitExtractorListener implements DialogInterface.OnClickListener {
	private final EraserActivity activity;
	private final View view;

	ExitExtractorListener(EraserActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finishExtractor();
		activity.selectEraserTool(view.getId(), activity.selectedExtractorId);
	}
}
