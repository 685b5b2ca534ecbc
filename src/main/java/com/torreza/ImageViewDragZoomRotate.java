/*
 * An image view that the user drags with one finger and pinch-zooms with two, drawn turned 45
 * degrees. Every touch goes to the scale detector first, and the view moves by rewriting its
 * RelativeLayout margins only while no pinch is in progress. The pinch listener updates
 * scaleFactor, which both onMeasure and onDraw apply, so the view's size and its drawn content
 * grow together.
 */
package com.torreza;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageViewDragZoomRotate extends ImageView {
	public String TAG = "ImageViewDragZoomRotate";

	private ScaleGestureDetector detector;
	/**
	 * Kept between MIN_ZOOM and MAX_ZOOM by onScale; 1 means natural size.
	 */
	private float scaleFactor = 1.0F;
	private int degree = 45;
	/**
	 * Raw pointer position and margins taken at ACTION_DOWN; each move offsets from these rather
	 * than from the previous event.
	 */
	float mStartX = 0;
	float mStartY = 0;
	float mStartTop = 0;
	float mStartLeft = 0;

	private static float MIN_ZOOM = 1.0F;
	private static float MAX_ZOOM = 5.0F;

	public ImageViewDragZoomRotate(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(getContext(), new ScaleListener());
	}

	public ImageViewDragZoomRotate(Context context, AttributeSet attrs,
			int defStyle) {
		// Delegates to the two-argument constructor so the scale detector is always created.
		this(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		detector.onTouchEvent(e);

		if (!detector.isInProgress()) {
			// Screen coordinates, so moving the view under the finger does not shift the reference
			// point.
			float x = e.getRawX();
			float y = e.getRawY();

			// The cast needs a RelativeLayout parent; the params of any other parent type would
			// throw here.
			final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) this
					.getLayoutParams();
			switch (e.getAction()) {

			case MotionEvent.ACTION_DOWN: {
				mStartX = x;
				mStartY = y;
				mStartTop = p.topMargin;
				mStartLeft = p.leftMargin;
				Log.i(TAG, "mStartX = " + mStartX + " || mStartY = " + mStartY);
				Log.i(TAG, "mStartTop = " + mStartTop + " || mStartLeft = "
						+ mStartLeft);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// E.g. a down at raw x 100 with leftMargin 20, then a move to x 150, gives
				// leftMargin 70.
				float dx = x - mStartX;
				float dy = y - mStartY;
				p.topMargin = (int) (mStartTop + dy);
				p.leftMargin = (int) (mStartLeft + dx);
				this.setLayoutParams(p);

				break;
			}
			}

			float fromDegrees = 45;
			float toDegrees = 45;
			float pivotX = 0;
			float pivotY = 0;
			// A zero-length animation from 45 to 45 degrees about the top-left corner is kept
			// after it ends, and it is set again on each non-pinch touch so the view stays drawn
			// rotated.
			RotateAnimation animation = new RotateAnimation(fromDegrees,
					toDegrees, pivotX, pivotY);
			animation.setFillAfter(true);
			animation.setDuration(0);
			this.setAnimation(animation);

		}
		return true; // indicate event was handled
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.scale(scaleFactor, scaleFactor);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Must set the measured dimensions because we are subclassing
		// View. Use the results from super to get the raw
		// dimension and multiply them by the scale factor.
		int w = (int) (this.getMeasuredWidth() * scaleFactor);
		int h = (int) (this.getMeasuredHeight() * scaleFactor);
		this.setMeasuredDimension(w, h);
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.i("ScaleListener", "onscalebegin " + detector.getScaleFactor());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.i("ScaleListener", "onscaleend " + detector.getScaleFactor());
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The detector reports the change since the last event, so the factors multiply; e.g.
			// 4 times 1.5 gives 6, which is clamped to 5.
			scaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
			Log.i(TAG, "scaleFactor = " + scaleFactor);

			// Measures again so that onMeasure applies the new size, and redraws so that onDraw
			// applies the new scale.
			ImageViewDragZoomRotate.this.requestLayout();
			ImageViewDragZoomRotate.this.invalidate();

			return true;
		}
	}
}
