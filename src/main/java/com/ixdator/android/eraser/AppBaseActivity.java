package com.ixdator.android.eraser;

import android.app.Activity;

/** The base of the app's screens; the eraser needs nothing beyond Activity. */
public abstract class AppBaseActivity extends Activity {
}
