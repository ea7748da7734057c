/*
 * Stand-in for the obfuscated ad-init helper that the eraser calls as u.a().a(context, id); the
 * ad service is not rebuilt, so it initialises nothing and calls nothing outside.
 */
package com.squareup.picasso;

import android.content.Context;

public final class u {
	private static final u INSTANCE = new u();

	public static u a() {
		return INSTANCE;
	}

	public void a(Context context, String placementId) {
	}
}
