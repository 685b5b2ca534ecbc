/*
 * Settings screen that reads and writes the app's preferences file named SETTING, with static
 * accessors that other classes use with the same keys and defaults. Stored values change only when
 * saveSetting commits all three controls; back, cancel and the toggle handlers leave them as they
 * were. Both exits close with a push-down animation.
 */
package com.torreza;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

public class MenuActivity extends FragmentActivity {
	public static final String NUMBER_OF_MOMENTZ = "number_of_momentz";
	public static final String SAVE2GALLERY = "save2Gallery";
	public static final String KEEPVIDEO = "keepVideo";
	public static final String EMAIL = "email";
	public static final String SETTING = "SETTING";
	public static final String HAS_SHOWN_HELP_SCREEN = "hasShownHelpScreen";
	
	/**
	 * The frame count used when none is stored, both here and in getNumberOfMomentz.
	 */
	public static final int DEFAULT_FRAMES=4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// Mode 0 is private to the app. The spinner index is the stored count minus one, so entry
		// i must read i+1: a count of 4 selects index 3, and saveSetting parses that entry's text
		// back to 4.
		SharedPreferences settings = getSharedPreferences(SETTING, 0);
		((Spinner) findViewById(R.id.number_of_momentz)).setSelection(settings
				.getInt(NUMBER_OF_MOMENTZ, DEFAULT_FRAMES) - 1);
		((ToggleButton) findViewById(R.id.save2Gallery)).setChecked(settings
				.getBoolean(SAVE2GALLERY, true));
		((ToggleButton) findViewById(R.id.keepVideo)).setChecked(settings
				.getBoolean(KEEPVIDEO, true));
	}

	public static int getNumberOfMomentz(SharedPreferences settings){
		int num=settings.getInt(MenuActivity.NUMBER_OF_MOMENTZ, MenuActivity.DEFAULT_FRAMES);
		return num;
	}
	
	public static boolean getSave2Gallery(SharedPreferences settings){
		return settings.getBoolean(SAVE2GALLERY, true);
	}
	
	public static boolean getKeepVideo(SharedPreferences settings){
		return settings.getBoolean(KEEPVIDEO, true);
	}
	
	public static boolean getHasShownHelpScreen(SharedPreferences settings){
		return settings.getBoolean(HAS_SHOWN_HELP_SCREEN, false);
	}
	
	public static void setHasShownHelpScreen(SharedPreferences settings, boolean set){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(HAS_SHOWN_HELP_SCREEN, set);
		// commit writes synchronously, so the value logged below is the new one.
		editor.commit();
		Log.i("setHasShownHelpScreen", ""+settings.getBoolean(HAS_SHOWN_HELP_SCREEN, false));
	}
	
	public static String getEmail(SharedPreferences settings){
		// Null means no email has been stored.
		return settings.getString(EMAIL, null);
	}
	
	public static void setEmail(SharedPreferences settings, String email){
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(EMAIL, email);
		editor.commit();
	}
	
	public void onBackPressed(){
		finish();
		// No enter animation; the closing screen slides down.
		overridePendingTransition(0, R.anim.push_down_out);
	}
	
	public void cancelSetting(View view) {
		finish();
		overridePendingTransition(0, R.anim.push_down_out);
	}

	public void saveSetting(View view) {
		SharedPreferences settings = getSharedPreferences(SETTING, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Parses the selected entry's label, so every entry must be an integer string or parseInt
		// throws.
		editor.putInt(
				NUMBER_OF_MOMENTZ,
				Integer.parseInt(((Spinner) findViewById(R.id.number_of_momentz))
						.getSelectedItem().toString()));
		editor.putBoolean(SAVE2GALLERY,
				((ToggleButton) findViewById(R.id.save2Gallery)).isChecked());
		editor.putBoolean(KEEPVIDEO, ((ToggleButton) findViewById(R.id.keepVideo))
				.isChecked());
		editor.commit();

		finish();
		overridePendingTransition(0, R.anim.push_down_out);
	}

	/**
	 * Only reads the toggle; its state is stored when saveSetting runs.
	 */
	public void save2GalleryClicked(View view) {
		((ToggleButton) findViewById(R.id.save2Gallery)).isChecked();
	}

	public void keepVideoClicked(View view) {
		((ToggleButton) findViewById(R.id.keepVideo)).isChecked();
	}
	
	public void feedbackButtonClick(View view){
		FeedbackDialogFragment dialog=new FeedbackDialogFragment();
		// The tag names this dialog in the support fragment manager.
		dialog.show(this.getSupportFragmentManager(), "FeedbackDialogFragment");
	}
}
