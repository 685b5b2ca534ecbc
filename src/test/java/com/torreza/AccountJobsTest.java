/*
 * Drives the settings, feedback and sign-in flows through Main's and MenuActivity's buttons, and
 * checks what reaches a local HTTP server and what the screen shows afterwards. Each test builds a
 * Local in @Before and stops it in @After, so the port is free again for the next test. Because
 * Local makes every AsyncTask run inline, requests are sent during the click itself; idle() then
 * runs the work queued on the main looper. AccountRulesTest reuses Local, idle and sendFeedback.
 */
package com.torreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs M4 to M6, each started from Main's own buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

	/** Local server for the code's fixed hosts: records "path data" per request, answers with body. */
	static class Local {
		/**
		 * Request handlers run on the server's threads while the test thread reads this list, so
		 * the list must be safe for concurrent use.
		 */
		final List<String> posts = new CopyOnWriteArrayList<String>();
		byte[] body = new byte[0];
		final HttpServer server;

		Local() throws Exception {
			// Binds port 80 on the loopback interface. If the port is still held, the constructor
			// throws and the test fails in @Before.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", ex -> {
				String in = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
				// A form body starting with "data=" is URL-decoded so the record holds plain text.
				// For example, "data=Feedback%3A+hi" is recorded as "/statistics Feedback: hi".
				// Any other body is kept as it is, and an empty body leaves a trailing space after
				// the path.
				posts.add(ex.getRequestURI().getPath() + " " + (in.startsWith("data=") ? URLDecoder.decode(in.substring(5), "UTF-8") : in));
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			server.start();
			// Makes AsyncTask background work run on the calling thread, so each task's request is
			// finished before execute returns.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			// These statics outlive a test in the same JVM, so a user left signed in by one test
			// would leak into the next.
			Main.fbuser = null;
			Session.setSignedInUser(null);
		}
	}

	/**
	 * Robolectric records the started Intent instead of launching it, so MenuActivity is built
	 * from that Intent and taken through its full setup by hand.
	 */
	static MenuActivity settingsFrom(Main main) {
		main.findViewById(R.id.settings).performClick();
		return Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the feedback dialog from MenuActivity, types text and sends it. */
	static void sendFeedback(String text) {
		// Starts a fresh Main, so the feedback text is sent together with whatever Main.fbuser
		// holds at that moment.
		settingsFrom(Robolectric.setupActivity(Main.class)).findViewById(R.id.feedbackButton).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.feedback)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	Local local;

	@Before
	public void start() throws Exception {
		local = new Local();
	}

	@After
	public void stop() {
		local.server.stop(0);
	}

	/**
	 * Spinner index 1 shows "2". The save2Gallery click flips that box to off, and keepVideo is
	 * left untouched and reads back as on. The second pass changes both widgets, then cancels, and
	 * the stored values stay as they were.
	 */
	@Test
	public void settingsSavedAreReadBackAndCancelKeepsThem() {
		MenuActivity menu = settingsFrom(Robolectric.setupActivity(Main.class));
		((Spinner) menu.findViewById(R.id.number_of_momentz)).setSelection(1);
		menu.findViewById(R.id.save2Gallery).performClick();
		menu.findViewById(R.id.saveSetting).performClick();
		assertTrue(menu.isFinishing());
		SharedPreferences prefs = menu.getSharedPreferences(MenuActivity.SETTING, 0);
		assertEquals(2, MenuActivity.getNumberOfMomentz(prefs));
		assertFalse(MenuActivity.getSave2Gallery(prefs));
		assertTrue(MenuActivity.getKeepVideo(prefs));

		menu = settingsFrom(Robolectric.setupActivity(Main.class));
		// Shows that a reopened MenuActivity loads its spinner from the saved preference.
		assertEquals("2", ((Spinner) menu.findViewById(R.id.number_of_momentz)).getSelectedItem());
		((Spinner) menu.findViewById(R.id.number_of_momentz)).setSelection(5);
		menu.findViewById(R.id.keepVideo).performClick();
		menu.findViewById(R.id.cancelSetting).performClick();
		assertTrue(menu.isFinishing());
		assertEquals(2, MenuActivity.getNumberOfMomentz(prefs));
		assertTrue(MenuActivity.getKeepVideo(prefs));
	}

	@Test
	public void feedbackPostsTheTextWithTheAccountLines() {
		// Sets the user directly, without signing in, so only the feedback path is exercised.
		Main.fbuser = new GraphUser("42", "Ann Lee", "ann", "ann@mail.example");
		sendFeedback("Nice & quick");
		assertEquals(1, local.posts.size());
		String sent = local.posts.get(0);
		// The body must be exactly a time stamp line, then the id, email, username and name lines
		// in that order, then the feedback text.
		assertTrue(sent, sent.matches("(?s)/statistics Time: \\d\\d/\\d\\d/\\d{4}_\\d\\d:\\d\\d:\\d\\d\n"
				+ "Facebook id: 42\nFacebook email: ann@mail.example\nFacebook username: ann\n"
				+ "Facebook name: Ann Lee\nFeedback: Nice & quick"));
	}

	@Test
	public void signInShowsTheProfilePicture() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x6 red PNG becomes every response body, so the picture request gets a real image
		// back.
		MediaFixture.solid(8, 6, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png);
		local.body = png.toByteArray();
		GraphUser user = new GraphUser("42", "Ann Lee", "ann", "ann@mail.example");
		Session.setSignedInUser(user);
		Main main = Robolectric.setupActivity(Main.class);
		main.findViewById(R.id.login_facebook).performClick();
		idle();

		assertEquals(user, Main.fbuser);
		// /accounts comes first because its task runs inline before the picture download starts.
		// The picture request has an empty body, hence the trailing space.
		assertEquals("[/accounts " + user.asMap() + ", /42/picture ]", local.posts.toString());
		// Width 8 and height 6 confirm that both the saved file and the shown image are the served
		// picture, not some other image.
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "profile.jpg")));
		assertEquals(8, saved.getWidth());
		ImageView profile = (ImageView) main.findViewById(R.id.profileImage);
		assertEquals(View.VISIBLE, profile.getVisibility());
		assertEquals(6, ((BitmapDrawable) profile.getDrawable()).getBitmap().getHeight());
		assertEquals(View.GONE, main.findViewById(R.id.login_facebook).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.progress_login).getVisibility());
	}
}
