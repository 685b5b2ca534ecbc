package com.torreza;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.torreza.collage.BaseActivity;

/**
 * The moments screen: a video is chosen and sampled, then the picks for a count are shown one
 * pager row each, and a share button joins them into one image.
 */
public class Main extends Activity {
	static final int PICK_VIDEO = 909;

	/**
	 * What the user did in this session, sent to StatTask.url_statistics on share.
	 */
	public static String collects = "";
	public static GraphUser fbuser = null;
	public static GPSTracker gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		gps = new GPSTracker(this);
	}

	public String getRealPathFromURI(Uri contentURI) {
		return BaseActivity.getRealPathFromURI(this, contentURI);
	}

	public void chooseVideoClick(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(intent, PICK_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// Both run on the serial executor, so the preview reads what InitVideoTask has set.
			new InitVideoTask(this).execute(data.getData());
			new PreviewVideoTask(this).execute();
		}
	}

	/**
	 * Switches between the video step and the moments step.
	 */
	public void buttonClick(View view) {
		View video = findViewById(R.id.step_video);
		boolean toMoments = video.getVisibility() == View.VISIBLE;
		video.setVisibility(toMoments ? View.GONE : View.VISIBLE);
		findViewById(R.id.step_moments).setVisibility(toMoments ? View.VISIBLE : View.GONE);
	}

	/**
	 * Buttons p1 to p6 carry their count as their tag.
	 */
	public void filterButtonClick(View view) {
		int count = Integer.parseInt((String) view.getTag());
		collects += "moments: " + count + "\n";
		new PagerVideoTask(this, VideoProcesser.images).execute(count);
	}

	/**
	 * The share buttons carry a ShareVideoTask style as their tag: "1col", "2col" or "3col".
	 */
	public void shareClick(View view) {
		collects += "share: " + view.getTag() + "\n";
		new ShareVideoTask((String) view.getTag()).execute();
		new Save2GalleryTask(this).execute();
		new StatTask().execute(StatTask.url_statistics, collects);
	}

	public void settingsClick(View view) {
		startActivity(new Intent(this, MenuActivity.class));
		overridePendingTransition(R.anim.push_up_in, 0);
	}

	public void loginClick(View view) {
		if (!Utils.isNetworkConnected(this)) {
			return;
		}
		fbuser = Session.signIn(this);
		if (fbuser == null) {
			return;
		}
		findViewById(R.id.progress_login).setVisibility(View.VISIBLE);
		new StatTask().execute(StatTask.url_accounts, fbuser.asMap().toString());
		new DownloadProfileImageTask(this).execute("http://graph.facebook.com/" + fbuser.getId() + "/picture");
	}
}
