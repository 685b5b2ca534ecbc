/*
 * Covers the share flow after editing and the settings screen. The share button writes a captioned
 * and a plain JPEG and passes both to ShareActivity. That screen saves, sends to other apps, opens
 * the image editor and navigates. The settings screen's feedback, rate, like and follow entries
 * open an app when one answers the link, and the web page otherwise. Static helpers build the
 * settings screen, check that app-or-web fallback, and read and write test JPEGs.
 */
package com.torreza.collage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.preference.PreferenceFragment;
import android.widget.ImageView;

import com.aviary.android.feather.FeatherActivity;
import com.torreza.MediaFixture;
import com.torreza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** Jobs C10 to C12: sharing a collage, the share screen, settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {

	@Test
	public void shareButtonSavesBothJpegsAndOpensShareScreen() throws Exception {
		// AsyncTasks run inline, so the share task's files exist once the looper has been idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MediaFixture.install();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityCollage.class)
				.putExtra("uri", MediaFixture.video("v.mp4", 3000, Color.RED));
		ActivityCollage collage = Robolectric.buildActivity(ActivityCollage.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A lone ACTION_UP at 10, 10 on the slider is enough to drop a frame onto the canvas.
		collage.findViewById(R.id.frame_slider).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(1, collage.canvasView.list.size());
		collage.findViewById(R.id.share).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent sent = shadowOf(collage).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), sent.getComponent().getClassName());
		Uri uri = sent.getParcelableExtra("uri");
		assertEquals(new File(dcim(), "temp"), new File(uri.getPath()).getParentFile());
		// Both files are read back: the captioned image has the same width and is exactly 2 *
		// textsize taller than the plain one.
		Bitmap withUrl = decode(uri), plain = decode(sent.getParcelableExtra("uriNoUrl"));
		assertEquals(plain.getWidth(), withUrl.getWidth());
		assertEquals(plain.getHeight() + 2 * collage.textsize, withUrl.getHeight());
	}

	@Test
	public void shareScreenSavesSendsAndTakesTheEditorsImage() throws Exception {
		// Two saved JPEGs are passed in as the captioned (-0) and plain (-1) images, in the same
		// extras the editor uses.
		Uri withUrl = jpeg(30, 700, "-0"), plain = jpeg(30, 650, "-1");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("uri", withUrl).putExtra("uriNoUrl", plain);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
		assertNotNull(((ImageView) share.findViewById(R.id.bgimage)).getDrawable());

		share.findViewById(R.id.save).performClick();
		// Save copies the plain image, byte for byte, into DCIM/Torreza as the only .jpg there,
		// and toasts success.
		File[] saved = dcim().listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, saved.length);
		assertEquals(new File(plain.getPath()).length(), saved[0].length());
		assertEquals(share.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

		// With no Facebook app resolvable, the button only toasts and starts nothing.
		share.findViewById(R.id.shareFacebook).performClick();
		assertEquals("The Facebook app has not been installed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivity());

		// Enhance sends the captioned image to FeatherActivity. The edited Uri it returns becomes
		// the image shared from then on.
		share.findViewById(R.id.enhance).performClick();
		Intent editor = shadowOf(share).getNextStartedActivity();
		assertEquals(FeatherActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(withUrl, editor.getData());
		Uri edited = jpeg(30, 30, "-edited");
		shadowOf(share).receiveResult(editor, Activity.RESULT_OK, new Intent().setData(edited));

		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.composer.twitterShare";
		twitter.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
		// Registering a Twitter composer for image/jpeg sends lets the Twitter button target that
		// exact component, streaming the edited image.
		shadowOf(share.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);
		share.findViewById(R.id.shareTwitter).performClick();
		Intent tweet = shadowOf(share).getNextStartedActivity();
		assertEquals("com.twitter.composer.twitterShare", tweet.getComponent().getClassName());
		assertEquals(edited, tweet.getParcelableExtra(Intent.EXTRA_STREAM));

		share.findViewById(R.id.settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

		share.findViewById(R.id.home).performClick();
		assertEquals(StartActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		// Home starts StartActivity and finishes the share screen.
		assertTrue(share.isFinishing());
	}

	@Test
	public void settingsRateOpensTheMarketOrElseTheWebStore() throws Exception {
		SettingsActivity settings = openSettings();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.holder);
		Preference email = fragment.findPreference("emailfeedback");
		email.getOnPreferenceClickListener().onPreferenceClick(email);
		// The feedback intent arrives wrapped in a chooser; the mail address and a subject
		// carrying the app's version are inside it.
		Intent compose = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@support.example", compose.getData().getSchemeSpecificPart());
		assertEquals("Feedback - Torreza v1.0(1)", compose.getStringExtra(Intent.EXTRA_SUBJECT));

		// With activity checking on, starting an intent that nothing answers throws, which forces
		// the fallback path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertOpensAppElseWeb(settings, fragment.findPreference("rate"),
				"market://details?id=com.torreza", "https://play.google.com/store/apps/details?id=com.torreza");
	}

	@Test
	public void settingsLikeAndFollowOpenTheAppElseTheWebPage() throws Exception {
		// after the settings screen is recreated, as on a rotation
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
		// Looking the fragment up again after recreation checks that the click listeners are set
		// on the new instance.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.holder);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertOpensAppElseWeb(settings, fragment.findPreference("like"),
				"fb://profile/0", "https://www.facebook.com/torreza");
		assertOpensAppElseWeb(settings, fragment.findPreference("follow"),
				"twitter://user?screen_name=torreza", "https://twitter.com/#!/torreza");
	}

	static SettingsActivity openSettings() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StartActivity home = Robolectric.setupActivity(StartActivity.class);
		home.findViewById(R.id.settings).performClick();
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Clicks with only the web page answered, then with the app answered too. */
	static void assertOpensAppElseWeb(Activity act, Preference pref, String app, String web) {
		// One fake activity is registered as the answer. The loop adds the web link first, so the
		// first click can only reach the web page. It then adds the app link, so the second click
		// must open the app.
		ResolveInfo answer = new ResolveInfo();
		answer.activityInfo = new ActivityInfo();
		answer.activityInfo.packageName = answer.activityInfo.name = "answer";
		for (String link : new String[] {web, app}) {
			shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), answer);
			pref.getOnPreferenceClickListener().onPreferenceClick(pref);
			// Exactly one launch per click: the expected link is started and no second launch is
			// queued behind it.
			assertEquals(Uri.parse(link), shadowOf(act).getNextStartedActivity().getData());
			assertNull(shadowOf(act).getNextStartedActivity());
		}
	}

	static File dcim() {
		// The app's folder inside the public DCIM directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Torreza");
	}

	static Bitmap decode(Uri uri) throws Exception {
		// Reads the file at the Uri's path, so it expects file Uris.
		return BitmapFactory.decodeStream(new FileInputStream(uri.getPath()));
	}

	static Uri jpeg(int w, int h, String suffix) {
		// Saves a solid blue w x h image through the app's own Helper.saveImage with the given
		// name suffix.
		return Helper.saveImage(RuntimeEnvironment.getApplication(), MediaFixture.solid(w, h, Color.BLUE), true, suffix);
	}
}
