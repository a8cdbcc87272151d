package com.tornevex;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder in tests and the start: names every fix as the street in Beijing where Phone puts it. */
@Implements(Geocoder.class)
public class PhoneGeocoder {
	/** The district it names the fix in; a test may move the phone to another of Beijing's. */
	static String district = "东城区";

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		Address address = new Address(Locale.CHINA);
		address.setLocality("北京市");
		address.setSubLocality(district);
		address.setAddressLine(0, "北京市东城区东长安街1号");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		List<Address> list = new ArrayList<Address>();
		list.add(address);
		return list;
	}
}
