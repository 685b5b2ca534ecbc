/*
 * Draws a circular collage cell: it paints like its parent but clipped to the largest circle that
 * fits the view, with a light fill behind the image and an outline on top. Its touch test uses the
 * same circle in screen coordinates.
 */
package com.torreza.collage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torreza.R;

public class CanvasGridCircleRon extends CanvasGridRon{
	public static final String TAG = "CanvasGridCircleRon";
	Paint paintWhite = null;
	public Path path = new Path();
	private int centerX = 0, centerY = 0, radius = 0;
	
	public CanvasGridCircleRon(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Software layer, because clipPath is not supported with hardware acceleration on older
		// API levels.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		paintWhite = new Paint();
		paintWhite.setStrokeWidth(2.0f);
		// The outline colour is read once here from ActivityCollage.currentColor and does not
		// follow later changes.
		paintWhite.setColor(ActivityCollage.currentColor);
		paintWhite.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void onDraw(Canvas canvas){ 
		path.reset();
		path.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, Math.min(canvas.getWidth() / 2, canvas.getHeight() / 2), Path.Direction.CW);
		canvas.clipPath(path);
		// DST_OVER puts the colour behind pixels already drawn, so it acts as a background inside
		// the circle.
		canvas.drawColor(getResources().getColor(R.color.lightColor), PorterDuff.Mode.DST_OVER);
		super.onDraw(canvas);
		// Drawn after clipping, so only the inner half of the 2 px stroke shows.
		canvas.drawPath(path, paintWhite);
	}
	
	@Override
	public boolean contains(MotionEvent event) {
		getLocationOnScreen(location);
		centerX = location[0] + getWidth() / 2;
		centerY = location[1] + getHeight() / 2;
		radius = Math.min(getWidth() / 2, getHeight() / 2);
		// Compares squared distance with squared radius; a 200x100 view has radius 50, so a touch
		// 60 px right of centre misses.
		return (Math.pow((double)event.getRawX() - centerX, 2.0) +
				Math.pow((double)event.getRawY() - centerY, 2.0) <= Math.pow((double)radius, 2.0));
	}
}
