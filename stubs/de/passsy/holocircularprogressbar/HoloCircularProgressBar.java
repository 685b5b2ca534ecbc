// Small working replacement for the circular progress bar library: a grey ring with a coloured
// arc for the progress (0 to 1).
package de.passsy.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HoloCircularProgressBar extends View {

	private float progress = 0;
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF bounds = new RectF();

	public HoloCircularProgressBar(Context context) {
		this(context, null);
	}

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Colours are fixed here, while the library reads its ring and progress colours from
		// layout attributes.
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.LTGRAY);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		ringPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		bounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		canvas.drawOval(bounds, ringPaint);
		// No thumb or marker is drawn, unlike the library.
		canvas.drawArc(bounds, -90, 360 * progress, false, arcPaint);
	}
}
