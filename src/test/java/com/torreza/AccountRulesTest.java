/*
 * Checks the edge cases under the account jobs: StatTask sends only when given exactly two
 * strings, feedback with no user carries just the text, and a sign-in with no user or no network
 * leaves the screen and server untouched. It shares AccountJobsTest's local server and helpers,
 * and stops the server after each test to free the port.
 */
package com.torreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules M5 and M6 rest on: StatTask's arguments, feedback without a user, refused sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	AccountJobsTest.Local local;

	@Before
	public void start() throws Exception {
		local = new AccountJobsTest.Local();
	}

	@After
	public void stop() {
		local.server.stop(0);
	}

	@Test
	public void statTaskSendsOnlyGivenExactlyTwoStrings() {
		// One argument and three arguments both post nothing. The empty list is checked before the
		// two-argument call.
		new StatTask().execute(StatTask.url_statistics);
		new StatTask().execute(StatTask.url_statistics, "a", "b");
		assertEquals("[]", local.posts.toString());
		new StatTask().execute(StatTask.url_statistics, "a=b&c");
		assertEquals("[/statistics a=b&c]", local.posts.toString());
	}

	@Test
	public void feedbackWithoutUserSendsOnlyTheText() {
		AccountJobsTest.sendFeedback("hi");
		// With no user, the body has no time stamp or account lines.
		assertEquals("[/statistics Feedback: hi]", local.posts.toString());
	}

	@Test
	public void refusedOrOfflineSignInLeavesTheLoginButton() {
		Main main = Robolectric.setupActivity(Main.class);
		// No user is signed in, so the click returns quietly and no toast appears.
		main.findViewById(R.id.login_facebook).performClick();
		assertNull(ShadowToast.getLatestToast());

		Session.setSignedInUser(new GraphUser("42", "Ann Lee", "ann", "ann@mail.example"));
		// Drops the active network. The network check comes before sign-in, so the preset user is
		// never fetched and the toast is the only visible effect.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.login_facebook).performClick();
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

		// Runs any queued main-looper work first, so an empty post list and the unchanged views
		// prove nothing was started.
		AccountJobsTest.idle();
		assertNull(Main.fbuser);
		assertEquals("[]", local.posts.toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_facebook).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.progress_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.profileImage).getVisibility());
	}
}
