/*
 * Checks the pixel routines of EraserActivity by calling them directly on a new activity that was
 * never started. The flood fill runs on int arrays in place, and the watershed runs through the
 * activity's bitmap fields. Each helper sets only the fields the routine reads, so the tests rely
 * on those field names and on the routines needing no onCreate.
 */
package com.ixdator.android.eraser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the native flood fill and watershed, through the calls that the jobs make. */
@RunWith(RobolectricTestRunner.class)
public class NativePixelRulesTest {
	private static final int W = 0xFFFFFFFF;
	/**
	 * Watershed mark colours: this blue marks what to keep and R (red) marks what to remove; W is
	 * opaque white.
	 */
	private static final int K = 0xFF0000FF;
	private static final int R = 0xFFFF0000;

	/**
	 * Opaque grey with v in each channel; v must stay within 0..255, or it spills into the next
	 * channel.
	 */
	private static int grey(int v) {
		return 0xFF000000 | v << 16 | v << 8 | v;
	}

	/**
	 * The fill clears taken pixels to 0 in place. Height is the array length divided by width, so
	 * the length must be a multiple of width.
	 */
	private static int[] fill(double threshold, int[] pixels, int width, int x, int y) {
		EraserActivity activity = new EraserActivity();
		activity.autoThreshold = threshold;
		activity.nativeFloodFill(pixels, width, pixels.length / width, x, y);
		return pixels;
	}

	/**
	 * Distance is measured against the start pixel, not the neighbour. grey(229) is 1 from
	 * grey(230) but 26 from white, so it stays.
	 */
	@Test
	public void floodFillTakesCloseConnectedOpaquePixelsOnly() {
		// 10 % of 255 is 25: a pixel 25 apart is taken, one 26 apart is not.
		assertArrayEquals(new int[] { 0, 0, grey(229) },
				fill(10, new int[] { W, grey(230), grey(229) }, 3, 0, 0));
		// 0 takes only the start colour itself.
		assertArrayEquals(new int[] { 0, grey(254), W },
				fill(0, new int[] { W, grey(254), W }, 3, 0, 0));
		// Four-connected only: a diagonal neighbour is not reached, nor anything past a transparent gap.
		assertArrayEquals(new int[] { 0, 0, W, R, W, R },
				fill(50, new int[] { W, 0, W, R, W, R }, 3, 0, 0));
		// A transparent start pixel fills nothing.
		assertArrayEquals(new int[] { 0, W }, fill(50, new int[] { 0, W }, 2, 0, 0));
	}

	/**
	 * Marks are a bitmap the same size as the source, with K meaning keep, R meaning remove and 0
	 * meaning unmarked. runWaterShed writes the cut picture into workingBitmap, which is copied
	 * back into result.
	 */
	private static boolean waterShed(int[] source, int[] marks, int width, int[] result) {
		EraserActivity activity = new EraserActivity();
		int height = source.length / width;
		activity.waterShedSource = Bitmap.createBitmap(source, width, height, Bitmap.Config.ARGB_8888);
		activity.extractorBitmap = Bitmap.createBitmap(marks, width, height, Bitmap.Config.ARGB_8888);
		activity.workingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		boolean done = activity.runWaterShed();
		activity.workingBitmap.getPixels(result, 0, width, 0, 0, width, height);
		return done;
	}

	@Test
	public void waterShedSplitsAtTheColourEdgeAndNeedsBothMarks() {
		int b = 0xFF202020;
		int[] source = { W, W, W, W, W, 0, b, b, b, b };
		int[] result = new int[10];
		// The keep mark at the left end, the remove mark next to the edge: the regions meet at the
		// colour edge, not half-way between the marks. The transparent pixel stays transparent.
		assertTrue(waterShed(source, new int[] { K, 0, 0, 0, 0, 0, 0, R, 0, 0 }, 10, result));
		// A split half-way between indices 0 and 7 would drop pixel 4; it stays because it is
		// white like the keep side.
		assertArrayEquals(new int[] { W, W, W, W, W, 0, 0, 0, 0, 0 }, result);
		assertTrue(waterShed(source, new int[] { 0, 0, R, 0, 0, 0, 0, 0, 0, K }, 10, result));
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, b, b, b, b }, result);
		// A subject across a two-colour ground: the ground goes whichever band reaches it first.
		int[] picture = new int[30 * 20];
		int[] marks = new int[30 * 20];
		for (int i = 0; i < picture.length; i++) {
			int x = i % 30;
			int y = i / 30;
			boolean subject = x >= 10 && x < 20 && y >= 4 && y < 16;
			picture[i] = subject ? 0xFFC8283C : y < 10 ? 0xFF5AAAE6 : 0xFF3C8C3C;
		}
		// The index is y*30+x. The keep mark is at (15,10) inside the subject, and there is one
		// remove mark in each ground band, at (1,0) and (1,11), so each band has its own seed.
		marks[10 * 30 + 15] = K;
		marks[1] = R;
		marks[11 * 30 + 1] = R;
		int[] cut = new int[picture.length];
		assertTrue(waterShed(picture, marks, 30, cut));
		for (int i = 0; i < picture.length; i++) {
			assertEquals(picture[i] == 0xFFC8283C ? picture[i] : 0, cut[i]);
		}
		// Marks of one kind only: false, and the picture as it was.
		assertFalse(waterShed(source, new int[] { K, 0, 0, 0, 0, 0, 0, K, 0, 0 }, 10, result));
		// workingBitmap started blank, so equality with source shows that on false the routine
		// leaves the unchanged source in it.
		assertArrayEquals(source, result);
		assertFalse(waterShed(source, new int[] { 0, 0, 0, 0, 0, 0, 0, R, 0, 0 }, 10, result));
		assertArrayEquals(source, result);
	}
}
