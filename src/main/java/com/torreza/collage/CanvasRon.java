/*
 * Lays out a collage of photo bitmaps on a custom view and lets the user move, scale, rotate,
 * reorder, delete or drop them into grid cells by touch. The list field is both the draw order and
 * the hit-test order: onDraw paints from index 0 upward and getTarget scans from the end, so the
 * last entry is the topmost. onTouchEvent passes every event to a scale detector, a rotation
 * detector and a gesture detector before its own drag logic. All of them act on the image whose
 * list index is held in current, which finger-down and taps set. setActivity must run before
 * addImage or any touch, since it creates the random source and sets the activity they use.
 */
package com.torreza.collage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class CanvasRon extends View implements RotationGestureDetector.OnRotationGestureListener {
	
	public String TAG = "CanvasRon";
	
	/**
	 * Lower bound for pinch scaling; the upper bound used by onScale is each image's own maxZoom.
	 */
	public static float MIN_ZOOM = .3f;
	public static float MAX_ZOOM = 5f;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	public ArrayList<CanvasGridRon> grids;
	
	/**
	 * Static, so it is filled once, on the first onDraw of any instance, and then shared by every
	 * CanvasRon.
	 */
	public static int [] location = null;
	
	public ActivityCollage activity;
	/**
	 * DRAG from finger-down until the next finger-up; ACTION_MOVE only moves an image in DRAG, and
	 * the up handler runs once because it resets this to NONE.
	 */
	int mode = NONE;

	private float scaleFactor = 1.f;
	private GestureDetectorCompat mDetector;
	
	Random rnd = null;
	Matrix matrix = null;
	Paint paintBorder  = null;
	LinearGradient gradient = null;
	RectF borders = null;
	Path bordersPath = null;
	public Bitmap borderbitmap = null;
	
	public ArrayList<CanvasImageRon> list;
	
	int mStartIndex = 0;
	int mMoveIndex = 0;
	
	/**
	 * Finger position and image top/left captured on ACTION_DOWN; moves are applied as offsets
	 * from these, not from the previous move event.
	 */
	float mStartX = 0, mStartY = 0;
	float mStartTop = 0, mStartLeft = 0;
	/**
	 * Index into list of the image that drags, pinches, rotations, deletes and the dialog act on,
	 * or -1 for none; every use checks it against list.size().
	 */
	int current = -1;
	/**
	 * Set by a fling or a long press so that the finger-up ending that gesture skips getInGrid.
	 */
	boolean isInGesture = false;
	
	/**
	 * Seeds rnd from the clock; activity is later used by onTouchEvent, the dialog and the tracker
	 * call in addImage.
	 */
	public void setActivity(ActivityCollage act) {
		activity = act;
		rnd = new Random(new Date().getTime());
	}
	
	/**
	 * The new image starts at the bottom edge at a tenth of its size, spins from a random angle to
	 * 0, then either fills the first empty grid cell or grows to scaleReset and settles near the
	 * view centre.
	 */
	public void addImage(Bitmap b, float x, Uri u, boolean isRecyclable) {
		CanvasImageRon image = new CanvasImageRon(b, list.size(), b.getWidth(), b.getHeight(), this, u);
		
		// Each image's own zoom cap, from its bitmap. For example, a 1080 px wide view and a 540 px
		// wide bitmap give a cap of 6 on that axis.
		image.maxZoom = Math.min(3f * getWidth() / b.getWidth(), 3f * getHeight() / b.getHeight());
		
		image.grid = findAvailableGrid();
		// Scale that fits the bitmap inside 70% of the view on both axes; e.g. a 1080x1920 view
		// and a 540x960 bitmap give min(1.4, 1.4) = 1.4.
		image.scaleReset = Math.min(0.7f * getWidth() / image.width, 0.7f * getHeight() / image.height);
		image.scale = .1;
		image.rotation = rnd.nextInt(360);
		
		image.top = getHeight();
		// onDraw scales about the bitmap centre, so the drawn left edge sits at left + (1 - scale)
		// * width / 2; subtracting that term puts the visible left edge at x.
		image.left = (int) (x - (1.f - image.scale) * image.width / 2);
		image.isRecyclable = isRecyclable;
		image.animateRotation(0f);
		
		if(image.grid == null) {
			image.animateScale(image.scaleReset);
			// The two height terms add up to height / 2, so the target puts the image centre at
			// the view centre, shifted by a random -50..49 px; the left target does the same
			// horizontally.
			image.animateTop((int) (getHeight() / 2 - (1.f - image.scaleReset) * image.height / 2 - image.scaleReset * image.height / 2 + (rnd.nextInt(100) - 50)));
			image.animateLeft((int) (getWidth() / 2 - (1.f - image.scaleReset) * image.width / 2 - image.scaleReset * image.width / 2 + (rnd.nextInt(100) - 50)));		
		}else {
			image.grid.image = image;
			image.fitGrid();
		}
		
		list.add(image);
		invalidate();
        EasyTracker easyTracker = EasyTracker.getInstance(activity);

        // MapBuilder.createEvent().build() returns a Map of event fields and values
        // that are set and sent with the hit.
        easyTracker.send(MapBuilder
            .createEvent("ui_action",     // Event category (required)
                         "button_press",  // Event action (required)
                         "add_photo",   // Event label
                         null)            // Event value
            .build()
        );
	}

	public CanvasRon(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mDetector = new GestureDetectorCompat(context, new MyGestureListener());
		
		matrix = new Matrix();
		list = new ArrayList<CanvasImageRon>();
		
		paintBorder = new Paint();
		paintBorder.setStrokeWidth(5);
		paintBorder.setColor(Color.WHITE);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setAntiAlias(true);
		paintBorder.setDither(true);
		borders = new RectF();
	}
	
	public CanvasRon(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}
	
	/**
	 * Returns the first cell in grids order with no image, or null when all are taken or grids is
	 * unset.
	 */
	public CanvasGridRon findAvailableGrid() {
		if(grids != null) {
			for(CanvasGridRon g : grids) {
				if( g.image == null ) {
					return g;
				}
			}
		}
		return null;
	}
	
	/**
	 * Calls layout first to apply the current bounds, then draws the view through a 2x scale
	 * matrix into a bitmap twice as wide and high. At ARGB_8888 a 1080x1920 view costs 2160*3840*4
	 * bytes, about 33 MB.
	 */
	public Bitmap getBitmap() {
		layout(getLeft(), getTop(), getRight(), getBottom());
		Bitmap b = Bitmap.createBitmap(getWidth() * 2, getHeight() * 2, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas( b );
		c.save();
		Matrix m = new Matrix();
		m.postScale(2, 2);
		c.setMatrix(m);
		
		draw( c );
		c.restore();
		
		return b;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		if(location == null) {
			location = new int[2];
			getLocationOnScreen(location);
			Log.d(TAG, "location: " + location[0] + " " + location[1]);
		}
		
		super.onDraw(canvas);
		
		for(int i = 0; i < list.size(); i++) {
			CanvasImageRon image = list.get( i );
			
			// Only free images are painted here; images held by a grid are skipped.
			if(image.grid == null) {
				
				Bitmap bitmap = image.bitmap;
				
				canvas.save();
				matrix.reset();
				// Post-concatenated, so the order is rotate and scale about the bitmap centre,
				// then translate by left/top; the negated angle turns positive rotation values
				// counter-clockwise on screen.
				matrix.postRotate((float)-image.rotation, image.width / 2, image.height / 2);
				matrix.postScale((float)image.scale, (float)image.scale, image.width / 2, image.height / 2);
				matrix.postTranslate(image.left, image.top);
				// Concatenate that to the current matrix
				canvas.concat(matrix);
				canvas.drawBitmap(bitmap, 0, 0, null);
				
				// The border is drawn in the image's transformed space, so it turns and scales
				// with the bitmap, its 5 px stroke included.
				borders.left = 0;
				borders.top = 0;
				borders.right = image.width;
				borders.bottom = image.height;
				canvas.drawRect(borders, paintBorder);
				canvas.restore();
			}
		}
	}
	
	public void showAllImagesBounds(float x, float y)
	{
		Log.i(TAG, "x = " + x + " || y = " + y);
		for (int i = 0; i < list.size(); i++) {
			CanvasImageRon image = list.get( i );
			Log.i(TAG, "image " + i + ": top " + image.top + " | left " + image.left + " bottom " + (image.top + image.height * image.scale) + " | right " + (image.left + image.width * image.scale));
		}
	}
	
	/**
	 * Free images are tested from the end of list, so the topmost wins; only when none is hit are
	 * grids scanned, last first, for a cell containing the event, returning its image's list
	 * index. Returns -1 on no hit.
	 */
	public int getTarget(float x, float y, MotionEvent e) { 
		for(int i = list.size() - 1; i >= 0; i--) {
			CanvasImageRon image = list.get( i );
			if( image.grid == null && image.contains(x, y) )
				return i;
		}
		
		if(grids != null) {
			for(int i = grids.size() - 1; i >= 0; i--) {
				CanvasGridRon grid = grids.get( i );
				if( grid.contains(e) && grid.image != null )
					for(int  j = 0; j < list.size(); j++) {
						if(list.get( j ) == grid.image)
							return j;
					}
			}
		}
		
		return -1;
	}
	
	public float getTouchX( MotionEvent e ) {
		return e.getX();
	}
	
	public float getTouchY( MotionEvent e ) {
		return e.getY();
	}
	
	/**
	 * Drops the current image into the last grid in the list that contains the touch. The image
	 * leaves any other cell it held, and an image already in the target cell is evicted with a
	 * jump-out animation. If no cell contains the touch, nothing changes.
	 */
	public void getInGrid(MotionEvent e) {
		if(current != -1 && list.size() > current) {
			CanvasImageRon image = list.get(current);
			
			if(grids != null && grids.size() > 0) {
				for(int i = grids.size() - 1; i >= 0; i--) {
					CanvasGridRon grid = grids.get( i );
					if(grid.contains(e) ) {
						if(image.grid != null && image.grid != grid) {
							image.animateJumpOutOfGrid();		
							image.grid.image = null;
							image.grid.invalidate();
							image.grid = null;
						}
						
						if(grid.image != null && grid.image != image) {
							grid.image.animateJumpOutOfGrid();
							grid.image.grid = null;
							grid.image = null;
						}
						
						if(image.grid != grid) {
							image.grid = grid;
							grid.image = image;						
							image.animateJumpIntoGrid();
							Log.d(TAG, "getInGrid: " + i);
						}
						
						break;
					}
					
					// Reached only for cells that do not contain the touch, because the matching
					// cell breaks out first.
					grid.invalidate();
				}
			}
			
			invalidate();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		activity.hideSelections();
		
		scaleDetector.onTouchEvent(e);
		rotationDetector.onTouchEvent( e );
		// The gesture detector calls onFling and onSingleTapUp while handling the ACTION_UP passed
		// here, so isInGesture is already set when the switch reaches the up case.
		mDetector.onTouchEvent(e);
		
		float x = getTouchX(e);
		float y = getTouchY(e);
		
		switch (e.getAction()) {

			case MotionEvent.ACTION_DOWN:
				mode = DRAG;
				mStartX = x; 
				mStartY = y;
				current = getTarget(x, y, e);
				if(current != -1 && list.size() > current) {
					CanvasImageRon image = list.get(current);
					mStartTop = image.top;
					mStartLeft = image.left;
				}				
				break;
				
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        	if(mode != NONE) {
	        		mode = NONE;
		        	// A fling or long press ends without snapping into a grid; the flag is cleared
		        	// for the next gesture.
		        	if(isInGesture) {
		        		isInGesture = false;
		        	}else
		        		getInGrid( e );
	        	}
	            break;
				
			case MotionEvent.ACTION_MOVE:
				if(mode == DRAG) { 
					float dx = x - mStartX; 
					float dy = y - mStartY;
					
					if(current != -1 && list.size() > current) {
						CanvasImageRon image = list.get(current);
						
						// Position is the start plus the total finger offset; e.g. start left 200,
						// finger down at x 50 and now at x 130, gives left 280.
						image.top = (int)(mStartTop + dy);
						image.left = (int)(mStartLeft + dx);
						if(image.grid != null) {
							image.grid.invalidate();
						}
						
						// Dragging the finger out of the image's cell releases it, so it becomes
						// free and onDraw paints it again.
						if(image.grid != null && !image.grid.contains(e)) {
							image.animateJumpOutOfGrid();		
							image.grid.image = null;
							image.grid.invalidate();
							image.grid = null;
						}
						
						invalidate();
					}					
				}
				break;
		}
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}
	
	/**
	 * Frees the current image's grid cell, starts its delete animation and clears current; the
	 * entry is not removed from list here.
	 */
	public void deleteImage() {
		if(current != -1 && list.size() > current) {
			CanvasImageRon image = list.get(current);
			if(image.grid != null) {
				image.grid.image = null;
				image.grid.invalidate();
				image.grid = null;						
			}
			image.animateDelete();
			current = -1;
			invalidate();
		}
	}
	
	public void useImageWithConfirm() {
		new AlertDialog.Builder(activity)
	    	.setIcon(android.R.drawable.ic_dialog_info)
	    	.setTitle("What to do with this photo?")
	    	.setMessage("What to do with this photo:")
	    	.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			deleteImage();
	    		}
	    	})
	    	.setNegativeButton("No", null)
	    	.setNeutralButton("Set as background",new DialogInterface.OnClickListener() {
	    		@SuppressLint("NewApi") public void onClick(DialogInterface dialog, int which) {
					if(current != -1 && list.size() > current) {
						CanvasImageRon image = list.get(current);
						activity.backgroundImage.setImageBitmap(image.bitmap);
						// setBackground exists only from Jelly Bean, so older releases use
						// setBackgroundDrawable; both clear the container's background.
						if(activity.sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
							activity.layoutContainer.setBackgroundDrawable(null);
						else
							activity.layoutContainer.setBackground(null);
					}
				}
			})
	    	.show();
		
		
	}
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

	    private static final String DEBUG_TAG = "MyGestureListener";
	    
	    private int swipe_Min_Distance = 100;
	    private int swipe_Max_Distance = 400;
	    private int swipe_Min_Velocity = 2000;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	// Tap-to-front applies only when there are no grids: the tapped image moves to the end
        	// of list, so it is drawn last and hit first.
        	if(grids == null || grids.size() == 0) {
	        	float x = getTouchX(e);
				float y = getTouchY(e);
				current = getTarget(x, y, e);
				if(current != -1 && list.size() > current) {
					CanvasImageRon image = list.get(current);
					list.remove(image);
					list.add(image);
					invalidate();
				}
			}
        	return true;
        }

	    @Override
	    public boolean onDown(MotionEvent event) {
	            return true;
	    }
	    
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	Log.d("MyGestureListener", "onFling: velocityX - " + velocityX + " | velocityY - " + velocityY);
	    	
	    	float xDistance = Math.abs(e1.getX()-e2.getX());
	    	float yDistance = Math.abs(e1.getY()-e2.getY());
	    	
	    	// Flings that travel more than 400 px on either axis are ignored; otherwise one axis
	    	// must pass both 100 px and 2000 px/s to delete, e.g. 300 px at 2500 px/s deletes, 300
	    	// px at 1500 px/s does not.
	    	if(xDistance>swipe_Max_Distance || yDistance > swipe_Max_Distance)
	    	    	return true;

	    	velocityX = Math.abs(velocityX);
	    	velocityY = Math.abs(velocityY);

	    	if(velocityX > swipe_Min_Velocity && xDistance > swipe_Min_Distance)
	    	{
	    		isInGesture = true;
	    		deleteImage();
	    	}
	    	else if(velocityY > swipe_Min_Velocity && yDistance > swipe_Min_Distance)
	    	{
	    		isInGesture = true;
	    		deleteImage();
	    	}
	    	return true;
	    }
	    
	    @Override
		public boolean onDoubleTap(MotionEvent e) {
			float x = getTouchX(e);
			float y = getTouchY(e);
			current = getTarget(x, y, e);
			if(current != -1 && list.size() > current) {
				CanvasImageRon image = list.get(current);
				if(image.grid != null)
					image.fitGrid();
			}
			
			return true;
		}
	    
	    @Override
		public void onLongPress(MotionEvent e) {
			isInGesture = true;
	    	useImageWithConfirm();
	    }
	}
	
	/**
	 * Field initialisers run after the super constructor returns, so getContext() already gives
	 * the view's context here.
	 */
	private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    
		@Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) { return true; }
	    
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {}
		
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        if(current != -1 && list.size() > current) {
				CanvasImageRon image = list.get(current);
				
				// Multiplied cumulatively each callback, then clamped to [MIN_ZOOM, image.maxZoom].
				image.scale *= detector.getScaleFactor();
	
				// Don't let the object get too small or too large.
		        image.scale = Math.max(MIN_ZOOM, Math.min(image.scale, image.maxZoom));
		        invalidate();
	        }
	        return true;
	    }
	}
	
	private RotationGestureDetector rotationDetector = new RotationGestureDetector( this );

	@Override
	public void OnRotation(RotationGestureDetector rotationDetector) {
		if(current != -1 && list.size() > current) {
			CanvasImageRon image = list.get(current);
			float angle = rotationDetector.getAngle();
			image.rotation = mRotateStart + angle;
			invalidate();
		}
	}

	@Override
	public void OnRotationBegin(RotationGestureDetector rotationDetector) {
		if(current != -1 && list.size() > current) {
			CanvasImageRon image = list.get(current);
			mRotateStart = image.rotation;
			Log.i(TAG, "mRotateStart = " + mRotateStart);
		}
	}	
	double mRotateStart = 0;

}
