/*
 * List adapter with one row per frame pick, where each row holds a ViewPager over the frame
 * bitmaps opened at that row's picked frame. The picks array is static, so every row and listener
 * reads and writes the array of the newest adapter. A swipe changes a row's pick only when the new
 * page stays strictly between its neighbours' picks, which keeps the array ascending. Each change
 * refreshes the picks summary text. Card and zoom-out page transformers are nested here.
 */
package com.torreza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PagerListAdaptor extends BaseAdapter {
	int layoutResourceId;
	Context context;
	/**
	 * Replaced by each constructor call; getCount and getItem read it as well.
	 */
	public static Integer[] picks = null;
	/**
	 * Must be set with setData before the first getView, because new rows hand it to their pager
	 * adapter.
	 */
	ArrayList<Bitmap> data = null;

	public PagerListAdaptor(Context context, int layoutResourceId,
			Integer[] picks) {
		super();
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		PagerListAdaptor.picks = picks;
	}

	public void setData(ArrayList<Bitmap> d) {
		this.data = d;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Log.i("listview", "listview getView " + position);
		View row = convertView;
		ViewPagerHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewPagerHolder();
			holder.vp = (ViewPager) row.findViewById(R.id.viewpager);
			// Stored under a keyed tag so a recycled row finds its pager; the pager adapter is
			// made only for new rows.
			row.setTag(R.id.pager_holder, holder);
			
			ImagePagerAdaptor adapter = new ImagePagerAdaptor(this.context, data);
			holder.vp.setAdapter(adapter);
		} else {
			holder = (ViewPagerHolder) row.getTag(R.id.pager_holder);
		}
		final ViewPager vp = holder.vp;
		// Replaced on every bind because a recycled row may now stand for a different position.
		vp.setOnPageChangeListener(new MyPageChangeListener(holder.vp, position));
		// Moves without animation, so a bound row shows its pick at once. A recycled pager that is
		// not attached does not lay its pages out for the move, so it is asked to.
		vp.setCurrentItem(picks[position], false);		
		vp.requestLayout();
		updateProgress();
		return (row);
	}

	public void updateProgress(){
		TextView tv = (TextView) ((Activity) context).findViewById(R.id.picks);
		String str="";
		// E.g. picks 2, 5 and 8 give the text "#2  #5  #8  ".
		for (int i:picks){
			str += "#"+i+"  ";
		}
		// Logs to Main.collects only when the text differs from what is shown.
		if (!str.equals(tv.getText())){
			Main.collects+="mannual change: "+str+"\n";
		}
		
		tv.setText(str);
	}
	
	class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		ViewPager vp;
		int position;

		public MyPageChangeListener(ViewPager vp, int pos) {
			this.vp = vp;
			this.position = pos;
		}

		// keep the picks in ascending order: a page that passes a neighbour's
		// pick is reverted, otherwise it becomes this row's pick
		@Override
		public void onPageSelected(int page) {
			// E.g. with picks 2, 5 and 8, row 1 may move to any page from 3 to 7; a swipe to 8
			// snaps back to 5 with animation.
			if (position - 1 >= 0 && page <= picks[position - 1]) {
				vp.setCurrentItem(picks[position], true);
				return;
			} else if (position + 1 <= picks.length-1 && page >= picks[position+1]) {
				vp.setCurrentItem(picks[position], true);
				return;
			}
			
				picks[position] = page;
				PagerListAdaptor.this.updateProgress();
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	static class ViewPagerHolder {
		ViewPager vp;
		TextView tv;
	}

	public class CardTransformer implements ViewPager.PageTransformer {
		private int mScreenXOffset;

		public CardTransformer(Context context) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Half the screen width; pages to the right slide left by up to this.
			mScreenXOffset = (display.getWidth() / 2);
		}

		@SuppressLint("NewApi")
		@Override
		public void transformPage(View page, float position) {
			// Equals 1 for the centred page and 0 one page away, so 0.5 gives 0.5; pages to the
			// left only fade.
			float transformValue = Math.abs(Math.abs(position) - 1.0f);
			page.setAlpha(transformValue);
			if (position > 0) {
				page.setScaleX(transformValue);
				page.setScaleY(transformValue);
				page.setPivotX(0.5f);
				float translateValue = (-mScreenXOffset) * position;
				// With a 1080 px screen, a page at 0.5 moves by -270; at 1 or beyond the move
				// would reach -540, so it is reset to 0.
				if (translateValue > (-mScreenXOffset)) {
					page.setTranslationX(translateValue);
				} else {
					page.setTranslationX(0);
				}
			}
		}
	}

	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		@SuppressLint("NewApi")
		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as
				// well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// E.g. a 1000 by 1000 page at position 0.1 scales to 0.9, both margins are 50, it
				// shifts left by 25, and its alpha is about 0.67.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)
						/ (1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
						// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	public int getCount() {
		return picks.length;
	}

	public Object getItem(int position) {
		return picks[position];
	}

	public long getItemId(int position) {
		return position;
	}

}
