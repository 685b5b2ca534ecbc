/*
 * Shared base for the collage activities: it records the display size, pairs analytics start and
 * stop with the activity lifecycle, and supplies click handlers for settings, saving and sharing,
 * plus helpers that build and write the output image. The save handler copies the file behind
 * uriNoUrl into a DCIM folder, and each share handler sends shareBitmapUri through an ACTION_SEND
 * intent. Each share handler does nothing while shareBitmapUri is null. combineImagesUris decodes
 * image files and hands the bitmaps to combineImages, which stacks them into one bitmap. saveImage
 * writes a bitmap as a JPEG and returns its file Uri.
 */
package com.torreza.collage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.torreza.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract, so only subclasses run; the on...Click methods take a single View, the signature
 * android:onClick requires.
 */
public abstract class BaseActivity extends Activity{
	public static final String TEMP_FOLDER = "temp";
	
	/**
	 * Static, so every instance shares one value; each onCreate overwrites it, and it stays 0
	 * until the first activity is created.
	 */
	public static int screenWidth = 0, screenHeight = 0; 
	/**
	 * Names saved files by time down to the second, so two saves within one second get the same
	 * name and the later write replaces the earlier file.
	 */
	public static SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	public boolean usePreviewData = false;
	/**
	 * drawUrl, imageGap and textsize shape combineImages: imageGap is the pixel gap above, between
	 * and below rows, and textsize is both the footer font size and half the footer height added
	 * when drawUrl is true.
	 */
	public boolean drawUrl = true;
	public int imageGap = 3;
	public int textsize = 25;
	/**
	 * Read by all five share handlers.
	 */
	public Uri shareBitmapUri = null;
	/**
	 * Source for onSaveClick; it must be a Uri that getRealPathFromURI can turn into a readable
	 * file path.
	 */
	public Uri uriNoUrl = null;
	/**
	 * In combineImages any value other than "white" gives a black background with white URL text.
	 */
	String currentColor = "white";
	
	@Override
	@SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getSize exists from API level 13; older releases fall back to the deprecated
        // getWidth and getHeight, which is why the NewApi lint check is suppressed.
        if (Build.VERSION.SDK_INT >= 13){
        	Point size = new Point();
        	display.getSize(size);
        	screenWidth = size.x;
        	screenHeight = size.y;
        }else{
        	screenWidth = display.getWidth();
        	screenHeight = display.getHeight();
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics activity session; onStop ends it, so the two calls stay paired for
		// each visible activity.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		System.gc();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onBackPressed(){
		// finish() comes first so the transition override applies to this closing activity,
		// sliding it out to the right instead of the default back animation.
		finish();
		overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
	}

	public void onSettingsClick(View v){
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		// An exit animation of 0 leaves the current screen still while settings slides up over it.
		overridePendingTransition(R.anim.push_up_in, 0);
		// Google Analytics
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action",	// Event category (required)
				"button_press",		// Event action (required)
				"settings",	// Event label
				null).			// Event value
				build());
	}
	
	/**
	 * Copies the whole source in one FileChannel transfer from position 0 for source.size() bytes.
	 * FileOutputStream truncates an existing destination, and createNewFile throws IOException
	 * when the destination's parent folder is missing, so callers must create that folder first.
	 * The finally block runs its closes even when the transfer throws.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
	    if(!destFile.exists()) {
	    	destFile.createNewFile();
	    }
	    FileChannel source = null;
	    FileChannel destination = null;
	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        destination.transferFrom(source, 0, source.size());
	    }finally {
	        if(source != null) {
	            source.close();
	        }
	        if(destination != null) {
	            destination.close();
	        }
	    }
	}
	
	public static String getRealPathFromURI(Context context, Uri contentURI) {
	    String result;
	    Cursor cursor = context.getContentResolver().query(contentURI, null, null, null, null);
	    if (cursor == null) { // No content provider result, use the URI path directly
	        result = contentURI.getPath();
	    } else { 
	        cursor.moveToFirst(); 
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
	        result = cursor.getString(idx); 
	    }
	    return result;
	}
	
	/**
	 * Saves a lasting copy of the uriNoUrl image into the DCIM subfolder named by the
	 * app_name_torreza string, under a timestamp name. It then asks the media scanner to index the
	 * file so gallery apps can list it, and reports the outcome in a toast. The folder is not
	 * created here, so copyFile fails and the failure toast shows unless saveImage has already
	 * made it. The analytics event is sent whether the copy worked or not.
	 */
	public void onSaveClick(View v){
		if(uriNoUrl != null){
			File temp = new File(getRealPathFromURI(this, uriNoUrl));
			File localpath = new File(
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DCIM),
							getResources().getString(R.string.app_name_torreza));
			File newFile = new File(localpath, dateformat.format(new Date()) + ".jpg");
			try {
				copyFile(temp, newFile);
				MediaScannerConnection.scanFile(this,
				        new String[] { newFile.toString() }, null,
				        new MediaScannerConnection.MediaScannerConnectionClient() {

				            public void onMediaScannerConnected() {
				            }

				            public void onScanCompleted(String path, Uri uri) {
				            }
				        });
				Toast.makeText(this, getResources().getString(R.string.save_success), Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, getResources().getString(R.string.save_fail), Toast.LENGTH_LONG).show();
			}
			
			// Google Analytics
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createEvent("ui_action",	// Event category (required)
					"button_press",		// Event action (required)
					"save",	// Event label
					null).			// Event value
					build());
		}
	}

	/**
	 * Sends shareBitmapUri as a JPEG straight to the first activity whose class name contains
	 * "facebook" (case-sensitive), with no chooser. If none matches, a toast appears and the
	 * method returns before any analytics is sent. FLAG_ACTIVITY_NO_HISTORY keeps the target
	 * activity out of the back stack once the user leaves it, and setFlags replaces any other
	 * flags.
	 */
	public void onShareFacebookClick(View v){
		if(shareBitmapUri != null){
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, " -- by Torreza");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, " -- by Torreza");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, shareBitmapUri);
			sharingIntent.setType("image/jpeg");
			sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			PackageManager pm = v.getContext().getPackageManager();
			// Lists every activity that accepts this intent; setAction and setType above decide
			// which ones match.
			List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
			boolean found = false;
			for (final ResolveInfo app : activityList){  
				if ((app.activityInfo.name).contains("facebook")){  
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name); 
					sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// The explicit component makes startActivity open exactly that activity
					// instead of resolving the intent again.
					sharingIntent.setComponent(name);
					v.getContext().startActivity(sharingIntent);
					found = true;
					break;
				}
			}
			if(!found){
				Toast.makeText(this, "The Facebook app has not been installed", Toast.LENGTH_SHORT).show(); 
				return;
			}
			
			// Google Analytics
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createSocial("Facebook",	// Social network (required)
			          "Post",			// Social action (required)
				      "").			// Social target
				      build());

			easyTracker.send(MapBuilder.createEvent("ui_action",	// Event category (required)
				"button_press",		// Event action (required)
				"share_facebook",	// Event label
				null).			// Event value
				build());
		}
	}
	
	/**
	 * Same flow as the Facebook handler, matching "twitter" in the activity class name; the text
	 * and subject also append the app_socialname string after an @.
	 */
	public void onShareTwitterClick(View v){
		if(shareBitmapUri != null){
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, " -- by Torreza @" + getResources().getString(R.string.app_socialname));
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, " -- by Torreza @" + getResources().getString(R.string.app_socialname));
			sharingIntent.putExtra(Intent.EXTRA_STREAM, shareBitmapUri);
			sharingIntent.setType("image/jpeg");
			sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			PackageManager pm = v.getContext().getPackageManager();
			List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
			boolean found = false;
			for (final ResolveInfo app : activityList){  
				if ((app.activityInfo.name).contains("twitter")){  
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name); 
					sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					sharingIntent.setComponent(name);
					v.getContext().startActivity(sharingIntent);
					found = true;
					break;
				}
			}
			if(!found){
				Toast.makeText(this, "The Twitter app has not been installed", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Google Analytics
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createSocial("Twitter",	// Social network (required)
			          "Tweet",		// Social action (required)
				      "ADFASDF").	// Social target
				      build());

			easyTracker.send(MapBuilder.createEvent("ui_action",	// Event category (required)
				"button_press",		// Event action (required)
				"share_twitter",	// Event label
				null).			// Event value
				build());
		}
	}
	
	/**
	 * setPackage limits the intent to the com.google.android.apps.plus package and lets the system
	 * pick the matching activity inside it. When that package is absent, startActivity throws
	 * ActivityNotFoundException and the catch below shows a toast. Analytics is sent before the
	 * launch attempt, so the events are recorded even when the app is missing.
	 */
	public void onShareGoogleplusClick(View v){
		if(shareBitmapUri != null){
			Intent shareIntent = ShareCompat.IntentBuilder.from(this)
				.setText(" -- by Torreza")
				.setType("image/jpeg")
				.setStream(shareBitmapUri)
				.getIntent()
				.setPackage("com.google.android.apps.plus");
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			
			// Google Analytics
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createSocial("Google Plus",	// Social network (required)
			          "Share",		// Social action (required)
				      "ADFASDF").	// Social target
				      build());

			easyTracker.send(MapBuilder.createEvent("ui_action",	// Event category (required)
				"button_press",		// Event action (required)
				"share_google+",	// Event label
				null).			// Event value
				build());
			
			try {
			    startActivity(shareIntent);
			} catch (ActivityNotFoundException ex) {
			    Toast.makeText(this, "The Google Plus app has not been installed", Toast.LENGTH_SHORT).show(); 
			}
		}
	}
	
	public void onShareEmailClick(View v){
		if(shareBitmapUri != null){
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, " -- by Torreza");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, " -- by Torreza");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, shareBitmapUri);
			// message/rfc822 offers the apps that declare that mail type; the analytics calls
			// follow startActivity inside the try, so they are skipped when no app can take the
			// intent.
			sharingIntent.setType("message/rfc822");
			try{
				startActivity(Intent.createChooser(sharingIntent, "Email my photo"));

				// Google Analytics
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				easyTracker.send(MapBuilder.createSocial("Email",	// Social network (required)
				          "email",		// Social action (required)
					      "ADFASDF").	// Social target
					      build());
	
				easyTracker.send(MapBuilder.createEvent("ui_action",	// Event category (required)
					"button_press",		// Event action (required)
					"share_email",	// Event label
					null).			// Event value
					build());
			}catch(ActivityNotFoundException ex){
				Toast.makeText(this, "No email app has not been installed", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void onShareMoreClick(View v){
		if(shareBitmapUri != null){
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, " -- by Torreza");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, " -- Torreza");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, shareBitmapUri);
			sharingIntent.setType("image/jpeg");
			sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Any app that accepts an image/jpeg ACTION_SEND is offered in the chooser.
			startActivity(Intent.createChooser(sharingIntent, "Share Image"));
			
			// Google Analytics
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createSocial("More",	// Social network (required)
			          "Share",		// Social action (required)
				      "ADFASDF").	// Social target
				      build());

			easyTracker.send(MapBuilder.createEvent("ui_action",	// Event category (required)
				"button_press",		// Event action (required)
				"share_more",	// Event label
				null).			// Event value
				build());
		}
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG under the DCIM subfolder named by app_name_torreza,
	 * or under its temp child when isTemp is true. It returns a file Uri for it, or null when the
	 * stream cannot be opened or written. mkdirs creates every missing level, so this also creates
	 * the folder that onSaveClick copies into.
	 */
	public Uri saveImage(Bitmap image, boolean isTemp){
		Uri uri = null;
		File localpath = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM),
						getResources().getString(R.string.app_name_torreza));
		if(isTemp == true)
			localpath = new File(localpath, TEMP_FOLDER);
		if (!localpath.exists()) localpath.mkdirs();
		File fileout = new File(localpath, dateformat.format(new Date()) + ".jpg");
		try {
		  FileOutputStream out = new FileOutputStream(fileout);
		  image.compress(Bitmap.CompressFormat.JPEG, 100, out);
		  out.close();
		} catch (FileNotFoundException e) {
		  e.printStackTrace();
		  return uri;
		} catch (IOException e) {
		  e.printStackTrace();
		  return uri;
		}
		uri = Uri.fromFile(fileout);
		return uri;
	}
	
	/**
	 * Decodes each non-null Uri as a file at uri.getPath(), so it expects file Uris such as those
	 * from saveImage; null entries are skipped, and a null or empty list gives null. Any
	 * IOException, for example a missing file, abandons the whole list and returns null.
	 */
	public Bitmap combineImagesUris(ArrayList<Uri> uris){
		Bitmap outputbmp = null;
		if(uris != null && uris.size() != 0){
			try {
				ArrayList<Bitmap> bmps = new ArrayList<Bitmap>();
				Bitmap tmp;
				File temp;
				for (Uri uri : uris) {
					if(uri != null){
						temp = new File(uri.getPath());
						FileInputStream in = new FileInputStream(temp);
						tmp = BitmapFactory.decodeStream(in);
						in.close();
						bmps.add(tmp);
					}
				}
				outputbmp = combineImages(bmps);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return outputbmp;
	}
	
	/**
	 * Draws the bitmaps in a single column: nPerRow stays 1, so the loop raises nRow to the list
	 * size. Every cell uses the first bitmap's size. With three 300x200 bitmaps, imageGap 3,
	 * textsize 25 and drawUrl on, the output is 300 by 3*200 + 3*4 + 2*25 = 662. The images start
	 * at y = 3, 206 and 409, and the URL baseline is at y = 637. Each input bitmap is recycled and
	 * the list cleared, so callers must not use them afterwards.
	 */
	public Bitmap combineImages(ArrayList<Bitmap> bmps) {
		Bitmap cs = null;
		if (bmps == null || bmps.size() == 0)
			return cs;
		Bitmap current = bmps.get(0);
		int width = current.getWidth(), height = current.getHeight();

		int nPerRow = 1, nRow = 1;
		while (nPerRow * nRow < bmps.size()) {
			nRow++;
		}

		String text = getResources().getString(R.string.app_url);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.BLUE);
		paint.setTextSize(textsize);
		// Measured after the text size is set; the width is used to centre the URL text.
		float textWidth = paint.measureText(text);

		int widthAll = nPerRow * width;
		int heightAll = nRow * height + imageGap * (nRow + 1);
		if (drawUrl)
			heightAll += 2 * textsize;
		// ARGB_8888 takes 4 bytes per pixel; on OutOfMemoryError the bitmap is retried as RGB_565
		// at 2 bytes per pixel, with no alpha.
		try {
			cs = Bitmap.createBitmap(widthAll, heightAll,
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			cs = Bitmap.createBitmap(widthAll, heightAll, Bitmap.Config.RGB_565);
		}
		Canvas comboImage = new Canvas(cs);
		// Fills the whole bitmap first, so the gaps and footer show the background: white with
		// black text for "white", otherwise black with white text.
		if(currentColor.equals("white")){
			comboImage.drawARGB(255, 255, 255, 255);
			paint.setColor(Color.BLACK);
		}else{
			comboImage.drawARGB(255, 0, 0, 0);
			paint.setColor(Color.WHITE);
		}

		for (int j = 0; j < bmps.size(); j++) {
			current = bmps.get(j);
			int row = j / nPerRow;
			int col = j % nPerRow;
			comboImage.drawBitmap(current, 0f + col * (imageGap + width), 0f
					+ imageGap + row * (imageGap + height), null);
			// Recycled right after drawing, which frees its pixel memory before the next bitmap is
			// drawn.
			current.recycle();
		}
		bmps.clear();
		// x = widthAll/2 - textWidth/2 centres the text; y is the baseline, textsize above the
		// bottom, inside the 2*textsize footer.
		if (drawUrl)
			comboImage.drawText(text, (widthAll / 2 - textWidth / 2.0f),
					heightAll - textsize, paint);
		return cs;
	}
}
