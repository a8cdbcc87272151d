/*
 * Robolectric tests of the home activity Main. They cover the first-start intro pager, the located
 * city and address, the dialogs shown when the network or every location provider is off, logging
 * in at start from a saved account and from the options menu, the back-key exit confirmation, and
 * crash reports kept on disk and then sent. Every test runs between Phone.inUse() and
 * Phone.loggedOut(), so a login made in one test does not carry into the next. home() marks the
 * intro as seen, builds Main, and idles until the location text no longer starts with "正在定位". Only
 * then do the location-dependent assertions run.
 */
package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drarilor.Method;
import com.manager.CommonAccount;
import com.tornevex.db.DBHelper;
import com.tornevex.exception.CrashHandler;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * The Robolectric application context, shared by the helpers for preferences, system services,
	 * the city database and the files directory.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Puts the shared Phone fixture in its usual state before each test; the @After step below
		// undoes the login side.
		Phone.inUse();
	}

	@After
	public void tearDown() {
		Phone.loggedOut();
	}

	private void introSeen() {
		// VERSIONCODE 1 in HUASUAN_RPEF is what Main checks to skip the intro. firstStart...
		// deliberately leaves it unset, so it gets the three-page switcher.
		app.getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE).edit().putInt("VERSIONCODE", 1).commit();
	}

	private Main home() {
		introSeen();
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		// idleUntil returns false if the condition never holds, so assertTrue turns a location
		// that never arrives into a failure instead of a silent pass.
		assertTrue(Phone.idleUntil(() -> !text(main, R.id.tv_location).startsWith("正在定位")));
		return main;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartShowsTheIntroWhoseStartButtonLeadsHome() {
		// No introSeen() here, so this first build must show the intro pager.
		ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
		Main main = first.get();
		// Leaving and coming back mid-intro must not drop the pager that the assertions below use.
		first.pause().stop().restart().resume(); // left and back during the intro
		ViewFlipper pages = (ViewFlipper) main.findViewById(R.id.switcher);
		assertEquals(3, pages.getChildCount());
		// A fling with true moves one page forward and false one page back, so the trace is 0 → 1
		// → 0 → 1 → 2, ending on the last page.
		Phone.fling(pages, true);
		assertEquals(1, pages.getDisplayedChild());
		Phone.fling(pages, false);
		assertEquals(0, pages.getDisplayedChild());
		Phone.fling(pages, true);
		Phone.fling(pages, true);
		assertEquals(2, pages.getDisplayedChild());
		ViewGroup intro = (ViewGroup) main.findViewById(R.id.rl_anim);
		// The last child of rl_anim is the start button; clicking it swaps in the home layout
		// within the same activity, which the tv_city check proves.
		intro.getChildAt(intro.getChildCount() - 1).performClick();
		assertNotNull(main.findViewById(R.id.tv_city));

		// Built without introSeen(): the missing switcher shows that the start button itself
		// stored the "intro seen" marker.
		Main later = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(later.findViewById(R.id.switcher));
		assertNotNull(later.findViewById(R.id.tv_city));
	}

	@Test
	public void homeShowsTheLocatedCityAndKeepsTheCitiesFetchedOnce() {
		Main main = home();
		assertEquals("北京市", text(main, R.id.tv_city));
		assertEquals("东城区东长安街1号", text(main, R.id.tv_location));
		// A second start in the same test; the city table must still hold exactly three rows, so
		// the cities are fetched and stored once, not appended again.
		home();
		DBHelper db = new DBHelper(app);
		Cursor c = db.getReadableDatabase().rawQuery("select ChineseName from citytable", null);
		assertEquals(3, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void withoutNetworkTheHomeScreenOffersTheNetworkSettings() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how Robolectric reports no connectivity; the dialog is asserted
		// straight after setup with no idling, so Main shows it synchronously during startup.
		shadowOf(cm).setActiveNetworkInfo(null);
		introSeen();
		Robolectric.buildActivity(Main.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("没有可用的网络，是否需要设置？", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void withoutALocationSourceTheHomeScreenOffersTheLocationSettings() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network providers disabled, Main has no location source and asks
		// asynchronously, hence the idleUntil on the dialog below.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		introSeen();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("没有位置源，是否设置？", shadowOf(dialog).getMessage().toString());
		// Declining the settings dialog leaves no way to locate, so the location line falls back
		// to the info_fail_location string.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idleUntil(() -> true);
		assertEquals(app.getString(R.string.info_fail_location), text(main, R.id.tv_location));
	}

	@Test
	public void theSavedAccountLogsInAtStartAndTheLotteryDealIsShown() {
		HashMap<String, String> saved = new HashMap<String, String>();
		saved.put("username", "test@example.com");
		saved.put("password", "123456");
		// The account is stored before Main is built, so the login happens during startup and the
		// test never logs in explicitly.
		Method.getInstance().addAcccounts(saved);
		Main main = home();
		assertTrue(CommonAccount.getInstance().isStatus());
		assertEquals("1", CommonAccount.getInstance().getId());
		// When logged in, the lottery layout replaces the search button, and its text names the
		// lottery deal.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_lottery_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_search).getVisibility());
		assertTrue(text(main, R.id.txt_lottery).contains("全聚德烤鸭四人餐"));
	}

	@Test
	public void theMenuLogsInThroughTheLoginDialogAndLogsOut() {
		final Main main = home();
		main.onOptionsItemSelected(new RoboMenuItem(0));
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username)).setText("test@example.com");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.btn_confirm).performClick();
		// The login runs off the main thread; the test waits until both the account is logged in
		// and the dialog is dismissed, because either alone can come first.
		assertTrue(Phone.idleUntil(() -> CommonAccount.getInstance().isStatus() && !login.isShowing()));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// A successful login also stores the credentials, which is what the saved-account test
		// relies on at the next start.
		assertEquals("test@example.com", Method.getInstance().getAccounts().get("username"));

		main.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksBeforeLeavingWithADontAskAgainBox() {
		Main main = home();
		// The back key does not finish Main directly but opens a confirmation whose check box
		// starts unchecked.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确实要退出惠购吗？", shadowOf(dialog).getMessage().toString());
		assertFalse(((android.widget.CheckBox) dialog.findViewById(R.id.exit_system)).isChecked());
		// Tapping the label next to the box must toggle the box too.
		dialog.findViewById(R.id.exit_system_txt).performClick();
		assertTrue(((android.widget.CheckBox) dialog.findViewById(R.id.exit_system)).isChecked());
	}

	@Test
	public void aCrashIsKeptAndSentToTheServerAtTheNextStart() throws Exception {
		// One process, one handler: Robolectric's other sandboxes registered their own copies in this JVM.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// After the handler is cleared, init installs CrashHandler as the handler for uncaught
		// exceptions, so the thread below dies through it.
		CrashHandler.getInstance().init(app);
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		// join() makes sure the handler has finished writing before the files directory is listed.
		t.start();
		t.join();
		// Exactly one report file, named with the crash- prefix, must be left in the app's files
		// directory.
		File[] kept = app.getFilesDir().listFiles((d, n) -> n.startsWith("crash-"));
		assertEquals(1, kept.length);
		CrashHandler.getInstance().sendPreviousReportsToServer();
		// Sending works asynchronously; a report is deleted once sent, so the file vanishing is
		// the sign that it reached the server.
		assertTrue(Phone.idleUntil(() -> !kept[0].exists()));
	}
}
