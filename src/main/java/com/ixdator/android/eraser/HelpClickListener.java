/*
 * Builds an AlertDialog styled by R.style.AppAlertDialog through a ContextThemeWrapper, with
 * help_title and help_message, and a close button whose null listener only dismisses the dialog.
 */
package com.ixdator.android.eraser;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.photo.cut.nyc.editor.R;

/** Shows a short help text for the tools. */
final class HelpClickListener implements View.OnClickListener {
	private final EraserActivity activity;

	HelpClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppAlertDialog))
				.setTitle(R.string.help_title)
				.setMessage(R.string.help_message)
				.setPositiveButton(R.string.close, null).show();
	}
}
