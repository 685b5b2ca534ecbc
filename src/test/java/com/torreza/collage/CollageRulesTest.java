/*
 * Pins down the collage editor's geometry and limits. It covers hit testing of scaled and rotated
 * images, fitting an image to its cell on a double tap, and which image wins a touch after a drop.
 * It also checks which layouts are offered for a given image count, the nine-frame cap, how frames
 * are sampled from short and long videos, and when video capture is refused. Everything is driven
 * through CollageJobsTest's static helpers and setup.
 */
package com.torreza.collage;

import static android.view.MotionEvent.*;
import static com.torreza.collage.CollageJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.torreza.MediaFixture;
import com.torreza.R;
import com.torreza.VideoProcesser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Rules the collage jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageRulesTest {
	@Before
	public void setUp() {
		// setUp is an instance method, so a throwaway CollageJobsTest runs it to reset the same
		// shared state.
		new CollageJobsTest().setUp();
	}

	@Test
	public void containsAndFitGrid() throws Exception {
		CanvasImageRon image = new CanvasImageRon(MediaFixture.solid(100, 50, Color.RED), 0, 100, 50, null, null);
		image.left = 10;
		image.top = 20;
		// A 100 x 50 image at 10, 20 is scaled by 2 about its centre (60, 45). It covers x from
		// -40 to 160 and y from -5 to 95, edges included.
		image.scale = 2;
		assertTrue(image.contains(-40, -5) && image.contains(160, 95));
		assertFalse(image.contains(60, 100) || image.contains(165, 45));
		// Turned 90 degrees, the extents swap, covering x from 10 to 110 and y from -55 to 145.
		image.rotation = 90;
		assertTrue(image.contains(60, 140) && image.contains(15, 45));
		assertFalse(image.contains(150, 45) || image.contains(60, -60));

		ActivityCollage a = inTwoRows(20);
		CanvasGridRon cell = a.canvasView.grids.get(0);
		image = cell.image;
		float[] p = at(image);
		touch(a, ACTION_DOWN, 0, p[0], p[1]);
		// A small drag of 30, 20 inside the cell leaves the image in that cell.
		touch(a, ACTION_MOVE, 50, p[0] + 30, p[1] + 20);
		touch(a, ACTION_UP, 50, p[0] + 30, p[1] + 20);
		assertSame(image, cell.image);
		// A 400 ms pause, then two taps 50 ms apart: a double tap, which fits the image to its
		// cell.
		touch(a, ACTION_DOWN, 400, p[0], p[1]);
		touch(a, ACTION_UP, 50, p[0], p[1]);
		touch(a, ACTION_DOWN, 50, p[0], p[1]);
		touch(a, ACTION_UP, 50, p[0], p[1]);
		idle(300);
		int[] at = new int[2];
		cell.getLocationOnScreen(at);
		// Cell position relative to the canvas, which is the space image.left and image.top are
		// measured in.
		int x = at[0] - CanvasRon.location[0], y = at[1] - CanvasRon.location[1];
		assertEquals(Math.max(cell.getWidth() / 64.0, cell.getHeight() / 48.0) + 0.03, image.scale, 0.001);
		assertTrue(image.contains(x, y) && image.contains(x + cell.getWidth(), y + cell.getHeight()));
		// After fitting, the image covers both cell corners. Its centre, left + 32 for a 64-wide
		// frame, lines up with the cell's within 2 px.
		assertEquals(x + cell.getWidth() / 2, image.left + 32, 2);
	}

	@Test
	public void dropEvictsCellImageAndLooseImagesWin() throws Exception {
		ActivityCollage a = inTwoRows(20, 300);
		CanvasRon canvas = a.canvasView;
		CanvasGridRon upper = canvas.grids.get(0), lower = canvas.grids.get(1);
		CanvasImageRon first = upper.image, second = lower.image;
		float[] p = at(first);
		touch(a, ACTION_DOWN, 0, p[0], p[1]);
		// Dragging 120 px down carries the upper image into the lower cell. This evicts the image
		// the lower cell held and leaves the upper cell empty.
		for (int i = 1; i <= 4; i++)
			touch(a, ACTION_MOVE, 50, p[0], p[1] + 30 * i);
		touch(a, ACTION_UP, 50, p[0], p[1] + 120);
		idle(300);
		assertSame(first, lower.image);
		assertSame(lower, first.grid);
		assertNull(second.grid);
		assertNull(upper.image);

		p = at(second);
		// At the evicted image's centre, that loose image still wins the hit over the one now
		// filling the cell. A point just inside the canvas's top-left corner hits nothing, giving
		// -1.
		assertSame(second, canvas.list.get(canvas.getTarget(p[0] - CanvasRon.location[0], p[1] - CanvasRon.location[1], obtain(0, 0, ACTION_DOWN, p[0], p[1], 0))));
		assertEquals(-1, canvas.getTarget(1, 1, obtain(0, 0, ACTION_DOWN, 1, CanvasRon.location[1] + 1, 0)));
	}

	@Test
	public void layoutsNeedOneCellPerImage() throws Exception {
		ActivityCollage a = open(MediaFixture.video("v.mp4", 10000));
		View panel = a.findViewById(R.id.layoutSelection);
		String[] tags = { "null", "grid_a_b", "grid_a_b_c", "grid_a_b_c_d", "circle_a" };
		// Each string marks which of the five tags are visible. With 0 images all are, with 2 the
		// one-cell circle is hidden, and with 4 only the empty layout and the four-cell grid
		// remain.
		for (String shown : new String[] { "11111", "11110", "10010" }) {
			a.findViewById(R.id.showLayouts).performClick();
			for (int t = 0; t < tags.length; t++)
				assertEquals(tags[t], shown.charAt(t) == '1', panel.findViewWithTag(tags[t]).getVisibility() == View.VISIBLE);
			slide(a, 20);
			slide(a, 300);
		}
	}

	@Test
	public void theTenthFrameIsRefused() throws Exception {
		ActivityCollage a = open(MediaFixture.video("v.mp4", 10000));
		// Ten slides add at most nine frames; the tenth is refused with a toast.
		for (int i = 0; i < 10; i++)
			slide(a, 10 + 30 * i);
		assertEquals(9, a.canvasView.list.size());
		assertEquals("You can add no more than 9 frames", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void frameGapCapAndUnreadableVideo() throws Exception {
		Uri video = MediaFixture.video("short.mp4", 5000, Color.RED);
		// Extra blue frames are added at the half-second marks between the fixture's red ones.
		for (int s = 0; s < 5; s++)
			ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), video, s * 1000000 + 500000, MediaFixture.solid(64, 48, Color.BLUE));
		VideoProcesser.images = new java.util.ArrayList<>(); // as the moments screen leaves them
		VideoProcesser.uris = null;
		ActivityCollage a = open(video);
		// Even frames are red and odd ones blue, so the 5-second video is sampled every half
		// second to make ten frames, with no warning toast.
		assertEquals(10, VideoProcesser.images.size());
		for (int i = 0; i < 10; i++)
			assertEquals(i % 2 == 0 ? Color.RED : Color.BLUE, VideoProcesser.images.get(i).getPixel(0, 0));
		assertNull(ShadowToast.getTextOfLatestToast());

		a = open(MediaFixture.video("long.mp4", 40000));
		// A 40-second video is cut to its first 30 seconds, one frame each, while the slider still
		// shows ten thumbnails.
		assertEquals(30, VideoProcesser.images.size());
		assertEquals(10, ((ViewGroup) a.findViewById(R.id.frame_slider)).getChildCount());
		assertEquals("Only the first 30 seconds will be processed", ShadowToast.getTextOfLatestToast());

		video = MediaFixture.video("remote.mp4", 3000);
		// A retriever that throws for the file is treated as a non-local video and answered with
		// the local-only warning.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video), new IllegalArgumentException());
		open(video);
		assertEquals(a.getString(R.string.video_local_only_warning), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureRefusals() throws Exception {
		StartActivity home = Robolectric.setupActivity(StartActivity.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without the camera feature, capture is refused with a toast. With a camera but unmounted
		// storage, it is refused with another, and no activity starts in either case.
		home.findViewById(R.id.home_capture).performClick();
		assertEquals("This feature is not currently available on this device", ShadowToast.getTextOfLatestToast());

		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		home.findViewById(R.id.home_capture).performClick();
		assertEquals("No external storage available", ShadowToast.getTextOfLatestToast());

		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
