package com.tornevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilor.Method;
import com.manager.CommonAccount;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sets the Robolectric device up as a phone in use (network, a fix in Beijing, storage), for tests and the start. */
public final class Phone {
	public static final double LAT = 39.9087, LON = 116.3975;

	private Phone() {
	}

	/** Network connected, GPS and network fixes in Beijing that the geocoder names, storage mounted, no saved account. */
	public static void inUse() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(LAT);
			fix.setLongitude(LON);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		loggedOut();
	}

	/** Logs a seeded user in (password 123456) as the app's own login does, without saving the account. */
	public static CommonAccount login(String name) {
		java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
		map.put("username", name);
		map.put("password", "123456");
		return Method.getInstance().login(com.drarilor.Url.URL_LOGIN, map);
	}

	/** Forgets the saved account and the logged-in user. */
	public static void loggedOut() {
		Method.getInstance().delAccounts();
		CommonAccount.getInstance().init();
	}

	/** Runs the main looper until the condition holds (loaders post from their own threads). */
	public static boolean idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** A finger's fling across the view: forward (right to left) or back. */
	public static void fling(View v, boolean forward) {
		long t = android.os.SystemClock.uptimeMillis();
		float from = forward ? 400 : 50, to = forward ? 50 : 400;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, 300, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10,
					android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 300, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, to, 300, 0));
	}

	/** The texts shown in a view tree, in order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
