/*
 * Holds the state of one photo on the collage canvas: position, scale, rotation and the
 * CanvasGridRon cell it may belong to. The set methods are the properties ObjectAnimator drives by
 * name, and each invalidates both the cell and the canvas, so every animate method only starts a
 * short tween. contains and setScaleFocus map a canvas point into bitmap coordinates by inverting
 * the transform CanvasGridRon draws with.
 */
package com.torreza.collage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

public class CanvasImageRon {
	public static final String TAG = "CanvasImageRon";
	public int left, top;
	public double scale = 1;
	public int scaleFocusX = 0, scaleFocusY  = 0;
	public boolean isRecyclable = false;
	public double scaleReset = 1, rotation = 0;
	public float maxZoom = CanvasRon.MAX_ZOOM;
	public int width, height, index;
	public Uri uri = null;
	public CanvasRon canvas = null;
	public Bitmap bitmap;
	/**
	 * Static scratch matrix and point shared by all instances, created by the first constructor
	 * call.
	 */
	public static Matrix matrix = null;
	public static float[] mapPoint = null;
	public CanvasGridRon grid = null;

	public CanvasImageRon(Bitmap bitmap, int index, int width, int height, CanvasRon canvas, Uri uri) {
		this.canvas = canvas;
		this.bitmap = bitmap;
		this.index = index;
		this.width = width;
		this.height = height;
		if(matrix == null){
			matrix = new Matrix();
			mapPoint = new float[2];
		}
		scaleFocusX = width / 2;
		scaleFocusY = height / 2;
	}
	
	public CanvasImageRon getMe(){
		return this;
	}
	
	/**
	 * Builds the forward transform with the current focus as the scale pivot, then stores the
	 * given canvas point, mapped back into bitmap coordinates, as the new focus.
	 */
	public void setScaleFocus(float canvasX, float canvasY){
		mapPoint[0] = canvasX;
		mapPoint[1] = canvasY;
		matrix.reset();
		matrix.postRotate((float) - rotation, width / 2, height / 2);
		matrix.postScale((float) scale, (float) scale
				,scaleFocusX
				,scaleFocusY);
		matrix.postTranslate(left, top);
		matrix.invert(matrix);
		matrix.mapPoints(mapPoint);
		scaleFocusX = (int) mapPoint[0];
		scaleFocusY = (int) mapPoint[1];
	}
	
	/**
	 * Example: a 100x80 bitmap with scale 2, rotation 0 and left = top = 10 maps bitmap x to 2x -
	 * 40, so canvas point (60, 50) maps back to (50, 40) and hits, while canvas x 170 maps to 105
	 * and misses.
	 */
	public boolean contains(float canvasX, float canvasY){
		mapPoint[0] = canvasX;
		mapPoint[1] = canvasY;
		matrix.reset();
		matrix.postRotate((float) - rotation, width / 2, height / 2);
		matrix.postScale((float) scale, (float) scale
				,width / 2
				,height / 2);
		matrix.postTranslate(left, top);
		matrix.invert(matrix);
		matrix.mapPoints(mapPoint);
		canvasX = (int) mapPoint[0];
		canvasY = (int) mapPoint[1];
		
		return 0 <= canvasX && 0 <= canvasY && width >= canvasX && height >= canvasY;
	}
	
	double newScale;
	int newLeft, newTop;
	boolean fitWidth = false;
	
	/**
	 * Snaps the image to cover its grid cell: a 300x200 cell and a 600x300 image give max(0.5,
	 * 0.667) + 0.03 ≈ 0.697. The extra 0.03 makes the image overshoot the cell slightly. Since
	 * scaling pivots on the centre, subtracting (1 - newScale) * width / 2 puts the scaled edge on
	 * the cell edge, less 1 px.
	 */
	public void fitGrid(){
		if(grid != null){
			// A location[0] of 0 is taken as not yet read, so the screen position is fetched only
			// then.
			if(grid.location[0] == 0)
				grid.getLocationOnScreen(grid.location);
			
			// Rotation is reset at once, not animated.
			rotation = 0;
			newScale = Math.max((grid.getWidth() * 1.0) / width, (grid.getHeight() * 1.0) / height) + 0.03;
			animateScale(newScale);
			newLeft = (int) (grid.location[0] - CanvasRon.location[0] - (1 - newScale) * width / 2) - 1;
			newTop = (int) (grid.location[1] - CanvasRon.location[1] - (1 - newScale) * height / 2) - 1;
			
			fitWidth = false;
			// fitWidth is true when the width ratio wins, leaving the height to overflow and be
			// centred vertically. In the example the height ratio wins, so the extra width
			// 600*0.697 - 300 ≈ 118 px is split, moving left by 59.
			if((grid.getWidth() *1.0) / width > (grid.getHeight() *1.0) / height)
				fitWidth = true;
			
			if(fitWidth)
				newTop = (int) (newTop - (height * newScale - grid.getHeight()) / 2.0);
			else{
				newLeft = (int) (newLeft - (width * newScale - grid.getWidth()) / 2.0);
			}
			
			animateLeft(newLeft);
			animateTop(newTop);
		}
	}
	
	/**
	 * ObjectAnimator calls setLeft(int) for "left" and setScale(float) for "scale" by reflection,
	 * so these names and parameter types must match the animate methods.
	 */
	public void setLeft(int value){
		left = value;		
		if(grid != null)
			grid.invalidate();
		if(canvas != null)
			canvas.invalidate();
	}
	public void animateLeft(int target) {
		ObjectAnimator ani = ObjectAnimator.ofInt(this, "left", left, target);
		ani.setDuration(250);
		ani.start();
	}
	
	public void setTop(int value){
		top = value;
		if(grid != null)
			grid.invalidate();
		if(canvas != null)
			canvas.invalidate();
	}
	
	public void animateTop(int target) {
		ObjectAnimator ani = ObjectAnimator.ofInt(this, "top", top, target);
		ani.setDuration(250);
		ani.start();
	}
	
	public void setScale(float value){
		scale = value;
		if(grid != null)
			grid.invalidate();
		if(canvas != null)
			canvas.invalidate();
	}
	
	public void animateScale(double target) {
		ObjectAnimator ani = ObjectAnimator.ofFloat(this, "scale", (float) scale, (float) target);
		ani.setDuration(250);
		ani.start();
	}
	
	public void setRotation(float value){
		rotation = value;
		if(grid != null)
			grid.invalidate();
		if(canvas != null)
			canvas.invalidate();
	}
	
	public void animateRotation(double target) {
		ObjectAnimator ani = ObjectAnimator.ofFloat(this, "rotation", (float) rotation, (float) target);
		ani.setDuration(250);
		ani.start();
	}
	
	/**
	 * Bumps the scale to 1.2x and back over 300 ms; animateJumpIntoGrid dips to 0.8x over 150 ms.
	 */
	public void animateJumpOutOfGrid(){
		ObjectAnimator ani = ObjectAnimator.ofFloat(this, "scale", (float) scale, (float) scale * 1.2f, (float) scale);
		ani.setDuration(300);
		ani.start();
	}
	
	public void animateJumpIntoGrid(){
		ObjectAnimator ani = ObjectAnimator.ofFloat(this, "scale", (float) scale, (float) scale * 0.8f, (float) scale);
		ani.setDuration(150);
		ani.start();
	}
	
	/**
	 * Shrinks to 0, then removes this image from canvas.list, so canvas must be set by then. The
	 * bitmap is recycled only when isRecyclable is true; otherwise it is left alone.
	 */
	public void animateDelete(){
		ObjectAnimator ani = ObjectAnimator.ofFloat(this, "scale", (float) scale, 0f);
		ani.setDuration(250);
		ani.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				canvas.list.remove(getMe());
				if(isRecyclable){
					bitmap.recycle();
					bitmap = null;
				}
			}
		});
		ani.start();
	}
}
