/*
 * Downloads the image at the first given URL on a background thread, saves a JPEG copy as
 * profile.jpg in the external storage root, then shows it on the activity's screen. The activity
 * is held weakly so the task does not keep it alive, and the UI step runs only if it still exists.
 */
package com.torreza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class DownloadProfileImageTask extends AsyncTask<String, Integer, Bitmap> {

	private final WeakReference<Activity> context;

	public DownloadProfileImageTask(Activity act) {
		context = new WeakReference<Activity>(act);
	}

	// Do the long-running work in here
	protected Bitmap doInBackground(String... imagelinks) {
		Bitmap profileImage = Utils.downloadBitmap(imagelinks[0]);
		File localpath = Environment.getExternalStorageDirectory();
		// Creates the storage root if absent; the file goes straight into it, replacing any
		// earlier profile.jpg.
		localpath.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(localpath,
					"profile.jpg"));
			// Quality 100 is the highest JPEG setting; write errors are only printed, and the
			// downloaded bitmap is still returned for display.
			profileImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return profileImage;
	}

	// This is called each time you call publishProgress()
	protected void onProgressUpdate(Integer... progress) {
	}

	// This is called when doInBackground() is finished
	protected void onPostExecute(Bitmap bmp) {
		if (context != null && context.get()!=null) {
			ImageView pimage = (ImageView) context.get().findViewById(
					R.id.profileImage);
			pimage.setImageBitmap(bmp);
			pimage.setVisibility(View.VISIBLE);

			// Once the image is shown, the login button and the login spinner are hidden.
			context.get().findViewById(R.id.login_facebook)
					.setVisibility(View.GONE);
			ProgressBar pb = (ProgressBar) context.get().findViewById(
					R.id.progress_login);
			pb.setVisibility(View.GONE);
		}
	}
}
