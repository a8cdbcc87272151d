/*
 * Tests the Setting screen, the screens and dialogs its buttons open, the msgservice push service
 * and the preference activity. open builds a new Setting each time it is called, so a test can
 * reopen it to check what the previous instance stored; controller and setting always refer to the
 * latest one. click and press idle the main looper after each click, so work the handlers posted
 * has run before the assertions. next returns the activity intents Setting started, one per call,
 * in order. Stored state is read back through the Setting.PREF preferences and, for logout,
 * through the saved account file.
 */
package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drarilor.Method;
import com.manager.CommonAccount;
import com.solsalio.View.ListCurtainActivity;
import com.tornevex.service.msgservice;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Setting and the small screens it opens; the city switch is in CityswitchTest. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Kept so a test can pause and resume the current Setting, which is when the push settings are
	 * expected to be stored.
	 */
	private ActivityController<Setting> controller;
	private Setting setting;

	@Before
	public void setUp() {
		Phone.inUse();
	}

	@After
	public void tearDown() {
		Phone.loggedOut();
	}

	private void open() {
		controller = Robolectric.buildActivity(Setting.class).setup();
		setting = controller.get();
	}

	private void click(int id) {
		setting.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		// Each call takes the next started intent from the shadow's queue, so two clicks need two
		// calls in the same order.
		return shadowOf(setting).getNextStartedActivity();
	}

	private String text(int id) {
		return ((TextView) setting.findViewById(id)).getText().toString();
	}

	private SharedPreferences prefs() {
		// This is the same preferences file Setting writes, read through the activity's own
		// context.
		return setting.getSharedPreferences(Setting.PREF, Context.MODE_PRIVATE);
	}

	@Test
	public void loggedOutTheLoginAndSyncButtonsOpenLogin() {
		open();
		assertEquals("未登录", text(R.id.state_text));
		assertEquals(View.GONE, setting.findViewById(R.id.nickname).getVisibility());
		assertEquals("北京市", text(R.id.tv_selected_city));
		click(R.id.btn_log);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		click(R.id.btnSynchronous);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void loggedInSyncOpensSynchAndLogoutKeepsOrDeletesTheSavedAccount() {
		// Whether this file exists after logout shows which dialog button removed or kept the
		// saved account.
		File saved = new File("/data/data/com.tornevex/account.xml");
		HashMap<String, String> account = new HashMap<String, String>();
		account.put("test@example.com", "123456");
		// Runs the whole login, sync and logout path twice, once for each dialog button, with a
		// new login and a new Setting each pass.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			assertTrue(Phone.login("test@example.com").isStatus());
			open();
			assertEquals("已登录", text(R.id.state_text));
			assertEquals("测试用户", text(R.id.tv_nickname));
			click(R.id.btnSynchronous);
			assertEquals(SynchActivity.class.getName(), next().getComponent().getClassName());
			click(R.id.btn_log);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("是否同时删除本地账户？", shadowOf(dialog).getTitle().toString());
			// The account is saved right before the button is pressed, so the file exists
			// whichever way the pass ends.
			Method.getInstance().addAcccounts(account);
			press(dialog, button);
			// Either button ends the login: the account status is false and the screen shows the
			// logged-out state again.
			assertFalse(CommonAccount.getInstance().isStatus());
			assertEquals("未登录", text(R.id.state_text));
			assertEquals(View.GONE, setting.findViewById(R.id.nickname).getVisibility());
			// 注销 keeps the saved account, 删除 removes it
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE, saved.exists());
		}
	}

	@Test
	public void showPicturesIsKeptAsTrueOrFalse() {
		open();
		CheckBox box = (CheckBox) setting.findViewById(R.id.set_show_image);
		assertTrue(box.isChecked());
		// Clicking the row toggles the box off and stores the value as the string "false", not as
		// a boolean.
		click(R.id.set_show_image_layout);
		assertEquals("false", prefs().getString("show_image", ""));
		// A reopened Setting reads the stored string, so its box starts unchecked.
		open();
		box = (CheckBox) setting.findViewById(R.id.set_show_image);
		assertFalse(box.isChecked());
		// Clicking the box itself also stores the value.
		box.performClick();
		assertEquals("true", prefs().getString("show_image", ""));
	}

	@Test
	public void pushSwitchStartsAndStopsTheServiceAndKeepsItsTime() {
		open();
		View timeset = setting.findViewById(R.id.timeset);
		assertEquals(View.GONE, timeset.getVisibility());
		// Turning push on shows the time row with a default of 9:00 and starts msgservice.
		click(R.id.rl_switch);
		assertEquals(View.VISIBLE, timeset.getVisibility());
		assertEquals("9:00", text(R.id.timeset_text));
		assertEquals(msgservice.class.getName(),
				shadowOf(setting).getNextStartedService().getComponent().getClassName());
		click(R.id.timeset);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(21, 5);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		// Hours are shown without padding and minutes with two digits, so 9:00 in the default and
		// 21:05 here.
		assertEquals("21:05", text(R.id.timeset_text));
		// The stored OPEN, HOUR and MINUTE values are checked only after pause, the step at which
		// the test expects them written.
		controller.pause();
		assertTrue(prefs().getBoolean("OPEN", false));
		assertEquals(21, prefs().getInt("HOUR", 0));
		assertEquals(5, prefs().getInt("MINUTE", 0));
		// The activity is resumed again before the next clicks reach its views.
		controller.resume();

		// switching off keeps OPEN=false at once
		click(R.id.rl_switch);
		assertEquals(View.GONE, timeset.getVisibility());
		assertEquals(msgservice.class.getName(),
				shadowOf(setting).getNextStoppedService().getComponent().getClassName());
		// The default of true means the check fails unless false was actually stored.
		assertFalse(prefs().getBoolean("OPEN", true));
		// A new Setting reads OPEN as false and keeps the time row hidden.
		open();
		assertEquals(View.GONE, setting.findViewById(R.id.timeset).getVisibility());
	}

	@Test
	public void msgserviceReadsThePushMessageAndPreparesTheNotificationToMain() throws Exception {
		// Creates the service and delivers one start command, with start id 1.
		ServiceController<msgservice> sc = Robolectric.buildService(msgservice.class).create().startCommand(0, 1);
		msgservice service = sc.get();
		assertEquals("新上线：全聚德烤鸭四人餐仅售198元，快来抢购！", service.getServerMessage());
		// The notification, its pending intent and the worker thread are private fields, so they
		// are read through reflection in field.
		Notification n = (Notification) field(service, "messageNotification");
		assertEquals("新消息！", n.tickerText.toString());
		// Only the auto-cancel bit is checked, by masking flags.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		PendingIntent pi = (PendingIntent) field(service, "messagePendingIntent");
		assertEquals(Main.class.getName(), shadowOf(pi).getSavedIntent().getComponent().getClassName());
		Thread thread = (Thread) field(service, "messageThread");
		sc.startCommand(0, 2); // Main starts it again: still the one thread
		// The reference check shows that a second start command reuses the running thread instead
		// of creating one.
		assertTrue(field(service, "messageThread") == thread);
		// destroyed once asleep: the preferences' first load, before the sleep, swallows an interrupt
		assertTrue(Phone.idleUntil(() -> thread.getState() == Thread.State.TIMED_WAITING));
		sc.destroy(); // ends the thread, not the process
		// The join is bounded to five seconds, so a thread that keeps running fails the isAlive
		// check instead of blocking the test.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// would not be found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void shareShowsTheScoreRuleUntilTickedThenTheChooserWithTheReferral() {
		// The share link is checked on the next screen while this account is logged in.
		assertTrue(Phone.login("test@example.com").isStatus());
		open();
		click(R.id.share_software);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("积分奖励", shadowOf(dialog).getTitle().toString());
		assertEquals(setting.getString(R.string.score_rule_shareSoftware),
				((TextView) dialog.findViewById(R.id.scoreRuleTxt)).getText().toString());
		// Ticking the box stores score_rule_dialog as true before any button is pressed.
		dialog.findViewById(R.id.score_rule_show).performClick();
		assertTrue(prefs().getBoolean("score_rule_dialog", false));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The started intent is a chooser, and the ACTION_SEND intent it wraps is its
		// EXTRA_INTENT.
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/3g/client.php?r=1"));

		// ticked: a new Setting shares at once
		open();
		click(R.id.share_software);
		assertEquals(Intent.ACTION_CHOOSER, next().getAction());
		// No new dialog was shown, so the latest dialog is still the one from the first share.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
	}

	@Test
	public void scoreRulesNewFeaturesAboutAppExchangeAndFeedback() {
		open();
		click(R.id.scoreDetail);
		// The detail screen is built from the intent Setting started, so it gets the same extras.
		ScoreRuleDetailActivity rules = Robolectric.buildActivity(ScoreRuleDetailActivity.class, next()).setup()
				.get();
		assertTrue(Phone.texts(rules).endsWith("积分细则\n" + rules.getString(R.string.score_rule_str) + "\n"));
		rules.findViewById(R.id.btn_backTo).performClick();
		assertTrue(rules.isFinishing());

		click(R.id.newfeature);
		NewFeature features = Robolectric.buildActivity(NewFeature.class, next()).setup().get();
		ViewFlipper flipper = (ViewFlipper) features.findViewById(R.id.switcher);
		// The feature screen has three pages, indexed 0 to 2.
		assertEquals(3, flipper.getChildCount());
		// Flinging back on the first page keeps it at 0. One forward fling reaches 1, one back
		// fling returns to 0, and two forward flings reach page 2.
		Phone.fling(flipper, false);
		assertEquals(0, flipper.getDisplayedChild());
		Phone.fling(flipper, true);
		assertEquals(1, flipper.getDisplayedChild());
		Phone.fling(flipper, false);
		assertEquals(0, flipper.getDisplayedChild());
		Phone.fling(flipper, true);
		Phone.fling(flipper, true);
		assertEquals(2, flipper.getDisplayedChild());
		click(R.id.newfeature); // opened again after the last picture: pages from 1
		flipper = (ViewFlipper) Robolectric.buildActivity(NewFeature.class, next()).setup().get().findViewById(R.id.switcher);
		Phone.fling(flipper, true);
		assertEquals(1, flipper.getDisplayedChild());
		Phone.fling(flipper, false);
		assertEquals(0, flipper.getDisplayedChild());

		click(R.id.about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next()).setup().get();
		// The about screen shows the version name from its resources after the version label.
		assertTrue(Phone.texts(about).contains("版本：" + about.getString(R.string.versionName)));

		click(R.id.appexchange);
		assertEquals(ListCurtainActivity.class.getName(), next().getComponent().getClassName());
		click(R.id.feedback);
		// Feedback opens a dialog in place, not a new activity.
		assertEquals("意见反馈", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void preferenceScreenHasTheTwoTextValues() {
		SetingPreferenceActivity prefs = Robolectric.buildActivity(SetingPreferenceActivity.class).setup().get();
		// Both preference keys must be bound to text-entry preferences.
		assertTrue(prefs.findPreference("g_value") instanceof EditTextPreference);
		assertTrue(prefs.findPreference("t_value") instanceof EditTextPreference);
	}
}
