/*
 * Shows each image the media store lists, newest first, as a grid of thumbnails, and returns the
 * picked file paths to the caller. The items list is shared by all parts: onCreate fills it once
 * from the query, the grid adapter draws from it, the click listener flips an item's flag, and
 * onDoneClick reads the flags back. The adapter field is set when the activity object is built,
 * before onCreate runs, so it is ready by the time it is attached to the grid.
 */
package com.mitalio.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torreza.R;
import com.torreza.collage.Helper;

import java.util.ArrayList;

/**
 * Lists the device's images in a grid. A tap selects or unselects one; done returns the paths of
 * the selected ones as the String[] extra "all_path".
 */
public class CustomGalleryActivity extends Activity {
	/**
	 * Filled only in onCreate. A grid position is a direct index into this list, since getItemId
	 * returns the position itself.
	 */
	ArrayList<CustomGallery> items = new ArrayList<CustomGallery>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, "datetaken desc");
		// A null cursor leaves the list empty, so the grid shows nothing and done returns an empty
		// array with RESULT_OK.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomGallery item = new CustomGallery();
				// Column 0 is the only column projected, the file path from DATA.
				item.sdcardPath = cursor.getString(0);
				items.add(item);
			}
			cursor.close();
		}

		GridView grid = (GridView) findViewById(R.id.gridGallery);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				items.get(position).isSelected = !items.get(position).isSelected;
				// Redraws the visible cells so the toggled one gains or loses its frame.
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void onDoneClick(View v) {
		ArrayList<String> paths = new ArrayList<String>();
		for (CustomGallery item : items) {
			// Paths keep the grid's order, newest first, not the order of the taps.
			if (item.isSelected)
				paths.add(item.sdcardPath);
		}
		setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[0])));
		finish();
	}

	BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps its size, scale and padding; only its image and background are
			// set again. The file is decoded again on every call.
			ImageView img = (ImageView) convertView;
			if (img == null) {
				img = new ImageView(CustomGalleryActivity.this);
				img.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.dpToPx(100, CustomGalleryActivity.this)));
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				img.setPadding(8, 8, 8, 8);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// thumbnails only, an eighth of each side
			options.inSampleSize = 8;
			img.setImageBitmap(BitmapFactory.decodeFile(items.get(position).sdcardPath, options));
			// the selected ones are framed in blue
			img.setBackgroundColor(items.get(position).isSelected ? getResources().getColor(R.color.win8_blue) : 0);
			return img;
		}
	};
}
