// Plain stand-in for the Facebook sign-in service: signs nobody in unless a test has set the user.
package com.facebook;

import android.app.Activity;

import com.facebook.model.GraphUser;

public class Session {

	private static GraphUser signedInUser;

	public static GraphUser signIn(Activity act) {
		return signedInUser;
	}

	public static void setSignedInUser(GraphUser user) {
		signedInUser = user;
	}
}
