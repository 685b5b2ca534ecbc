/*
 * Paints one collage cell with its assigned CanvasImageRon, using the image's own rotation, scale
 * and offset. The result is shifted by the cell's distance from CanvasRon on screen, so the
 * picture lines up with where it sits on the main canvas. contains is a rectangular hit test in
 * raw screen coordinates.
 */
package com.torreza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CanvasGridRon extends View{
	public static final String TAG = "CanvasGridRon";
	public CanvasImageRon image = null;
	public Matrix matrix = null;
	/**
	 * Reused buffer for getLocationOnScreen; CanvasImageRon.fitGrid also reads it.
	 */
	public int[] location = new int[2];
	
	public CanvasGridRon(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);		
	}
	
	public CanvasGridRon(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(matrix == null)
			matrix = new Matrix();
		setEnabled(false);
	}

	@Override
	public void onDraw(Canvas canvas){ 
		super.onDraw(canvas);
		if(image != null){
			getLocationOnScreen(location);
			Bitmap bitmap = image.bitmap;
			matrix.reset();
			// Same order as CanvasImageRon.contains: rotate by -rotation, then scale, both about
			// the bitmap centre, then translate.
			matrix.postRotate((float) - image.rotation, image.width / 2, image.height / 2);
			matrix.postScale((float) image.scale,(float) image.scale
					, image.width / 2
					, image.height / 2);
			// Example: left 50, with the cell at screen x 300 and CanvasRon at x 100, gives a
			// shift of 50 - 200 = -150.
			matrix.postTranslate(image.left - (location[0] - CanvasRon.location[0]),
					image.top - (location[1] - CanvasRon.location[1]));
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}
	
	public boolean contains(MotionEvent event) {
		getLocationOnScreen(location);
		return event.getRawX() >= location[0] && event.getRawX() <= location[0] + getWidth() && 
				event.getRawY() >= location[1] && event.getRawY() <= location[1] + getHeight();
	}
}
