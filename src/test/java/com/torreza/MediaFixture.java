package com.torreza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Test fixture: the device's media store. Videos and images are made files under the test's
 * external storage, listed by a provider for the "media" authority; a video's frames are given to
 * MediaMetadataRetriever's shadow at each whole second.
 */
public class MediaFixture extends ContentProvider {
	static final ArrayList<String[]> videos = new ArrayList<String[]>();
	static final ArrayList<String> images = new ArrayList<String>();

	/** Registers the provider; call once per test before the activities start. */
	public static void install() {
		videos.clear();
		images.clear();
		Robolectric.setupContentProvider(MediaFixture.class, MediaStore.AUTHORITY);
	}

	/**
	 * Makes a video of the given length whose frame at second s is a solid colour from colours,
	 * by turns; returns its content Uri.
	 */
	public static Uri video(String name, long durationMs, int... colours) throws Exception {
		File file = file(name);
		videos.add(new String[] { file.getPath(), Long.toString(durationMs) });
		Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(videos.size()));
		for (long s = 0; s * 1000 <= durationMs; s++) {
			ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), uri, s * 1000000,
					solid(64, 48, colours.length == 0 ? Color.GRAY : colours[(int) (s % colours.length)]));
		}
		return uri;
	}

	/** Makes a JPEG photo on the device and lists it; returns its path. */
	public static String image(String name, int width, int height, int colour) throws Exception {
		File file = file(name);
		FileOutputStream out = new FileOutputStream(file);
		solid(width, height, colour).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		images.add(file.getPath());
		return file.getPath();
	}

	public static Bitmap solid(int width, int height, int colour) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(colour);
		return bmp;
	}

	private static File file(String name) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "media");
		dir.mkdirs();
		File file = new File(dir, name);
		file.createNewFile();
		return file;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean isVideo = uri.getPath().contains("/video/");
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION });
		if (isVideo) {
			String id = uri.getLastPathSegment();
			for (int i = 0; i < videos.size(); i++) {
				if (!id.matches("\\d+") || Integer.parseInt(id) == i + 1)
					cursor.addRow(videos.get(i));
			}
		} else {
			for (String path : images)
				cursor.addRow(new String[] { path, null });
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
