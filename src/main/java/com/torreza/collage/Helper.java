package com.torreza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.torreza.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class Helper {

	/**
	 * Writes the bitmap as a JPEG into DCIM/<app name>, or its temp folder when isTemp is set,
	 * named by the time stamp plus suffix. Returns the file's Uri, or null when writing fails.
	 */
	public static Uri saveImage(Context context, Bitmap image, boolean isTemp, String suffix) {
		File localpath = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM),
						context.getResources().getString(R.string.app_name_torreza));
		if(isTemp)
			localpath = new File(localpath, BaseActivity.TEMP_FOLDER);
		if (!localpath.exists()) localpath.mkdirs();
		File fileout = new File(localpath, BaseActivity.dateformat.format(new Date()) + suffix + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(fileout);
			image.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return Uri.fromFile(fileout);
	}

	/**
	 * Returns a new bitmap where each pixel is the mean of the (2 * radius + 1) square around it,
	 * edges clamped. The source is left as it is.
	 */
	public static Bitmap blurBitmap(Bitmap src, int radius, Context context) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pixels = new int[w * h];
		int[] rows = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for(int y = 0; y < h; y++)
			blurLine(pixels, rows, y * w, w, 1, radius);
		for(int x = 0; x < w; x++)
			blurLine(rows, pixels, x, h, w, radius);
		Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		return blurred;
	}

	// averages each pixel of one row (step 1) or column (step w) with its neighbours
	private static void blurLine(int[] in, int[] out, int start, int count, int step, int radius) {
		int n = 2 * radius + 1;
		for(int i = 0; i < count; i++) {
			int a = 0, r = 0, g = 0, b = 0;
			for(int k = -radius; k <= radius; k++) {
				int c = in[start + Math.min(Math.max(i + k, 0), count - 1) * step];
				a += c >>> 24;
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
		}
	}

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
