/*
 * Holds the state of one video-processing session in static fields and analyses frames from it.
 * init opens the video with MediaMetadataRetriever. Other code fills images, frames and the frame
 * size, from which colour histograms are built and compared, and keyframe indices are picked
 * either evenly or by k-means clustering of histograms. Every task reads and writes these same
 * statics, so only one session exists at a time and init must come first.
 */
package com.torreza;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.stromberglabs.cluster.Cluster;
import com.stromberglabs.cluster.Clusterable;
import com.stromberglabs.cluster.KClusterer;
import com.stromberglabs.cluster.KMeansClusterer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoProcesser {

    // input
    public static String video;
    /**
     * Video length in milliseconds, cached by getDuration and zero until then.
     */
    public static long duration = 0;
    public static Uri uri = null;
    public static Activity activity;
    public static MediaMetadataRetriever mediaMetadata;
    public static Bitmap thumbnail;

    // output
    public static ArrayList<Bitmap> images = null;
    public static ArrayList<Uri> uris = null;
    /**
     * Frame size in pixels; getFrameHistograms reads width*height entries from each frames array.
     */
    public static int width = 0, height = 0;
    public static String resultImageFileLocation;
    public static Bitmap result;

    // middlewares
    public static ArrayList<int[]> frames = null;
    /**
     * One histogram per entry of frames, in the same order, built by getFrameHistograms.
     */
    public static ArrayList<int[]> hists = null;
    /**
     * Symmetric pairwise distances with a zero diagonal.
     */
    public static int[][] histsDistance = null;

    // parameters
    public static final int rStep = 8, gStep = 4, bStep = 4;

    /**
     * Returns false instead of throwing when the retriever cannot open the uri. activity and uri
     * are set either way.
     */
    public static boolean init(Activity act, Uri videoUri) {
	activity = act;
	uri = videoUri;
	mediaMetadata = new MediaMetadataRetriever();
	boolean success = false;
	try {
	    mediaMetadata.setDataSource(act, videoUri);
	    success = true;
	} catch (Exception e) {

	}
	return success;
    }

    public static int[] getColorHistogramFromImage(Bitmap bmp) {
	int[] pixels = new int[bmp.getHeight() * bmp.getWidth()];
	bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
	// There are 8*4*4 = 128 bins. Red 200 / 32 gives 6, green 100 / 64 gives 1 and blue 255 / 64
	// gives 3, so the bin index is 6*16 + 1*4 + 3 = 103.
	int[] hist = new int[rStep * gStep * bStep];
	for (int p = 0; p < bmp.getHeight() * bmp.getWidth(); p++) {
	    int mColor = pixels[p];
	    int red = Color.red(mColor);
	    int green = Color.green(mColor);
	    int blue = Color.blue(mColor);

	    int rIndex = red / (256 / rStep);
	    int gIndex = green / (256 / gStep);
	    int bIndex = blue / (256 / bStep);

	    // get a feature vector from the color
	    // increment feature corresponding to the index
	    hist[rIndex * gStep * bStep + gIndex * bStep + bIndex]++;
	}
	return hist;
    }

    /**
     * Gives num evenly spaced indices of images that exclude both ends. For example, 10 frames
     * with num 4 give 2,4,6,8, and with num 6 give 1,2,4,5,7,8. This needs images to be filled.
     */
    public static Integer[] uniformImages(int num) {
	Integer[] pks = new Integer[num];
	for (int i = 0; i < num; i++) {
	    pks[i] = images.size() * (i + 1) / (num + 1);
	}
	return pks;
    }

    /**
     * Clusters one point per histogram into num groups and takes the index of the first item in
     * each group. A group with no item falls back to index 0, so the sorted result can hold
     * duplicates.
     */
    public static Integer[] clusterImages(int num) {
	Integer[] pks = new Integer[num];
	ArrayList<Point> mPoints = new ArrayList<Point>();
	for (int i = 0; i < hists.size(); i++) {
	    Point point = new Point(hists.get(i), i);
	    mPoints.add(point);
	}

	KClusterer clusterer = new KMeansClusterer();
	Cluster[] mClusters = clusterer.cluster(mPoints, num);

	for (int i = 0; i < num; i++) {
	    try {
		pks[i] = ((Point) mClusters[i].getItems().get(0)).index;
	    } catch (IndexOutOfBoundsException e) {
		Log.e("clustring error", i + " cluster exception");
		pks[i] = 0;
	    }
	}
	Arrays.sort(pks);
	return pks;
    }

    /**
     * Needs frames, width and height to be set; it rebuilds hists before clustering them.
     */
    public ArrayList<Integer> processFrames() {
	getFrameHistograms();

	return getKeyframesByClusteringHistogram();
    }

    /**
     * Groups the histograms into 5 clusters and prints each cluster's members to standard output.
     */
    public ArrayList<Integer> getKeyframesByClusteringHistogram() {
	ArrayList<Integer> results = new ArrayList<Integer>();
	ArrayList<Clusterable> mPoints = new ArrayList<Clusterable>();
	// convert the histograms to Point class, Clusterable
	for (int i = 0; i < hists.size(); i++) {
	    Clusterable point = new Point(hists.get(i), i);
	    mPoints.add(point);
	}

	KClusterer clusterer = new KMeansClusterer();
	Cluster[] mClusters = clusterer.cluster(mPoints, 5);

	for (Cluster cluster : mClusters) {
	    System.out.println("Cluster " + cluster.getId() + ":");
	    for (Clusterable cli : (List<Clusterable>) cluster.getItems()) {
		System.out.println(cli);
	    }
	}
	return results;
    }

    /**
     * Uses the same binning as getColorHistogramFromImage, but over raw ARGB arrays of
     * width*height pixels.
     */
    public void getFrameHistograms() {
	hists = new ArrayList<int[]>();
	for (int i = 0; i < frames.size(); i++) {
	    int[] pixels = frames.get(i);
	    int[] hist = new int[rStep * gStep * bStep];
	    for (int p = 0; p < width * height; p++) {
		int mColor = pixels[p];
		int red = Color.red(mColor);
		int green = Color.green(mColor);
		int blue = Color.blue(mColor);

		int rIndex = red / (256 / rStep);
		int gIndex = green / (256 / gStep);
		int bIndex = blue / (256 / bStep);

		// get a feature vector from the color
		// increment feature corresponding to the index
		hist[rIndex * gStep * bStep + gIndex * bStep + bIndex]++;
	    }

	    hists.add(hist);
	}
    }

    public void getKeyframesByHistogramChange() {
	histsDistance = new int[hists.size()][hists.size()];
	// compare distance between histograms
	for (int i = 0; i < hists.size(); i++) {
	    // Only the upper triangle is computed and each value is mirrored, so each pair is compared
	    // once: n frames need n*(n-1)/2 comparisons.
	    for (int j = i + 1; j < hists.size(); j++) {
		histsDistance[i][j] = histsDistance[j][i] = compareHistogram(hists.get(i), hists.get(j));
	    }
	}

	// output result
	for (int i = 0; i < hists.size(); i++) {
	    for (int j = 0; j < hists.size(); j++) {
		System.out.print(histsDistance[i][j] + "\t");
	    }
	    System.out.println();
	}
    }

    /**
     * Sum of absolute bin differences; hist2 must be at least as long as hist1.
     */
    public int compareHistogram(int[] hist1, int[] hist2) {
	int dis = 0;
	for (int x = 0; x < hist1.length; x++) {
	    dis = dis + Math.abs(hist1[x] - hist2[x]);
	}
	return dis;
    }

    /**
     * Needs activity and uri from init. It reads the first row and caches milliseconds in
     * duration, which PagerVideoTask and PreviewVideoTask rely on.
     */
    public static long getDuration() {
	Cursor cursor = MediaStore.Video.query(activity.getContentResolver(), uri, new String[] {
	    MediaStore.Video.Media.DURATION
	});
	long millis;
	try {
	    System.out.println(">>>>>>>>>>" + cursor.getCount());
	    cursor.moveToFirst();
	    String dur = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
	    Log.i("VP", "duration: " + dur);
	    millis = Long.parseLong(dur);
	} finally {
	    // The cursor closes even when parsing throws, and in that case duration is left unchanged.
	    cursor.close();
	}
	duration = millis;
	return millis;
    }

}
