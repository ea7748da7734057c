/*
 * Drives the eraser end to end on the JVM. It runs AsyncTask work inline and launches
 * EraserActivity with an ACTION_EDIT intent on the picture's file URI. It then drains the main
 * looper so loading can finish, and renders the window's decor view into a bitmap that is saved as
 * PNG.
 */
package com.ixdator.android.eraser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start, not part of the plain test run: opens the picture given as -Dpicture=PATH on a
 * phone-sized screen under Robolectric, the eraser's host here, and writes what the screen shows
 * to target/eraser-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EraserStart {
	@Test
	public void start() throws Exception {
		// Any AsyncTask the activity starts then runs on the calling thread, so its work is done
		// before the looper is idled and the shot is taken.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Without -Dpicture the path is empty, and getAbsoluteFile turns it into the working
		// directory.
		Uri picture = Uri.fromFile(new File(System.getProperty("picture", "")).getAbsoluteFile());
		EraserActivity activity = Robolectric.buildActivity(EraserActivity.class,
				new Intent(Intent.ACTION_EDIT, picture)).setup().get();
		// Runs the work posted to the main thread, such as results handed back and layout, before
		// the check and the shot.
		shadowOf(Looper.getMainLooper()).idle();
		// A finishing activity counts as a failed open, and nothing is written.
		if (activity.isFinishing()) {
			System.out.println("The eraser could not open " + picture + " and closed.");
			return;
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		File out = new File("target/eraser-screen.png").getAbsoluteFile();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen written to " + out);
	}
}
