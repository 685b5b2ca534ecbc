/*
 * Builds a full-screen settings screen whose preferences come from an XML resource and open
 * feedback email, a store rating page and social profiles. onCreate puts a SettingsFragment into
 * the holder view, passing the activity, then loads the shared social name, Facebook id and
 * package info that the fragment's click handlers read only when a preference is tapped. Each
 * handler sends an analytics event or opens a social link, then tries an app-specific intent and
 * falls back to a browser or chooser. Back closes the screen with a slide-down exit.
 */
package com.torreza.collage;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.torreza.R;

public class SettingsActivity extends BaseActivity {
	private static final String TAG = "SettingsActivity";
	/**
	 * Compile-time switch: when true the rate preference opens the Play Store listing; when false
	 * the rate click only sends its analytics event.
	 */
	private static final boolean toGoogle = true;
	private static final boolean toAmazon = false;
	public PackageInfo pInfo = null;
	/**
	 * Static so the static nested fragment can build its social links without an activity
	 * reference; filled in onCreate from string resources before any preference can be clicked.
	 */
	private static String app_socialname = null;
	private static String app_facebook_id = null;
	
	public void onCreate(Bundle savedInstanceState) {
		// Window flags and requestWindowFeature must come before content is set, so both run ahead
		// of setContentView.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// The one-argument constructor gives the fragment the activity whose pInfo and analytics
		// instance its click handlers use.
		getFragmentManager().beginTransaction().replace(R.id.holder, new SettingsFragment(this)).commit();
		app_socialname = getResources().getString(R.string.app_socialname);
		app_facebook_id = getResources().getString(R.string.app_facebook_id);

	   	try {
			// pInfo supplies the version in the feedback subject, e.g. "Feedback - Torreza
			// v1.2(12)".
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0); 	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	   	
	}
    
    @Override
    public void onBackPressed() {
    	// Exit uses push_down_out with no enter animation for the screen underneath.
    	finish();
        overridePendingTransition(0, R.anim.push_down_out);
    }
    
    /**
     * Sends a category/action/label event with a null value; the fragment builds the same kind of
     * event inline instead of calling this.
     */
    public void track(String cat, String act, String label){
		// Send event to analytics
    	EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent(cat, act, label, null).build());
    }
    
	
	@SuppressLint("ValidFragment")
	public static class SettingsFragment extends PreferenceFragment {
		SettingsActivity act;
		/**
		 * Public no-arg constructor, which the framework needs to instantiate fragments; it leaves
		 * act unset.
		 */
		public SettingsFragment() {
		}
		@SuppressLint("ValidFragment")
		public SettingsFragment(SettingsActivity activity) {
			act = activity;
		}
	    
		public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      addPreferencesFromResource(R.xml.settings);

	      // Each key passed to findPreference must match a key in the settings XML, since
	      // findPreference returns null for an unknown key.
	      Preference emailbutton = findPreference("emailfeedback");
	      emailbutton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	          public boolean onPreferenceClick(Preference preference) {
	      		EasyTracker easyTracker = EasyTracker.getInstance(act);
	      		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "feedback_email", null).build());
      			try {
					// Compose for message 
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@support.example", null));
					// Reads versionName and versionCode from the activity's pInfo, filled in
					// SettingsActivity.onCreate.
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback - Torreza v"+ act.pInfo.versionName +"("+ act.pInfo.versionCode +")");
					startActivity(Intent.createChooser(emailIntent, "Send Feedback ..."));
				} catch (ActivityNotFoundException ex) {
				}
	        	  // Returning true marks the click as handled so no default preference action
	        	  // follows.
	        	  return true;
	          }
	      });
	      
	      Preference rateButton = findPreference("rate");
	      rateButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	          public boolean onPreferenceClick(Preference preference) {
	      		EasyTracker easyTracker = EasyTracker.getInstance(act);
	      		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "feedback_rate", null).build());

	        	  Intent intent = new Intent(Intent.ACTION_VIEW);
	        	  if(toGoogle){
		        	  // The market scheme targets the installed store app; the web page is only
		        	  // tried when that launch fails.
		        	  intent.setData(Uri.parse("market://details?id=com.torreza"));
		        	  // fall back to the web store when no market app handles the intent
		        	  if(!tryStartActivity(intent)){
		        		  intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torreza"));
		        		  tryStartActivity(intent);
		        	  }
	        	  }
	        	  return true;
	          }
	      });

	      Preference likeButton = findPreference("like");
	      likeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	          public boolean onPreferenceClick(Preference preference) {
	        	  likeOnFacebook();
	        	  return true;
	          }
	      });

	      Preference followButton = findPreference("follow");
	      followButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	          public boolean onPreferenceClick(Preference preference) {
	        	  followOnTwitter();
	        	  return true;
	          }
	      });
	   }

	   /**
	    * Returns false only when no activity accepts the intent.
	    */
	   public boolean tryStartActivity(Intent aIntent) { 
	        boolean intentSafe = true;
	        // startActivity throws ActivityNotFoundException when nothing resolves the intent;
	        // that case becomes false instead of an exception.
	        try { startActivity(aIntent); } catch(ActivityNotFoundException ex) { intentSafe = false; } 
	        return intentSafe; 
	   } 
	   
	   public void likeOnFacebook() {
			try {
				// First tries the Facebook app's profile scheme with the numeric id; any exception
				// switches to the web profile keyed by the social name.
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("fb://profile/" + app_facebook_id));
				startActivity(i);
			} catch(Exception e){
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/" + app_socialname));
				startActivity(i);
			}  
		}
	    
		public void followOnTwitter() {
			try {
				// Same pattern as likeOnFacebook: the Twitter app scheme first, then the web
				// profile for the same screen name.
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("twitter://user?screen_name=" +app_socialname));
				startActivity(i);
			}catch(Exception e){
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/#!/" + app_socialname));
				startActivity(i);
			}
		}
	}
}
