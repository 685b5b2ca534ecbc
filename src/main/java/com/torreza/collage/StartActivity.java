/*
 * Runs the home screen: it animates in three panels, counts videos in the media store through a
 * CursorLoader and offers recording or picking a video. Both paths end in startVideoProcessing,
 * which opens ActivityCollage with the video uri. Recording writes to a timestamped file whose uri
 * is kept in videoUri and in saved instance state, because the result arrives after the camera
 * screen. On return that file is scanned into the media store and its new uri is processed.
 * Analytics tracking starts and stops with onStart and onStop.
 */
package com.torreza.collage;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.torreza.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
	static final String TAG = "StartActivity";
    /**
     * Request codes that onActivityResult uses to tell camera results from picker results.
     */
    static final int CAPTURE_VIDEO = 908;
    static final int PICK_VIDEO = 909;
    /**
     * onCreateLoader builds a cursor only for this id and returns null for any other.
     */
    private static final int LOADER_ID = 1234;

    public TextView videoNumberView = null;
    public Uri videoUri = null;
    

	@Override
	public void onStart() {
		super.onStart();
		// Get an Analytics tracker to report app starts & uncaught exceptions etc.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		System.gc();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// The camera's output file, kept while this screen may be recreated behind the camera.
		if(savedInstanceState != null)
			videoUri = savedInstanceState.getParcelable("videoUri");

		Animation ani = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
		ani.setInterpolator(this, android.R.interpolator.decelerate_quad);
		findViewById(R.id.home_top).setAnimation(ani);
		
		Animation ani2 = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		// Offsets of 0, 200 and 300 ms stagger the three panels' entry.
		ani2.setStartOffset(200);
		ani2.setInterpolator(this, android.R.interpolator.decelerate_quad);
		findViewById(R.id.home_gallery).setAnimation(ani2);
	
		Animation ani3 = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		ani3.setStartOffset(300);
		ani3.setInterpolator(this, android.R.interpolator.decelerate_quad);
		findViewById(R.id.home_capture).setAnimation(ani3);
		
		videoNumberView = (TextView) findViewById(R.id.video_number);
		// initLoader reuses an existing loader across recreation and reports results to this
		// activity's callbacks.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("videoUri", videoUri);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Applies the exit animation for the returning camera or picker screen.
		overridePendingTransition(0, R.anim.push_up_out);
		
		Uri uri = null;
		
		if(requestCode == PICK_VIDEO) {
			if(resultCode == Activity.RESULT_OK) {
				uri = data.getData();
				if(uri != null) {
					Log.i(TAG, "video uri = " + uri.getPath());
					startVideoProcessing(uri);	
				}
			}
		}

		if(requestCode == CAPTURE_VIDEO) {
			// Scan the recorded video so it gets a media store uri before processing
			if(resultCode == Activity.RESULT_OK && videoUri != null) {
				uri = videoUri;
				if(uri != null) {
					Log.i(TAG, "video uri = " + uri.getPath());
					MediaScannerConnection.scanFile(
							this, new String[] { uri.getPath() }, null, new MediaScannerConnection.MediaScannerConnectionClient() {
						@Override
						public void onMediaScannerConnected() { }
								
						@Override
						public void onScanCompleted(String path, Uri uri) {
							if(uri != null) {
								startVideoProcessing(uri);			
							}
						}
					});
				}
			}
		}
	}
	
	public void startVideoProcessing(Uri uri) {
		Intent intent = new Intent(this, ActivityCollage.class);
		intent.putExtra("uri", uri);
		startActivity(intent); 
        overridePendingTransition(R.anim.fragment_slide_left_enter, 0);		
	}
	
	/**
	 * Returns DCIM/<app_name_torreza>/VID_yyyyMMdd_HHmmss.mp4, or null after a toast when the
	 * folder cannot be created. Two captures in the same second get the same name.
	 */
	private File getOutputMediaFile() {
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name_torreza));
	    // mkdirs can fail silently, so existence is checked again to detect that case.
	    if(!mediaStorageDir.exists()) mediaStorageDir.mkdirs();
	    if(!mediaStorageDir.exists()) {
	        Toast.makeText(this, "Something wrong with the storage?", Toast.LENGTH_LONG).show();
			return null;
	    }
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
	    return mediaFile;
	}
	
	public void captureVideoButtonClick(View view) {
		// Send event to analytics
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "video_capture", null).build());
		
  	    // Devices without a camera get a toast and no intent is sent.
  	    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
  	        Toast.makeText(this, "This feature is not currently available on this device", Toast.LENGTH_LONG).show();
  	    else if(isExternalStorageAvailable()) {					
			Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			File mediaFile = getOutputMediaFile();
			// A null file means the folder could not be created; the toast was already shown.
			if(mediaFile == null) return;
			videoUri = Uri.fromFile(mediaFile);
			takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
		    startActivityForResult(takeVideoIntent, CAPTURE_VIDEO);
	  	    overridePendingTransition(R.anim.push_down_in, 0);
	    } else {
            Toast.makeText(this, "No external storage available", Toast.LENGTH_SHORT).show();
	    }
	}
	
	public void chooseVideoButtonClick(View view) {
		// Send event to analytics
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "video_select", null).build());

		Intent intent = new Intent();
		intent.setType("video/*");
		// Asks the picker for items already on the device.
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.setAction(Intent.ACTION_PICK);
	    startActivityForResult(intent, PICK_VIDEO); 
  	    overridePendingTransition(R.anim.push_down_in, 0);
	}
	
    public static boolean isExternalStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
	
    @Override
    public void onBackPressed() {
    	finish();
    }
    
	public void onSettingsClick(View v) {
		// Send event to analytics
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "settings", null).build());
		
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, 0);
	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		if(id == LOADER_ID) {
	        // Only the count of rows is used, so a single column is enough.
	        String[] projection = { MediaStore.Video.Media.DATA };
	        cursorLoader = new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
	        		projection, null, null, "datetaken desc");
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// With a null or empty cursor the count view keeps its layout visibility; for 5 rows the
		// resource format gets 5.
		if(cursor != null && cursor.getCount() > 0) {
			String strFormat = getResources().getString(R.string.videos_recorded);
			String strMsg = String.format(strFormat, cursor.getCount());
			videoNumberView.setText(strMsg);
			videoNumberView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// nothing for the time being
	}	
	
}
