/*
 * Stand-in for the ad service's banner view; the ad service is not rebuilt. It is an empty view
 * that shows no ads and calls nothing outside.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, String placementId, AdSize adSize) {
		// The placement id and size are ignored; the real view requests ads with them.
		super(context);
	}

	/** Takes no height, since it shows nothing. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	/** Loads no ad: there is no ad service here. */
	public void loadAd() {
	}
}
