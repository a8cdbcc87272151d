/*
 * Robolectric tests that drive the account screens by clicking views and then checking toasts,
 * started activities, and the CommonAccount and Method singletons. Every test starts after
 * Phone.inUse() and ends with Phone.loggedOut(). The screens work on threads, so the helpers wait
 * through Phone.idleUntil, whose result is asserted true, before reading a toast or the next
 * activity. The three provider tests share one path. registerAndBindScreen expects a "register and
 * bind" form, then the test registers or binds, and signsInAs checks that a fresh sign-in through
 * the same provider logs in.
 */
package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarilor.Method;
import com.manager.CommonAccount;
import com.umeng.api.sns.UMSnsService;
import com.umeng.api.sns.UMSnsService.SHARE_TO;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, bind, sign in through the three providers, sync settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Before
	public void setUp() {
		Phone.inUse();
	}

	@After
	public void tearDown() {
		Phone.loggedOut();
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup() takes the activity through its create, start and resume steps, so its views
		// exist before the test uses them.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the view, then idles until a toast shows; returns its text. */
	private static String clickForToast(Activity a, int id) {
		// The toast record is cleared first, so an older toast cannot satisfy the wait.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		assertTrue(Phone.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		return ShadowToast.getTextOfLatestToast();
	}

	private static String unique(String what) {
		// The nanosecond clock modulo 1000000000 appends up to nine digits, for example
		// "new123456789". This gives each run a new name or email on the server.
		return what + System.nanoTime() % 1000000000L;
	}

	@Test
	public void logsInWithNameAndPasswordAndTheNextStartLogsInBySelf() {
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.username, "test@example.com");
		type(login, R.id.password, "654321");
		// A wrong password shows the failure toast, keeps the screen open and leaves the account
		// logged out.
		assertEquals("登录失败,请检查账号密码是否正确！", clickForToast(login, R.id.btn_login));
		assertFalse(login.isFinishing());
		assertFalse(CommonAccount.getInstance().isStatus());

		type(login, R.id.password, "123456");
		assertEquals("登录成功", clickForToast(login, R.id.btn_login));
		assertTrue(login.isFinishing());
		assertTrue(CommonAccount.getInstance().isStatus());
		assertEquals("1", CommonAccount.getInstance().getId());
		assertEquals("测试用户", CommonAccount.getInstance().getName());
		// A successful login saves the typed username through Method.
		assertEquals("test@example.com", Method.getInstance().getAccounts().get("username"));

		// Clearing the in-memory account and writing VERSIONCODE as 1 before Main starts means
		// only Main's own login with the saved account can set the status back to true.
		CommonAccount.getInstance().init();
		RuntimeEnvironment.getApplication().getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE).edit()
				.putInt("VERSIONCODE", 1).commit();
		Robolectric.buildActivity(Main.class).setup();
		assertTrue(Phone.idleUntil(() -> CommonAccount.getInstance().isStatus()));
		assertEquals("1", CommonAccount.getInstance().getId());
	}

	@Test
	public void registerChecksTheFormThenRegistersANewEmailOnly() {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.btn_register).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// The register button opens RegisterActivity with register_type 1, the plain form: its
		// title is "注册" and the bind link is gone.
		assertEquals(1, next.getIntExtra("register_type", -1));
		RegisterActivity reg = open(RegisterActivity.class, next);
		assertEquals("注册", ((TextView) reg.findViewById(R.id.rg_title)).getText().toString());
		assertEquals(View.GONE, reg.findViewById(R.id.txt_login_bind).getVisibility());

		// The form is checked in order: username, then nickname, then password length. A
		// 5-character password fails the same way an empty one does, and 6 characters pass.
		assertEquals("请输入用户名!", clickForToast(reg, R.id.btn_register));
		String email = unique("new") + "@example.com";
		type(reg, R.id.username, email);
		assertEquals("请输入昵称!", clickForToast(reg, R.id.btn_register));
		type(reg, R.id.pickname, unique("新人"));
		assertEquals("密码长度应为6—12位！", clickForToast(reg, R.id.btn_register));
		type(reg, R.id.password, "12345");
		assertEquals("密码长度应为6—12位！", clickForToast(reg, R.id.btn_register));
		type(reg, R.id.password, "abcdef");
		assertEquals("注册成功", clickForToast(reg, R.id.btn_register));
		assertTrue(reg.isFinishing());
		assertEquals(email, CommonAccount.getInstance().getEmail());

		// The same intent opens the form again. An email that is already registered is rejected
		// and the screen stays open.
		RegisterActivity again = open(RegisterActivity.class, next);
		type(again, R.id.username, "friend@example.com");
		type(again, R.id.pickname, unique("又一个"));
		type(again, R.id.password, "abcdef");
		assertEquals("该邮箱已被注册", clickForToast(again, R.id.btn_register));
		assertFalse(again.isFinishing());
	}

	@Test
	public void registeringOnAPhoneThatWithholdsItsIdSaysItFailed() {
		RegisterActivity reg = open(RegisterActivity.class, new Intent().putExtra("register_type", 1));
		// The read-phone-state permission is withheld after the screen opens, so the registration
		// attempt ends in the failure toast.
		shadowOf((TelephonyManager) reg.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		type(reg, R.id.username, unique("new") + "@example.com");
		type(reg, R.id.pickname, unique("新人"));
		type(reg, R.id.password, "abcdef");
		assertEquals("很抱歉,手机端注册失败,请到示例商城官网注册!", clickForToast(reg, R.id.btn_register));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void theAgreementLinkOpensTheServedRulePage() throws Exception {
		RegisterActivity reg = open(RegisterActivity.class, new Intent().putExtra("register_type", 1));
		reg.findViewById(R.id.agreement).performClick();
		Intent view = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("/wap/include/Rule.php"));
		// This opens the page over the network and checks that its UTF-8 text contains "注册协议".
		try (InputStream in = new URL(view.getDataString()).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("注册协议"));
		}
	}

	/** Taps the provider's row on a new login screen; returns the screen. */
	private static LoginActivity signIn(int layout) {
		LoginActivity login = open(LoginActivity.class, null);
		ShadowToast.reset();
		login.findViewById(layout).performClick();
		// The wait ends on either a toast (signed in or an error) or a started activity (an
		// unbound token goes to the register form).
		assertTrue(Phone.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
				|| shadowOf(login).peekNextStartedActivity() != null));
		return login;
	}

	/** An unbound token leads to "register and bind"; the form's nickname is the provider's one. */
	private static RegisterActivity registerAndBindScreen(int layout, String coming, SHARE_TO to) {
		LoginActivity login = signIn(layout);
		assertFalse(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// register_type 0 picks the "register and bind" form, and the coming extra carries the
		// provider's key.
		assertEquals(0, next.getIntExtra("register_type", -1));
		assertEquals(coming, next.getStringExtra("coming"));
		RegisterActivity reg = open(RegisterActivity.class, next);
		// The form's nickname field is filled from the provider's nickname for that SHARE_TO
		// value.
		assertEquals(UMSnsService.getUserNickname(reg, to), ((EditText) reg.findViewById(R.id.pickname)).getText().toString());
		assertEquals("注册并绑定", ((TextView) reg.findViewById(R.id.rg_title)).getText().toString());
		return reg;
	}

	private static void signsInAs(int layout, String nickname) {
		// Logging out first means a success here proves the now-bound token signs in by itself.
		Phone.loggedOut();
		LoginActivity login = signIn(layout);
		assertTrue(login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(CommonAccount.getInstance().isStatus());
		// The signed-in username must equal the provider nickname the test expects.
		assertEquals(nickname, CommonAccount.getInstance().getUsername());
	}

	@Test
	public void sinaSignInOfAnUnboundTokenRegistersAndBindsANewAccount() {
		RegisterActivity reg = registerAndBindScreen(R.id.sina_layout, "sina", SHARE_TO.SINA);
		String nickname = ((EditText) reg.findViewById(R.id.pickname)).getText().toString();
		type(reg, R.id.username, unique("weibo") + "@example.com");
		type(reg, R.id.password, "abcdef");
		assertEquals("注册成功", clickForToast(reg, R.id.btn_register));
		signsInAs(R.id.sina_layout, nickname);
	}

	@Test
	public void renrenSignInOfAnUnboundTokenBindsAnExistingAccount() {
		RegisterActivity reg = registerAndBindScreen(R.id.rr_layout, "renr", SHARE_TO.RENR);
		reg.findViewById(R.id.txt_login_bind).performClick();
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
		BindActivity bind = open(BindActivity.class, next);
		type(bind, R.id.username, "friend@example.com");
		type(bind, R.id.password, "12345");
		// A 5-character password is rejected before any request. The wrong password then fails,
		// and the right one binds.
		assertEquals("密码长度应为6—12位！", clickForToast(bind, R.id.btn_bind));
		type(bind, R.id.password, "654321");
		assertEquals("绑定失败,请检查账号密码是否正确！", clickForToast(bind, R.id.btn_bind));
		type(bind, R.id.password, "123456");
		assertEquals("绑定成功", clickForToast(bind, R.id.btn_bind));
		assertTrue(bind.isFinishing());
		// A successful bind also saves the bound username through Method.
		assertEquals("friend@example.com", Method.getInstance().getAccounts().get("username"));
		signsInAs(R.id.rr_layout, "好友");
	}

	@Test
	public void tencentSignInWorksThroughTheSameSteps() {
		RegisterActivity reg = registerAndBindScreen(R.id.tencent_layout, "tencent", SHARE_TO.TENC);
		reg.findViewById(R.id.txt_login_bind).performClick();
		BindActivity bind = open(BindActivity.class, shadowOf(reg).getNextStartedActivity());
		type(bind, R.id.username, "foodie@example.com");
		type(bind, R.id.password, "123456");
		assertEquals("绑定成功", clickForToast(bind, R.id.btn_bind));
		signsInAs(R.id.tencent_layout, "美食达人");
	}

	private static CheckBox box(ListView list, int row) {
		// getChildAt counts from the first visible row, not from the adapter position.
		return (CheckBox) list.getChildAt(row).findViewById(R.id.synch_right_chb);
	}

	/** Each bound row checks its authorization on a thread of its own: waits until all have answered. */
	private static void checksReported() {
		// IsOuthThread is SynchActivity's own thread type. The wait lasts until none is alive,
		// then the main looper is idled so the results they posted are applied.
		assertTrue(Phone.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof SynchActivity.IsOuthThread)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void syncSettingsShowLinkAndUnlinkEachProvider() {
		Phone.login("test@example.com");
		Setting setting = open(Setting.class, null);
		setting.findViewById(R.id.btnSynchronous).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(SynchActivity.class.getName(), next.getComponent().getClassName());

		Context app = RuntimeEnvironment.getApplication();
		// The third provider is authorized before the screen opens, so its row should come up
		// checked. The callbacks are empty because only the saved authorization matters here.
		UMSnsService.oauthTenc(app, new UMSnsService.OauthCallbackListener() {
			public void onComplete(android.os.Bundle b, SHARE_TO to) {
			}

			public void onError(com.umeng.api.exp.UMSNSException e, SHARE_TO to) {
			}
		});
		SynchActivity synch = open(SynchActivity.class, next);
		ListView list = (ListView) synch.findViewById(R.id.synchronousListView);
		assertEquals(3, list.getChildCount());
		assertTrue(Phone.idleUntil(() -> box(list, 2).isChecked()));
		checksReported();
		assertFalse(box(list, 0).isChecked());
		assertFalse(box(list, 1).isChecked());
		assertTrue(Phone.texts(synch).contains("新浪微博\n人人网\n腾讯微博\n"));

		// Clicking an unbound row authorizes its provider and checks its box.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(UMSnsService.isAuthorized(app, SHARE_TO.RENR));
		assertTrue(box(list, 1).isChecked());

		// Tapping a checked box unchecks it and opens a dialog. Its negative button keeps the
		// binding, and after the checks run again the box is checked.
		box(list, 1).performClick();
		AlertDialog keep = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(box(list, 1).isChecked());
		keep.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.idleUntil(() -> !keep.isShowing());
		checksReported();
		assertTrue(box(list, 1).isChecked());
		assertTrue(UMSnsService.isAuthorized(app, SHARE_TO.RENR));

		// Clicking a bound row asks "取消同步绑定". The positive button removes the authorization and
		// unchecks the box.
		list.performItemClick(list.getChildAt(2), 2, 2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("取消同步绑定", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Phone.idleUntil(() -> !UMSnsService.isAuthorized(app, SHARE_TO.TENC)));
		assertFalse(box(list, 2).isChecked());
	}

	/**
	 * At 160dp high, fewer than three rows fit. After setSelection(2) the first visible position
	 * is 1, so child 1 is the third provider's row and child 0 is the second's.
	 */
	@Test
	@Config(qualifiers = "w470dp-h160dp")
	public void syncSettingsOnAShortScreenShowTheBindingOfARowScrolledTo() {
		UMSnsService.oauthTenc(RuntimeEnvironment.getApplication(), new UMSnsService.OauthCallbackListener() {
			public void onComplete(android.os.Bundle b, SHARE_TO to) {
			}

			public void onError(com.umeng.api.exp.UMSNSException e, SHARE_TO to) {
			}
		});
		SynchActivity synch = open(SynchActivity.class, null);
		ListView list = (ListView) synch.findViewById(R.id.synchronousListView);
		assertTrue(list.getChildCount() < 3); // no room for 腾讯微博's row
		list.setSelection(2);
		assertTrue(Phone.idleUntil(() -> list.getFirstVisiblePosition() == 1 && box(list, 1).isChecked()));
		assertFalse(box(list, 0).isChecked()); // 人人网's row
	}
}
