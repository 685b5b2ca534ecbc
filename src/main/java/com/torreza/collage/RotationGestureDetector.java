package com.torreza.collage;

import android.view.MotionEvent;

/**
 * Follows the line through the first two fingers. getAngle is the angle in degrees that the line
 * has turned since the second finger went down, positive counter-clockwise on screen, so that a
 * drawing rotated by minus the angle turns with the fingers.
 */
public class RotationGestureDetector {
	private static final int INVALID_POINTER_ID = -1;

	public interface OnRotationGestureListener {
		void OnRotation(RotationGestureDetector rotationDetector);
		void OnRotationBegin(RotationGestureDetector rotationDetector);
	}

	private final OnRotationGestureListener listener;
	private int pointerId1 = INVALID_POINTER_ID, pointerId2 = INVALID_POINTER_ID;
	private double startAngle;
	private float angle;

	public RotationGestureDetector(OnRotationGestureListener listener) {
		this.listener = listener;
	}

	public float getAngle() {
		return angle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerId1 = event.getPointerId(event.getActionIndex());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if(pointerId1 != INVALID_POINTER_ID && pointerId2 == INVALID_POINTER_ID) {
					pointerId2 = event.getPointerId(event.getActionIndex());
					startAngle = lineAngle(event);
					angle = 0;
					listener.OnRotationBegin(this);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(pointerId1 != INVALID_POINTER_ID && pointerId2 != INVALID_POINTER_ID) {
					// screen y points down, so a counter-clockwise turn lowers the line's angle
					double turned = startAngle - lineAngle(event);
					angle = (float) (((turned % 360) + 540) % 360 - 180);
					listener.OnRotation(this);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int id = event.getPointerId(event.getActionIndex());
				if(id == pointerId1 || id == pointerId2)
					pointerId2 = INVALID_POINTER_ID;
				if(id == pointerId1)
					pointerId1 = INVALID_POINTER_ID;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pointerId1 = INVALID_POINTER_ID;
				pointerId2 = INVALID_POINTER_ID;
				break;
		}
		return true;
	}

	private double lineAngle(MotionEvent event) {
		int i1 = event.findPointerIndex(pointerId1), i2 = event.findPointerIndex(pointerId2);
		return Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1), event.getX(i2) - event.getX(i1)));
	}
}
