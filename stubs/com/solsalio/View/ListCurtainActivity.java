// Stand-in for an outside app-exchange (recommended apps) screen: a plain screen with one line
// of text; it loads nothing.
package com.solsalio.View;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ListCurtainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("应用推荐");
		setContentView(text);
	}
}
