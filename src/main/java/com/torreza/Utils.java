/*
 * Gathers static helpers for GPS tagging of saved images, network checks and bitmap downloads.
 * loc2Exif relies on dec2DMS for the EXIF value format, and downloadBitmap feeds its response
 * through FlushedInputStream before decoding.
 */
package com.torreza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    /**
     * Latitude and longitude are written unsigned, with a separate N/S or E/W reference tag.
     * IOExceptions are logged, not thrown.
     */
    public static void loc2Exif(String flNm, Location loc) {
	try {
	    ExifInterface ef = new ExifInterface(flNm);
	    Log.d("gps writing", flNm + " || " + loc);

	    ef.setAttribute("GPSLatitude", dec2DMS(loc.getLatitude()));
	    ef.setAttribute("GPSLongitude", dec2DMS(loc.getLongitude()));

	    // Zero counts as south or west, since only values above zero pick N or E.
	    if (loc.getLatitude() > 0) {
		ef.setAttribute("GPSLatitudeRef", "N");
	    } else {
		ef.setAttribute("GPSLatitudeRef", "S");
	    }
	    if (loc.getLongitude() > 0) {
		ef.setAttribute("GPSLongitudeRef", "E");
	    } else {
		ef.setAttribute("GPSLongitudeRef", "W");
	    }
	    ef.saveAttributes();
	} catch (IOException e) {
	    Log.d("gps writing", "error " + e.getMessage());
	}
    }

    /**
     * Drops the sign and writes degrees, minutes and seconds as EXIF rationals, with seconds in
     * thousandths: 10.3125 becomes 10/1,18/1,45000/1000.
     */
    public static String dec2DMS(double coord) {
	coord = coord > 0 ? coord : -coord;
	String sOut = Integer.toString((int) coord) + "/1,";
	coord = (coord % 1) * 60;
	sOut = sOut + Integer.toString((int) coord) + "/1,";
	coord = (coord % 1) * 60000;
	sOut = sOut + Integer.toString((int) coord) + "/1000";
	return sOut;
    }

    /**
     * Returns false and shows a toast only when there is no active network; otherwise it returns
     * true without testing whether the network can reach anything.
     */
    public static boolean isNetworkConnected(Context c) {
	boolean net = true;
	ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ni = cm.getActiveNetworkInfo();
	if (ni == null) {
	    Toast.makeText(c, "No internet connection", Toast.LENGTH_LONG).show();
	    net = false;
	}
	return net;
    }

    /* An InputStream that skips the exact number of bytes provided, unless it reaches EOF. */
    static class FlushedInputStream extends FilterInputStream {
	public FlushedInputStream(InputStream inputStream) {
	    super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
	    long totalBytesSkipped = 0L;
	    // When the wrapped stream skips nothing, one byte is read so the loop still advances; only
	    // EOF stops it short of n.
	    while (totalBytesSkipped < n) {
		long bytesSkipped = in.skip(n - totalBytesSkipped);
		if (bytesSkipped == 0L) {
		    int by = read();
		    if (by < 0) {
			break; // we reached EOF
		    } else {
			bytesSkipped = 1; // we read one byte
		    }
		}
		totalBytesSkipped += bytesSkipped;
	    }
	    return totalBytesSkipped;
	}
    }

    static Bitmap downloadBitmap(String url) {
	// Returns null on any exception, and the finally block disconnects in every case.
	HttpURLConnection connection = null;

	try {
	    URL urlAddr = new URL(url);

	    connection = (HttpURLConnection) urlAddr.openConnection();
	    connection.setUseCaches(true);

	    InputStream inputStream = connection.getInputStream();
	    // return bitmap image using factory method
	    final Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
	    return bitmap;
	} catch (Exception e) {
	    Log.w("Image Download", "Error while retrieving bitmap from " + url, e);
	} finally {
	    if (connection != null) {
		connection.disconnect();
	    }
	}
	return null;
    }

}
