/*
 * Runs EraserActivity under Robolectric with each AsyncTask executed inline, so a background part
 * finishes inside execute() and its post part waits for the main looper. The helpers open a saved
 * picture and then drive the activity only through its views: clicks by id, drags turned from
 * image points into view points through the view's own mapping, raw multi-pointer events for
 * pinches, and seek-bar releases. Every action ends with idle(), so queued results have landed
 * before the asserts. Tests read pixels by alpha, undo counts by button text, and dialog answers
 * through ShadowAlertDialog.
 */
package com.ixdator.android.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;

import com.photo.cut.nyc.editor.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The eraser's jobs, driven through its touch and click handlers as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {
	private ActivityController<EraserActivity> controller;
	private EraserActivity activity;
	/**
	 * The picture as opened, which the tests compare against after undo and repair.
	 */
	private Bitmap picture;

	@Before
	public void runTasksInOrder() {
		// Each task's background part runs at execute(); its main-thread part when the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A two-colour 200x150 picture: white with a red right half. */
	private static Bitmap twoColours() {
		Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// drawRect covers x 100 to 199, so column 100 is the first red one.
		new Canvas(b).drawRect(100, 0, 200, 150, paint);
		return b;
	}

	/** Saves an opaque picture as a PNG without alpha, as most photos come. */
	private static Uri save(Bitmap bitmap) throws Exception {
		// Dropping alpha before compress writes an opaque PNG, and restoring it afterwards leaves
		// the in-memory picture as it was for later comparisons.
		bitmap.setHasAlpha(false);
		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		bitmap.setHasAlpha(true);
		return Uri.fromFile(file);
	}

	private EraserActivity open(Bitmap bitmap) throws Exception {
		picture = bitmap;
		// setup() drives the activity through its start-up lifecycle, and the idle() after it lets
		// StartupTask's post part build the screen.
		controller = Robolectric.buildActivity(EraserActivity.class,
				new Intent(Intent.ACTION_EDIT, save(bitmap))).setup();
		idle();
		return activity = controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	private int alpha(int x, int y) {
		return Color.alpha(activity.workingBitmap.getPixel(x, y));
	}

	/** The view point whose cursor lands on image point (x, y), found through the view's mapping. */
	private float[] viewPoint(double x, double y) {
		EraserImageView view = activity.imageView;
		// Two probes on the same row give the mapping: if view x 0 maps to x0 and view x 100 maps
		// to x0 + 40, the scale is 100/40 = 2.5.
		view.moveCursorTo(0, 0);
		double x0 = view.getCursorPointXOnImage();
		double y0 = view.getCursorPointYOnImage();
		view.moveCursorTo(100, 0);
		double scale = 100 / (view.getCursorPointXOnImage() - x0);
		// The y origin already includes the cursor offset, because getCursorPointYOnImage
		// subtracts it, so the returned touch point puts the cursor, not the finger, on (x, y).
		return new float[] { (float) ((x - x0) * scale), (float) ((y - y0) * scale) };
	}

	/** One finger down at the first image point, moving through the others, lifted at the last. */
	private void drag(double... points) {
		for (int i = 0; i < points.length; i += 2) {
			float[] p = viewPoint(points[i], points[i + 1]);
			// The first pair is DOWN and the last is UP, so two pairs make a tap with no MOVE;
			// drag(20, 75, 80, 75, 80, 75) is DOWN at 20, MOVE to 80 and UP at 80.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// This obtain overload builds a single-pointer event at view point (p[0], p[1]).
			activity.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
		}
		idle();
	}

	/** A touch event with one pointer per (x, y) pair, in view pixels. */
	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Two pointers need the overload with pointer properties; metaState and buttonState are 0,
		// the precisions 1, and the rest 0.
		activity.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties,
				coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void setSeekBar(int id, int value) {
		SeekBar seekBar = activity.findViewById(id);
		seekBar.setProgress(value);
		// setProgress fires onProgressChanged but not onStopTrackingTouch, where the auto re-run
		// lives, so the release is called by hand.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle();
	}

	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the latest dialog has already closed, so a stale dialog can't be answered.
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void opensThePictureReadyToEdit() throws Exception {
		open(twoColours());
		// Before any edit, the working copy matches the opened picture pixel for pixel.
		assertTrue(activity.workingBitmap.sameAs(picture));
		assertTrue(activity.manualButton.isSelected());
		assertEquals(15, activity.seekBar.getProgress());
		// Only the opening state is recorded, so there is nothing to undo or redo yet.
		assertFalse(activity.eraserUndoButton.isEnabled());
		assertFalse(activity.eraserRedoButton.isEnabled());
		assertTrue(activity.backButton.isClickable());
		assertTrue(activity.doneButton.isClickable());
	}

	@Test
	public void aMissingOrUnreadablePictureEndsTheActivity() throws Exception {
		File notAPicture = File.createTempFile("notes", ".png");
		// Covers both early exits of StartupTask: an Intent without data, and an empty .png file
		// that decodes to null.
		for (Intent intent : new Intent[] { new Intent(),
				new Intent(Intent.ACTION_EDIT, Uri.fromFile(notAPicture)) }) {
			EraserActivity started = Robolectric.buildActivity(EraserActivity.class, intent)
					.setup().get();
			idle();
			assertTrue(started.isFinishing());
		}
	}

	@Test
	public void manualStrokeErasesItsPathAsOneUndoStep() throws Exception {
		open(twoColours());
		// One stroke along y 75 from x 20 to x 80 on the white half.
		drag(20, 75, 80, 75, 80, 75);
		assertEquals(0, alpha(20, 75));
		assertEquals(0, alpha(50, 75));
		// A point 55 pixels off the path keeps full alpha.
		assertEquals(255, alpha(50, 20));
		// One stroke from DOWN to UP counts as a single undo step.
		assertEquals("1", text(R.id.eraserUndoButton));
	}

	@Test
	public void repairBringsBackTheOriginalUnderItsPathOnly() throws Exception {
		open(twoColours());
		// Erases across both halves first, so that x 150 stays erased as a control point for the
		// repair.
		drag(20, 75, 180, 75, 180, 75);
		click(R.id.eraserRepairButton);
		drag(40, 75, 60, 75, 60, 75);
		// The repaired pixel is the original white again.
		assertEquals(picture.getPixel(50, 75), activity.workingBitmap.getPixel(50, 75));
		assertEquals(0, alpha(150, 75));
		// The erase and the repair are separate strokes, so there are two steps.
		assertEquals("2", text(R.id.eraserUndoButton));
	}

	@Test
	public void undoAndRedoStepThroughStrokesAndReadLostStatesFromFiles() throws Exception {
		open(twoColours());
		drag(20, 40, 80, 40, 80, 40);
		// A frozen copy, because workingBitmap keeps changing in place.
		Bitmap afterFirst = activity.workingBitmap.copy(Bitmap.Config.ARGB_8888, false);
		drag(20, 110, 80, 110, 80, 110);
		assertEquals("2", text(R.id.eraserUndoButton));

		// Emptying the cache makes the undo read its state back from the PNG on disk.
		activity.bitmapCache.evictAll();
		click(R.id.eraserUndoButton);
		assertTrue(activity.workingBitmap.sameAs(afterFirst));
		assertEquals("1", text(R.id.eraserUndoButton));
		// One step stays behind the undo and one waits for redo.
		assertEquals("1", text(R.id.eraserRedoButton));

		activity.bitmapCache.evictAll();
		click(R.id.eraserRedoButton);
		assertEquals(0, alpha(50, 110));
		assertEquals("2", text(R.id.eraserUndoButton));
		// Redoing back to the newest state leaves nothing to redo.
		assertFalse(activity.eraserRedoButton.isEnabled());

		// A new stroke after an undo drops the pending redo state, so the count is 2 again, not 3,
		// and redo stays off.
		click(R.id.eraserUndoButton);
		drag(150, 20, 150, 60, 150, 60);
		assertFalse(activity.eraserRedoButton.isEnabled());
		assertEquals("2", text(R.id.eraserUndoButton));
	}

	/** Left half white with a light-grey square, right half red. */
	private static Bitmap whiteGreyRed() {
		Bitmap b = twoColours();
		Paint paint = new Paint();
		paint.setColor(Color.rgb(240, 240, 240));
		// The grey square spans x 30 to 69 and y 50 to 99; threshold 0 leaves it, and threshold 10
		// erases it in the next test.
		new Canvas(b).drawRect(30, 50, 70, 100, paint);
		return b;
	}

	@Test
	public void autoTapErasesTheCloseColoursAroundTheCursor() throws Exception {
		open(whiteGreyRed());
		click(R.id.eraserAutoButton);
		// Threshold 0 fills only the plain white.
		setSeekBar(R.id.eraserSeekBar, 0);
		// A single pair after the first makes DOWN then UP at (10, 10), which is a tap.
		drag(10, 10, 10, 10);
		// The white region is connected, so the fill reaches (10, 140), far from the tap.
		assertEquals(0, alpha(10, 140));
		// The grey square and the red half stay opaque.
		assertEquals(255, alpha(50, 75));
		assertEquals(255, alpha(150, 75));
		assertEquals("1", text(R.id.eraserUndoButton));
		// A tap on what is already transparent starts no fill.
		drag(10, 10, 10, 10);
		assertEquals("1", text(R.id.eraserUndoButton));
	}

	@Test
	public void aNewThresholdRightAfterATapReplacesThatFill() throws Exception {
		open(whiteGreyRed());
		click(R.id.eraserAutoButton);
		setSeekBar(R.id.eraserSeekBar, 0);
		drag(10, 10, 10, 10);
		// Releasing the bar right after the tap re-runs the fill at threshold 10, which now takes
		// in the grey square.
		setSeekBar(R.id.eraserSeekBar, 10);
		assertEquals(0, alpha(50, 75));
		assertEquals(255, alpha(150, 75));
		// The re-run replaced the first fill: there is still one step, and one undo returns the
		// untouched picture.
		assertEquals("1", text(R.id.eraserUndoButton));
		click(R.id.eraserUndoButton);
		assertTrue(activity.workingBitmap.sameAs(picture));
	}

	/** Two fingers down at a and b, spread to c and d, then lifted. */
	private void pinch(float[] a, float[] b, float[] c, float[] d) {
		touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
		// The pointer index 1 goes in bits 8 and up of the action, as MotionEvent expects for the
		// second finger.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), a[0], a[1], b[0], b[1]);
		touch(MotionEvent.ACTION_MOVE, c[0], c[1], d[0], d[1]);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), c[0], c[1], d[0], d[1]);
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
	}

	@Test
	public void zoomToolsZoomAndPanThePicture() throws Exception {
		open(twoColours());
		click(R.id.eraserZoomButton);
		// Just after fitting, the whole 200x150 picture is in view.
		assertEquals(new Rect(0, 0, 200, 150), activity.imageView.getVisibleRectOnImage());
		double radius = activity.imageView.getCursorRadiusOnImage();
		// Fingers 20 image pixels apart that spread to 40 around x 100 double the scale about that
		// midpoint.
		float[] a = viewPoint(90, 75);
		float[] b = viewPoint(110, 75);
		float[] c = viewPoint(80, 75);
		float[] d = viewPoint(120, 75);
		pinch(a, b, c, d);
		Rect zoomed = activity.imageView.getVisibleRectOnImage();
		// Doubling the scale halves the visible span; the limits leave room for the floor and ceil
		// widening of the rect.
		assertTrue(zoomed.width() < 110 && zoomed.height() < 80);
		assertTrue(zoomed.contains(100, 75));
		// The brush radius in image pixels halves as the scale doubles.
		assertEquals(radius / 2, activity.imageView.getCursorRadiusOnImage(), 1e-4);

		// One finger moves from c to d, 40 image pixels apart at the old scale and so 20 at the
		// doubled one, which pans the view 20 image pixels left.
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(MotionEvent.ACTION_MOVE, d[0], d[1]);
		touch(MotionEvent.ACTION_UP, d[0], d[1]);
		Rect panned = activity.imageView.getVisibleRectOnImage();
		assertEquals(zoomed.left - 20, panned.left, 1);
		assertEquals(zoomed.top, panned.top);

		// Two fingers zoom in Manual too, with the extractor's zoom tool left selected.
		click(R.id.eraserExtractorButton);
		click(R.id.eraserExtractorZoomButton);
		click(R.id.eraserManualButton);
		// The fingers only pinch, so no pixel is erased even though Manual is selected.
		pinch(viewPoint(95, 75), viewPoint(105, 75), viewPoint(85, 75), viewPoint(115, 75));
		assertTrue(activity.imageView.getVisibleRectOnImage().width() < panned.width());
		assertTrue(activity.workingBitmap.sameAs(picture));
	}

	@Test
	public void seekBarsSetTheCursorOffsetAndTheBrushSize() throws Exception {
		open(twoColours());
		EraserImageView view = activity.imageView;
		// Offset 0 puts the cursor on the finger, which gives the reference y.
		setSeekBar(R.id.eraserOffsetSeekBar, 0);
		view.moveCursorTo(0, 100);
		double x0 = view.getCursorPointXOnImage();
		double onFinger = view.getCursorPointYOnImage();
		view.moveCursorTo(100, 100);
		double scale = 100 / (view.getCursorPointXOnImage() - x0);
		setSeekBar(R.id.eraserOffsetSeekBar, 90);
		double density = activity.getResources().getDisplayMetrics().density;
		// Offset 90 dip lifts the cursor 90*density view pixels, which is 90*density/scale image
		// pixels.
		assertEquals(90 * density / scale, onFinger - view.getCursorPointYOnImage(), 1e-6);

		setSeekBar(R.id.eraserSeekBar, 20);
		double radius20 = view.getCursorRadiusOnImage();
		setSeekBar(R.id.eraserSeekBar, 40);
		// The radius grows linearly with the bar value: 40 gives twice the radius of 20.
		assertEquals(2 * radius20, view.getCursorRadiusOnImage(), 1e-9);
		assertEquals("40", activity.seekBarValue.getText().toString());
	}

	/** A dark-blue disc of radius 40 in the middle of a light-yellow ground. */
	private static Bitmap disc() {
		Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(250, 240, 200));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(30, 30, 120));
		new Canvas(b).drawCircle(100, 75, 40, paint);
		return b;
	}

	/** Enters the extractor, marks the disc to keep and a corner of the ground to remove. */
	private void extractDisc() {
		click(R.id.eraserExtractorButton);
		// A keep stroke inside the disc, which has radius 40 around (100, 75).
		drag(95, 75, 105, 75, 105, 75);
		click(R.id.eraserExtractorRemoveButton);
		// A remove stroke in the ground's top-left corner, well away from the disc.
		drag(10, 10, 20, 10, 20, 10);
	}

	@Test
	public void extractorKeepsTheMarkedSubjectWithUndoAndRedo() throws Exception {
		open(disc());
		extractDisc();
		Bitmap twoMarks = activity.workingBitmap.copy(Bitmap.Config.ARGB_8888, false);
		// The far ground corner and the ground at (100, 20), 55 pixels above the centre, are
		// removed, while (100, 110), 35 pixels below it, is kept.
		assertEquals(0, alpha(190, 140));
		assertEquals(0, alpha(100, 20));
		assertEquals(255, alpha(100, 110));
		assertEquals("2", text(R.id.eraserExtractorUndoButton));

		// With the cache emptied, the marks for this undo come back from their PNG.
		activity.bitmapCache.evictAll();
		click(R.id.eraserExtractorUndoButton);
		assertTrue(activity.workingBitmap.sameAs(picture));
		click(R.id.eraserExtractorRedoButton);
		// Redo restores the two-mark result exactly.
		assertTrue(activity.workingBitmap.sameAs(twoMarks));
	}

	@Test
	public void leavingTheExtractorAsksOnlyAfterEditsAndRecordsTheResult() throws Exception {
		open(disc());
		click(R.id.eraserExtractorButton);
		// Leaving an extractor that has no marks asks nothing and records no eraser step.
		click(R.id.eraserManualButton);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.manualButton.isSelected());
		assertFalse(activity.eraserUndoButton.isEnabled());

		extractDisc();
		click(R.id.eraserManualButton);
		// Cancel keeps the extractor selected.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.extractorButton.isSelected());
		click(R.id.eraserManualButton);
		// Exit records the extractor's result as one eraser step, which a single undo takes back.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.manualButton.isSelected());
		assertEquals(0, alpha(190, 140));
		assertEquals("1", text(R.id.eraserUndoButton));
		click(R.id.eraserUndoButton);
		assertTrue(activity.workingBitmap.sameAs(picture));
	}

	@Test
	public void doneReturnsTheCutOutAsAPng() throws Exception {
		open(twoColours());
		// The stroke clears (50, 75) before the picture is saved.
		drag(20, 75, 80, 75, 80, 75);
		click(R.id.eraserDoneButton);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bitmap saved = BitmapFactory.decodeFile(
				shadowOf(activity).getResultIntent().getData().getPath());
		assertEquals(200, saved.getWidth());
		assertEquals(150, saved.getHeight());
		assertEquals(0, Color.alpha(saved.getPixel(50, 75)));
		// The saved PNG keeps the full size and the transparency, and the untouched red half
		// matches the original.
		assertEquals(picture.getPixel(150, 20), saved.getPixel(150, 20));
	}

	@Test
	public void backAsksBeforeStoppingTheEditing() throws Exception {
		open(twoColours());
		// The title button opens the stop question, and Cancel keeps the activity running.
		click(R.id.eraserTitleAndBackButton);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The Back key opens the same question, and Stop finishes with RESULT_CANCELED.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		open(twoColours());
		click(R.id.eraserHelpButton);
		assertEquals(activity.getText(R.string.help_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	private int backgroundColour() {
		// The frame's background is read as a BitmapDrawable, and its top-left pixel stands for
		// its colour.
		return ((BitmapDrawable) activity.backgroundFrame.getBackground()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void recreationKeepsTheWorkTheToolsAndTheBackground() throws Exception {
		open(twoColours());
		int bright = backgroundColour();
		click(R.id.eraserBackgroundColorButton);
		int dark = backgroundColour();
		assertNotEquals(bright, dark);
		// Repair is selected while the bar is set to 30, then a Manual stroke is made, then Repair
		// again, so recreation must bring back the tool, the size, the work and the background.
		click(R.id.eraserRepairButton);
		setSeekBar(R.id.eraserSeekBar, 30);
		click(R.id.eraserManualButton);
		drag(20, 75, 80, 75, 80, 75);
		click(R.id.eraserRepairButton);

		// recreate() rebuilds the activity, and idle() lets StartupTask reload the stroke's state
		// from its key.
		activity = controller.recreate().get();
		idle();
		assertEquals(0, alpha(50, 75));
		assertEquals("1", text(R.id.eraserUndoButton));
		assertTrue(activity.repairButton.isSelected());
		assertEquals(30, activity.seekBar.getProgress());
		assertEquals(dark, backgroundColour());
		// Undo still reaches the opening state after recreation.
		click(R.id.eraserUndoButton);
		assertTrue(activity.workingBitmap.sameAs(picture));
		click(R.id.eraserBackgroundColorButton);
		assertEquals(bright, backgroundColour());
	}
}
