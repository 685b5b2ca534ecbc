// Plain stand-in for the photo editor: edits nothing and hands back the image Uri it was given.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.setData(getIntent().getData());
		setResult(RESULT_OK, result);
		finish();
	}
}
