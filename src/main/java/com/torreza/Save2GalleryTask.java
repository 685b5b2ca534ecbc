package com.torreza;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

public class Save2GalleryTask extends AsyncTask<Void, Integer, Boolean> {

    private final WeakReference<Activity> context;

    public Save2GalleryTask(Activity act) {
	this.context = new WeakReference<Activity>(act);
    }

    /**
     * This does work only when the save-to-gallery setting is on. It writes VideoProcesser.result,
     * so ShareVideoTask must have produced it first. It returns false when the file could not be
     * written.
     */
    protected Boolean doInBackground(Void... params) {
	if (this.context.get() == null) {
	    return false;
	}
	SharedPreferences settings = this.context.get().getSharedPreferences(MenuActivity.SETTING, 0);
	if (MenuActivity.getSave2Gallery(settings)) {
	    Log.i("save2gallery", "start");
	    // The value is ignored; publishing just moves the buttons into the saving state on the UI
	    // thread.
	    publishProgress(0);
	    Activity act = this.context.get();
	    File localpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    // The result is ignored: an already existing Pictures directory is fine.
	    localpath.mkdirs();

	    try {
		// The millisecond timestamp in the name keeps repeated saves from overwriting each other.
		File file = new File(localpath, "Momentz-" + new Date().getTime() + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		VideoProcesser.result.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();

		// Tell the media scanner about the new file so that it is
		// immediately available to the user.
		MediaScannerConnection.scanFile(act, new String[] { file.getPath() }, null, null);

	    } catch (FileNotFoundException e) {
		e.printStackTrace();
		return false;
	    } catch (IOException e) {
		e.printStackTrace();
		return false;
	    }
	}

	return true;
    }

    /**
     * The savego, savegoing and savedone views work as one three-state switch, with exactly one
     * visible at a time. A failed save goes back to savego.
     */
    protected void onProgressUpdate(Integer... progress) {
	if (this.context.get() == null) {
	    return;
	}
	Activity act = this.context.get();
	act.findViewById(R.id.savego).setVisibility(View.GONE);
	act.findViewById(R.id.savegoing).setVisibility(View.VISIBLE);
	act.findViewById(R.id.savedone).setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(Boolean saved) {
	if (this.context == null || this.context.get() == null) {
	    return;
	}
	Activity act = this.context.get();
	act.findViewById(R.id.savego).setVisibility(saved ? View.GONE : View.VISIBLE);
	act.findViewById(R.id.savegoing).setVisibility(View.GONE);
	act.findViewById(R.id.savedone).setVisibility(saved ? View.VISIBLE : View.GONE);
    }

}
