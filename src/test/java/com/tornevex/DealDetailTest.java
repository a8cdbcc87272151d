/*
 * Tests the deal and coupon detail screens and the screens their buttons start: Singleproduct,
 * opened from Groupbuy's first row and from Main's lottery banner, and Singlecoupon, opened from
 * Couponlist's first row. Most checks press a button, take the intent it started through
 * shadowOf(...).getNextStartedActivity, and build the next activity from that intent. This way
 * each button's extras carry through to the screen they feed. Several tests log in partway, and
 * login is global, so logOut runs after each test.
 */
package com.tornevex;

import static com.tornevex.DealListTest.home;
import static com.tornevex.DealListTest.loaded;
import static com.tornevex.DealListTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarilor.HttpComm;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Singleproduct (from a row and the lottery banner), Singlecoupon and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class DealDetailTest {
	@After
	public void logOut() {
		Phone.loggedOut();
	}

	/** The first row of Main's list behind button. */
	static Intent firstRow(int button, Class<? extends Activity> screen, int list) {
		Main main = home();
		Activity l = open(main, main.findViewById(button), screen);
		// Waits for the list to load before clicking row 0, so the row exists.
		loaded();
		((ListView) l.findViewById(list)).performItemClick(null, 0, 0);
		// Returns the intent without starting it, so callers build the detail screen from it.
		return shadowOf(l).getNextStartedActivity();
	}

	static String url(Activity a) {
		// The URL last loaded into the R.id.wv WebView; payment, detail and comment pages are
		// checked this way.
		return shadowOf((WebView) a.findViewById(R.id.wv)).getLastLoadedUrl();
	}

	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns. It returns null when the click
		// started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Presses the dialog's positive button (its listener runs from the main looper). */
	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pictureShown(final ImageView img) {
		// Waits until the image view holds a BitmapDrawable.
		assertTrue(Phone.idleUntil(() -> img.getDrawable() instanceof BitmapDrawable));
	}

	@Test
	public void aGroupBuyRowShowsItsDealAndItsPictureLarge() {
		Intent row = firstRow(R.id.btn_groupbuy, Groupbuy.class, R.id.list_product);
		Singleproduct s = Robolectric.buildActivity(Singleproduct.class, row).setup().get();
		String texts = Phone.texts(s);
		// The purchase count is taken from the row's now_number extra, so it matches whatever the
		// list sent.
		for (String t : new String[] { "[东城]仅售39元!价值80元的老北京炸酱面&小菜双人套餐", "80", "¥39", "4.9折",
				"已有" + row.getStringExtra("now_number") + "人购买", "北京市东城区东长安街10号", "炸酱面两碗", "每张团购券限2人使用" })
			assertTrue(t, texts.contains(t));
		ImageView img = (ImageView) s.findViewById(R.id.imageView1);
		pictureShown(img);
		img.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theLotteryDealIsLoadedByItsIdAndBoughtFavouredAndDetailedWhenLoggedIn() {
		Main main = home();
		Singleproduct s = open(main, main.findViewById(R.id.btn_lottery_layout), Singleproduct.class);
		loaded();
		assertTrue(Phone.texts(s).contains("[前门]仅售198元!价值388元的全聚德烤鸭四人餐"));
		assertTrue(Phone.texts(s).contains("¥198"));
		// While logged out, both buying and favouring lead to LoginActivity.
		assertEquals(LoginActivity.class.getName(), click(s, R.id.qiangou).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), click(s, R.id.btn_like).getComponent().getClassName());

		Phone.login("test@example.com");
		Intent buy = click(s, R.id.qiangou);
		RushPurchasing pay = Robolectric.buildActivity(RushPurchasing.class, buy).setup().get();
		// The payment URL carries user 1, deal 102 and city 16, the default city.
		assertEquals("https://www2.deals.example/wap/include/Payment.php?user_id=1&id=102&city_id=16", url(pay));
		// Counting toasts shows that each favourite attempt answers once. The second attempt is
		// refused as a duplicate.
		final int toasts = ShadowToast.shownToastCount();
		s.findViewById(R.id.btn_like).performClick();
		assertTrue(Phone.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 1));
		s.findViewById(R.id.btn_like).performClick();
		assertTrue(Phone.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2));
		assertEquals("您已经收藏过了", ShadowToast.getTextOfLatestToast());

		Productdetail more = open(s, s.findViewById(R.id.btn_more), Productdetail.class);
		assertTrue(url(more).endsWith("/Productdetail.php?team_id=102"));
		Intent buyMore = click(more, R.id.btn_buy);
		assertEquals(RushPurchasing.class.getName(), buyMore.getComponent().getClassName());
		// Only the start of this payment URL is checked, up to the deal id.
		assertTrue(url(Robolectric.buildActivity(RushPurchasing.class, buyMore).setup().get())
				.startsWith("https://www2.shop.example/wap/include/Payment.php?user_id=1&id=102&"));

		SingleProCommentActivity comments = open(s, s.findViewById(R.id.btn_commont), SingleProCommentActivity.class);
		assertTrue(url(comments).endsWith("/Productcomment.php?team_id=102&user_id=1"));
		// Its comment button first shows the score rule dialog.
		comments.findViewById(R.id.btn_commont).performClick();// the score rule first, then 美食's comment form
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Icomment.class.getName(), shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDealIsCalledMappedAndSharedAfterTheScoreRuleUntilTickedOff() {
		Main main = home();
		Singleproduct s = open(main, main.findViewById(R.id.btn_lottery_layout), Singleproduct.class);
		loaded();
		assertEquals("tel:010-65120002", click(s, R.id.btn_tel).getData().toString());
		// The map intent must start with the deal's coordinates.
		assertTrue(click(s, R.id.btn_map).getData().toString().startsWith("geo:39.9060,116.3980?q="));
		s.findViewById(R.id.btn_share).performClick();
		AlertDialog rule = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking this box and pressing OK stops the rule from showing again.
		rule.findViewById(R.id.score_rule_show).performClick();// 不再显示
		ok(rule);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("/Productdetail.php?team_id=102"));
		s.findViewById(R.id.btn_share).performClick();
		// The latest alert is still the first rule dialog, so the second share shows no new rule
		// and opens the chooser directly.
		assertSame(rule, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(s).getNextStartedActivity().getAction());

		Intent other = new Intent().putExtra("id", "106").putExtra("pgroup_id", "3");// not 美食, rule ticked off
		SingleProCommentActivity comments = Robolectric.buildActivity(SingleProCommentActivity.class, other).setup().get();
		Phone.login("test@example.com");
		// With pgroup_id 3 and the rule already ticked off, the comment button goes straight to
		// the short form.
		assertEquals(Icomment_less.class.getName(), click(comments, R.id.btn_commont).getComponent().getClassName());
	}

	@Test
	public void aCouponIsSentBySmsAndItsPictureSavedLarge() {
		Intent row = firstRow(R.id.btn_coupon, Couponlist.class, R.id.list_coupon);
		Singlecoupon c = Robolectric.buildActivity(Singlecoupon.class, row).setup().get();
		String texts = Phone.texts(c);
		for (String t : new String[] { "凭券消费享9折优惠", "2027-12-31", "东城区", "北京市东城区东长安街10号", "出示短信即可使用" })
			assertTrue(t, texts.contains(t));
		pictureShown((ImageView) c.findViewById(R.id.imageView1));
		assertEquals("tel:010-65120001", click(c, R.id.btn_tel).getData().toString());
		Intent commentPage = click(c, R.id.btn_commont);
		// The coupon's comment page is keyed by id 301.
		assertEquals("301", commentPage.getStringExtra("id"));

		c.findViewById(R.id.btn_download).performClick();
		AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
		// Logged out, the phone field starts empty, and OK refuses it with a toast.
		assertEquals("", ((EditText) sms.findViewById(R.id.down_load_phoneNumber)).getText().toString());
		ok(sms);
		assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
		Phone.login("test@example.com");
		c.findViewById(R.id.btn_download).performClick();
		sms = ShadowAlertDialog.getLatestAlertDialog();
		// Logged in, the user's phone number is pre-filled and the coupon is sent to it.
		assertEquals("13800000001", ((EditText) sms.findViewById(R.id.down_load_phoneNumber)).getText().toString());
		ok(sms);
		assertEquals("优惠券已发送至13800000001，请查收短信", ShadowToast.getTextOfLatestToast());

		final SingleCopounBigImg big = open(c, c.findViewById(R.id.btn_zoom), SingleCopounBigImg.class);
		// The hidden progress bar marks the large image as loaded; saving must write a non-empty
		// c301.png to external storage.
		assertTrue(Phone.idleUntil(() -> big.findViewById(R.id.myprogress_bar).getVisibility() == View.GONE));
		assertNotNull(big.findViewById(R.id.big_img).getBackground());
		big.findViewById(R.id.btn_save).performClick();
		assertTrue(Phone.idleUntil(() -> "图片本地保存成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "c301.png").length() > 0);

		// the coupon's comments: a review written from its page is listed there
		SingleProCommentActivity comments = Robolectric.buildActivity(SingleProCommentActivity.class, commentPage).setup().get();
		assertTrue(url(comments).endsWith("/Productcomment.php?team_id=301&user_id=1"));
		comments.findViewById(R.id.btn_commont).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		Intent write = shadowOf(comments).getNextStartedActivity();// 美食's form, for the coupon
		// The form gets the coupon's id as team_id, so the review goes to the coupon.
		assertEquals("301", write.getStringExtra("team_id"));
		Icomment form = Robolectric.buildActivity(Icomment.class, write).setup().get();
		// nanoTime keeps the text unique, so the page check cannot match an earlier run's review.
		String text = "九折很实惠" + System.nanoTime();
		((EditText) form.findViewById(R.id.et_comment)).setText(text);
		form.findViewById(R.id.btn_submit).performClick();
		assertTrue(Phone.idleUntil(form::isFinishing));
		assertTrue(new HttpComm().httpPost("http://www2.shop.example/wap/include/Productcomment.php?team_id=301", null).contains(text));
	}
}
