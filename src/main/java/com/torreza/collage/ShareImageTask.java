/*
 * Turns the collage view into two saved images off the UI thread and opens ShareActivity with both
 * uris. The canvas is rendered once with the logo and once without, each saved through
 * Helper.saveImage and recycled right after. A progress spinner is shown through publishProgress
 * at the start and hidden in onPostExecute. The activity is held weakly and checked once before
 * the work starts.
 */
package com.torreza.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.torreza.R;

import java.lang.ref.WeakReference;

public class ShareImageTask extends AsyncTask<Void, Float, Void> {
	
	  public static final String TAG = "ShareImageTask";
	  /**
	   * Weak so a pending task does not keep a closed collage screen in memory.
	   */
	  private final WeakReference<ActivityCollage> context;

	  public ShareImageTask(ActivityCollage act){
		    this.context = new WeakReference<ActivityCollage>(act);
	  }
	  
	  @Override
	  protected Void doInBackground(Void... x) {
		  	// Triggers onProgressUpdate on the UI thread, showing the spinner before the slow
		  	// rendering begins.
		  	this.publishProgress(0f);
		    if(context.get() != null) {
		    	// with logo bitmap
		    	Bitmap bitmap = context.get().getBitmap(context.get().findViewById(R.id.canvasAll), true);
				// The "-0" and "-1" suffixes keep the two saved files apart.
				Uri uri = Helper.saveImage(context.get(), bitmap, true, "-0");
				bitmap.recycle();
				// simple bitmap
				Bitmap bitmapNoUrl = context.get().getBitmap(context.get().findViewById(R.id.canvasAll), false);
				Uri uriNoUrl = Helper.saveImage(context.get(), bitmapNoUrl, true, "-1");
				bitmapNoUrl.recycle();
				// Extra keys "uri" and "uriNoUrl" are the ones ShareActivity.onCreate reads.
				Intent intent = new Intent(context.get(), ShareActivity.class);
				intent.putExtra("uri", uri);
				intent.putExtra("uriNoUrl", uriNoUrl);
				context.get().startActivity(intent); 
		        context.get().overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);			
		    }
		    return null;
	  }
	    
	  @Override 
	  protected void onProgressUpdate(Float... x) {
		  if(context != null && context.get() != null)
          ((ProgressBar) context.get().findViewById(R.id.onSharing)).setVisibility(View.VISIBLE);
	  }
	    
	  @Override
	  protected void onPostExecute(Void result) {
		  if(context != null && context.get() != null)
			  ((ProgressBar) context.get().findViewById(R.id.onSharing)).setVisibility(View.GONE);
	  }

}
