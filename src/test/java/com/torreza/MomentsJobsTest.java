/*
 * Runs the moments flow end to end: choosing a video, sampling and previewing it, picking moments
 * for a count, moving a pick by swiping, and sharing the joined image with a location, a gallery
 * copy and stats. setUp makes AsyncTasks run inline and resets the media fixture and the statics
 * that carry over between tests; chooseVideo then performs the pick as a user would. Checks read
 * VideoProcesser's and PagerListAdaptor's statics, Main.collects, the views, and files under
 * external storage.
 */
package com.torreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

/** The moments launcher's jobs, started from Main's buttons and gestures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsJobsTest {
	static final int R_ = Color.RED, G_ = Color.GREEN, B_ = Color.BLUE;
	Main main;

	@Before
	public void setUp() {
		// Background work finishes during the click, so only the main-looper posts are left for
		// idle() to run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MediaFixture.install();
		// Static state survives between tests, and stale images or log lines would skew the counts
		// and string checks.
		Main.collects = "";
		VideoProcesser.images = null;
	}

	/** Starts Main, stores the moment count, and chooses a 10 s video of three scenes. */
	private void chooseVideo(int count) throws Exception {
		// One frame per second: seconds 0-3 are red, 4-6 green and 7-9 blue, so the scenes begin
		// at frames 0, 4 and 7.
		chooseVideo(count, MediaFixture.video("v.mp4", 10000, R_, R_, R_, R_, G_, G_, G_, B_, B_, B_));
	}

	private void chooseVideo(int count, Uri uri) throws Exception {
		main = Robolectric.setupActivity(Main.class);
		// The count is stored before the pick because the tasks started by the result read it from
		// preferences.
		main.getSharedPreferences(MenuActivity.SETTING, 0).edit().putInt(MenuActivity.NUMBER_OF_MOMENTZ, count).commit();
		main.findViewById(R.id.choose_video).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Feeds the picker's answer back as if the user chose uri; idle() then runs the tasks' UI
		// updates.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String picksText() {
		return ((TextView) main.findViewById(R.id.picks)).getText().toString();
	}

	@Test
	public void m1ChosenVideoIsSampledPreviewedAndTheStoredCountRuns() throws Exception {
		chooseVideo(3);
		// Ten frames from a 10 s video, one per second. Frame 5 falls in the green seconds 4-6.
		assertEquals(10, VideoProcesser.images.size());
		assertEquals(10, VideoProcesser.hists.size());
		assertEquals(G_, VideoProcesser.images.get(5).getPixel(0, 0));
		ImageView preview = (ImageView) main.findViewById(R.id.video_preview);
		assertEquals(G_, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(1, 1));
		assertTrue(preview.isShown());
		assertEquals(View.GONE, main.findViewById(R.id.progress_video_init).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.step_video).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.step_moments).getVisibility());
		assertEquals(3, ((ListView) main.findViewById(R.id.pager_list)).getAdapter().getCount());
		assertTrue(Main.collects.contains("video duration: 10000\nmoments: 3\n"));
		// The chosen video file is still there after processing.
		assertTrue(new File(MediaFixture.videos.get(0)[0]).exists());
	}

	@Test
	public void m2CountButtonClustersAndASwipeMovesAPick() throws Exception {
		chooseVideo(3);
		// Three picks, one at the start of each colour scene.
		assertEquals("#0  #4  #7  ", picksText());
		main.findViewById(R.id.p2).performClick();
		ListView list = (ListView) main.findViewById(R.id.pager_list);
		// the shown list keeps its three rows until the new picks are installed
		assertEquals(3, list.getAdapter().getCount());
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("#0  #4  ", picksText());
		ViewPager row = (ViewPager) list.getChildAt(0);
		// A leftward drag across 80% of the row's width moves the pager to the next page, so that
		// row's pick changes from frame 0 to frame 1, and the change is logged.
		drag(row, row.getWidth() * 0.9f, row.getHeight() / 2, row.getWidth() * 0.1f, row.getHeight() / 2);
		assertEquals(1, row.getCurrentItem());
		assertEquals("#1  #4  ", picksText());
		assertTrue(Main.collects.endsWith("mannual change: #1  #4  \n"));
	}

	@Test
	public void m2ShortVideoSpreadsItsPicksAndScrolledRowsShowTheirPick() throws Exception {
		// 4 s: shorter than the count in seconds; InitVideoTask samples a frame each 0.4 s
		Uri uri = MediaFixture.video("short.mp4", 4000);
		// Frame times are in microseconds, so k * 400000 places frame k at k * 0.4 s, covering 0
		// to 3.6 s.
		for (int k = 0; k < 10; k++)
			ShadowMediaMetadataRetriever.addFrame(app(), uri, k * 400000L, MediaFixture.solid(64, 48, shade(k)));
		chooseVideo(6, uri);
		assertEquals("#1  #2  #4  #5  #7  #8  ", picksText());
		ListView list = (ListView) main.findViewById(R.id.pager_list);
		// Scrolls down until the list can go no further, then back up. The do-while drags at least
		// once in each direction even when the list cannot scroll.
		for (int dy : new int[] { 1, -1 }) {
			do {
				int x = list.getWidth() / 2, y = dy > 0 ? list.getHeight() - 2 : 2;
				drag(list, x, y, x, y - dy * list.getHeight() / 2);
				assertRowsShowTheirPick(list);
			} while (dy > 0 ? list.canScrollList(1) : list.canScrollList(-1));
		}
	}

	private static int shade(int frame) {
		// Each frame gets its own green level, k * 25. For example, frame 4 is rgb(0, 100, 200),
		// so a pixel shows which frame is drawn.
		return Color.rgb(0, frame * 25, 200);
	}

	/** Draws the list as the screen does: the middle of each row's visible part has its pick's colour. */
	private void assertRowsShowTheirPick(ListView list) {
		Bitmap shot = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
		list.draw(new Canvas(shot));
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows entirely above or below the list are skipped.
			if (row.getBottom() <= 0 || row.getTop() >= list.getHeight())
				continue;
			// The middle of the row's visible part. For example, a row from -20 to 80 in a 400 px
			// list gives y = (0 + 80) / 2 = 40.
			int y = (Math.max(row.getTop(), 0) + Math.min(row.getBottom(), list.getHeight())) / 2;
			// The child index is offset by the first visible position, because the list recycles
			// row views.
			int pick = PagerListAdaptor.picks[list.getFirstVisiblePosition() + i];
			assertEquals("row " + (list.getFirstVisiblePosition() + i), shade(pick), shot.getPixel(list.getWidth() / 2, y));
		}
	}

	/** A finger moved slowly from (x0, y0) to (x1, y1), in eight steps. */
	private void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Eight moves 100 ms apart make a slow drag that ends 900 ms after the touch went down.
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	@Test
	public void m3ShareBuildsGeotaggedJpegSavesToPicturesAndSendsStats() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		final String[] body = new String[1];
		server.createContext("/statistics", ex -> {
			// The \A delimiter makes the Scanner read the whole body as one token.
			body[0] = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// A length of -1 sends the response with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(48.5);
			loc.setLongitude(2.25);
			shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
			chooseVideo(3);
			main.findViewById(R.id.share2col).performClick();
			idle();

			File jpeg = new File(VideoProcesser.resultImageFileLocation);
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), VideoCapture.appname),
					jpeg.getParentFile());
			ExifInterface exif = new ExifInterface(jpeg.getPath());
			// 48.5 degrees is 48 degrees 30 minutes, and 2.25 degrees is 2 degrees 15 minutes,
			// each written as EXIF rationals.
			assertEquals("48/1,30/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			assertEquals("2/1,15/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
			assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
			// two columns of 64x48 frames, two rows, gaps and the text band
			assertEquals(158, VideoProcesser.result.getWidth());
			assertEquals(166, VideoProcesser.result.getHeight());
			ImageView preview = (ImageView) main.findViewById(R.id.result_preview);
			assertEquals(VideoProcesser.result, ((BitmapDrawable) preview.getDrawable()).getBitmap());

			String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
			assertEquals(1, saved.length);
			// Exactly one copy is saved to Pictures, and its path is handed to the media scanner.
			assertTrue(saved[0].startsWith("Momentz-"));
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(pictures, saved[0]).getPath()));
			assertEquals(View.VISIBLE, main.findViewById(R.id.savedone).getVisibility());
			assertEquals(View.GONE, main.findViewById(R.id.savego).getVisibility());

			assertTrue(Main.collects.endsWith("share: 2col\n"));
			// The stats body is "data=" plus the whole session log, URL-encoded.
			assertEquals("data=" + Main.collects, URLDecoder.decode(body[0], "ISO-8859-1"));

			// Pictures is a folder that no one can write to, and the screen says nothing was saved
			new File(pictures, saved[0]).delete();
			pictures.delete();
			Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
			main.findViewById(R.id.share2col).performClick();
			idle();
			assertEquals(View.GONE, main.findViewById(R.id.savedone).getVisibility());
			assertEquals(View.VISIBLE, main.findViewById(R.id.savego).getVisibility());
		} finally {
			// Frees port 80 even when an assertion fails.
			server.stop(0);
		}
	}

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
