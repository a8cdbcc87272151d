/*
 * Tests the nearby-contribution screens by driving their UI, then checks the outcome through
 * HttpComm pages, Method queries, the member score and toasts. It covers full and short reviews,
 * the correction form, and adding a new merchant from a camera photo. It also covers uploading a
 * gallery picture for a known merchant and the back-key confirmations. setUp stores Phone's
 * coordinates as BaseApp's latlong, and tearDown logs out and unlinks the SINA account that one
 * test links. Helpers wrap typing and clicking, and most actions are followed by settle, which
 * runs work posted to the main looper before the next assertion.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarilor.HttpComm;
import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Nearby contributions: reviews, corrections, new merchants and merchants' pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContributionTest {
	/**
	 * Application context used to build intents, read preferences and unlink the SINA account.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Phone.inUse();
		// Stored longitude first; the add-merchant screen is expected to show it back as LAT,LON.
		BaseApp.setLatlong(Phone.LON + "," + Phone.LAT);
	}

	@After
	public void tearDown() {
		Phone.loggedOut();
		UMSnsService.writeOffAccount(app, UMSnsService.SHARE_TO.SINA);
	}

	private static String unique(String s) {
		// Appends System.nanoTime in base 36, so each run posts text that an earlier run's page
		// cannot already contain. For example, a nanoTime of 1296 appends "100".
		return s + Long.toString(System.nanoTime(), 36);
	}

	/** The user's score, as the member centre shows it. */
	private static int score(String user) throws Exception {
		return MemberTest.person(user, "").getInt("score");
	}

	private static void settle() {
		// Advances the main looper's clock by 50 ms, so tasks posted with short delays run as well
		// as those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Replaces the field's whole text; a single space is used later to test a blank contact.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// performClick returns false when the view has no click listener, so a listener that is
		// not set fails here.
		assertTrue(a.findViewById(id).performClick());
		settle();
	}

	/**
	 * setup takes the activity through create, start and resume before it is returned.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private Intent merchantExtras(Class<?> screen, String id, String title) {
		// The title goes in as both shopname and summary. screen only sets the component class.
		return new Intent(app, screen).putExtra("partner_id", id).putExtra("shopname", title).putExtra("summary", title)
				.putExtra("uri", "http://www2.bargain.example/3g/client.php");
	}

	/** Picks a level in the dialog a rating row opens; returns the row's text. */
	private static String pickLevel(Activity a, int row, int level) {
		// The row's click opens a list dialog, and level is the item index picked. For example,
		// level 4 gives 很好 and level 1 gives 较差 in the tests below. The label is read from the
		// row's R.id.text child.
		click(a, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(level);
		settle();
		return ((TextView) a.findViewById(row).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void restaurantReviewIsPostedThenShownAndSharedWithLinkedProviders() throws Exception {
		Phone.login("test@example.com");
		int before = score("1");
		// Links a SINA account with a listener that ignores both outcomes, so the review can also
		// be shared there.
		UMSnsService.oauthSina(app, new UMSnsService.OauthCallbackListener() {
			public void onComplete(Bundle b, UMSnsService.SHARE_TO to) {
			}

			public void onError(UMSNSException e, UMSnsService.SHARE_TO to) {
			}
		});
		Icomment a = start(Icomment.class, merchantExtras(Icomment.class, "1", "老北京炸酱面馆"));
		assertEquals("老北京炸酱面馆", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		((RatingBar) a.findViewById(R.id.ratingBar1)).setRating(5);
		assertEquals("很好", pickLevel(a, R.id.taste, 4));
		assertEquals("好", pickLevel(a, R.id.service, 3));
		assertEquals("较差", pickLevel(a, R.id.environment, 1));
		assertEquals("很好", pickLevel(a, R.id.worth, 4));
		type(a, R.id.avgprice, "42");
		String text = unique("面条筋道，酱香浓郁");
		type(a, R.id.et_comment, text);
		click(a, R.id.btn_submit);
		// Submission completes later, so this waits for the screen to finish before checking the
		// toast and score.
		assertTrue(Phone.idleUntil(a::isFinishing));
		assertEquals("点评成功，获得2积分", toast());
		// The 2 points announced in the toast must show in the member score.
		assertEquals(before + 2, score("1"));
		assertTrue(a.isFinishing());

		String page = new HttpComm().httpPost("http://www2.bargain.example/wap/include/Productcomment.php?partner_id=1", null);
		// Passing the page as the assertion message prints it on failure. The rating of 5 and the
		// 42 average price must both appear in it.
		assertTrue(page, page.contains(text) && page.contains("评分 5，人均 ¥42"));
		assertEquals(text, Method.getInstance().getNearAll("1").get("content"));
		// The shared text is expected to appear under SINA_posted in the sns_standin preferences.
		assertTrue(Phone.idleUntil(() -> app.getSharedPreferences("sns_standin", 0).getString("SINA_posted", "").contains(text)));
	}

	@Test
	public void shortReviewNeedsTextAndGoesToTheMerchantOrTheDeal() {
		Phone.login("friend@example.com");
		Icomment_less a = start(Icomment_less.class, merchantExtras(Icomment_less.class, "8", "长安KTV"));
		// An empty review is refused with a toast and the screen stays open.
		click(a, R.id.btn_submit);
		assertEquals("请输入点评内容", toast());
		assertFalse(a.isFinishing());
		String text = unique("音响不错");
		type(a, R.id.et_comment, text);
		click(a, R.id.btn_submit);
		assertTrue(Phone.idleUntil(a::isFinishing));
		assertEquals("点评成功，获得2积分", toast());
		assertEquals(text, Method.getInstance().getNearAll("8").get("content"));

		// from a deal's comments page (SingleProCommentActivity; deal 106 is the KTV's): team_id instead of partner_id
		Intent deal = new Intent(app, Icomment_less.class).putExtra("team_id", "106").putExtra("shopname", "长安KTV");
		a = start(Icomment_less.class, deal);
		String dealText = unique("套餐划算");
		type(a, R.id.et_comment, dealText);
		click(a, R.id.btn_submit);
		assertTrue(Phone.idleUntil(a::isFinishing));
		// The review must appear on the deal's comment page and not on the merchant's page, so
		// team_id sends it to the deal only.
		assertTrue(new HttpComm().httpPost("http://www2.shop.example/wap/include/Productcomment.php?team_id=106", null).contains(dealText));
		assertFalse(new HttpComm().httpPost("http://www2.bargain.example/wap/include/Productcomment.php?partner_id=8", null).contains(dealText));
	}

	/**
	 * Fills in a fixed contact for user 1 with errorType "1"; only the merchant id varies.
	 */
	private Intent errorExtras(String partner) {
		return new Intent(app, NearbyInfoError.class).putExtra("email", "test@example.com").putExtra("tel", "13800000001")
				.putExtra("userid", "1").putExtra("partnerid", partner).putExtra("errorType", "1");
	}

	@Test
	public void wrongInformationNeedsContentAndContactThenIsSent() {
		NearbyInfoError a = start(NearbyInfoError.class, errorExtras("2"));
		// errorType "1" gives this title, and the email extra pre-fills the contact field.
		assertEquals("信息补充/纠错", ((TextView) a.findViewById(R.id.infoErroTitle)).getText().toString());
		assertEquals("test@example.com", ((TextView) a.findViewById(R.id.nearby_error_email)).getText().toString());
		click(a, R.id.nearby_error_submit);
		assertEquals("意见内容或联系方式不能为空！", toast());
		type(a, R.id.nearby_error_propurse_edit, "电话已更换");
		// Content is now filled in, but a contact of one space is still refused with the same
		// toast.
		type(a, R.id.nearby_error_email, " ");
		click(a, R.id.nearby_error_submit);
		assertEquals("意见内容或联系方式不能为空！", toast());
		assertFalse(a.isFinishing());
		// A phone number is accepted as contact, and the form finishes after "提交成功".
		type(a, R.id.nearby_error_email, "13800000001");
		click(a, R.id.nearby_error_submit);
		assertEquals("提交成功", toast());
		assertTrue(a.isFinishing());

		// Merchant 9999 is unknown, so the server's refusal is shown and the form stays open.
		a = start(NearbyInfoError.class, errorExtras("9999"));
		type(a, R.id.nearby_error_propurse_edit, "已停业");
		click(a, R.id.nearby_error_submit);
		assertEquals("商户不存在", toast());
		assertFalse(a.isFinishing());
	}

	/** The camera's answer to the screen's capture request: a landscape photo in "data". */
	private static void photoTaken(Activity a) {
		// The screen must have started the capture request as its next result request.
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
		// A 640 by 480 bitmap filled with one colour is enough for later comparisons.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(30, 120, 200));
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		settle();
	}

	/** Opens the spinner's list and picks a row, as a finger would. */
	private static void choose(Spinner spinner, int row) {
		// The spinner's dropdown shows as an alert dialog, so the row is picked through it. The
		// final assertion confirms the selection took.
		assertTrue(spinner.performClick());
		settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		settle();
		assertEquals(row, spinner.getSelectedItemPosition());
	}

	private static Bitmap picture(String path) throws Exception {
		// Decodes the file the screen wrote.
		try (InputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	private static Bitmap shown(Activity a) {
		// The cast fails unless the image view holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.camera_img)).getDrawable()).getBitmap();
	}

	@Test
	public void newMerchantFromAPhotoIsJudgedDetailedAndAdded() throws Exception {
		assertEquals("东城区东长安街1号", ((TextView) DealListTest.home().findViewById(R.id.tv_location)).getText().toString());
		assertEquals("1601", BaseApp.area_id); // the located 东城区, sent with the merchant as a_c_s
		Phone.login("test@example.com");
		int before = score("1");
		Intent add = new Intent(app, NearbyAddCustomerActivity.class).putExtra("uploading_pic_type", "1").putExtra("intentType", "1");
		NearbyAddCustomerActivity a = start(NearbyAddCustomerActivity.class, add);
		photoTaken(a);
		assertEquals(Phone.LAT + "," + Phone.LON, ((TextView) a.findViewById(R.id.customer_latlong)).getText().toString());
		// The unwatermarked copy saved for upload is 400 pixels wide, down from the photo's 640.
		Bitmap plain = picture(BaseApp.getUploadingUnWaterPicUri());
		assertEquals(400, plain.getWidth());
		// The shown image must equal that copy with the "测试用户" watermark drawn on it, and equal
		// the file saved at getUploadingUri.
		assertTrue(shown(a).sameAs(BaseApp.createBitmap(plain, BaseApp.MakeWaterPicture(plain, "测试用户"))));
		assertTrue(shown(a).sameAs(picture(BaseApp.getUploadingUri())));

		// With no name the screen toasts. 老北京炸酱面馆, merchant 1 in the review test, is refused later
		// as already existing. A fresh unique name finishes the screen and starts NearbyAddDetail.
		click(a, R.id.btn_goon);
		assertEquals("请填写商户名称", toast());
		type(a, R.id.customer_address, "老北京炸酱面馆");
		click(a, R.id.btn_goon);
		assertTrue(Phone.idleUntil(() -> "该商户已存在".equals(toast())));
		String name = unique("胡同发廊");
		type(a, R.id.customer_address, name);
		click(a, R.id.btn_goon);
		assertTrue(Phone.idleUntil(() -> a.isFinishing()));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NearbyAddDetail.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());

		NearbyAddDetail d = start(NearbyAddDetail.class, next);
		assertEquals(name, ((TextView) d.findViewById(R.id.tv_shopname)).getText().toString());
		// The address field is pre-filled with the city prepended to the located address.
		assertEquals("北京市东城区东长安街1号", ((TextView) d.findViewById(R.id.et_address)).getText().toString());
		Spinner cate = (Spinner) d.findViewById(R.id.cate), sub = (Spinner) d.findViewById(R.id.sub_cate);
		// The 9 categories are there at once; the subcategories load later, 7 of them.
		assertEquals(9, cate.getCount());
		assertTrue(Phone.idleUntil(() -> sub.getCount() == 7));
		// Switching category to row 3 reloads the subcategory spinner with 2 entries.
		choose(cate, 3); // 丽人
		assertEquals(2, sub.getCount());
		choose(sub, 1);
		choose(sub, 0); // 美发, id 501
		assertTrue(sub.performClick()); // the list is looked at, then closed without a choice
		settle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		settle();
		type(d, R.id.et_price, "30");
		type(d, R.id.et_tel, "010-65000000");
		click(d, R.id.submit);
		assertTrue(Phone.idleUntil(() -> ShadowToast.showedToast("商户添加成功，请等待审核")));
		assertEquals(before + 3 + 2, score("1"));// the merchant and its picture
		assertTrue(d.isFinishing());

		HashMap<String, String> me = new HashMap<String, String>();
		me.put("user_id", "1");
		// The first entry of user 1's added merchants must be the one just submitted.
		HashMap<String, Object> added = Method.getInstance().myAddCustomer(me).get(0);
		assertEquals(name, added.get("title"));
		assertEquals("美发", added.get("category"));
		assertTrue(Phone.idleUntil(() -> ShadowToast.showedToast("1"))); // the photo's upload answer
		String image = (String) added.get("image");
		// The image must be stored under /upload/ and fetchable.
		assertTrue(image, image.contains("/upload/"));
		assertNotNull(new HttpComm().httpPost(image, null));
	}

	@Test
	public void pictureFromTheGalleryIsUploadedForTheMerchant() throws Exception {
		Phone.login("test@example.com");
		// Type "0" with partner 3 opens a GET_CONTENT picker instead of the camera.
		int before = Method.getInstance().getCustomerImgs("3", "").size();
		Intent up = new Intent(app, NearbyAddCustomerActivity.class).putExtra("uploading_pic_type", "0").putExtra("intentType", "0")
				.putExtra("partner_id", "3").putExtra("customerName", "东来顺涮肉");
		NearbyAddCustomerActivity a = start(NearbyAddCustomerActivity.class, up);
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
		File picked = new File(app.getCacheDir(), "gallery.png");
		// A 300 by 500 PNG is written to the cache directory and returned as a file URI. The
		// screen is expected to show it 300 pixels tall.
		Bitmap photo = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 80, 40));
		try (FileOutputStream out = new FileOutputStream(picked)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
		assertEquals(300, shown(a).getHeight());
		// The name field is pre-filled from the customerName extra.
		assertEquals("东来顺涮肉", ((TextView) a.findViewById(R.id.customer_address)).getText().toString());

		click(a, R.id.btn_goon);
		assertTrue(Phone.idleUntil(() -> a.isFinishing()));
		assertEquals("上传图片成功", toast());
		List<HashMap<String, Object>> pics = Method.getInstance().getCustomerImgs("3", "");
		assertEquals(before + 1, pics.size());
		// The user's first picture must be this merchant's, and the same image as the last entry
		// in the merchant's list.
		HashMap<String, Object> mine = Method.getInstance().getCustomerImgs("1").get(0);
		assertEquals("东来顺涮肉", mine.get("name"));
		assertEquals(pics.get(pics.size() - 1).get("image"), mine.get("image"));
	}

	private static void back(Activity a) {
		// Sends both down and up so the activity sees a complete back press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	private static void answer(int button) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Asserts the dialog is still showing, so pressing a button on a dismissed dialog cannot
		// pass unnoticed.
		assertTrue(ask.isShowing());
		ask.getButton(button).performClick();
		settle();
	}

	@Test
	public void backAsksBeforeLeavingAndACancelledCameraLeaves() {
		Intent add = new Intent(app, NearbyAddCustomerActivity.class).putExtra("uploading_pic_type", "1").putExtra("intentType", "1");
		NearbyAddCustomerActivity a = start(NearbyAddCustomerActivity.class, add);
		photoTaken(a);
		// Back after a photo asks for confirmation. The negative button keeps the screen open, and
		// a second back answered positively finishes it.
		back(a);
		assertEquals("确实要舍弃此次操作吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		back(a);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		// NearbyAddDetail started directly also asks on back and finishes only after the positive
		// answer.
		NearbyAddDetail d = start(NearbyAddDetail.class, new Intent(app, NearbyAddDetail.class).putExtra("shopname", "某店")
				.putExtra("filepath", BaseApp.getUploadingUri()));
		back(d);
		assertFalse(d.isFinishing());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());

		a = start(NearbyAddCustomerActivity.class, add);
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		// A cancelled capture finishes the screen at once, with no settle needed.
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}
}
