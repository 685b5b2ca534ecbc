package com.torreza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Computes frame picks for the requested count in the background, then installs a new pager list
 * adapter on the UI thread. The adapter replaces the shared picks, so it is built there too.
 */
public class PagerVideoTask extends AsyncTask<Integer, Integer, Integer[]> {
	private final WeakReference<Activity> context;    
	public ArrayList<Bitmap> images=null;
	
	public PagerVideoTask(Activity act, ArrayList<Bitmap> imgs){
		context = new WeakReference<Activity>(act);
		this.images=imgs;
	}
	
    // Do the long-running work in here
	protected Integer[] doInBackground(Integer... filter) {
		// Shows the selection spinner before the picks are computed.
		publishProgress(0);
		
		//delay the doInBackground() method
		try {
		    Thread.sleep(500);
		} catch(InterruptedException ex) {
		}
		
		Integer[] pks;
		// When the requested count is at least the video length in seconds, frames are spread
		// evenly. Otherwise they come from clustering.
		if (filter[0]>=VideoProcesser.duration/1000){
			pks=VideoProcesser.uniformImages(filter[0]);
		}else{
			pks=VideoProcesser.clusterImages(filter[0]);
		}
		
		return pks;
    }
                     
    // This is called each time you call publishProgress()
    protected void onProgressUpdate(Integer... progress) {
    	if (context.get()!=null)
    	((ProgressBar)context.get().findViewById(R.id.progress_newSelection)).setVisibility(View.VISIBLE);
    }

    // This is called when doInBackground() is finished
    protected void onPostExecute(Integer[] pks) {
    	if (context!=null && context.get()!=null){
			PagerListAdaptor adaptor = new PagerListAdaptor (context.get(),R.layout.viewpager_listitem, pks);
			adaptor.setData(this.images);		
	    	((ProgressBar)context.get().findViewById(R.id.progress_newSelection)).setVisibility(View.GONE);
	    	
	    	ListView pager_list = (ListView) context.get().findViewById(R.id.pager_list);
			pager_list.setAdapter(adaptor);
    	}
    }

 }
