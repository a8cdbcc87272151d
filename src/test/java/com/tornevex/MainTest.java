package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void withoutNetworkTheHomeScreenOffersTheNetworkSettings() {
		Phone.inUse();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE).edit()
				.putInt("VERSIONCODE", 1).commit();
		Robolectric.buildActivity(Main.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("没有可用的网络，是否需要设置？", shadowOf(dialog).getMessage().toString());
	}
}
