/*
 * Checks the frame-picking and image rules behind the moments screen, running under Robolectric
 * with native graphics so real bitmaps can be drawn and read. The rules covered are evenly spaced
 * and clustered frame choice, colour histograms, the multi-column share image, GPS EXIF writing,
 * the pick pager, and the video-loading task. Most tests set VideoProcesser's static lists and
 * counters directly and then call its static methods. Each result therefore depends on that shared
 * static state being set before the call.
 */
package com.torreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules and error paths that the moments jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsRulesTest {

	@Test
	public void uniformImagesSpreadsFrameIndicesExcludingBothEnds() {
		VideoProcesser.duration = 4000;
		// The ten entries are nulls, so only the list's length feeds the expected indices. They
		// step by 10 / (4 + 1) = 2, so neither the first frame nor the list's end is chosen.
		VideoProcesser.images = new ArrayList<Bitmap>(Arrays.asList(new Bitmap[10]));
		assertArrayEquals(new Integer[] { 2, 4, 6, 8 }, VideoProcesser.uniformImages(4));
	}

	@Test
	public void clusterImagesGivesSortedFirstFramesAndZeroForAnEmptyCluster() {
		// Frames 0 to 3 share histogram r, 4 to 6 share g and 7 to 9 share b. Three clusters
		// therefore give first frames 0, 4 and 7 in ascending order.
		int[] r = { 9, 0, 0 }, g = { 0, 9, 0 }, b = { 0, 0, 9 };
		VideoProcesser.hists = new ArrayList<int[]>(Arrays.asList(r, r, r, r, g, g, g, b, b, b));
		assertArrayEquals(new Integer[] { 0, 4, 7 }, VideoProcesser.clusterImages(3));
		// A fourth cluster is left empty and reports 0, which sorts to the front.
		assertArrayEquals(new Integer[] { 0, 0, 4, 7 }, VideoProcesser.clusterImages(4));
	}

	@Test
	public void colorHistogramBinsAreEightByFourByFour() {
		// Bins are indexed red * 16 + green * 4 + blue, with red split into 8 ranges of 32 levels
		// and green and blue into 4 ranges of 64. So (200, 200, 200) lands in 6 * 16 + 3 * 4 + 3 =
		// 111, (255, 0, 0) in 7 * 16 = 112, and (31, 63, 64) differs from zero only in blue,
		// giving 1.
		Bitmap bmp = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, Color.rgb(200, 200, 200));
		bmp.setPixel(1, 0, Color.rgb(255, 0, 0));
		bmp.setPixel(2, 0, Color.rgb(31, 63, 64));
		int[] hist = VideoProcesser.getColorHistogramFromImage(bmp);
		assertEquals(128, hist.length);
		assertEquals(1, hist[111]);
		assertEquals(1, hist[112]);
		assertEquals(1, hist[1]);
		assertEquals(3, Arrays.stream(hist).sum());
	}

	@Test
	public void combineImagesFitsShrunkFramesInOneTwoOrThreeColumns() {
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		for (int i = 0; i < 5; i++)
			frames.add(MediaFixture.solid(1000, 500, Color.BLUE));
		// The expected sizes match 500 x 250 tiles with 10-pixel gaps and 40 more pixels of
		// height. For example, two columns of five frames take 3 rows: 2 * 500 + 3 * 10 = 1030
		// wide and 3 * 250 + 4 * 10 + 40 = 830 high.
		int[][] sizes = { { 520, 1350 }, { 1030, 830 }, { 1540, 570 } };
		for (int n = 1; n <= 3; n++) {
			// The column count reaches the task through its constructor string, such as "2col".
			Bitmap cs = new ShareVideoTask(n + "col").combineImages(frames);
			assertArrayEquals(sizes[n - 1], new int[] { cs.getWidth(), cs.getHeight() });
		}
	}

	@Test
	public void loc2ExifWritesUnsignedDmsWithSouthWestRefs() throws Exception {
		File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gps.jpg");
		FileOutputStream out = new FileOutputStream(jpeg);
		MediaFixture.solid(8, 8, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Location loc = new Location("gps");
		// -33.875 degrees is 33 degrees and 0.875 * 60 = 52.5 minutes, written as 52 minutes and
		// 30 seconds. The sign goes only into the S and W reference tags, never into the
		// rationals.
		loc.setLatitude(-33.875);
		loc.setLongitude(-70.25);
		Utils.loc2Exif(jpeg.getPath(), loc);
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		assertEquals("33/1,52/1,30000/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("70/1,15/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
		assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
	}

	@Test
	public void aSwipedPickStaysBetweenItsNeighbours() {
		Main main = Robolectric.setupActivity(Main.class);
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		for (int i = 0; i < 10; i++)
			frames.add(MediaFixture.solid(4, 4, Color.GRAY));
		// Picks 2, 5 and 9 give one row each. Row 1 is the pager for pick 5, and its page numbers
		// are frame indices.
		PagerListAdaptor adaptor = new PagerListAdaptor(main, R.layout.viewpager_listitem, new Integer[] { 2, 5, 9 });
		adaptor.setData(frames);
		ViewPager row = (ViewPager) adaptor.getView(1, null, (ListView) main.findViewById(R.id.pager_list));
		// Paging onto a neighbouring pick's frame, 9 or 2, is refused: the pager stays at 5 and
		// the shared static picks array is unchanged.
		for (int page : new int[] { 9, 2 }) {
			row.setCurrentItem(page);
			assertEquals(5, row.getCurrentItem());
			assertArrayEquals(new Integer[] { 2, 5, 9 }, PagerListAdaptor.picks);
		}
		// Frame 8 lies strictly between 5's neighbours, so it replaces 5 both in picks and in the
		// label, where each number is followed by two spaces.
		row.setCurrentItem(8);
		assertArrayEquals(new Integer[] { 2, 8, 9 }, PagerListAdaptor.picks);
		assertEquals("#2  #8  #9  ", ((TextView) main.findViewById(R.id.picks)).getText().toString());
	}

	@Test
	public void initVideoTaskToastsOnAnUnopenableVideoAndDeletesTheSourceWhenKeepVideoIsOff() throws Exception {
		// AsyncTask work runs inline on the calling thread, and idling the main looper then
		// delivers each task's result before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MediaFixture.install();
		Main main = Robolectric.setupActivity(Main.class);
		Uri remote = Uri.parse("content://media/external/video/media/99");
		// A retriever that throws for this content Uri makes the video unopenable. The task toasts
		// and leaves the video step on screen.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(main, remote),
				new IllegalArgumentException());
		new InitVideoTask(main).execute(remote);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Only local videos are supported.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.step_video).getVisibility());

		// With KEEPVIDEO off, a 10-second video still yields ten frames, but its source file is
		// deleted and that path is handed to the media scanner.
		main.getSharedPreferences(MenuActivity.SETTING, 0).edit().putBoolean(MenuActivity.KEEPVIDEO, false).commit();
		Uri video = MediaFixture.video("gone.mp4", 10000);
		new InitVideoTask(main).execute(video);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, VideoProcesser.images.size());
		assertFalse(new File(MediaFixture.videos.get(0)[0]).exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(MediaFixture.videos.get(0)[0]));
	}
}
