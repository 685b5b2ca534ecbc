/*
 * Shows a list of bitmaps as swipeable pages, one ImageView each. instantiateItem builds a fresh
 * view and returns that same view as the page's key, so isViewFromObject is an identity check and
 * destroyItem can remove the object directly. The list is held by reference, not copied.
 */
package com.torreza;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One ImageView page per frame, so a page number is a frame index.
 */
public class ImagePagerAdaptor extends PagerAdapter {
	Context context;
	ArrayList<Bitmap> data;

	public ImagePagerAdaptor(Context context, ArrayList<Bitmap> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView img = new ImageView(context);
		img.setImageBitmap(data.get(position));
		container.addView(img);
		return img;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
