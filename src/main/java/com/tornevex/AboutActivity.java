/*
 * Shows the about screen by filling three TextViews of about_view with string resources: the app
 * name, the version after a "版本：" label, and the about text.
 */
package com.tornevex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于: the app's name, version and about text.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the findViewById calls below, or they would find
		// nothing.
		setContentView(R.layout.about_view);
		((TextView) findViewById(R.id.app)).setText(getString(R.string.app_name));
		((TextView) findViewById(R.id.textView1)).setText("版本：" + getString(R.string.versionName));
		((TextView) findViewById(R.id.about)).setText(getString(R.string.about_info));
	}
}
