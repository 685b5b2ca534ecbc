/*
 * Samples frames from a chosen video in the background and fills VideoProcesser's parallel lists
 * of frame bitmaps and colour histograms. VideoProcesser.init must succeed first, because the
 * duration and frame reads use the state it sets. Progress drives a determinate bar. When sampling
 * ends, the task hides the bar and starts Main's selection for the configured frame count. The
 * video file is deleted afterwards unless the keep-video setting is on.
 */
package com.torreza;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InitVideoTask extends AsyncTask<Uri, Integer, Long> {
	/**
	 * In seconds; frames past this point in a longer video are not sampled.
	 */
	private final long MAX_DURATION_PROCESSED=60;
	public final int FRAME_WIDTH=600;
	/**
	 * Makes the long-video toast appear once per run; it is reset in onPostExecute.
	 */
	private boolean hasShowToast=false;
	
	private final WeakReference<Activity> context;

	public InitVideoTask(Activity act) {
		context = new WeakReference<Activity>(act);
	}

	// Do the long-running work in here
	protected Long doInBackground(Uri... videos) {
		Log.i("InitVideoTask", "Start preparing images ");
		
		boolean initOK=VideoProcesser.init(context.get(), videos[0]);
		if (!initOK){
			// -1 marks a failed init; onPostExecute turns it into a toast instead of a selection.
			return -1L;
		}
		
		long dur = VideoProcesser.getDuration();
		VideoProcesser.duration=dur;
		
		Main.collects+="video duration: "+dur+"\n";
		
		if (VideoProcesser.images != null) {
			VideoProcesser.images.clear();
			VideoProcesser.hists.clear();
		}

		VideoProcesser.images = new ArrayList<Bitmap>();
		VideoProcesser.hists = new ArrayList<int[]>();
		
		// sample ten frames over the video; the gap is in microseconds
		int newGap = (int) (dur / 10 * 1000);
		
		// The duration is in milliseconds and t in microseconds: a 25,400 ms video gets a
		// 2,540,000 µs gap, a 25,000,000 µs bound and ten frames, while a 120,000 ms video stops
		// at 60 s after five frames.
		for (long t = 0; t < VideoProcesser.duration / 1000 * 1000000
				&& t < MAX_DURATION_PROCESSED * 1000000; t += newGap) {

			Bitmap bmp=VideoProcesser.mediaMetadata.getFrameAtTime(t);
			bmp = ShareVideoTask.resizeByWidth(bmp, FRAME_WIDTH);
									
			// The bitmap and its histogram are added together, so index i in both lists refers to
			// the same frame.
			VideoProcesser.images.add(bmp);
			VideoProcesser.hists.add(VideoProcesser.getColorHistogramFromImage(bmp));
			
			// Turns t into milliseconds and then into a percentage of the duration; e.g. 48 s of a
			// 120,000 ms video gives 40.
			publishProgress((int) ((t / 1000) * 100 / VideoProcesser.duration));
		}
		Log.i("InitVideoTask",
				"Finish preparing images for video: "+
						((Main)context.get()).getRealPathFromURI(VideoProcesser.uri));
		
		SharedPreferences settings=context.get().getSharedPreferences(MenuActivity.SETTING, 0);
		if (!MenuActivity.getKeepVideo(settings)){
			// delete the captured video and let the media scanner refresh
			String filePath=((Main)context.get()).getRealPathFromURI(VideoProcesser.uri); 
			File file=new File(filePath);
			file.delete();
			
			// Scans the deleted path so that the media store drops its entry.
			MediaScannerConnection.scanFile(context.get(), new String[] { filePath }, null, null);
		}
		return dur;
	}

	// This is called each time you call publishProgress()
	protected void onProgressUpdate(Integer... progress) {
		if (context.get()==null)
			return;
		ProgressBar pb=((ProgressBar)context.get().findViewById(R.id.progress_video_init));
		pb.setIndeterminate(false);
		pb.setVisibility(View.VISIBLE);
		pb.setProgress(progress[0]);
		if (VideoProcesser.duration/1000>MAX_DURATION_PROCESSED && !hasShowToast){
			Toast.makeText(context.get(), "Only the first "+MAX_DURATION_PROCESSED+" seconds will be processed",Toast.LENGTH_LONG).show();
			hasShowToast=true;
		}
	}

	// This is called when doInBackground() is finished
	protected void onPostExecute(Long dur) {
		if (context != null && context.get()!=null) {
			hasShowToast=false;
			if (dur==-1){
				Toast.makeText(context.get(), "Only local videos are supported.",Toast.LENGTH_LONG).show();
				return;
			}
			
			ProgressBar pb=((ProgressBar)context.get().findViewById(R.id.progress_video_init));
			pb.setVisibility(View.GONE);
			
			((Main) context.get()).buttonClick(null);
			SharedPreferences settings = context.get().getSharedPreferences(MenuActivity.SETTING, 0);
			
			// Looks up the view id named p plus the frame count, e.g. p4 with the default of four;
			// getIdentifier yields 0 when no such id exists.
			int resId=context.get().getResources().getIdentifier("p"+MenuActivity.getNumberOfMomentz(settings), "id", context.get().getPackageName());
			((Main)context.get()).filterButtonClick(context.get().findViewById(resId));
		}
	}
}
