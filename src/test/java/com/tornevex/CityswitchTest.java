/*
 * Tests the city-switch screen under Robolectric, checking the City singleton, the saved
 * preferences and the local district table after each step. It covers reaching the screen from
 * Setting, picking a city from its list, taking the located city, and locating again. It also
 * checks that Main offers the screen when locating fails. setUp and tearDown reset global state
 * shared across tests: the City singleton, the located flag and city in BaseApp, and
 * PhoneGeocoder.district. pick drives the list, and areasKept counts the districts stored for a
 * city.
 */
package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.manager.City;
import com.tornevex.app.BaseApp;
import com.tornevex.db.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CityswitchTest {
	@Before
	public void setUp() {
		Phone.inUse();
		// City is a process-wide singleton, so without this reset a city picked in one test, such
		// as 上海市 with id 17, would carry into the next.
		City.getInstance().setId(16);
		City.getInstance().setName("北京市");
		// Clears the flag that BaseApp.isLoc reports, so Cityswitch starts without a located city
		// unless a test sets one.
		BaseApp.setLoc(false);
	}

	@After
	public void tearDown() {
		// listsOpenOnTheLocatedAreaAndOnAPickedCitysFirst changes the geocoder district to 海淀区,
		// and this puts back 东城区.
		PhoneGeocoder.district = "东城区";
		// Reuses setUp so City and the located flag return to their defaults after tests that pick
		// or locate a city.
		setUp();
		BaseApp.setCity("无法定位");
	}

	/**
	 * Builds Cityswitch from the given intent and waits until its list has an adapter. It then
	 * clicks every row whose item equals name. If no row matches, nothing is clicked and the
	 * activity is still returned, so callers check isFinishing or City instead.
	 */
	private static Cityswitch pick(Intent intent, String name) {
		Cityswitch cs = Robolectric.buildActivity(Cityswitch.class, intent).setup().get();
		ListView list = (ListView) cs.findViewById(R.id.list);
		assertTrue(Phone.idleUntil(() -> list.getAdapter() != null));
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(adapter.getItem(i)))
				list.performItemClick(null, i, i);
		return cs;
	}

	/**
	 * Counts the districttable rows stored for cityId through a fresh DBHelper on the application
	 * context. The cursor and database are closed before returning.
	 */
	private static int areasKept(int cityId) {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.getReadableDatabase().query("districttable", null, "CityId = ?",
				new String[] { String.valueOf(cityId) }, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void settingsCityRowOpensCityswitchWherePickingACityKeepsItAndItsAreas() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.city_change_layout).performClick();
		// Setting starts Cityswitch and is expected to finish itself.
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(Cityswitch.class.getName(), intent.getComponent().getClassName());
		assertTrue(setting.isFinishing());

		Cityswitch cs = pick(intent, "上海市");
		assertTrue(cs.isFinishing());
		assertEquals(17, City.getInstance().getId());
		assertEquals("上海市", City.getInstance().getName());
		// The pick must be saved under CITY_ID and CITY_NAME. The defaults 0 and "" make a missing
		// write fail these assertions.
		SharedPreferences prefs = cs.getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE);
		assertEquals(17, prefs.getInt("CITY_ID", 0));
		assertEquals("上海市", prefs.getString("CITY_NAME", ""));
		List<Object> areas = new ArrayList<Object>();
		// Each district is a map; its "name" values are collected in list order and compared as
		// one string.
		for (HashMap<String, Object> area : City.getInstance().getDistrict())
			areas.add(area.get("name"));
		assertEquals("[黄浦区, 徐汇区, 浦东新区]", areas.toString());
		// The districts reach the table later than City, so this waits for the 3 rows instead of
		// reading them at once.
		assertTrue(Phone.idleUntil(() -> areasKept(17) == 3));
		// a second pick reads the kept areas and adds none
		pick(intent, "上海市");
		// Picking the same city again must still give 3 districts in City and 3 rows in the table,
		// with no duplicates.
		assertEquals(3, City.getInstance().getDistrict().size());
		assertEquals(3, areasKept(17));
		// A fresh Setting must read back the picked city as its selected city.
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("上海市", ((TextView) setting.findViewById(R.id.tv_selected_city)).getText().toString());
	}

	@Test
	public void listsOpenOnTheLocatedAreaAndOnAPickedCitysFirst() {
		// With 海淀区 as the geocoded district, Groupbuy's district spinner must open on it.
		PhoneGeocoder.district = "海淀区";
		Main main = DealListTest.home();
		Groupbuy g = DealListTest.open(main, main.findViewById(R.id.btn_groupbuy), Groupbuy.class);
		DealListTest.loaded();
		assertEquals("海淀区", ((Spinner) g.findViewById(R.id.sp_district)).getSelectedItem());
		// The Cityswitch intent uses Main as its context. After 广州市 is picked, Couponlist must
		// open on 天河区.
		pick(new Intent(main, Cityswitch.class), "广州市");
		Couponlist c = DealListTest.open(main, main.findViewById(R.id.btn_coupon), Couponlist.class);
		DealListTest.loaded();
		assertEquals("天河区", ((Spinner) c.findViewById(R.id.sp_district)).getSelectedItem());
	}

	@Test
	public void locatedCityIsTakenAndRefreshLocatesAgain() {
		// With the located flag set and 广州市 as the located city, tv_loccity shows it. Clicking
		// citySwitchlayout must take it as the current city, id 18.
		BaseApp.setLoc(true);
		BaseApp.setCity("广州市");
		Cityswitch cs = Robolectric.buildActivity(Cityswitch.class).setup().get();
		TextView located = (TextView) cs.findViewById(R.id.tv_loccity);
		assertEquals("广州市", located.getText().toString());
		cs.findViewById(R.id.citySwitchlayout).performClick();
		assertTrue(cs.isFinishing());
		assertEquals(18, City.getInstance().getId());
		assertEquals("广州市", City.getInstance().getName());

		// Without a location, refresh shows "正在定位..." and a dialog. When locating ends, the label
		// shows 北京市, the flag is set and the dialog is gone.
		BaseApp.setLoc(false);
		BaseApp.setCity("无法定位");
		ActivityController<Cityswitch> controller = Robolectric.buildActivity(Cityswitch.class).setup();
		cs = controller.get();
		TextView label = (TextView) cs.findViewById(R.id.tv_loccity);
		cs.findViewById(R.id.btn_refresh).performClick();
		assertEquals("正在定位...", label.getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Phone.idleUntil(() -> "北京市".equals(label.getText().toString())));
		assertTrue(BaseApp.isLoc());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		controller.pause(); // ends the locating thread's looper

		LocationManager lm = (LocationManager) cs.getSystemService(Context.LOCATION_SERVICE);
		// With both the GPS and network providers off, refresh must toast "没有位置源" and leave the
		// label and flag unlocated.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		cs.findViewById(R.id.btn_refresh).performClick();
		assertEquals("没有位置源", ShadowToast.getTextOfLatestToast());
		assertEquals("无法定位", label.getText().toString());
		assertFalse(BaseApp.isLoc());
	}

	@Test
	public void mainOffersTheCitySwitchWhenLocatingFails() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Neither provider has a last-known location, so Main cannot locate the phone.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE).edit()
				.putInt("VERSIONCODE", 1).commit();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// The latest alert may at first be another dialog, so both its presence and its message
		// are checked inside the waited condition.
		assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "无法获取您的位置，是否手动切换城市？".equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the button's listener runs before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Cityswitch.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		controller.pause();
	}
}
