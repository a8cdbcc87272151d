package com.tornevex;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.tornevex.app.BaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locates the phone: geo() from the GPS provider's fix, Tgeo() from the network provider's. Each
 * gives [city, district, address below the city] from the Geocoder (the screens show the city beside
 * the address) and keeps "longitude,latitude" in BaseApp, or
 * an empty list without a fix. Made on a worker thread after Looper.prepare(): the updates it asks
 * for come to that thread's looper, which stopLoc() ends.
 */
public class HaoLocation {
	private Context context;
	private LocationManager manager;
	private Looper looper;
	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setLatlong(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public HaoLocation(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		looper = Looper.myLooper();
	}

	public ArrayList<String> geo() {
		return locate(LocationManager.GPS_PROVIDER);
	}

	public ArrayList<String> Tgeo() {
		return locate(LocationManager.NETWORK_PROVIDER);
	}

	public void stopLoc() {
		try {
			manager.removeUpdates(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (looper != null && looper != Looper.getMainLooper())
			looper.quit();
	}

	private ArrayList<String> locate(String provider) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			if (!manager.isProviderEnabled(provider))
				return result;
			if (looper != null)
				manager.requestLocationUpdates(provider, 60000, 100, listener, looper);
			Location location = manager.getLastKnownLocation(provider);
			if (location == null)
				return result;
			setLatlong(location);
			List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty())
				return result;
			Address a = addresses.get(0);
			String city = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
			String district = a.getSubLocality() != null ? a.getSubLocality() : "";
			if (city == null)
				return result;
			String address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
			if (address == null)
				address = district + (a.getThoroughfare() == null ? "" : a.getThoroughfare());
			else if (address.contains(city))
				address = address.substring(address.indexOf(city) + city.length());
			result.add(city);
			result.add(district);
			result.add(address);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static void setLatlong(Location location) {
		BaseApp.setLatlong(location.getLongitude() + "," + location.getLatitude());
	}
}
