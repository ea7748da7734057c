/*
 * Draws the working picture through one zoom-and-pan mapping, with the faint original and the
 * marks added in the modes that show them, and then draws the cursor ring in view pixels on top.
 * setBitmaps resets and refits the mapping, and handleGesture changes it. The getCursor methods
 * and getVisibleRectOnImage invert the mapping so that callers can turn a touch into image pixels.
 * The cursor moves only through moveCursorTo. The radius reads eraserWidthDip by casting the
 * context, so the view has to live in an EraserActivity.
 */
package com.ixdator.android.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the working picture under the eraser's cursor, zoomed by scale and moved by
 * (translateX, translateY): image point p is shown at view point p * scale + translate.
 */
public class EraserImageView extends View {
	/**
	 * Pixels per dip; it converts the cursor offset and the brush width from dip to view pixels.
	 */
	private final float density = getResources().getDisplayMetrics().density;
	/**
	 * Set in the constructor to alpha 70 of 255, so the original shows faintly; the marks get 128,
	 * about half.
	 */
	private final Paint faintPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint marksPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap workingBitmap;
	private Bitmap marksBitmap;
	private Bitmap originalBitmap;
	private int mode;
	private boolean cursorEnabled;
	private double cursorOffsetDip;
	/**
	 * False until the first moveCursorTo, so no ring is drawn before a touch.
	 */
	private boolean cursorShown = false;
	private double touchX;
	private double touchY;
	/**
	 * Set once fitImage has placed the current picture. setBitmaps clears it so a new picture is
	 * fitted again, while later size changes keep the user's zoom and pan.
	 */
	private boolean fitted = false;
	private double scale = 1;
	private double translateX;
	private double translateY;
	/**
	 * Pointer count of the previous event, or 0 after a lift; a MOVE is applied only when the
	 * count matches, so the first event after a finger is added or lifted just records a new
	 * start.
	 */
	private int gesturePointers;
	/**
	 * Anchor of the previous event in view pixels: the one finger, or the midpoint of the first
	 * two.
	 */
	private double gestureX;
	private double gestureY;
	/**
	 * Spread of the first two fingers at the previous event; it stays 0 with one finger.
	 */
	private double gestureDistance;

	public EraserImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		faintPaint.setAlpha(70);
		marksPaint.setAlpha(128);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth(2 * density);
	}

	/** The working picture and the extractor's marks, both the picture's size. */
	final void setBitmaps(Bitmap working, Bitmap marks) {
		workingBitmap = working;
		marksBitmap = marks;
		fitted = false;
		fitImage();
		invalidate();
	}

	/** Shown faintly beneath the working picture in repair and the extractor modes. */
	final void setOriginalBitmap(Bitmap bitmap) {
		originalBitmap = bitmap;
		invalidate();
	}

	/** 1 auto, 2 manual, 3 repair, 4 zoom, 5 keep, 6 remove, 7 unselect, 8 extractor zoom. */
	final void setMode(int mode) {
		this.mode = mode;
		invalidate();
	}

	final void setCursorEnabled(boolean enabled) {
		cursorEnabled = enabled;
		invalidate();
	}

	final void setCursorOffsetDip(double offset) {
		cursorOffsetDip = offset;
	}

	/** The touch point in view pixels; the cursor stands the offset above it. */
	final void moveCursorTo(double x, double y) {
		touchX = x;
		touchY = y;
		cursorShown = true;
	}

	/**
	 * Example: touchY 500 with an offset of 30 dip at density 2 puts the cursor at y 440.
	 */
	private double cursorViewY() {
		return touchY - cursorOffsetDip * density;
	}

	/**
	 * Solves the class's mapping for the image point; example: touchX 300, translateX 50 and scale
	 * 2.5 give image x (300-50)/2.5 = 100.
	 */
	final double getCursorPointXOnImage() {
		return (touchX - translateX) / scale;
	}

	final double getCursorPointYOnImage() {
		return (cursorViewY() - translateY) / scale;
	}

	/** Half the brush width, eraserWidthDip, in image pixels at the current zoom. */
	final double getCursorRadiusOnImage() {
		// Example: width 20 dip at density 2 and scale 0.5 give 20*2/2/0.5 = 40 image pixels.
		return ((EraserActivity) getContext()).eraserWidthDip * density / 2.0 / scale;
	}

	/** The image pixels that the view shows, clamped to the picture; null when none are. */
	final Rect getVisibleRectOnImage() {
		if (workingBitmap == null) {
			return null;
		}
		// Floor and ceil widen the rect to whole pixels that are only partly in view. Example:
		// view width 400, translateX -50 and scale 2 give left 25 and right ceil(450/2) = 225,
		// which the intersect below clamps to a 200-wide picture.
		Rect rect = new Rect((int) Math.floor(-translateX / scale),
				(int) Math.floor(-translateY / scale),
				(int) Math.ceil((getWidth() - translateX) / scale),
				(int) Math.ceil((getHeight() - translateY) / scale));
		// Rect.intersect both tests and clamps the rect in place; false means the picture has been
		// panned entirely out of view.
		if (!rect.intersect(0, 0, workingBitmap.getWidth(), workingBitmap.getHeight())) {
			return null;
		}
		return rect;
	}

	/**
	 * Two fingers zoom about their midpoint by the change of their distance and pan by the
	 * midpoint's move; one finger pans. A change in the number of fingers only sets a new start.
	 */
	final boolean handleGesture(MotionEvent event) {
		int pointers = event.getPointerCount();
		int action = event.getActionMasked();
		double x = event.getX(0);
		double y = event.getY(0);
		double distance = 0;
		if (pointers > 1) {
			// With more than two fingers only the first two count.
			x = (x + event.getX(1)) / 2.0;
			y = (y + event.getY(1)) / 2.0;
			distance = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		}
		if (action == MotionEvent.ACTION_MOVE && pointers == gesturePointers) {
			// The factor is the new spread over the old, so fingers 100 px apart that spread to
			// 200 give 2. One finger, or an old spread of 0, gives 1, which only pans.
			double factor = pointers > 1 && gestureDistance > 0 ? distance / gestureDistance : 1.0;
			// Keeps the image point that was under the old anchor under the new one. Example:
			// scale 1, translateX 0 and an anchor staying at 100 with factor 2 give translateX
			// -100, and image x 100 still shows at 100*2-100 = 100.
			translateX = x - (gestureX - translateX) * factor;
			translateY = y - (gestureY - translateY) * factor;
			scale *= factor;
			invalidate();
		}
		// Lifting any finger zeroes the count, so the next MOVE, which has fewer pointers, only
		// sets a new start instead of jumping.
		boolean lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
		gesturePointers = lifted ? 0 : pointers;
		gestureX = x;
		gestureY = y;
		gestureDistance = distance;
		return true;
	}

	/** Fits the whole picture, centred, once the view and the picture have sizes. */
	private void fitImage() {
		// Until layout gives the view a size this returns early, and onSizeChanged calls it again.
		if (fitted || workingBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The smaller ratio makes both sides fit; example: a 200x150 picture in a 400x600 view
		// gets scale min(2, 4) = 2, translateX 0 and translateY (600-300)/2 = 150.
		scale = Math.min((double) getWidth() / workingBitmap.getWidth(),
				(double) getHeight() / workingBitmap.getHeight());
		translateX = (getWidth() - workingBitmap.getWidth() * scale) / 2.0;
		translateY = (getHeight() - workingBitmap.getHeight() * scale) / 2.0;
		fitted = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn before setBitmaps has supplied a picture.
		if (workingBitmap == null) {
			return;
		}
		canvas.save();
		canvas.translate((float) translateX, (float) translateY);
		canvas.scale((float) scale, (float) scale);
		// Repair and every extractor mode draw the original under the working picture, so erased
		// areas show it faintly.
		if (originalBitmap != null && (mode == 3 || mode >= 5)) {
			canvas.drawBitmap(originalBitmap, 0, 0, faintPaint);
		}
		canvas.drawBitmap(workingBitmap, 0, 0, null);
		// marksBitmap is drawn only from mode 5 up, so it has to be set before any of those modes
		// is chosen.
		if (mode >= 5) {
			canvas.drawBitmap(marksBitmap, 0, 0, marksPaint);
		}
		// The ring is drawn after restore, in view pixels, so the image-pixel radius is multiplied
		// back by scale.
		canvas.restore();
		// The two zoom modes, 4 and 8, draw no ring.
		if (cursorShown && mode != 4 && mode != 8) {
			cursorPaint.setColor(cursorEnabled ? Color.GREEN : Color.GRAY);
			canvas.drawCircle((float) touchX, (float) cursorViewY(),
					(float) (getCursorRadiusOnImage() * scale), cursorPaint);
		}
	}
}
