/*
 * Builds a collage from video frames and picked photos on a CanvasRon view. onCreate wires the
 * views and starts CollageInitVideoTask with the "uri" extra; dragging along the frame slider
 * previews an entry of VideoProcesser.images, and releasing adds it to the canvas. Choosing a
 * layout inflates it into layoutContainer, collects its CanvasGridRon cells, and after the next
 * layout pass pairs cells with canvas images in order. The border slider, colour tags and pattern
 * swatches restyle layoutContainer, while screen size, colour and border live in static fields for
 * the whole process.
 */
package com.torreza.collage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mitalio.pick.CustomGalleryActivity;
import com.torreza.R;
import com.torreza.ShareVideoTask;
import com.torreza.VideoProcesser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ActivityCollage extends Activity {
	
	/* VARIABLES */
	public static final int ACTION_MULTIPLE_PICK = 456;
	
	/**
	 * Starts as white in onCreate and follows each colour picked in setBackgroundByTag; choosing a
	 * pattern swatch does not change it.
	 */
	public static int currentColor;
	
	/**
	 * Filled in onCreate and used by the slider listener to turn a touch x into a frame index; it
	 * stays 0 until onCreate has measured the display.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Border in pixels, applied as padding on layoutContainer and as margins on every grid cell;
	 * the slider sets it to progress / 3.
	 */
	public static int currentBorder = 5;
	
	String TAG = "ActivityCollage";
	
	CanvasRon canvasView = null;
	View canvasAllView = null;
	ImageView backgroundImage = null;
	ImageView framePreview = null;
	ImageView hintView = null;
	
	View layoutSelection = null;
	View backgroundSelection = null;
	
	ViewGroup layoutContainer = null;
	LayoutInflater inflater = null;
	ViewGroup backgroundPatterns = null;
	AssetManager assets = null;
	
	SeekBar borderSlider = null;
	
	public int numberOfImages = 0;
	public final int MAX_FRAMES = 9;
	
	public int imageGap = 3;
	/**
	 * Height in pixels of the URL text; the strip that getBitmap adds under the image is twice
	 * this.
	 */
	public int textsize = 25;
	
	int sdk = 0;
	
	/**
	 * Index into VideoProcesser.images last chosen by the slider, recomputed on each move and on
	 * release.
	 */
	int frameNumber = 0;
	
	/* FRAME SLIDER */
	// dragging previews the frame under the finger, releasing adds it to the canvas
	public View.OnTouchListener sliderTouchListener = new View.OnTouchListener()
	{
		// Maps x across the screen width to a frame index, e.g. 30 frames, screenWidth 600, x 300
		// gives 30*300/600 = 15. Returning true keeps the move and up events coming to this
		// listener.
		public boolean onTouch(View v, MotionEvent e)
		{
			// Any touch on the slider closes both selection panels.
			hideSelections();
			float x = e.getX();
			
			switch(e.getAction())
			{
				case MotionEvent.ACTION_UP:
				{
					framePreview.setVisibility(View.INVISIBLE);
					canvasAllView.setVisibility(View.VISIBLE);
					// The clamp keeps the index in range at the edges: x below 0 gives 0, and x =
					// 600 gives 30, which is cut to 29.
					frameNumber = Math.min(Math.max((int) (VideoProcesser.images.size() * x / screenWidth), 0), VideoProcesser.images.size() - 1);
					Bitmap b = VideoProcesser.images.get(frameNumber);
					// Canvas images are counted across all sources, so frames are refused once the
					// canvas holds MAX_FRAMES items of any kind.
					if(canvasView.list.size() < MAX_FRAMES)
					{
						hintView.setVisibility(View.GONE);
						canvasView.addImage(b, x, null, false);
					}
					else
					{
						Toast.makeText(ActivityCollage.this, "You can add no more than 9 frames", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				// While the finger moves, the full-size preview replaces the canvas; ACTION_UP
				// swaps them back.
				case MotionEvent.ACTION_MOVE:
					frameNumber = Math.min(Math.max((int) (VideoProcesser.images.size() * x / screenWidth), 0), VideoProcesser.images.size() - 1);
					framePreview.setImageBitmap(VideoProcesser.images.get(frameNumber));
					framePreview.setVisibility(View.VISIBLE);
					canvasAllView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			}
			return true;
		}
	};
	
	@Override
    public void onStart() {
        super.onStart();
        
        // The background code reads sdk to choose between setBackgroundDrawable and setBackground.
        sdk = android.os.Build.VERSION.SDK_INT;
        
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        System.gc();
        EasyTracker.getInstance(this).activityStop(this);
    }
	
	/* INITIALIZE */
	@SuppressLint("NewApi")
	public void getBackgroundPatterns()
	{
		Log.d(TAG, "getBackgroundPatterns...");
		
		assets = getAssets();
		try {
		    String[] patterns = assets.list("bg_patterns");
		    for(String p : patterns)
		    {
		    	Log.d(TAG, "pattern: " + p);
		    	InputStream patternStream = assets.open("bg_patterns/" + p);
		    	Drawable drawable = Drawable.createFromStream(patternStream, null);
		    	
		    	// The style is passed as the defStyleAttr argument of the three-argument View
		    	// constructor.
		    	View v = new View(this, null, R.style.backgroundPatternButton);
		    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Helper.dpToPx(40, getApplicationContext()), Helper.dpToPx(40, getApplicationContext()), 0);
		    	layoutParams.topMargin = Helper.dpToPx(10, getApplicationContext());
				layoutParams.leftMargin = Helper.dpToPx(10, getApplicationContext());
				layoutParams.rightMargin = Helper.dpToPx(10, getApplicationContext());
				v.setLayoutParams(layoutParams);
				
				v.setOnClickListener(backgroundPatternClickListener);
	    		
	    		if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
	    			v.setBackgroundDrawable(drawable);
	    		else
	    			v.setBackground(drawable);
	    		
	    		fixBackgroundRepeat(v);
				
				backgroundPatterns.addView(v);
				
				// The stream is closed only after the drawable has been built from it.
				patternStream.close();
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.collage);
        
        WindowManager.LayoutParams layout = getWindow ().getAttributes ();
        // Brightness of this window only, on the 0..1 scale.
        layout.screenBrightness = 0.8f;
        getWindow ().setAttributes (layout);
        
        canvasAllView = findViewById(R.id.canvasAll);
        
        framePreview = (ImageView) findViewById(R.id.frame_preview);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        hintView = (ImageView) findViewById(R.id.hint);
        
        layoutSelection = findViewById(R.id.layoutSelection);
        backgroundSelection = findViewById(R.id.backgroundSelection);
        
        currentColor = getResources().getColor(R.color.white);
        
        canvasView = (CanvasRon) findViewById(R.id.canvas);
        canvasView.setVisibility(View.VISIBLE);
        canvasView.setActivity(this);
        
        inflater = getLayoutInflater();
        layoutContainer = (ViewGroup) findViewById(R.id.layout_container);
        
        fixBackgroundRepeat(layoutContainer);
        
        backgroundPatterns = (ViewGroup) findViewById(R.id.backgroundPatterns);
		
		getBackgroundPatterns();
        
        hideSelections();
        
        Uri uri = (Uri) getIntent().getParcelableExtra("uri");
        
        new CollageInitVideoTask(this).execute(uri);
        
        borderSlider = (SeekBar) findViewById(R.id.border_slider);
        borderSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// Images are refitted once, when the drag ends, not on every progress step.
			public void onStopTrackingTouch(SeekBar seekBar) {
				// fit grids to image
				fitExistingGrids();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Integer division: progress 30 gives a 10 px border, and progress 0 to 2 gives 0.
				setBorderWidth(progress / 3);
			}
        	
        });
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Display.getSize needs API 13; older devices use getWidth and getHeight.
		if(android.os.Build.VERSION.SDK_INT >= 13)
		{
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		else
		{
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		
		Log.i(TAG, "screenWidth = " + screenWidth + " || screenHeight = " + screenHeight);
		
		// Create directories
		File localpath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name_torreza));
		// Temp folder under DCIM in a folder named after the app; mkdirs also creates the parent
		// folders.
		File tempDir = new File(localpath, "temp");
		if(!tempDir.exists()) { tempDir.mkdirs(); }
		
		// Create .nomedia to hide files from other apps
		File nomedia = new File(tempDir, ".nomedia");
		if(!nomedia.exists())
		{
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Remove old temp files
		File[] oldTempFiles = tempDir.listFiles(new FilenameFilter(){
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg");
            }});
		
		if(oldTempFiles != null && oldTempFiles.length > 0)
		{
			for(File f : oldTempFiles)
			{
				f.delete();
			}
		}
	}
	
	/* BORDER WIDTH */
	public void setBorderWidth(int w)
	{
		currentBorder = w;
		layoutContainer.setPadding(currentBorder, currentBorder, currentBorder, currentBorder);
		if(canvasView.grids != null)
		{
			for(CanvasGridRon grid : canvasView.grids)
			{
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) grid.getLayoutParams();
		    	p.setMargins(currentBorder, currentBorder, currentBorder, currentBorder);
				grid.setLayoutParams(p);
	    	}
		}
	}
	
	/* BACKGROUND PATTERNS */
	public static void fixBackgroundRepeat(View view) 
	{
        Drawable bg = view.getBackground();

        if (bg != null) 
        {
            if (bg instanceof BitmapDrawable) 
            {
                BitmapDrawable bmp = (BitmapDrawable) bg;

                // Without mutate, the tile mode change would reach other drawables built from the
                // same constant state.
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }	
	/**
	 * Hands the swatch's own Drawable object to layoutContainer, then applies tiling to it.
	 */
	private View.OnClickListener backgroundPatternClickListener = new View.OnClickListener(){
		@SuppressLint("NewApi") // false positive (due to compatibility)
		public void onClick(View v) {
			if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN)
				layoutContainer.setBackgroundDrawable(v.getBackground());
			else
				layoutContainer.setBackground(v.getBackground());
			
			fixBackgroundRepeat(layoutContainer);
		}
		
    };
	
	// BACKGROUNDS
	public void setBackgroundByTag(View v)
	{
		String tag = (String) v.getTag();
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
					.createEvent("ui_action",
							 "set_background",
					     	 tag,
					     	 null)
					     	 .build()
					);
		
		Resources r = getResources();
		if(tag.equals("white"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.white));
			currentColor = r.getColor(R.color.white);
		}
		else if(tag.equals("LightGrey"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.LightGrey));
			currentColor = r.getColor(R.color.LightGrey);
		}
		else if(tag.equals("DarkGray"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.DarkGray));
			currentColor = r.getColor(R.color.DarkGray);
		}
		else if(tag.equals("black"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.black));
			currentColor = r.getColor(R.color.black);
		}
		else if(tag.equals("win8_magenta"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_magenta));
			currentColor = r.getColor(R.color.win8_magenta);
		}
		else if(tag.equals("win8_purple"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_purple));
			currentColor = r.getColor(R.color.win8_purple);
		}
		else if(tag.equals("win8_teal"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_teal));
			currentColor = r.getColor(R.color.win8_teal);
		}
		else if(tag.equals("win8_lime"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_lime));
			currentColor = r.getColor(R.color.win8_lime);
		}
		else if(tag.equals("win8_brown"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_brown));
			currentColor = r.getColor(R.color.win8_brown);
		}
		else if(tag.equals("win8_pink"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_pink));
			currentColor = r.getColor(R.color.win8_pink);
		}
		else if(tag.equals("win8_orange"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_orange));
			currentColor = r.getColor(R.color.win8_orange);
		}
		else if(tag.equals("win8_blue"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_blue));
			currentColor = r.getColor(R.color.win8_blue);
		}
		else if(tag.equals("win8_red"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_red));
			currentColor = r.getColor(R.color.win8_red);
		}
		else if(tag.equals("win8_green"))
		{
			layoutContainer.setBackgroundColor(r.getColor(R.color.win8_green));
			currentColor = r.getColor(R.color.win8_green);
		}
	}
	
	/* LAYOUTS */
	public void setLayoutByTag(View v)
	{
		String tag = (String) v.getTag();
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
					.createEvent("ui_action",
							 "set_layout",
					     	 tag,
					     	 null)
					     	 .build()
					);
		
		if(tag.equals("null"))
		{
			// reset to default cell
			setLayout(0);
		}
		else
		{
				
			int rid = getResources().getIdentifier(tag.replace("res/layout/", "").replace(".xml", ""), "layout", getPackageName());
			setLayout(rid);
		}
	}
	/**
	 * Steps run in order: drop the old views, unlink every image from its old cell, reset the grid
	 * list, collect the cells of the new hierarchy and apply the border. Images are fitted only
	 * after a layout pass, because new cells have no size before that.
	 */
	private void setLayout(int rid)
	{
		// remove old grids
		layoutContainer.removeAllViews();
		
		// add new grids
		if(rid != 0)
		{
			ViewGroup layout = (ViewGroup) inflater.inflate(rid, null);
			layoutContainer.addView(layout);
		}
		// remove image references
		for(CanvasImageRon image : canvasView.list)
		{
			// Without this, images would keep pointing at cells that were just removed from the
			// view tree.
			image.grid = null;
		}
		// create new grids array
		if(canvasView.grids != null)
		{
			// The list object is reused when it exists; a new one is created on the first call.
			canvasView.grids.clear();
			System.gc(); // free up ram
		}
		else
		{
			canvasView.grids = new ArrayList<CanvasGridRon>();
		}
		
		// populate grids array from layout
		updateGrids(layoutContainer);
		
		// update border
		setBorderWidth(currentBorder);
		
		// WAIT for width, height, and left, right, top, bottom coordinates of newly added views.
		// UPDATE images with newly added views.
		ViewTreeObserver vto = layoutContainer.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			public void onGlobalLayout() { 
				
				// The listener removes itself, so each setLayout call fits images only once.
				layoutContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// update canvas
				fitNewGrids();
			} 
		});
		
		canvasView.invalidate();
	}
	
	// GRIDS
	public void updateGrids(ViewGroup ll)
	{
		int childCount = ll.getChildCount();
		for(int i=0; i<childCount; i++){
		    View v = ll.getChildAt(i);
		    
		    if(v != null)
			{
				if(v instanceof ViewGroup)
		        {
		            updateGrids((ViewGroup) v);
		        }
		        if(v instanceof CanvasGridRon)
				{
		        	canvasView.grids.add((CanvasGridRon) v);
				}
			}
		}
	}
	
	int currentGrid = 0;
	int currentImage = 0;
	
	/**
	 * Pairs cell i with image i until either list runs out. With 4 cells and 6 images, images 0 to
	 * 3 are linked both ways and fitted, and images 4 and 5 keep grid null. Nothing happens when
	 * either list is empty.
	 */
	public void fitNewGrids()
	{
		if(canvasView.grids != null && canvasView.grids.size() > 0 && canvasView.list != null && canvasView.list.size() > 0)
		{
			
			currentGrid = 0;
			currentImage = 0;
			
			while(currentGrid < canvasView.grids.size() && currentImage < canvasView.list.size())
			{
				// USE CURRENT IMAGE ON NEW GRID CELL
				canvasView.grids.get(currentGrid).image = canvasView.list.get(currentImage);
				canvasView.list.get(currentImage).grid = canvasView.grids.get(currentGrid);
				canvasView.list.get(currentImage).fitGrid();
				canvasView.grids.get(currentGrid).invalidate();
				currentGrid++;
				currentImage++;
			}
			
			canvasView.invalidate();
		}
	}
	
	/**
	 * After a border change each image refits itself to its current cell; fitGrid is called on
	 * every image, including those with no cell.
	 */
	public void fitExistingGrids()
	{
		if(canvasView.list != null && canvasView.list.size() > 0)
		{
			currentImage = 0;
			for(CanvasImageRon image : canvasView.list)
			{
				image.fitGrid();
			}
		}
	}
	
	/**
	 * Forces a layout at the view's current bounds, then draws it into an RGB_565 bitmap, which
	 * has no alpha. With drawUrl the bitmap is 2*textsize taller, e.g. 50 px for textsize 25, and
	 * the app URL goes in that bottom strip.
	 */
	public Bitmap getBitmap(View v, boolean drawUrl)
	{
	    v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	    
	    Bitmap b = null;
	    if(drawUrl)
	    	b = Bitmap.createBitmap(v.getWidth(), v.getHeight() + (textsize * 2), Bitmap.Config.RGB_565);
	    else
	    	b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
	    
	    Canvas c = new Canvas(b);
	    v.draw(c);
	    
	    if(drawUrl)
	    {
		    String text = getResources().getString(R.string.app_url);
		    Paint paint = new Paint ();
		    paint.setStyle(Paint.Style.FILL_AND_STROKE);
		    paint.setColor(getResources().getColor(R.color.white));
		    paint.setTextSize(textsize);
		    
		    float textWidth = paint.measureText(text);
		
		    // The paint is still white, so this fills the whole strip under the drawn view.
		    c.drawRect(0.0f, c.getHeight() - (textsize * 2), c.getWidth(), c.getHeight(), paint);
		    
		    paint.setColor(Color.BLACK);
		    // Centred horizontally, with the baseline textsize above the bottom edge, e.g. 25 px
		    // into a 50 px strip.
		    c.drawText(text, c.getWidth() / 2 - textWidth / 2, c.getHeight() - (textsize), paint);
	    }
	    
	    return b;
	}
	
	/* SUITABLE LAYOUTS */
	public void showSuitableLayouts(ViewGroup ll)
	{
		if(canvasView.list != null)
		{
			numberOfImages = canvasView.list.size();
			
			int childCount = ll.getChildCount();
			for(int i=0; i<childCount; i++){
			    View v = ll.getChildAt(i);
			    
			    if(v != null)
		    	{
			    	if(v instanceof ViewGroup)
			        {
			    		showSuitableLayouts((ViewGroup) v);
			        }
			        if(v instanceof ImageView)
			        {
			        	String tag = (String) ((ImageView)v).getTag();
			        	if(tag != null)
			        	{
				        	if(!tag.equals("null"))
				        	{
				        		int images = (tag.split("_", -1).length -1);
				        		if(images < numberOfImages)
				        		{
				        			v.setVisibility(View.GONE);
				        		}
				        		else
				        			v.setVisibility(View.VISIBLE);
				        	}
				        	else
				        		v.setVisibility(View.VISIBLE);
			        	}
			        }
		    	}
			}
		}
	}
	
	/**
	 * Hiding the layout panel first means at most one panel is open at a time.
	 */
	public void onShowBackgroundSelectionClick(View v)
	{
		layoutSelection.setVisibility(View.GONE);
		if(backgroundSelection.getVisibility() == View.VISIBLE)
		{
			backgroundSelection.setVisibility(View.GONE);
		}
		else
		{
			backgroundSelection.setVisibility(View.VISIBLE);
		}
	}
	
	public void onShowLayoutSelectionClick(View v)
	{
		backgroundSelection.setVisibility(View.GONE);
		if(layoutSelection.getVisibility() == View.VISIBLE)
		{
			layoutSelection.setVisibility(View.GONE);
		}
		else
		{
			// Visibility is recomputed just before showing, so it matches the current image count.
			showSuitableLayouts((ViewGroup)layoutSelection);
			layoutSelection.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSelections()
	{
		layoutSelection.setVisibility(View.GONE);
		backgroundSelection.setVisibility(View.GONE);
	}
	
	/* CREATE BITMAP */
	public void onShareClick(View v)
	{
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
					.createEvent("ui_action",
							 "button_press",
					     	 "to_share",
					     	 null)
					     	 .build()
					);
		
		new ShareImageTask(this).execute();
    }
	
	public void onBroomClick(View v)
	{
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
					.createEvent("ui_action",
							 "button_press",
					     	 "clear_all",
					     	 null)
					     	 .build()
					);
		
		// The dialog appears only when the canvas has images. Confirming unlinks each image from
		// its cell in both directions and redraws that cell before the list is emptied.
		if(canvasView.list != null && canvasView.list.size() != 0)
		{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getResources().getString(R.string.clear_all_title))
			.setMessage(getResources().getString(R.string.clear_all_msg))
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) {
			    	
			    	for(int i=0; i<canvasView.list.size(); i++)
					{
						CanvasImageRon image = canvasView.list.get(i);
						if(image.grid != null)
						{
							image.grid.image = null; // remove ref to image
							image.grid.invalidate(); // redraw grid
							image.grid = null; // remove ref to grid
						}
					}
					canvasView.list.clear();
					canvasView.invalidate();

			    }
			}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
		}	
	}

	public void onHelpClick(View v)
	{
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
					.createEvent("ui_action",
							 "button_press",
					     	 "help",
					     	 null)
					     	 .build()
					);
		
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(getResources().getString(R.string.help_title))
		.setMessage(getResources().getString(R.string.help_msg))
		.setPositiveButton("OK", null).show();
	}
	
	public void onAddPhotosClick(View v)
	{
		Intent i = new Intent(this, CustomGalleryActivity.class);
		startActivityForResult(i, ACTION_MULTIPLE_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or other results are ignored.
		if(requestCode == ACTION_MULTIPLE_PICK && resultCode == Activity.RESULT_OK){
			
			// hide hint
			hintView.setVisibility(View.GONE);
			// get images
			String[] all_path = data.getStringArrayExtra("all_path");

			for (String string : all_path) {
				Log.i(TAG, "onActivityResult: " + string);
				try {
					FileInputStream in = new FileInputStream(new File(string));
					Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					Bitmap resized;
					// The larger of width/MAX_FRAME_WIDTH and height/MAX_FRAME_HEIGHT picks the
					// limiting side. With equal limits, a landscape picture is resized by width.
					if (((((double) bmp.getWidth()) / CollageInitVideoTask.MAX_FRAME_WIDTH) > (((double) bmp.getHeight()) / CollageInitVideoTask.MAX_FRAME_HEIGHT))) {
						resized = ShareVideoTask.resizeByWidth(bmp, CollageInitVideoTask.MAX_FRAME_WIDTH);
					} else {
						resized = ShareVideoTask.resizeByHeight(bmp, CollageInitVideoTask.MAX_FRAME_HEIGHT);
					}
					canvasView.addImage(resized, 0, null, true);
					// The resize may hand back the same object, so the original is recycled only
					// when a new bitmap was made.
					if (resized != bmp) {
						bmp.recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
