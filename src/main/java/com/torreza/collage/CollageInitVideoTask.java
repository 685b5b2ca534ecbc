/*
 * Loads a video in the background and takes up to MAX_DURATION_PROCESSED evenly spaced frames,
 * shrinking each against the frame limits and storing it in VideoProcesser.images. Each stored
 * frame publishes a fraction and a frame count, which drive a progress bar and add slider
 * thumbnails on the UI thread. onPostExecute hides the bar and attaches the slider touch listener,
 * or warns when loading failed. The activity is held weakly and checked before use.
 */
package com.torreza.collage;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torreza.R;
import com.torreza.ShareVideoTask;
import com.torreza.VideoProcesser;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CollageInitVideoTask extends AsyncTask<Uri, Float, Long> {
	
	public static final String TAG = "CollageInitVideoTask";
	
	public static int MAX_DURATION_PROCESSED = 30; // 30 seconds
	
	public static int MAX_FRAME_WIDTH = 800;
	public static int MAX_FRAME_HEIGHT = 800;
	
	public static int MAX_FRAME_WIDTH_BIG = 800;
	public static int MAX_FRAME_HEIGHT_BIG = 800;
	
	private final int MIN_FRAME_NUMBER = 10;
	private final WeakReference<Activity> context;
	
	int total = 0;
	private boolean hasShowToast = false;
	
	public CollageInitVideoTask(Activity act) {
		context = new WeakReference<Activity>(act);
	}

	@Override
	protected Long doInBackground(Uri... videos) {
		
		publishProgress( 0f );
		if(context.get() == null)
			return -1L;
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.get().getSystemService(Activity.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / 1048576L;
        Log.i(TAG, "availableMegs: " + availableMegs);

        Log.i(TAG, "mi.lowMemory: " + mi.lowMemory);
        // The limits are static, so later tasks in the same process keep the 150 px size.
        if(mi.lowMemory) {
        	MAX_FRAME_WIDTH = 150;
        	MAX_FRAME_HEIGHT = 150;
        }
		
		boolean initOK = VideoProcesser.init(context.get(), videos[0]);
		if(!initOK) {
			return -1L;
		}
		else {
			long dur = VideoProcesser.getDuration();
			VideoProcesser.duration = dur;
			if(VideoProcesser.images != null) {
				VideoProcesser.images.clear();
				// the moments screen fills images but leaves uris null
				if(VideoProcesser.uris != null)
					VideoProcesser.uris.clear();
			}
			VideoProcesser.images = new ArrayList<Bitmap>();
			VideoProcesser.uris = new ArrayList<Uri>();
			
			// Gap between frame times, in units of dur * 1000; dur 5000 gives gap 500000 and total
			// 10, while dur 60000 keeps 1000000 and total 60, capped to 30. A dur under 10 makes
			// newGap 0, so total becomes 0.
			int frameGap = 1000000;
			
			int newGap = (int) (dur / MIN_FRAME_NUMBER * 1000);
			
			if(newGap < frameGap && newGap != 0)
				frameGap = newGap;
			total = (int) (dur * 1000 / frameGap);
			
			if(total > MAX_DURATION_PROCESSED) {
				total = MAX_DURATION_PROCESSED;
			}
			
			for(int i = 0; i < total; i++) {
				if(i < MAX_DURATION_PROCESSED) {
					long t = i * frameGap;
					Bitmap bmp = VideoProcesser.mediaMetadata.getFrameAtTime(t);
					if(bmp != null) {
						Bitmap bmpResize = null;
						// Resizes along the side with the larger ratio to its limit; a 1920x1080
						// frame against 800x800 has ratios 2.4 and 1.35 and is resized by width.
						if(1.0 * bmp.getWidth() / MAX_FRAME_WIDTH  > 1.0 * bmp.getHeight() / MAX_FRAME_HEIGHT)  {
							bmpResize = ShareVideoTask.resizeByWidth(bmp, MAX_FRAME_WIDTH);
						} else
							bmpResize = ShareVideoTask.resizeByHeight(bmp, MAX_FRAME_HEIGHT);
						
						VideoProcesser.images.add(bmpResize);
						
						// recycle the raw frame to save memory
						if(bmpResize != bmp)
							bmp.recycle();
						
						// Null frames publish nothing, so the bar may stop short of 1.
						publishProgress(1.f * (i + 1) / total, (float) VideoProcesser.images.size());
					}
				}
			}
			
			System.gc();
			Log.i(TAG, "Finish preparing images for video");
			
			return dur;
		}
	}

	@Override
	protected void onProgressUpdate(Float... progress) {
		if(context == null || context.get() == null)
			return;
		HoloCircularProgressBar pb = (HoloCircularProgressBar)context.get().findViewById(R.id.collageProgressBar);
		pb.setVisibility(View.VISIBLE);
		pb.setProgress(progress[0]);
		
		// The first publish sends only 0f, so this check also keeps progress[1] from being read
		// when absent.
		if(progress[0] != 0) {
			if (VideoProcesser.duration / 1000 > MAX_DURATION_PROCESSED && !hasShowToast) {
				String strFormat = context.get().getResources().getString(R.string.video_processed_length_warning);
				String strMsg = String.format(strFormat, MAX_DURATION_PROCESSED);
				Toast.makeText(context.get(), strMsg, Toast.LENGTH_LONG).show(); 
				hasShowToast = true;
			}
			
			// Adds a thumbnail when the count reaches a multiple of total / MIN_FRAME_NUMBER;
			// total 30 gives frames 3, 6 and so on to 30.
			int gap = total / MIN_FRAME_NUMBER;
			if(gap == 0)
				gap = 1;
			// the count of frames when this progress was published, not the one of now
			int n = progress[1].intValue();
			if(n > 0 && n % gap == 0 && context != null && context.get() != null) {
				LinearLayout imagelist = (LinearLayout)context.get().findViewById(R.id.frame_slider);
				ImageView imgv = new ImageView(context.get());
				
				Bitmap bmp = VideoProcesser.images.get(n - 1);
				imgv.setImageBitmap(bmp);
				
				imgv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	                0,
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                1f);
				
				imgv.setLayoutParams(layoutParams);
				
				imagelist.addView(imgv);
			}
		}
	}

	 /** The system calls this to perform work in the UI thread and delivers
	     * the result from doInBackground() */
	@Override
	protected void onPostExecute(Long dur) {		
		if(context == null || context.get() == null)
			return;
		
		hasShowToast = false;
		
		// -1 means the activity was gone or VideoProcesser.init failed.
		if (dur == -1) {
			String strFormat = context.get().getResources().getString(R.string.video_local_only_warning);
			Toast.makeText(context.get(), strFormat, Toast.LENGTH_LONG).show();
		} else {
			HoloCircularProgressBar pb = (HoloCircularProgressBar)context.get().findViewById(R.id.collageProgressBar);
			pb.setVisibility(View.GONE);			
			// Only a positive duration makes the slider touchable.
			if (dur > 0)
				context.get().findViewById(R.id.frame_slider).setOnTouchListener(((ActivityCollage)context.get()).sliderTouchListener);
		}
	}
}
