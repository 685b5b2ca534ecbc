/*
 * Fetches the middle frame of the video off the UI thread, keeps it in VideoProcesser.thumbnail
 * and shows it in the activity's preview view; VideoProcesser.init and getDuration must have run
 * first.
 */
package com.torreza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PreviewVideoTask extends AsyncTask<String, Integer, Bitmap> {

    private final WeakReference<Activity> context;

    public PreviewVideoTask(Activity act) {
	this.context = new WeakReference<Activity>(act);
    }

    protected Bitmap doInBackground(String... videos) {
	// Duration is in milliseconds and getFrameAtTime takes microseconds, so a 9000 ms video asks
	// for 4500000, its midpoint.
	Bitmap bmp = VideoProcesser.mediaMetadata.getFrameAtTime(VideoProcesser.duration / 2 * 1000);
	VideoProcesser.thumbnail = bmp;
	return bmp;
    }

    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
	if (this.context == null || this.context.get() == null) {
	    return;
	}
	ImageView img = (ImageView) this.context.get().findViewById(R.id.video_preview);
	img.setAdjustViewBounds(true);
	img.setImageBitmap(bmp);
    }

}
