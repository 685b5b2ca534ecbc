/*
 * Builds the shareable collage from frames chosen by index in VideoProcesser.images, lays them out
 * on a white grid under a caption band, and caps the width. It then writes the result as a JPEG
 * under the app's DCIM folder and adds GPS EXIF tags when a location is available. The bitmap and
 * its file path are kept in VideoProcesser static fields, which other tasks read later. The style
 * string given at construction sets the number of grid columns.
 */
package com.torreza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShareVideoTask extends AsyncTask<VideoProcesser, Integer, ArrayList<Integer>> {

    /**
     * Each frame is scaled down to this width before it is placed in the grid.
     */
    public static final int FRAME_WIDTH_SHARE = 500;
    /**
     * Upper limit on the finished collage width, applied in resize2share.
     */
    public static final int maxWidth = 1200;
    /**
     * Padding in pixels around and between frames, also used by combineImages2.
     */
    public static int imageGap = 10;
    /**
     * "1col" gives one column and "2col" gives two; any other value gives three.
     */
    public String style;

    public ShareVideoTask() {
	this.style = "1col";
    }

    public ShareVideoTask(String s) {
	this.style = s;
    }

    @Override
    protected ArrayList<Integer> doInBackground(VideoProcesser... vps) {
	// Only the frames named by PagerListAdaptor.picks are used, not every extracted frame.
	Bitmap result = resize2share(combineImages(VideoProcesser.images, PagerListAdaptor.picks));
	VideoProcesser.result = result;

	// Save the combined image to disk
	File localpath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), VideoCapture.appname);
	localpath.mkdirs();
	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	try {
	    FileOutputStream out = new FileOutputStream(new File(localpath, timeStamp + ".jpg"));
	    result.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    out.close();

	    // loc2Exif reopens the file just written at this same path to add its GPS tags.
	    VideoProcesser.resultImageFileLocation = localpath + File.separator + timeStamp + ".jpg";

	    if (Main.gps.canGetLocation()) {
		Utils.loc2Exif(VideoProcesser.resultImageFileLocation, Main.gps.getLocation());
	    }

	} catch (FileNotFoundException e) {
	    // On a write failure resultImageFileLocation keeps its earlier value, although result is
	    // already replaced.
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}

	// The return value carries nothing; onPostExecute reads VideoProcesser.result instead.
	return null;
    }

    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(ArrayList<Integer> param) {
	ImageView sumPreview = (ImageView) VideoProcesser.activity.findViewById(R.id.result_preview);
	// Shows a copy at most 500 pixels tall, while the stored result keeps full size.
	sumPreview.setImageBitmap(resizeByHeight(VideoProcesser.result, 500));
    }

    // This is to combine specific images out from all the images extracted
    public Bitmap combineImages(ArrayList<Bitmap> bmps, Integer[] picks) {
	ArrayList<Bitmap> newbmps = new ArrayList<Bitmap>();
	// Each pick is an index into bmps, so an out-of-range index throws.
	for (Integer i : picks) {
	    newbmps.add(bmps.get(i));
	}

	return combineImages(newbmps);
    }

    public Bitmap combineImages(ArrayList<Bitmap> bmps) {
	// Null or empty input gives null.
	if (bmps == null || bmps.size() == 0)
	    return null;

	Bitmap bmp = bmps.get(0);
	// Cell size comes from the first frame after scaling, and every later frame is placed on that
	// same step.
	bmp = resizeByWidth(bmp, FRAME_WIDTH_SHARE);
	int width = bmp.getWidth();
	int height = bmp.getHeight();

	// determine how many images to fit
	int nPerRow = 0;
	if (style.equals("1col")) { // one col
	    nPerRow = 1;
	} else if (style.equals("2col")) { // two cols
	    nPerRow = 2;
	} else { // three cols
	    nPerRow = 3;
	}

	// smallest number of rows that holds all images
	int nRow = 0;
	// Ceiling division done by a loop: 5 images in 2 columns stop at nRow 3, since 2*3 >= 5.
	for (nRow = 1; nPerRow * nRow < bmps.size(); nRow++)
	    ;

	// add text
	String text = "photos.example";
	int textsize = 20;
	Paint paint = new Paint();
	paint.setStyle(Paint.Style.FILL_AND_STROKE);
	paint.setColor(Color.BLACK);
	paint.setTextSize(textsize);
	float textWidth = paint.measureText(text);

	// create a bitmap for the result
	int widthAll = width * nPerRow + imageGap * (nPerRow + 1);
	int heightAll = height * nRow + imageGap * (nRow + 1) + 40;
	Bitmap cs = null;
	cs = Bitmap.createBitmap(widthAll, heightAll, Bitmap.Config.ARGB_8888);

	// create a canvas to draw on the new image
	Canvas comboImage = new Canvas(cs);
	comboImage.drawARGB(255, 255, 255, 255);

	// draw the images and the text on the canvas
	for (int idx = 0; idx < bmps.size(); idx++) {
	    Bitmap bmp1 = bmps.get(idx);
	    bmp1 = resizeByWidth(bmp1, FRAME_WIDTH_SHARE);

	    int row = idx / nPerRow;
	    int col = idx % nPerRow;

	    // A cell starts one gap in, plus one gap-and-frame step per column or row, shifted down 40
	    // past the caption band. Index 3 in 2 columns is row 1, col 1.
	    comboImage.drawBitmap(bmp1, 0f + imageGap + (imageGap + width) * col, 0f + imageGap + (imageGap + height) * row + 40, null);
	}
	// Right-aligns the caption 10 pixels inside the right gap, with its baseline one gap plus the
	// text size from the top.
	comboImage.drawText(text, widthAll - imageGap - textWidth - 10, imageGap + textsize, paint);

	return cs;
    }

    /**
     * Stacks c over s with a one-gap left margin. The canvas is the wider width plus two gaps and
     * the summed heights plus four gaps, which leaves two gaps between the images.
     */
    public Bitmap combineImages2(Bitmap c, Bitmap s) {
	Bitmap cs = null;

	int width, height = 0;

	if (c.getWidth() > s.getWidth()) {
	    width = c.getWidth();
	    height = c.getHeight() + s.getHeight();
	} else {
	    width = s.getWidth();
	    height = c.getHeight() + s.getHeight();
	}

	width = width + imageGap * 2;
	height = height + imageGap * 4;

	cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

	Canvas comboImage = new Canvas(cs);

	comboImage.drawBitmap(c, 0f + imageGap, 0f + imageGap, null);
	comboImage.drawBitmap(s, 0f + imageGap, c.getHeight() + imageGap * 3, null);

	return cs;
    }

    /**
     * Scales down keeping the aspect ratio, with integer division: 1600x900 becomes 1200x675.
     * Smaller images come back as the same object.
     */
    public Bitmap resize2share(Bitmap c) {
	if (c.getWidth() > maxWidth) {
	    final int newHeight = maxWidth * c.getHeight() / c.getWidth();
	    return Bitmap.createScaledBitmap(c, maxWidth, newHeight, false);
	} else {
	    return c;
	}
    }

    /**
     * Same rule for any target width; for example, 1000x600 at width 500 becomes 500x300.
     */
    public static Bitmap resizeByWidth(Bitmap c, int width) {
	if (c.getWidth() > width) {
	    final int newHeight = width * c.getHeight() / c.getWidth();
	    return Bitmap.createScaledBitmap(c, width, newHeight, false);
	} else {
	    return c;
	}
    }

    /**
     * Height variant: 1000x800 at height 500 becomes 625x500.
     */
    public static Bitmap resizeByHeight(Bitmap c, int height) {
	if (c.getHeight() > height) {
	    final int newWidth = c.getWidth() * height / c.getHeight();
	    return Bitmap.createScaledBitmap(c, newWidth, height, false);
	} else {
	    return c;
	}
    }

}
