/*
 * Robolectric tests, drawn with native graphics, check three behaviours the share screens rest on.
 * The first stacks solid bitmaps with BaseActivity.combineImages. The second copies files with
 * BaseActivity.copyFile. The third opens ShareActivity on an image file that cannot be decoded.
 * Each test builds its own input, either bitmaps from MediaFixture.solid or text files that write
 * puts in the app cache directory, and then asserts on the result.
 */
package com.torreza.collage;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.torreza.MediaFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the share jobs rest on: combining images, copying files, an undecodable image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareRulesTest {

	@Test
	public void combineImagesStacksWithGapsAndFooterAndRecyclesItsInputs() {
		BaseActivity act = Robolectric.setupActivity(SettingsActivity.class);
		ArrayList<Bitmap> bmps = new ArrayList<Bitmap>(Arrays.asList(
				MediaFixture.solid(40, 30, Color.RED), MediaFixture.solid(40, 30, Color.GREEN), MediaFixture.solid(40, 30, Color.BLUE)));
		// A copy is kept because combineImages empties bmps, and the recycled check below needs
		// the original three bitmaps.
		ArrayList<Bitmap> given = new ArrayList<Bitmap>(bmps);
		Bitmap out = act.combineImages(bmps);
		assertEquals(40, out.getWidth());
		// With drawUrl on, the height is 152 rows: 90 from the three images, 12 from gaps and 50
		// more.
		assertEquals(3 * 30 + 3 * 4 + 2 * 25, out.getHeight());
		assertEquals(Color.WHITE, out.getPixel(20, 1));
		// Row 51 falls 15 rows into the second image, which starts at row 36 (3 + 30 + 3).
		assertEquals(Color.GREEN, out.getPixel(20, 3 + 30 + 3 + 15));
		assertTrue(bmps.isEmpty());
		for (Bitmap b : given)
			assertTrue(b.isRecycled());

		act.drawUrl = false;
		bmps.add(MediaFixture.solid(40, 30, Color.RED));
		// One image with drawUrl off gives 36 rows: the image's 30 plus 6 rows of gaps.
		assertEquals(30 + 3 * 2, act.combineImages(bmps).getHeight());
		// The previous call emptied bmps, so an empty list gives null.
		assertNull(act.combineImages(bmps));
	}

	@Test
	public void copyFileCreatesTheTargetOrReplacesAllItsContent() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File src = write(new File(dir, "src"), "new"), dest = new File(dir, "dest");
		BaseActivity.copyFile(src, dest);
		assertEquals("new", new String(Files.readAllBytes(dest.toPath())));
		// The longer old content checks that copying truncates dest rather than only writing over
		// its first bytes.
		write(dest, "much longer old content");
		BaseActivity.copyFile(src, dest);
		assertEquals("new", new String(Files.readAllBytes(dest.toPath())));
	}

	@Test
	public void shareScreenToastsAndClosesWhenTheImageCannotBeDecoded() throws Exception {
		// Plain text under a .jpg name, so decoding it as an image fails.
		File notAnImage = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.jpg"), "not a jpeg");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("uri", Uri.fromFile(notAnImage)).putExtra("uriNoUrl", Uri.fromFile(notAnImage));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
		assertTrue(share.isFinishing());
		assertEquals("Sorry, low memory to generate the image, try again.", ShadowToast.getTextOfLatestToast());
		assertNull(share.shareBitmapUri);
	}

	static File write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}
}
