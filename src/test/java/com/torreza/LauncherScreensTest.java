/*
 * Starts each launcher activity, StartActivity and Main, renders its whole window into a PNG, and
 * then checks that a key control on each screen is shown. screen draws and saves the picture and
 * returns the window's root view, so the lookup runs on the same view tree that was drawn.
 */
package com.torreza;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torreza.collage.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts each launcher as the manifest declares it and writes a picture of its screen under
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherScreensTest {

	@Test
	public void bothLaunchersStartAndShowTheirScreen() throws Exception {
		// isShown is true only when the view and all its ancestors are visible and attached to the
		// window.
		assertTrue(screen(Robolectric.setupActivity(StartActivity.class), "StartActivity").findViewById(R.id.home_gallery).isShown());
		assertTrue(screen(Robolectric.setupActivity(Main.class), "Main").findViewById(R.id.choose_video).isShown());
	}

	private View screen(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size, which setupActivity has already measured.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The target folder must already exist, or opening the stream throws.
		FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return root;
	}
}
