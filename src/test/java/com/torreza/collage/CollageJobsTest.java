/*
 * Drives the collage editor end to end the way a user would. From the home screen a video is
 * picked and ActivityCollage opens with it. Touches are then dispatched to the window's decor
 * view, with the main looper's clock advanced between them so that timed gestures such as long
 * presses and fast drags register. Small static helpers open the editor, send touches and slides,
 * find an image's screen centre and choose layouts; CollageRulesTest reuses them. Shared state
 * lives in statics: the current gesture's down time here, plus CanvasRon.location and
 * ActivityCollage.currentBorder, which setUp resets before each test.
 */
package com.torreza.collage;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitalio.pick.CustomGalleryActivity;
import com.torreza.MediaFixture;
import com.torreza.R;
import com.torreza.VideoProcesser;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** Jobs C1 to C9, from StartActivity on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageJobsTest {
	/**
	 * Action code for a second finger going down: ACTION_POINTER_DOWN with pointer index 1 shifted
	 * into the index bits.
	 */
	static final int SECOND = ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT;
	/**
	 * Down time of the current gesture. It is set on ACTION_DOWN and stamped on every later event
	 * until the next one, so that all events of one gesture share it.
	 */
	static long down;

	@Before
	public void setUp() {
		// AsyncTasks run inline, so frame loading finishes inside the call that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MediaFixture.install();
		// These statics outlive a single test, so resetting them keeps one test's canvas position
		// and border from carrying into the next.
		CanvasRon.location = null;
		ActivityCollage.currentBorder = 5;
	}

	/** Home, choose video, pick it: the editor it opens, loaded and drawn. */
	static ActivityCollage open(Uri video) {
		// The gallery button starts a pick, and answering it with the video starts the editor,
		// which is then built from that very intent.
		StartActivity home = Robolectric.setupActivity(StartActivity.class);
		home.findViewById(R.id.home_gallery).performClick();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(video));
		ActivityCollage a = Robolectric.buildActivity(ActivityCollage.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Runs the editor's posted work, such as delivering loaded frames, before anything is
		// checked.
		idle(0);
		View root = a.getWindow().getDecorView();
		// Drawing the whole window once into an off-screen bitmap runs the views' draw code, which
		// a test would otherwise never trigger. The helpers read CanvasRon.location only after
		// this.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return a;
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due; 0 runs only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A touch at screen x, y (and a second finger's), ms after the last. */
	static void touch(Activity a, int action, long ms, float... xy) {
		// Idling first puts a real gap in time before each event, so holds and fast moves are
		// timed as the editor sees them.
		idle(ms);
		// xy holds one x, y pair per finger, and each pointer id is that finger's index.
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			pp[i].id = i;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		if (action == ACTION_DOWN)
			down = now;
		// Events go to the decor view in screen coordinates, carry the shared down time and come
		// from a touchscreen source.
		a.getWindow().getDecorView().dispatchTouchEvent(obtain(down, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** Drags on the frame slider and lets go at x. */
	static void slide(Activity a, float x) {
		// One down, move and up at the same x. The 300 ms idle afterwards lets the release's
		// follow-up work finish.
		touch(a, ACTION_DOWN, 0, x, 440);
		touch(a, ACTION_MOVE, 20, x, 440);
		touch(a, ACTION_UP, 20, x, 440);
		idle(300);
	}

	/** Screen point of an image's centre. */
	static float[] at(CanvasImageRon im) {
		// Screen centre is the canvas's screen position plus the image's left and top plus half
		// its size. For example, a 64 x 48 image at 10, 20 on a canvas at 0, 100 gives 42, 144.
		return new float[] { CanvasRon.location[0] + im.left + im.width / 2, CanvasRon.location[1] + im.top + im.height / 2 };
	}

	/** The editor with a frame slid in at each x, laid out in two rows. */
	static ActivityCollage inTwoRows(float... xs) throws Exception {
		ActivityCollage a = open(MediaFixture.video("v.mp4", 10000));
		for (float x : xs)
			slide(a, x);
		// The layout panel must be shown before the two-cell layout tagged grid_a_b can be
		// clicked.
		a.findViewById(R.id.showLayouts).performClick();
		click(a, "grid_a_b");
		return a;
	}

	static void click(Activity a, String tag) {
		// Looks the view up by tag across the whole window, then waits 300 ms for the click's
		// effects.
		a.getWindow().getDecorView().findViewWithTag(tag).performClick();
		idle(300);
	}

	/**
	 * Replaces MediaScannerConnection.scanFile for c1Home. It records the first path and answers
	 * the listener at once with a preset Uri, so the capture flow continues without a real scan.
	 */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		static String path;
		static Uri uri;

		@Implementation
		protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener l) {
			path = paths[0];
			l.onScanCompleted(path, uri);
		}
	}

	@Test
	@Config(shadows = Scanner.class)
	public void c1Home() throws Exception {
		Uri video = MediaFixture.video("a.mp4", 3000);
		// Two fixture videos exist, hence the count "2 videos". b.mp4 is also the Uri the scan
		// reports, so the editor opened after capture must receive it.
		Scanner.uri = MediaFixture.video("b.mp4", 4000);
		ActivityController<StartActivity> started = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity home = started.get();
		idle(0);
		TextView count = home.findViewById(R.id.video_number);
		assertTrue(count.isShown() && count.getText().toString().equals("2 videos"));

		home.findViewById(R.id.settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.home_gallery).performClick();
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("video/*", pick.getType());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityCollage.class.getName(), edit.getComponent().getClassName());
		assertEquals(video, edit.getParcelableExtra("uri"));

		// Capture needs both a camera and mounted external storage; captureRefusals covers each
		// one missing.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home.findViewById(R.id.home_capture).performClick();
		Intent capture = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		String out = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// The output file is named with an 8-digit date and a 6-digit time under DCIM/Torreza.
		assertTrue(out.matches(".*/DCIM/Torreza/VID_\\d{8}_\\d{6}\\.mp4"));
		// the home screen is recreated while the camera records
		home = started.recreate().get();
		// The result intent is null, so the output path must have survived recreation. The scan
		// gets that same path, and the scan's Uri is what goes to the editor.
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(out, Scanner.path);
		assertEquals(Scanner.uri, shadowOf(home).getNextStartedActivity().getParcelableExtra("uri"));
	}

	@Test
	public void c2FrameLoading() throws Exception {
		ActivityCollage a = open(MediaFixture.video("v.mp4", 10000, Color.RED, Color.BLUE));
		ViewGroup slider = a.findViewById(R.id.frame_slider);
		// A 10-second video gives ten slider thumbnails, each showing the very Bitmap object held
		// in VideoProcesser.images.
		assertEquals(10, slider.getChildCount());
		for (int i = 0; i < 10; i++)
			assertSame(VideoProcesser.images.get(i), ((BitmapDrawable) ((ImageView) slider.getChildAt(i)).getDrawable()).getBitmap());
		HoloCircularProgressBar ring = a.findViewById(R.id.collageProgressBar);
		// Once loading ends, the progress ring sits full and hidden.
		assertTrue(ring.getProgress() == 1 && !ring.isShown());
	}

	@Test
	public void c3FrameSlider() throws Exception {
		ActivityCollage a = open(MediaFixture.video("v.mp4", 10000, Color.RED, Color.BLUE));
		// Holding on the slider at x 100 previews frame 3 in place of the canvas. Releasing hides
		// the preview and adds that frame as the canvas's first image.
		touch(a, ACTION_DOWN, 0, 100, 440);
		touch(a, ACTION_MOVE, 20, 100, 440);
		ImageView preview = a.findViewById(R.id.frame_preview);
		assertTrue(preview.isShown());
		assertFalse(a.canvasView.isShown());
		assertSame(VideoProcesser.images.get(3), ((BitmapDrawable) preview.getDrawable()).getBitmap());
		touch(a, ACTION_UP, 20, 100, 440);
		assertFalse(preview.isShown());
		assertSame(VideoProcesser.images.get(3), a.canvasView.list.get(0).bitmap);
		assertTrue(a.canvasView.isShown());
	}

	@Test
	public void c4Canvas() throws Exception {
		Uri video = MediaFixture.video("v.mp4", 10000, Color.RED, Color.BLUE);
		// the last frame is large, and its zoom cap is not the first one's
		ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), video, 9000000, MediaFixture.solid(640, 480, Color.BLUE));
		ActivityCollage a = open(video);
		// Two frames go in, and the later one becomes list index 1, the top of the stack.
		slide(a, 20);
		slide(a, 300);
		CanvasImageRon first = a.canvasView.list.get(0), top = a.canvasView.list.get(1);
		int left = top.left, y = top.top;
		float[] p = at(top);
		touch(a, ACTION_DOWN, 0, p[0], p[1]);
		// Five moves of 6 x 50 px add up to 30 x 250, and the image shifts by exactly the
		// pointer's total offset.
		for (int i = 1; i <= 5; i++)
			touch(a, ACTION_MOVE, 50, p[0] + 6 * i, p[1] + 50 * i);
		touch(a, ACTION_UP, 50, p[0] + 30, p[1] + 250);
		assertEquals(left + 30, top.left);
		assertEquals(y + 250, top.top);

		p = at(first);
		touch(a, ACTION_DOWN, 0, p[0], p[1]);
		touch(a, ACTION_UP, 50, p[0], p[1]);
		// A short tap on the lower image moves it to the end of the list, which puts it on top.
		assertSame(first, a.canvasView.list.get(1));

		double scale = first.scale;
		// The fingers start 200 px apart and spread to 240, then 288. The expected factor is 1.2,
		// not the full 288 / 200 = 1.44.
		touch(a, ACTION_DOWN, 400, p[0] - 100, p[1]);
		touch(a, SECOND, 10, p[0] - 100, p[1], p[0] + 100, p[1]);
		touch(a, ACTION_MOVE, 20, p[0] - 120, p[1], p[0] + 120, p[1]);
		touch(a, ACTION_MOVE, 20, p[0] - 144, p[1], p[0] + 144, p[1]);
		touch(a, ACTION_UP, 20, p[0] - 144, p[1]);
		assertEquals(scale * 1.2, first.scale, 0.01);

		p = at(first);
		touch(a, ACTION_DOWN, 400, p[0] - 60, p[1]);
		touch(a, SECOND, 10, p[0] - 60, p[1], p[0] + 60, p[1]);
		// The finger vector turns from (120, 0) to (85, 85), a 45-degree turn, which the image
		// records as -45 within one degree.
		touch(a, ACTION_MOVE, 20, p[0] - 60, p[1], p[0] + 25, p[1] + 85);
		assertEquals(-45, first.rotation, 1);
		touch(a, ACTION_UP, 20, p[0] - 60, p[1]);

		touch(a, ACTION_DOWN, 400, p[0], p[1]);
		// Holding for a second opens the delete dialog. Its neutral button makes the image's
		// bitmap the background instead of deleting it.
		idle(1000);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete No", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " " + ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		touch(a, ACTION_UP, 0, p[0], p[1]);
		assertSame(first.bitmap, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.background_image)).getDrawable()).getBitmap());

		touch(a, ACTION_DOWN, 400, p[0], p[1]);
		// Moving 150 px in 45 ms throws the image off the canvas, leaving only the other one.
		touch(a, ACTION_MOVE, 15, p[0] + 60, p[1]);
		touch(a, ACTION_MOVE, 15, p[0] + 120, p[1]);
		touch(a, ACTION_UP, 15, p[0] + 150, p[1]);
		idle(300);
		assertEquals(1, a.canvasView.list.size());
		assertSame(top, a.canvasView.list.get(0));
	}

	@Test
	public void c5Layouts() throws Exception {
		ActivityCollage a = open(MediaFixture.video("v.mp4", 10000));
		for (int x : new int[] { 20, 150, 300 })
			slide(a, x);
		a.findViewById(R.id.showLayouts).performClick();
		click(a, "grid_a_b_c_d");
		CanvasRon canvas = a.canvasView;
		// With three images in a four-cell layout, the first three cells and images are linked
		// both ways. The second cell is round and the fourth stays empty.
		assertEquals(4, canvas.grids.size());
		assertTrue(canvas.grids.get(1) instanceof CanvasGridCircleRon);
		for (int i = 0; i < 3; i++) {
			assertSame(canvas.list.get(i), canvas.grids.get(i).image);
			assertSame(canvas.grids.get(i), canvas.list.get(i).grid);
		}
		assertNull(canvas.grids.get(3).image);
		// The "null" layout removes every cell and its views and unlinks each image.
		click(a, "null");
		assertEquals(0, canvas.grids.size());
		assertEquals(0, a.layoutContainer.getChildCount());
		for (CanvasImageRon image : canvas.list)
			assertNull(image.grid);
	}

	@Test
	public void c6Backgrounds() throws Exception {
		ActivityCollage a = open(MediaFixture.video("v.mp4", 1000));
		a.findViewById(R.id.showBackgrounds).performClick();
		click(a, "win8_red");
		// A colour swatch sets a plain ColorDrawable. A pattern instead sets its own drawable
		// object as the background, repeated as a tile.
		assertEquals(a.getColor(R.color.win8_red), ((ColorDrawable) a.layoutContainer.getBackground()).getColor());
		ViewGroup patterns = a.findViewById(R.id.backgroundPatterns);
		assertEquals(2, patterns.getChildCount());
		patterns.getChildAt(1).performClick();
		BitmapDrawable tile = (BitmapDrawable) a.layoutContainer.getBackground();
		assertSame(patterns.getChildAt(1).getBackground(), tile);
		assertEquals(Shader.TileMode.REPEAT, tile.getTileModeX());
	}

	@Test
	public void c7BorderSlider() throws Exception {
		ActivityCollage a = inTwoRows(20);
		CanvasGridRon cell = a.canvasView.grids.get(0);
		int width = cell.getWidth();
		// While the finger is still down, this drag narrows the first cell by 20 px.
		touch(a, ACTION_DOWN, 0, 160, 394);
		touch(a, ACTION_MOVE, 20, 319, 394);
		idle(20);
		assertEquals(width - 20, cell.getWidth());
		touch(a, ACTION_UP, 0, 319, 394);
		idle(300);
		CanvasImageRon image = a.canvasView.list.get(0);
		// On release the image is refitted to cover the cell: the larger of width / 64 and height
		// / 48 (the frame's size), plus 0.03. For example, a 300 x 200 cell gives 4.6875 + 0.03 =
		// 4.7175.
		assertEquals(Math.max(cell.getWidth() / 64.0, cell.getHeight() / 48.0) + 0.03, image.scale, 0.001);
	}

	@Test
	public void c8ClearAllAndHelp() throws Exception {
		ActivityCollage a = inTwoRows(20, 300);
		a.findViewById(R.id.broom).performClick();
		// Confirming the broom dialog empties the canvas and every cell, while the cells
		// themselves remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(0, a.canvasView.list.size());
		for (CanvasGridRon cell : a.canvasView.grids)
			assertNull(cell.image);
		a.findViewById(R.id.help).performClick();
		assertEquals(a.getString(R.string.help_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void c9AddPhotos() throws Exception {
		MediaFixture.image("a.jpg", 1600, 800, Color.RED);
		MediaFixture.image("b.jpg", 300, 900, Color.GREEN);
		MediaFixture.image("c.jpg", 200, 100, Color.BLUE);
		ActivityCollage a = open(MediaFixture.video("v.mp4", 1000));
		a.findViewById(R.id.addPhotos).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick).setup().get();
		GridView grid = gallery.findViewById(R.id.gridGallery);
		assertEquals(3, grid.getAdapter().getCount());
		// The third photo is clicked twice, which unselects it, so only two photos come back.
		for (int i : new int[] { 0, 1, 2, 2 })
			grid.performItemClick(grid.getChildAt(i), i, i);
		gallery.findViewById(R.id.btnGalleryOk).performClick();
		shadowOf(a).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		assertEquals(2, a.canvasView.list.size());
		CanvasImageRon p0 = a.canvasView.list.get(0), p1 = a.canvasView.list.get(1);
		// Each photo is scaled so its longer side is 800. So 1600 x 800 becomes 800 x 400, and 300
		// x 900 becomes 300 * 800 / 900 = 266.7, truncated to 266.
		assertEquals("800x400 266x800", p0.width + "x" + p0.height + " " + p1.width + "x" + p1.height);
	}
}
