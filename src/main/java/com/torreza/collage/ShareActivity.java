/*
 * Shows the share screen for a saved collage image and lets the user send it to the Aviary editor.
 * onCreate reads the image from the "uri" extra, records it and the "uriNoUrl" extra in the
 * inherited share fields, and sets a downscaled, blurred copy as the background. A successful
 * editor result replaces shareBitmapUri with the edited image's uri. Home returns to StartActivity
 * and closes this screen.
 */
package com.torreza.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.torreza.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShareActivity extends BaseActivity {
	
    /**
     * Request code that onActivityResult matches to recognise the editor's result.
     */
    public static final int AVIARY_INTENT                      = 345;
    /**
     * Editor tools offered, passed as the "tools-list" extra in enhance.
     */
    public static final String[] AVIARY_TOOLS      = 			  {
    															  "EFFECTS",
    															  "TEXT",
    															  "MEME",
    															  "ADJUST",
															      "ENHANCE",
															      "SHARPNESS",
															      "BRIGHTNESS",
															      "CONTRAST"   };

	public AdView topBanner; 
	public AdView bottomBanner; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        topBanner = (AdView) findViewById(R.id.topBanner);
		bottomBanner = (AdView) findViewById(R.id.bottomBanner);
		
    	try{
    	
			Uri uri      = (Uri) getIntent().getParcelableExtra("uri");
			Uri uriNoUrl = (Uri) getIntent().getParcelableExtra("uriNoUrl");
			// Opens uri.getPath() as a plain file, so the extra must be a file uri.
			FileInputStream in = new FileInputStream(new File(uri.getPath()));
			Bitmap bmp   = BitmapFactory.decodeStream(in);
			in.close();
			if (bmp != null) {
				// A shareBitmapUri that is already set is left as is; only an unset one takes the
				// incoming uris.
				if(shareBitmapUri == null) {
					shareBitmapUri = uri;
					this.uriNoUrl  = uriNoUrl;
				}
			} else {
				// A null decode is reported as low memory; finish and return so the blur steps
				// never run on a null bitmap.
				Toast.makeText(this, "Sorry, low memory to generate the image, try again.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
	    	
			// Integer division sets the shrink factor: a 1200 px tall image gives 4 and becomes
			// 300 px tall, while anything under 600 px gives 0 or 1 and stays full size.
			int scale = (int)(bmp.getHeight() / 300);
			Bitmap scaledBmp = bmp;
			if(scale > 1) scaledBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / scale, bmp.getHeight() / scale, false);
			// The original is recycled only when a separate scaled copy exists, since otherwise it
			// is still the blur input.
			if(scaledBmp != bmp) bmp.recycle();
			// Blurs the small copy with radius 10; the source is recycled right after, and only
			// blurBmp stays referenced.
			Bitmap blurBmp = Helper.blurBitmap(scaledBmp, 10, this);
			scaledBmp.recycle();
			scaledBmp = null;
			bmp = null;
			System.gc();
	    	ImageView bg = ((ImageView)findViewById(R.id.bgimage));
	    	bg.setImageBitmap(blurBmp);
    	} catch(OutOfMemoryError e){
    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    public void enhance(){
        Intent newIntent = new Intent(this, FeatherActivity.class);
        newIntent.setData(shareBitmapUri);
        newIntent.putExtra("tools-list", AVIARY_TOOLS);
        newIntent.putExtra("effect-enable-external-pack", false);
        newIntent.putExtra("frames-enable-external-pack", false);
        newIntent.putExtra("stickers-enable-external-pack", false);
        // The editor's result comes back through onActivityResult with AVIARY_INTENT.
        startActivityForResult(newIntent, AVIARY_INTENT);
    }
    
    public void onEnhanceClick(View v) {
		// Send event to analytics
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "enhance", null).build());
    	enhance();
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case AVIARY_INTENT:
                    // The edited image's uri becomes the share target; the blurred background is
                    // not rebuilt.
                    shareBitmapUri = data.getData();
                 break;
            }
        }
    }
    
    public void onHomeClick(View v) {
		// Send event to analytics
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "home_at_share", null).build());
    	System.gc();
		Intent intent = new Intent(this, StartActivity.class);
		// CLEAR_TOP returns to an existing StartActivity and finishes the activities above it
		// instead of stacking a new home screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    	finish();
        overridePendingTransition(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit);
    }
    
}
