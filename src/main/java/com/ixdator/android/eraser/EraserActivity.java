/*
 * Runs the background-eraser screen. Touches on an EraserImageView either clear pixels of
 * workingBitmap (manual), restore them from originalBitmap (repair), flood-fill from the cursor
 * (auto), or paint keep and remove marks into extractorBitmap, which runWaterShed then turns into
 * a new workingBitmap. onTouch routes each event by the selected tool button. Each finished brush
 * stroke pushes a bitmap copy onto an undo list whose keys index bitmapCache and files from
 * BitmapStore, and tasks such as SaveEraserStateTask and LoadEraserUndoTask move those copies
 * between memory and storage. The extractor is a sub-mode: its first entry copies the working
 * image into waterShedSource, and finishExtractor records the watershed result as one eraser step.
 * onCreate wires the views, paints and restored lists, and StartupTask runs once from the first
 * onResume.
 */
package com.ixdator.android.eraser;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.photo.cut.nyc.editor.R;

import java.util.ArrayList;

public class EraserActivity extends AppBaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	static {
		// Runs when the class loads, so the library behind nativeWaterShed and nativeFloodFill is
		// present before either native method can be called.
		System.loadLibrary("eraser");
	}

	FrameLayout backgroundFrame;
	Button backgroundColorButton;
	EraserImageView imageView;
	LinearLayout extractorPanel;
	Button keepButton;
	Button removeButton;
	Button unselectButton;
	Button extractorZoomButton;
	Button extractorUndoButton;
	Button extractorRedoButton;
	TextView seekBarTitle;
	SeekBar seekBar;
	TextView seekBarValue;
	Button eraserUndoButton;
	Button eraserRedoButton;
	Button extractorButton;
	Button autoButton;
	Button manualButton;
	Button repairButton;
	Button zoomButton;
	/**
	 * Each key in the four history lists names a bitmap here. On a cache miss the code decodes it
	 * from BitmapStore.fileFor, so a key stays usable after the cache evicts its bitmap.
	 */
	LruCache<String, Bitmap> bitmapCache;
	/**
	 * Index 0 is the newest entry, and it is the state now on screen. Undo therefore needs at
	 * least two entries, and the undo button shows size minus one: a list of 3 shows "2".
	 */
	ArrayList<String> eraserUndoList;
	/**
	 * Index 0 is the most recently undone state. Redo moves it back to index 0 of eraserUndoList.
	 */
	ArrayList<String> eraserRedoList;
	ArrayList<String> extractorUndoList;
	ArrayList<String> extractorRedoList;
	Bitmap originalBitmap;
	Bitmap workingBitmap;
	/**
	 * Set from workingBitmap the first time the extractor opens, and never reset here. It feeds
	 * the watershed and stands in as the image view's original bitmap while the extractor is
	 * active.
	 */
	Bitmap waterShedSource = null;
	Canvas workingCanvas;
	Bitmap extractorBitmap;
	Canvas extractorCanvas;
	/**
	 * Scratch bitmap used by the repair brush to build the restored region inside dirtyRect before
	 * it is copied into workingBitmap.
	 */
	Bitmap snapshotBitmap;
	Canvas snapshotCanvas;
	long sizeLimit = 10;
	Paint eraserPaint;
	Paint extractorPaint;
	Paint maskPaint;
	Paint repairStrokePaint;
	Paint clipPaint;
	Paint copyPaint;
	/**
	 * Bounding box of the current repair segment, clamped to the image, so each repair step
	 * composites only the pixels the brush can touch.
	 */
	Rect dirtyRect;
	double brushWidth;
	double lastX;
	double lastY;
	double eraserWidthDip;
	double autoThreshold;
	double imageWidth;
	double imageHeight;
	/**
	 * Cleared by every touch on the image and by every click except the auto button.
	 */
	boolean autoPending = false;
	Button backButton;
	TextView offsetTitle;
	SeekBar offsetSeekBar;
	Button doneButton;

	/**
	 * True between entering the extractor and finishExtractor. While it is set, the eraser undo
	 * and redo buttons stay disabled.
	 */
	boolean extractorActive = false;
	/**
	 * Set by runWaterShed from the native result. finishExtractor consumes it to decide whether
	 * the extractor produced an eraser step worth saving.
	 */
	boolean waterShedDone = false;
	/**
	 * Ensures onResume starts StartupTask only once per activity instance, not on every return to
	 * the foreground.
	 */
	private boolean startupDone = false;

	private AdView fbAdView;

	private final String undoEraserKey = "KEY_OF_UNDO_ARRAY_LIST_ERASER";
	private final String redoEraserKey = "KEY_OF_REDO_ARRAY_LIST_ERASER";
	private final String undoExtractorKey = "KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR";
	private final String redoExtractorKey = "KEY_OF_REDO_ARRAY_LIST_EXTRACTOR";
	private final String eraserWidthKey = "KEY_OF_ERASER_WIDTH_DIP";
	private final String autoThresholdKey = "KEY_OF_AUTO_THRESHOLD";
	private final String selectedEraserKey = "KEY_OF_SELECTED_ERASER_BUTTON_ID";
	private final String selectedExtractorKey = "KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID";

	private native boolean nativeWaterShed(int[] argb, int[] mask, int w, int h);

	/**
	 * True from the first event with more than one pointer until the next ACTION_UP.
	 * Single-pointer events in between are swallowed, so lifting one finger does not start a
	 * stroke.
	 */
	Boolean multiTouchActive = false;
	/**
	 * Read from saved state, or set to the manual button on a fresh start. onCreate stores it but
	 * does not select that tool itself.
	 */
	int savedEraserButtonId;
	/**
	 * Remembers the last extractor tool, so re-entering the extractor or restoring state reselects
	 * it.
	 */
	int selectedExtractorId;
	/**
	 * Counts ACTION_MOVE events since the last ACTION_DOWN. When a second finger lands, fewer than
	 * five moves means the stroke counts as the start of a gesture and is reverted rather than
	 * saved.
	 */
	int moveCount = 0;
	/**
	 * Picks which checkerboard shows behind transparent pixels. It is saved under
	 * "KEY_OF_IS_BRIGHT" and applied by updateBackground.
	 */
	boolean brightBackground = true;

	/**
	 * Switches among the four extractor tools by button id and ignores any other id. Keep and
	 * remove both paint with SRC in blue or red, so a stroke replaces the mark beneath it.
	 * Unselect uses CLEAR to erase marks and leaves the cursor setting as it was. Zoom only
	 * changes the view mode and disables the size and offset controls, since it draws nothing.
	 */
	private void selectExtractorTool(int id) {
		if (id == keepButton.getId()) {
			selectedExtractorId = id;
			keepButton.setSelected(true);
			removeButton.setSelected(false);
			unselectButton.setSelected(false);
			extractorZoomButton.setSelected(false);
			imageView.setMode(5);
			extractorPaint.setColor(Color.BLUE);
			extractorPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			imageView.setCursorEnabled(true);
			setExtractorControlsEnabled(true);
		} else if (id == removeButton.getId()) {
			selectedExtractorId = id;
			keepButton.setSelected(false);
			removeButton.setSelected(true);
			unselectButton.setSelected(false);
			extractorZoomButton.setSelected(false);
			imageView.setMode(6);
			extractorPaint.setColor(Color.RED);
			extractorPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			imageView.setCursorEnabled(false);
			setExtractorControlsEnabled(true);
		} else if (id == unselectButton.getId()) {
			selectedExtractorId = id;
			keepButton.setSelected(false);
			removeButton.setSelected(false);
			unselectButton.setSelected(true);
			extractorZoomButton.setSelected(false);
			imageView.setMode(7);
			extractorPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
			setExtractorControlsEnabled(true);
		} else if (id == extractorZoomButton.getId()) {
			selectedExtractorId = id;
			keepButton.setSelected(false);
			removeButton.setSelected(false);
			unselectButton.setSelected(false);
			extractorZoomButton.setSelected(true);
			imageView.setMode(8);
			setExtractorControlsEnabled(false);
		}
	}

	private void setExtractorControlsEnabled(Boolean status) {
		seekBarTitle.setEnabled(status);
		seekBarValue.setEnabled(status);
		seekBar.setEnabled(status);
		offsetTitle.setEnabled(status);
		offsetSeekBar.setEnabled(status);
	}

	/**
	 * With false, both buttons are disabled, which is done while a state is being saved or loaded.
	 * With true, they are re-enabled from the list sizes, but the eraser buttons stay off while
	 * extractorActive is set, so eraser history cannot be touched inside the extractor.
	 */
	private void updateEraserUndoButtons(boolean status) {
		if (status) {
			if (eraserUndoList.size() > 1 && !extractorActive) {
				eraserUndoButton.setEnabled(true);
				eraserUndoButton.setText("" + (eraserUndoList.size() - 1));
			} else {
				eraserUndoButton.setEnabled(false);
				eraserUndoButton.setText(getText(R.string.undo));
			}
			if (eraserRedoList.size() > 0 && !extractorActive) {
				eraserRedoButton.setEnabled(true);
				eraserRedoButton.setText("" + eraserRedoList.size());
			} else {
				eraserRedoButton.setEnabled(false);
				eraserRedoButton.setText(getText(R.string.redo));
			}
		} else {
			eraserUndoButton.setEnabled(false);
			eraserRedoButton.setEnabled(false);
		}
	}

	private void setExtractorPanelVisible(Boolean status) {
		if (status) {
			extractorPanel.setVisibility(View.VISIBLE);
		} else {
			extractorPanel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Works like updateEraserUndoButtons but ignores extractorActive. Example: undo list of 1 and
	 * redo list of 2 gives a disabled "undo" button and an enabled "2" redo button.
	 */
	private void updateExtractorUndoButtons(boolean status) {
		if (status) {
			if (extractorUndoList.size() > 1) {
				extractorUndoButton.setEnabled(true);
				extractorUndoButton.setText("" + (extractorUndoList.size() - 1));
			} else {
				extractorUndoButton.setEnabled(false);
				extractorUndoButton.setText(getText(R.string.undo));
			}
			if (extractorRedoList.size() > 0) {
				extractorRedoButton.setEnabled(true);
				extractorRedoButton.setText("" + extractorRedoList.size());
			} else {
				extractorRedoButton.setEnabled(false);
				extractorRedoButton.setText(getText(R.string.redo));
			}
		} else {
			extractorUndoButton.setEnabled(false);
			extractorRedoButton.setEnabled(false);
		}
	}

	// Restores the second newest eraser state and discards the newest one.
	static void restorePreviousEraserState(EraserActivity activity) {
		if (activity.eraserUndoList.size() > 1) {
			String key = activity.eraserUndoList.get(1);
			Bitmap b = activity.bitmapCache.get(key);

			if (b == null) {
				b = BitmapStore.decode(BitmapStore.fileFor(activity, key));
				activity.bitmapCache.put(key, b);
			}

			// The canvas is cleared before drawing because drawBitmap with a null paint blends
			// over the old pixels, so erased areas would not return to transparent otherwise.
			activity.workingCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			activity.workingCanvas.drawBitmap(b, 0, 0, null);
			String key0 = activity.eraserUndoList.remove(0);
			new DiscardEraserStateTask(activity, key0).execute();
		}
	}

	/**
	 * Static entry points that re-enable the undo buttons from their list sizes once a background
	 * save or load has finished.
	 */
	static void refreshEraserUndoButtons(EraserActivity activity) {
		activity.updateEraserUndoButtons(true);
	}

	static void refreshExtractorUndoButtons(EraserActivity activity) {
		activity.updateExtractorUndoButtons(true);
	}

	/**
	 * Buttons are disabled first, so no undo or redo can run until the save task completes. The
	 * copy, not workingBitmap itself, is cached and saved, so later strokes do not alter the
	 * recorded state.
	 */
	final void saveEraserState() {
		updateEraserUndoButtons(false);

		Bitmap b = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
		String imageKey = BitmapStore.newKey();
		eraserUndoList.add(0, imageKey);
		bitmapCache.put(imageKey, b);

		new SaveEraserStateTask(this, b, imageKey).execute();
	}

	/**
	 * Redraws the newest saved state, undoing the pixels of a stroke that has not yet been saved.
	 * Saving happens on ACTION_UP, so index 0 is the state before the current stroke.
	 */
	private void revertEraserStroke() {
		if (eraserUndoList.size() > 0) {
			String key = eraserUndoList.get(0);
			Bitmap b = bitmapCache.get(key);

			if (b == null) {
				b = BitmapStore.decode(BitmapStore.fileFor(this, key));
				bitmapCache.put(key, b);
			}

			workingCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			workingCanvas.drawBitmap(b, 0, 0, null);
			imageView.invalidate();
		}
	}

	/**
	 * Same scheme as saveEraserState, applied to the extractor's mark bitmap and its own lists.
	 */
	final void saveExtractorState() {
		updateExtractorUndoButtons(false);

		Bitmap b = extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
		String imageKey = BitmapStore.newKey();
		bitmapCache.put(imageKey, b);
		extractorUndoList.add(0, imageKey);

		new SaveExtractorStateTask(this, b, imageKey).execute();
	}

	/**
	 * Extractor counterpart of revertEraserStroke, used when a stroke turns into a multi-touch
	 * gesture.
	 */
	private void revertExtractorStroke() {
		if (extractorUndoList.size() > 0) {
			String key = extractorUndoList.get(0);
			Bitmap b = bitmapCache.get(key);

			if (b == null) {
				b = BitmapStore.decode(BitmapStore.fileFor(this, key));
				bitmapCache.put(key, b);
			}

			extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			extractorCanvas.drawBitmap(b, 0, 0, null);
			imageView.invalidate();
		}
	}

	private void reloadExtractorHistory() {
		new ReloadExtractorTask(this).execute();
	}

	/**
	 * The button always shows the opposite swatch from the current background, which hints at what
	 * a tap switches to.
	 */
	final void updateBackground() {
		Resources resources = getResources();
		if (brightBackground) {
			backgroundFrame.setBackgroundDrawable(resources
					.getDrawable(R.drawable.transparent_repeat_bright));
			backgroundColorButton
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.transparent_2x2_r_dark, 0, 0);
		} else {
			backgroundFrame.setBackgroundDrawable(resources
					.getDrawable(R.drawable.transparent_repeat_dark));
			backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.transparent_2x2_r_bright, 0, 0);
		}
	}

	/**
	 * Native fill over a pixel array of width times height, starting at (x, y).
	 */
	final native void nativeFloodFill(int[] pixels, int width, int height, int x, int y);

	/**
	 * extractorToolId is used only when entering the extractor. Auto puts autoThreshold on the
	 * shared seek bar, and the brush tools put eraserWidthDip on it.
	 */
	final void selectEraserTool(int id, int extractorToolId) {
		if (id == extractorButton.getId()) {
			extractorButton.setSelected(true);
			autoButton.setSelected(false);
			manualButton.setSelected(false);
			repairButton.setSelected(false);
			zoomButton.setSelected(false);
			// The setup below runs only on the transition into the extractor. Reselecting the
			// extractor button while it is already active only reapplies the panel and the
			// sub-tool.
			if (!extractorActive) {
				extractorActive = true;
				seekBarTitle.setText(getResources().getString(
						R.string.marker_size));
				seekBar.setProgress((int) eraserWidthDip);
				updateSeekBarValue();
				updateEraserUndoButtons(false);
				if (null == waterShedSource) {
					waterShedSource = workingBitmap.copy(
							Bitmap.Config.ARGB_8888, true);
				}
				// The view then shows the frozen copy rather than originalBitmap while marks are
				// painted.
				imageView.setOriginalBitmap(waterShedSource);
			}
			setExtractorPanelVisible(true);
			selectExtractorTool(extractorToolId);
		} else if (id == autoButton.getId()) {
			extractorButton.setSelected(false);
			autoButton.setSelected(true);
			manualButton.setSelected(false);
			repairButton.setSelected(false);
			zoomButton.setSelected(false);
			seekBarTitle
					.setText(getResources().getString(R.string.auto_threshold));
			seekBar.setProgress((int) autoThreshold);
			updateSeekBarValue();
			imageView.setMode(1);
			imageView.setCursorEnabled(false);
			setExtractorControlsEnabled(true);
			setExtractorPanelVisible(false);
		} else if (id == manualButton.getId()) {
			extractorButton.setSelected(false);
			autoButton.setSelected(false);
			manualButton.setSelected(true);
			repairButton.setSelected(false);
			zoomButton.setSelected(false);
			seekBarTitle.setText(getResources().getString(R.string.manual_size));
			seekBar.setProgress((int) eraserWidthDip);
			updateSeekBarValue();
			imageView.setMode(2);
			imageView.setCursorEnabled(false);
			setExtractorControlsEnabled(true);
			setExtractorPanelVisible(false);
		} else if (id == repairButton.getId()) {
			extractorButton.setSelected(false);
			autoButton.setSelected(false);
			manualButton.setSelected(false);
			repairButton.setSelected(true);
			zoomButton.setSelected(false);
			seekBarTitle
					.setText(getResources().getString(R.string.repair_size));
			seekBar.setProgress((int) eraserWidthDip);
			updateSeekBarValue();
			imageView.setMode(3);
			imageView.setCursorEnabled(true);
			setExtractorControlsEnabled(true);
			setExtractorPanelVisible(false);
		} else if (id == zoomButton.getId()) {
			extractorButton.setSelected(false);
			autoButton.setSelected(false);
			manualButton.setSelected(false);
			repairButton.setSelected(false);
			zoomButton.setSelected(true);
			imageView.setMode(4);
			setExtractorControlsEnabled(false);
			setExtractorPanelVisible(false);
		}
		imageView.invalidate();
	}

	/**
	 * Values below 10 get a leading space, so the field keeps two characters: 7 shows as " 7", 15
	 * as "15".
	 */
	final void updateSeekBarValue() {
		int v = seekBar.getProgress();
		if (v < 10) {
			seekBarValue.setText(" " + v);
		} else {
			seekBarValue.setText(String.valueOf(v));
		}
	}

	/**
	 * Clears extractorActive before saveEraserState and updateEraserUndoButtons(true), so the
	 * eraser undo buttons can re-enable. A successful watershed becomes one eraser undo step. The
	 * view goes back to originalBitmap, and RefreshEraserTask is started last.
	 */
	final void finishExtractor() {
		extractorActive = false;
		if (waterShedDone) {
			waterShedDone = false;
			saveEraserState();
		}
		updateEraserUndoButtons(true);
		imageView.setOriginalBitmap(originalBitmap);
		new RefreshEraserTask(this).execute();
	}

	/**
	 * Reads the frozen source pixels and the mark pixels as two arrays of w times h.
	 * extractorBitmap must therefore be at least as large as waterShedSource. nativeWaterShed
	 * rewrites the pixel array in place, and the array is written into workingBitmap whatever the
	 * result. Only the flag decides whether finishExtractor saves it.
	 */
	final boolean runWaterShed() {
		int w = waterShedSource.getWidth();
		int h = waterShedSource.getHeight();
		int[] pixels = new int[w * h];
		int[] markers = new int[w * h];

		waterShedSource.getPixels(pixels, 0, w, 0, 0, w, h);
		extractorBitmap.getPixels(markers, 0, w, 0, 0, w, h);

		boolean done = nativeWaterShed(pixels, markers, w, h);

		workingBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		waterShedDone = done;
		return done;
	}

	/**
	 * Starts a flood fill only when the cursor lies in the visible part of the image, at least one
	 * pixel inside its left and top edges, on a pixel that is not fully transparent.
	 */
	final void floodFillAtCursor() {
		int cx = (int) imageView.getCursorPointXOnImage();
		int cy = (int) imageView.getCursorPointYOnImage();

		Rect roi = imageView.getVisibleRectOnImage();

		if (roi == null) {
			return;
		}

		int x1 = roi.left;
		int y1 = roi.top;
		int x2 = roi.right;
		int y2 = roi.bottom;
		int w = x2 - x1;
		int h = y2 - y1;

		if (w == 0 || h == 0) {
			return;
		}
		// The pre-decrements shrink the right and bottom bounds by one. For a visible rect (0, 0,
		// 200, 100), cx must be in 1..199 and cy in 1..99, or the fill is skipped.
		if (cx < x1 + 1 || cy < y1 + 1 || cx > --x2 || cy > --y2) {
			return;
		}
		if (Color.alpha(workingBitmap.getPixel(cx, cy)) == 0) {
			return;
		}

		// The fill works on the visible rect of size w by h, given by its origin (x1, y1) and the
		// cursor (cx, cy). The arguments go in the order the task's constructor takes them.
		new FloodFillTask(this, w, cy, y1, cx, x1, h).execute();
	}

	/**
	 * The positive button ends editing through StopEditingListener, and cancel goes to
	 * CancelStopListener. Back and the title button both lead here.
	 */
	public final void confirmStopEditing() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AppAlertDialog));

		alertDialogBuilder.setTitle(
				getResources().getText(R.string.dialog_title_stop_editing))
				.setMessage(
						getResources().getText(R.string.dialog_message_stop_editing))
				.setPositiveButton(
						getResources().getText(R.string.stop_editing),
						new StopEditingListener(this))
				.setNegativeButton(
						getResources().getText(R.string.cancel),
						new CancelStopListener(this)).show();
	}

	@Override
	public void onClick(View view) {
		// Any click other than the auto button clears a pending auto action.
		if (view.getId() != R.id.eraserAutoButton) {
			autoPending = false;
		}
		switch (view.getId()) {
		case R.id.eraserExtractorKeepButton:
		case R.id.eraserExtractorRemoveButton:
		case R.id.eraserExtractorUnselectButton:
		case R.id.eraserExtractorZoomButton:
			selectExtractorTool(view.getId());
			imageView.invalidate();
			break;
		// Undo draws entry 1 and moves entry 0 to the front of the redo list, so the history stays
		// whole for redo. If entry 1 is not cached, LoadExtractorUndoTask takes over with the
		// buttons still disabled.
		case R.id.eraserExtractorUndoButton:
			if (extractorUndoList.size() > 1) {
				updateExtractorUndoButtons(false);
				String key = extractorUndoList.get(1);
				Bitmap b = bitmapCache.get(key);
				if (b != null) {
					extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					extractorCanvas.drawBitmap(b, 0, 0, null);
					imageView.invalidate();
					// Keep history for redo, but remove from undo list.
					String key0 = extractorUndoList.get(0);
					extractorRedoList.add(0, key0);
					extractorUndoList.remove(key0);

					updateExtractorUndoButtons(true);
					reloadExtractorHistory();
				} else {
					new LoadExtractorUndoTask(this, key).execute();
				}
			}
			break;
		// Redo draws redo entry 0 and moves it back to the front of the undo list, where it
		// becomes the current state. reloadExtractorHistory is started after both undo and redo.
		case R.id.eraserExtractorRedoButton:
			if (extractorRedoList.size() > 0) {
				updateExtractorUndoButtons(false);
				String key = extractorRedoList.get(0);
				Bitmap b = bitmapCache.get(key);
				if (b != null) {
					extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					extractorCanvas.drawBitmap(b, 0, 0, null);
					imageView.invalidate();

					// Move the state back to the undo list.
					extractorUndoList.add(0, key);
					extractorRedoList.remove(key);

					updateExtractorUndoButtons(true);
					reloadExtractorHistory();
				} else {
					new LoadExtractorRedoTask(this, key).execute();
				}
			}
			break;
		// Eraser undo and redo repeat the extractor logic on workingBitmap, without reloading the
		// extractor history.
		case R.id.eraserUndoButton:
			if (eraserUndoList.size() > 1) {
				updateEraserUndoButtons(false);
				String key = eraserUndoList.get(1);
				Bitmap b = bitmapCache.get(key);
				if (b != null) {
					workingCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					workingCanvas.drawBitmap(b, 0, 0, null);
					imageView.invalidate();

					// Keep history for redo, but remove from undo list.
					String key0 = eraserUndoList.get(0);
					eraserRedoList.add(0, key0);
					eraserUndoList.remove(key0);
					updateEraserUndoButtons(true);
				} else {
					new LoadEraserUndoTask(this, key).execute();
				}
			}
			break;
		case R.id.eraserRedoButton:
			if (eraserRedoList.size() > 0) {
				updateEraserUndoButtons(false);
				String key = eraserRedoList.get(0);
				Bitmap b = bitmapCache.get(key);
				if (b != null) {
					workingCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					workingCanvas.drawBitmap(b, 0, 0, null);
					imageView.invalidate();

					// Move the state back to the undo list.
					eraserUndoList.add(0, key);
					eraserRedoList.remove(key);
					updateEraserUndoButtons(true);
				} else {
					new LoadEraserRedoTask(this, key).execute();
				}
			}
			break;
		case R.id.eraserExtractorButton:
			selectEraserTool(view.getId(), selectedExtractorId);
			break;
		case R.id.eraserAutoButton:
		case R.id.eraserManualButton:
		case R.id.eraserRepairButton:
		case R.id.eraserZoomButton:
			// Leaving the extractor with no mark history (undo list under two and redo list empty)
			// happens silently. Otherwise a dialog asks first, and ExitExtractorListener receives
			// the clicked view so it can switch to the chosen tool.
			if (extractorActive) {
				if (extractorUndoList.size() < 2
						&& extractorRedoList.size() == 0) {
					finishExtractor();
					selectEraserTool(view.getId(), selectedExtractorId);
					break;
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						new ContextThemeWrapper(this, R.style.AppAlertDialog));
				alertDialogBuilder
						.setTitle(
								getResources().getText(
										R.string.dialog_title_exit_extractor))
						.setMessage(
								getResources().getText(
										R.string.dialog_message_exit_extractor))
						.setPositiveButton(
								getResources().getText(R.string.exit_extractor),
								new ExitExtractorListener(this, view))
						.setNegativeButton(
								getResources().getText(R.string.cancel),
								new CancelExitListener(this)).show();

			} else {
				selectEraserTool(view.getId(), selectedExtractorId);
				break;
			}
		// The dialog branch has no break and falls through to this empty default.
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_eraser);

		// Sets up the banner ad and adds it to the fb_banner container before the editor views are
		// wired.
		com.squareup.picasso.u.a().a(this, "YOUR_FB_INIT_PLACEMENT_ID");
		this.fbAdView = new AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		((LinearLayout) findViewById(R.id.fb_banner)).addView(this.fbAdView);
		this.fbAdView.loadAd();

		backButton = (Button) findViewById(R.id.eraserTitleAndBackButton);
		offsetSeekBar = (SeekBar) findViewById(R.id.eraserOffsetSeekBar);
		offsetTitle = (TextView) findViewById(R.id.eraserOffsetSeekBarTitleTextView);
		Button help = (Button) findViewById(R.id.eraserHelpButton);
		doneButton = (Button) findViewById(R.id.eraserDoneButton);
		backButton.setOnClickListener(new BackClickListener(this));
		// Back and done start out not clickable, so they cannot act before the editor has been set
		// up.
		backButton.setClickable(false);
		help.setOnClickListener(new HelpClickListener(this));
		doneButton.setOnClickListener(new DoneClickListener(this));
		doneButton.setClickable(false);

		backgroundFrame = (FrameLayout) findViewById(R.id.eraserFrameLayout);
		backgroundColorButton = (Button) findViewById(R.id.eraserBackgroundColorButton);
		backgroundColorButton
				.setOnClickListener(new BackgroundColorListener(this));
		brightBackground = true;
		// The background choice is restored here rather than in onRestoreInstanceState, so the
		// first frame already uses it.
		if (savedInstanceState != null) {
			brightBackground = savedInstanceState.getBoolean("KEY_OF_IS_BRIGHT");
		}
		updateBackground();

		imageView = (EraserImageView) findViewById(R.id.eraserImageView);
		imageView.setOnTouchListener(this);

		extractorPanel = (LinearLayout) findViewById(R.id.eraserExtractorPanel);

		keepButton = (Button) findViewById(R.id.eraserExtractorKeepButton);
		removeButton = (Button) findViewById(R.id.eraserExtractorRemoveButton);
		unselectButton = (Button) findViewById(R.id.eraserExtractorUnselectButton);
		extractorZoomButton = (Button) findViewById(R.id.eraserExtractorZoomButton);

		extractorUndoButton = (Button) findViewById(R.id.eraserExtractorUndoButton);
		extractorRedoButton = (Button) findViewById(R.id.eraserExtractorRedoButton);

		keepButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		unselectButton.setOnClickListener(this);
		extractorZoomButton.setOnClickListener(this);

		extractorUndoButton.setOnClickListener(this);
		extractorRedoButton.setOnClickListener(this);

		keepButton.setSelected(false);
		removeButton.setSelected(false);
		unselectButton.setSelected(false);
		extractorZoomButton.setSelected(false);

		seekBarTitle = (TextView) findViewById(R.id.eraserSeekBarTitleTextView);
		seekBar = (SeekBar) findViewById(R.id.eraserSeekBar);
		seekBarValue = (TextView) findViewById(R.id.eraserSeekBarValueTextView);

		eraserUndoButton = (Button) findViewById(R.id.eraserUndoButton);
		eraserRedoButton = (Button) findViewById(R.id.eraserRedoButton);

		eraserUndoButton.setOnClickListener(this);
		eraserRedoButton.setOnClickListener(this);

		extractorButton = (Button) findViewById(R.id.eraserExtractorButton);
		autoButton = (Button) findViewById(R.id.eraserAutoButton);
		manualButton = (Button) findViewById(R.id.eraserManualButton);
		repairButton = (Button) findViewById(R.id.eraserRepairButton);
		zoomButton = (Button) findViewById(R.id.eraserZoomButton);

		extractorButton.setOnClickListener(this);
		autoButton.setOnClickListener(this);
		manualButton.setOnClickListener(this);
		repairButton.setOnClickListener(this);
		zoomButton.setOnClickListener(this);

		extractorButton.setSelected(false);
		autoButton.setSelected(false);
		manualButton.setSelected(false);
		repairButton.setSelected(false);
		zoomButton.setSelected(false);

		// Mark paint has antialiasing off, so every mark pixel keeps a pure color instead of
		// blended edge values.
		extractorPaint = new Paint();
		extractorPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
		extractorPaint.setStrokeCap(Paint.Cap.ROUND);
		extractorPaint.setStrokeJoin(Paint.Join.ROUND);
		extractorPaint.setAntiAlias(false);
		extractorPaint.setColor(Color.BLUE);
		eraserPaint = new Paint();
		eraserPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		eraserPaint.setStrokeCap(Paint.Cap.ROUND);
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setAntiAlias(true);
		maskPaint = new Paint();
		// Each output channel is 255 times the input alpha, clamped to 255. Any pixel with nonzero
		// alpha becomes opaque white, and fully transparent pixels stay transparent. This turns
		// the visible part of workingBitmap into a mask.
		float[] array = {
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 255f, 0f
				};
		ColorMatrix mat = new ColorMatrix(array);
		maskPaint.setColorFilter(new ColorMatrixColorFilter(mat));

		repairStrokePaint = new Paint();
		repairStrokePaint.setColor(Color.WHITE);
		repairStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		repairStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		repairStrokePaint.setAntiAlias(true);

		// SRC_IN keeps source pixels only where the destination has alpha. Drawing originalBitmap
		// through it over the mask restores original colors in the visible area plus the new
		// stroke.
		clipPaint = new Paint();
		clipPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		copyPaint = new Paint();
		copyPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));

		dirtyRect = new Rect();

		// The cursor offset runs from 0 to 90 dip and starts at the maximum.
		offsetSeekBar.setMax(90);
		offsetSeekBar.setProgress(90);
		imageView.setCursorOffsetDip(offsetSeekBar.getProgress());
		offsetSeekBar.setOnSeekBarChangeListener(new CursorOffsetListener(this));

		seekBar.setMax(50);
		seekBar.setOnSeekBarChangeListener(new SizeChangeListener(this));

		long totalMemory = Runtime.getRuntime().totalMemory();
		// Sizes the cache at a quarter of the heap still available. For example, a 256 MB limit
		// with 56 MB in use gives 50 MB.
		int cacheSize = (int) ((Runtime.getRuntime().maxMemory() - (totalMemory - Runtime.getRuntime().freeMemory())) / 4L);
		bitmapCache = new BitmapLruCache(this, cacheSize);

		if (savedInstanceState != null) {
			// The lists come from the Bundle saved by onSaveInstanceState. The keys in them still
			// point into BitmapStore after the cache is rebuilt empty.
			eraserUndoList = savedInstanceState.getStringArrayList(undoEraserKey);
			eraserRedoList = savedInstanceState.getStringArrayList(redoEraserKey);
		} else {
			eraserUndoList = new ArrayList<>();
			eraserRedoList = new ArrayList<>();
		}
		updateEraserUndoButtons(false);
		if (savedInstanceState != null) {
			extractorUndoList = savedInstanceState.getStringArrayList(undoExtractorKey);
			extractorRedoList = savedInstanceState.getStringArrayList(redoExtractorKey);
		} else {
			extractorUndoList = new ArrayList<>();
			extractorRedoList = new ArrayList<>();
		}
		updateExtractorUndoButtons(false);
		// Defaults only: onRestoreInstanceState runs after onCreate and replaces both values when
		// state was saved.
		eraserWidthDip = 15;
		autoThreshold = 25;
		if (savedInstanceState != null) {
			savedEraserButtonId = savedInstanceState.getInt(selectedEraserKey);
			selectedExtractorId = savedInstanceState.getInt(selectedExtractorKey);
		} else {
			savedEraserButtonId = manualButton.getId();
			selectedExtractorId = keepButton.getId();
		}
		// The size and offset controls stay disabled until a tool is selected.
		setExtractorControlsEnabled(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks before leaving instead of finishing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmStopEditing();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// A missing key makes getDouble return 0.0 rather than throw, so the brush width and
			// threshold can become zero here.
			eraserWidthDip = savedInstanceState.getDouble(eraserWidthKey);
			autoThreshold = savedInstanceState.getDouble(autoThresholdKey);
		} catch (Exception exception) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs again after every pause. The flag keeps StartupTask from reloading the
		// image on return.
		if (startupDone) {
			return;
		}
		startupDone = true;
		new StartupTask(this).execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(undoEraserKey, eraserUndoList);
		outState.putStringArrayList(redoEraserKey, eraserRedoList);
		outState.putStringArrayList(undoExtractorKey, extractorUndoList);
		outState.putStringArrayList(redoExtractorKey, extractorRedoList);
		outState.putDouble(eraserWidthKey, eraserWidthDip);
		outState.putDouble(autoThresholdKey, autoThreshold);
		outState.putBoolean("KEY_OF_IS_BRIGHT", brightBackground);

		// When no tool button is selected, manual is saved as the default.
		int id = manualButton.getId();
		if (extractorButton.isSelected()) {
			id = extractorButton.getId();
		} else if (autoButton.isSelected()) {
			id = autoButton.getId();
		} else if (repairButton.isSelected()) {
			id = repairButton.getId();
		} else if (zoomButton.isSelected()) {
			id = zoomButton.getId();
		}
		outState.putInt(selectedEraserKey, id);

		// The extractor sub-tool is saved even outside the extractor, with keep as the default, so
		// re-entry restores it.
		int extractorToolId = keepButton.getId();
		if (removeButton.isSelected()) {
			extractorToolId = removeButton.getId();
		} else if (unselectButton.isSelected()) {
			extractorToolId = unselectButton.getId();
		} else if (extractorZoomButton.isSelected()) {
			extractorToolId = extractorZoomButton.getId();
		}
		outState.putInt(selectedExtractorKey, extractorToolId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only touches on the image view are handled. Returning false for other views lets them
		// handle their own events.
		if (v.getId() != R.id.eraserImageView) {
			return false;
		}
		autoPending = false;
		// The zoom tools skip stroke bookkeeping and hand every event to the gesture handler
		// below. The extractor's zoom stays selected outside the extractor, so it counts only there.
		if (!zoomButton.isSelected()
				&& !(extractorButton.isSelected() && extractorZoomButton.isSelected())) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				moveCount = 0;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				++moveCount;
			}

			// On the first multi-pointer event the single-finger stroke is settled. Under five
			// moves it is reverted, because the user most likely started a pinch. Otherwise it is
			// saved as a step. Auto has no stroke to settle.
			if (event.getPointerCount() > 1) {
				if (multiTouchActive == false) {
					multiTouchActive = true;
					if (moveCount < 5) {
						if (extractorButton.isSelected()) {
							revertExtractorStroke();
						} else if (manualButton.isSelected()) {
							revertEraserStroke();
						} else if (repairButton.isSelected()) {
							revertEraserStroke();
						}
					} else {
						if (extractorButton.isSelected()) {
							saveExtractorState();
						} else if (manualButton.isSelected()) {
							saveEraserState();
						} else if (repairButton.isSelected()) {
							saveEraserState();
						}
					}
				}
				return imageView.handleGesture(event);
			} else if (multiTouchActive) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					multiTouchActive = false;
					return imageView.handleGesture(event);
				} else {
					return true;
				}
			}
		}

		// Extractor marks are drawn at the cursor position mapped to image coordinates, not at the
		// raw finger position. ACTION_DOWN stamps a circle so a tap leaves a mark, and each
		// ACTION_MOVE draws a segment from lastX and lastY.
		if (extractorButton.isSelected() && !extractorZoomButton.isSelected()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				brushWidth = imageView.getCursorRadiusOnImage() * 2.0;
				extractorPaint.setStrokeWidth((float) brushWidth);
				double x = event.getX();
				double y = event.getY();

				imageView.moveCursorTo(x, y);

				x = imageView.getCursorPointXOnImage();
				y = imageView.getCursorPointYOnImage();

				lastX = x;
				lastY = y;

				extractorCanvas.drawCircle((float) x, (float) y, (float) brushWidth
						/ 2.0F, extractorPaint);
				imageView.invalidate();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				double x = event.getX();
				double y = event.getY();

				imageView.moveCursorTo(x, y);

				x = imageView.getCursorPointXOnImage();
				y = imageView.getCursorPointYOnImage();

				extractorCanvas.drawLine((float) lastX, (float) lastY, (float) x,
						(float) y, this.extractorPaint);

				imageView.invalidate();

				lastX = x;
				lastY = y;
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Each finished mark stroke is saved as one step, and then the history task is
				// started.
				saveExtractorState();
				reloadExtractorHistory();
				return true;
			}
		} else if (autoButton.isSelected()) {
			// Auto only moves the cursor while the finger is down. The fill runs once, on
			// ACTION_UP, at the final cursor position.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {

				double x = event.getX();
				double y = event.getY();

				imageView.moveCursorTo(x, y);
				imageView.invalidate();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				double x = event.getX();
				double y = event.getY();

				imageView.moveCursorTo(x, y);
				imageView.invalidate();

				floodFillAtCursor();
				return true;
			}
		} else if (manualButton.isSelected()) {
			// The manual eraser clears pixels of workingBitmap along round-capped segments as wide
			// as twice the cursor radius. The undo step is recorded on ACTION_UP.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				brushWidth = imageView.getCursorRadiusOnImage() * 2.0;
				eraserPaint.setStrokeWidth((float) brushWidth);
				double x = event.getX();
				double y = event.getY();

				imageView.moveCursorTo(x, y);

				x = imageView.getCursorPointXOnImage();
				y = imageView.getCursorPointYOnImage();

				lastX = x;
				lastY = y;

				workingCanvas.drawCircle((float) x, (float) y, (float) brushWidth
						/ 2.0F, eraserPaint);
				imageView.invalidate();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				double x = event.getX();
				double y = event.getY();

				imageView.moveCursorTo(x, y);

				x = imageView.getCursorPointXOnImage();
				y = imageView.getCursorPointYOnImage();
				workingCanvas.drawLine((float) lastX, (float) lastY, (float) x,
						(float) y, this.eraserPaint);

				imageView.invalidate();

				lastX = x;
				lastY = y;
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				saveEraserState();
				return true;
			}
		} else if (repairButton.isSelected()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				brushWidth = imageView.getCursorRadiusOnImage() * 2.0;
				repairStrokePaint.setStrokeWidth((float) brushWidth);
				double x = event.getX();
				double y = event.getY();

				imageView.moveCursorTo(x, y);

				x = imageView.getCursorPointXOnImage();
				y = imageView.getCursorPointYOnImage();

				lastX = x;
				lastY = y;

				// On ACTION_DOWN lastX equals x, so the box is the brush circle clamped to the
				// image. For x=100, y=40 and a brush width of 30, the box is (85, 25, 115, 55).
				dirtyRect.set(
						(int) Math.max(0.0,
								Math.min(x, lastX) - brushWidth / 2.0),
						(int) Math.max(0.0,
								Math.min(y, lastY) - brushWidth / 2.0),
						(int) Math.min(imageWidth,
								Math.max(x, lastX) + brushWidth / 2.0),
						(int) Math.min(imageHeight,
								Math.max(y, lastY) + brushWidth / 2.0));
				// The box is composed in four steps: clear the snapshot, paint the visible pixels
				// as a white mask, add the white brush shape, then fill the whole shape with
				// originalBitmap through SRC_IN. Copying with SRC writes those pixels, transparent
				// ones included, over the same box of workingBitmap.
				snapshotCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
				snapshotCanvas.drawBitmap(workingBitmap, dirtyRect, dirtyRect,
						maskPaint);
				snapshotCanvas.drawCircle((float) x, (float) y,
						(float) brushWidth / 2.0F, repairStrokePaint);
				snapshotCanvas.drawBitmap(originalBitmap, dirtyRect, dirtyRect,
						clipPaint);
				workingCanvas.drawBitmap(snapshotBitmap, dirtyRect, dirtyRect,
						copyPaint);
				imageView.invalidate();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				double x1 = event.getX();
				double y1 = event.getY();

				imageView.moveCursorTo(x1, y1);

				x1 = imageView.getCursorPointXOnImage();
				y1 = imageView.getCursorPointYOnImage();

				// The box covers the whole segment plus half a brush width. A move from (10, 10)
				// to (50, 20) with a width of 20 gives (0, 0, 60, 30).
				dirtyRect.set(
						(int) Math.max(0.0,
								Math.min(x1, this.lastX) - brushWidth / 2.0),
						(int) Math.max(0.0,
								Math.min(y1, this.lastY) - brushWidth / 2.0),
						(int) Math.min(imageWidth,
								Math.max(x1, this.lastX) + brushWidth / 2.0),
						(int) Math.min(this.imageHeight,
								Math.max(y1, this.lastY) + brushWidth / 2.0));

				this.snapshotCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
				this.snapshotCanvas.drawBitmap(workingBitmap, dirtyRect, dirtyRect,
						this.maskPaint);

				this.snapshotCanvas.drawLine((float) lastX, (float) lastY,
						(float) x1, (float) y1, this.repairStrokePaint);

				this.snapshotCanvas.drawBitmap(this.originalBitmap, dirtyRect,
						dirtyRect, this.clipPaint);
				this.workingCanvas.drawBitmap(this.snapshotBitmap, dirtyRect,
						dirtyRect, this.copyPaint);

				imageView.invalidate();

				lastX = x1;
				lastY = y1;
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				saveEraserState();
				return true;
			}
		} else if (zoomButton.isSelected() || extractorZoomButton.isSelected()) {
			return imageView.handleGesture(event);
		}
		return false;
	}
}
