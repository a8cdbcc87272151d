/*
 * Robolectric tests of the member centre, Membercenter, and the screens it opens, run against the
 * server pages under INC. They cover own and other users' data, following and unfollowing, the
 * picture gallery, following and fans lists, coupon and order web pages, profile editing and
 * avatar upload. Server data outlives each test, so tests that change follow relations restore
 * them in finally blocks, and tests needing empty data register a fresh member named with tag().
 * open() builds a centre and waits for its progress bar to hide before anything is checked.
 * person(), follow() and array() talk to the server directly to get the expected values or change
 * them.
 */
package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarilor.HttpComm;
import com.drarilor.Method;
import com.drarilor.Url;
import com.manager.CommonAccount;
import com.tornevex.app.BaseApp;
import com.tornevex.ranking.AttentionAndFansActivity;
import com.tornevex.ranking.PersonScoresOriginalActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The member centre: my data and other users', follow, counters' screens, coupons and orders, profile, avatar. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	/**
	 * Base URL of the server's include pages; helper requests and the URLs the web views must load
	 * are built on it.
	 */
	private static final String INC = "http://www2.deals.example/wap/include/";

	@Before
	public void phone() {
		Phone.inUse();
	}

	@After
	public void loggedOut() {
		Phone.loggedOut();
	}

	@Test
	public void myCentreFromMainShowsMyDataAndItsRefreshLoadsAgain() throws Exception {
		// VERSIONCODE 1 skips the intro; the ISTO flag is set false as well before Main starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE).edit()
				.putInt("VERSIONCODE", 1).putBoolean("ISTO", false).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(Phone.idleUntil(() -> !text(main, R.id.tv_location).startsWith("正在定位")));
		Phone.login("test@example.com");
		main.findViewById(R.id.btn_membercenter).performClick();
		Membercenter m = open(shadowOf(main).getNextStartedActivity()).get();
		// An empty other id asks for user 1's own data; its fields are the expected values for
		// every counter below.
		JSONObject p = person("1", "");
		int points = p.getInt("degree"), level = BaseApp.countLevel(points);
		assertEquals("个人中心", text(m, R.id.member_layout_txt_title));
		assertEquals("测试用户", text(m, R.id.member_nick_name));
		assertEquals("￥" + p.getString("money"), text(m, R.id.balance));
		assertEquals(p.getString("score"), text(m, R.id.person_score));
		assertEquals(level + "级", text(m, R.id.ranking_class));
		// Progress within the level, by integer division: if countLevel gave level 2 for 75
		// points, (75 - 10*2*3) * 100 / (20*3) = 15*100/60 = 25.
		assertEquals((points - 10 * level * (level + 1)) * 100 / (20 * (level + 1)),
				((ProgressBar) m.findViewById(R.id.ranking_progressBar)).getProgress());
		assertEquals(p.getString("acount"), text(m, R.id.person_attention));
		assertEquals(p.getString("fcount"), text(m, R.id.person_fans));
		assertEquals(p.getString("pcount"), text(m, R.id.person_image));
		assertEquals(p.getString("rcount"), text(m, R.id.person_comment));
		assertEquals(p.getString("scount"), text(m, R.id.person_uploading_customer));
		assertEquals("北京市东城区东长安街1号", text(m, R.id.person_address));
		assertEquals("test@example.com", text(m, R.id.person_email));
		assertEquals(R.drawable.small_head_male,
				shadowOf(m.findViewById(R.id.btn_small_person_head).getBackground()).getCreatedFromResId());
		// My own centre hides the follow button and shows my orders and coupons; another user's
		// centre does the reverse for the latter.
		assertEquals(View.GONE, m.findViewById(R.id.btn_attention_OrNor).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.myOrderAndCouponLayout).getVisibility());
		// a fan leaves: the refresh button shows one fan less
		int fans = p.getInt("fcount");
		// AttentionOrCancel toggles, so user 3, who follows user 1, stops following; "1" is the
		// success reply.
		assertEquals("1", follow("3", "1"));
		try {
			m.findViewById(R.id.btn_refresh).performClick();
			assertTrue(Phone.idleUntil(() -> String.valueOf(fans - 1).equals(text(m, R.id.person_fans))));
		} finally {
			// The same toggle again puts user 3 back among user 1's fans, whether or not the
			// refresh assertion failed.
			follow("3", "1");
		}
	}

	@Test
	public void anotherUsersCentreFollowsUnfollowsAndMailsThem() throws Exception {
		Phone.login("test@example.com");
		Membercenter m = open(other("2")).get();
		assertEquals("TA的资料", text(m, R.id.member_layout_txt_title));
		assertEquals("好友", text(m, R.id.member_nick_name));
		assertEquals(View.GONE, m.findViewById(R.id.btn_member_edit).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.myOrderAndCouponLayout).getVisibility());
		// CommonAccount.getStatusType() holds the follow status loaded with the centre; it must
		// match the server's status for user 1 → user 2 ("1" means following).
		assertEquals(person("1", "2").getString("status"), CommonAccount.getStatusType());
		// Each round flips the relation, so after two rounds the server is back where it started.
		for (int round = 0; round < 2; round++) { // follow, then unfollow (or the other way round)
			boolean following = "1".equals(CommonAccount.getStatusType());
			int fans = Integer.parseInt(text(m, R.id.person_fans));
			// The pictures row opens the gallery only while following; otherwise it only shows the
			// member_attention_tost_str toast.
			m.findViewById(R.id.layout_person_image).performClick();
			Intent pictures = shadowOf(m).getNextStartedActivity();
			if (following)
				assertEquals("2", pictures.getStringExtra("user_id"));
			else
				assertEquals(m.getString(R.string.member_attention_tost_str), ShadowToast.getTextOfLatestToast());
			m.findViewById(R.id.btn_attention_OrNor).performClick();
			// Waits for any change first, then checks the exact step: minus one when unfollowing,
			// plus one when following.
			assertTrue(Phone.idleUntil(() -> !String.valueOf(fans).equals(text(m, R.id.person_fans))));
			assertEquals(fans + (following ? -1 : 1), Integer.parseInt(text(m, R.id.person_fans)));
			assertEquals(following ? "0" : "1", person("1", "2").getString("status"));
		}
		// The e-mail row wraps a send-mail intent in a chooser, addressed to the user's public
		// e-mail.
		m.findViewById(R.id.person_email_layout).performClick();
		Intent chooser = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The head button only uploads on my own centre; on another user's it explains by toast.
		m.findViewById(R.id.btn_person_head).performClick();
		assertEquals(m.getString(R.string.member_upload_headimg_toast), ShadowToast.getTextOfLatestToast());

		// User 3 has no public e-mail: the row shows 暂无邮箱 and tapping it starts nothing.
		Membercenter noMail = open(other("3")).get();
		assertEquals("暂无邮箱", text(noMail, R.id.person_email));
		noMail.findViewById(R.id.person_email_layout).performClick();
		assertNull(shadowOf(noMail).getNextStartedActivity());
		assertEquals("TA还没有公开邮箱！", ShadowToast.getTextOfLatestToast());

		// 美食达人's centre (followed) after 好友's (not followed) loaded: its button still unfollows
		open(other("2"));
		// noMail still shows user 3 and was loaded while following; its button must unfollow user
		// 3 even though a later centre loaded user 2's unfollowed state.
		int fans = Integer.parseInt(text(noMail, R.id.person_fans));
		noMail.findViewById(R.id.btn_attention_OrNor).performClick();
		try {
			assertTrue(Phone.idleUntil(() -> String.valueOf(fans - 1).equals(text(noMail, R.id.person_fans))));
			assertEquals("0", person("1", "3").getString("status"));
		} finally {
			// Restores user 1 following user 3 only if the unfollow went through, since follow()
			// toggles.
			if ("0".equals(person("1", "3").getString("status")))
				follow("1", "3");
		}
	}

	@Test
	public void scoreAndPictureRowsOpenTheScoresPageAndTheGallery() throws Exception {
		Phone.login("test@example.com");
		Membercenter m = open(mine()).get();
		// The score row opens a web page of score details for my id; its help button leads to the
		// score rule screen.
		m.findViewById(R.id.layout_person_score).performClick();
		Activity scores = Robolectric.buildActivity(PersonScoresOriginalActivity.class,
				shadowOf(m).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf((WebView) scores.findViewById(R.id.score_wv)).getLastLoadedUrl()
				.endsWith("/wap/include/ScoreParticulars.php?user_id=1"));
		scores.findViewById(R.id.btn_scores_help).performClick();
		assertEquals(ScoreRuleDetailActivity.class.getName(),
				shadowOf(scores).getNextStartedActivity().getComponent().getClassName());

		m.findViewById(R.id.layout_person_image).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(MemberCenterCustomerImageActivity.class.getName(), i.getComponent().getClassName());
		Activity g = Robolectric.buildActivity(MemberCenterCustomerImageActivity.class, i).setup().get();
		// The gallery's first entry as the server lists it, used for the expected title, date and
		// image.
		JSONObject first = array("PicParticulars.php", "user_id", "1").getJSONObject(0);
		Gallery gallery = (Gallery) g.findViewById(R.id.member_mage_gallery);
		ImageView big = (ImageView) g.findViewById(R.id.img_uploading_pic);
		assertTrue(Phone.idleUntil(() -> text(g, R.id.up_image_time).length() > 0));
		assertEquals(first.getString("name"), text(g, R.id.txt_image_title));
		assertEquals("上传于:" + first.getString("date"), text(g, R.id.up_image_time));
		// The large picture's URL is the thumbnail's, with "_s.png" replaced by ".png".
		String large = first.getString("image").replace("_s.png", ".png");
		assertTrue(Phone.idleUntil(() -> new AsyncImageLoader().loadImageFromCache(large) != null)); // fetched in its own thread
		// Both are cleared so that only the click below can have set them again.
		big.setImageDrawable(null);
		((TextView) g.findViewById(R.id.txt_image_title)).setText("");
		gallery.performItemClick(null, 0, 0); // tapping the picture shows it large
		assertEquals(((BitmapDrawable) new AsyncImageLoader().loadImageFromCache(large)).getBitmap(),
				((BitmapDrawable) big.getDrawable()).getBitmap());
		assertEquals(first.getString("name"), text(g, R.id.txt_image_title));
		JSONObject second = array("PicParticulars.php", "user_id", "1").getJSONObject(1);
		// This picture's large version was not awaited first; the check right after the click
		// needs it cached by the time the click returns.
		gallery.performItemClick(null, 1, 1); // a picture not fetched large before
		Drawable fetched = new AsyncImageLoader().loadImageFromCache(second.getString("image").replace("_s.png", ".png"));
		assertNotNull(fetched);
		assertEquals(((BitmapDrawable) fetched).getBitmap(), ((BitmapDrawable) big.getDrawable()).getBitmap());
		assertEquals(second.getString("name"), text(g, R.id.txt_image_title));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void picturesThatCantBeShownLeaveTheGalleryAndTheOthersStay() throws Exception {
		// tag() makes file names unique, so this gallery holds only these four uploads.
		String id = newMember("g" + tag() + "@example.com"), t = tag();
		byte[] png = png(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		// The two "NOPIC" files hold their name's bytes, not an image, so they can't be decoded;
		// the ok files hold a real 20x20 PNG.
		for (String name : new String[] { "ok1", "NOPIC2", "NOPIC3", "ok4" }) { // the gallery lists the last first
			File f = File.createTempFile("pic", ".png");
			f.deleteOnExit();
			java.nio.file.Files.write(f.toPath(), name.startsWith("ok") ? png : name.getBytes());
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_id", id);
			// upLoadPic answers "1" when the server accepted the file.
			assertEquals("1", Method.getInstance().upLoadPic(name + t + ".png", map, f.getPath(), Url.URL_UPLOAD_PICTURE));
		}
		Activity g = Robolectric.buildActivity(MemberCenterCustomerImageActivity.class, new Intent().putExtra("user_id", id))
				.setup().get();
		Gallery gallery = (Gallery) g.findViewById(R.id.member_mage_gallery);
		// The gallery first lists all four and drops undecodable entries later, so the test waits
		// until no NOPIC name is left.
		assertTrue(Phone.idleUntil(() -> gallery.getAdapter() != null && !shown(gallery).contains("NOPIC")));
		// Newest first: ok4 before ok1, each name followed by the space shown() adds.
		assertEquals("ok4" + t + " ok1" + t + " ", shown(gallery));
	}

	@Test
	public void followingAndFansRowsListPeopleToFollowAndOpenTheirCentres() throws Exception {
		Phone.login("test@example.com");
		Membercenter m = open(mine()).get();
		m.findViewById(R.id.layout_person_attention).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		// intent_type 1 opens the following list; the fans row below opens the fans list with the
		// same activity.
		assertEquals(1, i.getIntExtra("intent_type", -1));
		Activity a = Robolectric.buildActivity(AttentionAndFansActivity.class, i).setup().get();
		ListView list = (ListView) a.findViewById(R.id.attentionAndFansListView);
		// The list's adapter is set only once the server replies.
		assertTrue(Phone.idleUntil(() -> list.getAdapter() != null));
		assertEquals("关注", text(a, R.id.attentionAndFansTitle));
		int row = rowOf(list, "3");
		// A real row view is built so its click and its follow button can be used; row 3's view
		// stays usable after the fans list loads.
		View v = list.getAdapter().getView(row, null, list);
		assertEquals("美食达人", ((TextView) v.findViewById(R.id.attention_fans_txt_name)).getText().toString());
		list.performItemClick(v, row, row);
		Intent centre = shadowOf(a).getNextStartedActivity();
		assertEquals(Membercenter.class.getName(), centre.getComponent().getClassName());
		assertEquals("3", centre.getStringExtra("other_user_id"));
		// Centres opened from a row are other users' centres: intent_type 0 and that row's user
		// id.
		assertEquals(0, centre.getIntExtra("intent_type", -1));

		m.findViewById(R.id.layout_person_fans).performClick();
		Activity f = Robolectric.buildActivity(AttentionAndFansActivity.class, shadowOf(m).getNextStartedActivity())
				.setup().get();
		ListView fans = (ListView) f.findViewById(R.id.attentionAndFansListView);
		assertTrue(Phone.idleUntil(() -> fans.getAdapter() != null));
		assertEquals("粉丝", text(f, R.id.attentionAndFansTitle));
		assertTrue(rowOf(fans, "2") >= 0);

		// back on the following list after the fans list loaded: 美食达人's button unfollows, then follows again
		View button = v.findViewById(R.id.btn_attention_and_cancel), bar = a.findViewById(R.id.attentionAndFansBar);
		button.performClick();
		// The bar hides when the request finishes; only then are the server status and the
		// button's background checked.
		assertTrue(Phone.idleUntil(() -> bar.getVisibility() == View.GONE)); // the request runs in its own thread
		assertEquals("0", person("1", "3").getString("status"));
		// The background follows the state: attention_small_selector after unfollowing,
		// attention_cancel_small_selector after following again.
		assertEquals(R.drawable.attention_small_selector, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		assertTrue(Phone.idleUntil(() -> bar.getVisibility() == View.GONE));
		assertEquals("1", person("1", "3").getString("status"));
		assertEquals(R.drawable.attention_cancel_small_selector, shadowOf(button.getBackground()).getCreatedFromResId());

		// The uploaded-shops row opens a search of type "add" for my user id.
		m.findViewById(R.id.layout_person_uploading_customer).performClick();
		Intent added = shadowOf(m).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), added.getComponent().getClassName());
		assertEquals("add", added.getStringExtra("type"));
		assertEquals("1", added.getStringExtra("uid"));
	}

	@Test
	public void aNewMembersEmptyCountersSayWhyInsteadOfOpening() throws Exception {
		// A new member has zero in every counter, so each row should explain itself by toast
		// rather than open a screen.
		newMember("e" + tag() + "@example.com");
		Membercenter m = open(mine()).get();
		// Each pair is a counter row and the toast it must show.
		int[][] rows = { { R.id.layout_person_image, R.string.member_self_uploadimg_toast },
				{ R.id.layout_person_attention, R.string.member_self_attention_toast },
				{ R.id.layout_person_fans, R.string.member_self_fans_toast },
				{ R.id.layout_person_uploading_customer, R.string.member_self_upload_business } };
		for (int[] row : rows) {
			m.findViewById(row[0]).performClick();
			// getNextStartedActivity() also clears the started intent, so each row is checked on
			// its own.
			assertNull(shadowOf(m).getNextStartedActivity());
			assertEquals(m.getString(row[1]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void myCouponsAndOrdersOpenTheirPagesAndBackGoesBackInThem() {
		Phone.login("test@example.com");
		Membercenter m = open(mine()).get();
		m.findViewById(R.id.myorder).performClick();
		Activity orders = Robolectric.buildActivity(Mycoupon.class, shadowOf(m).getNextStartedActivity()).setup().get();
		assertEquals("我的订单", text(orders, R.id.title));
		// The orders page URL carries my id followed by further parameters, hence contains rather
		// than endsWith.
		assertTrue(shadowOf((WebView) orders.findViewById(R.id.wv)).getLastLoadedUrl().contains("/wap/include/Myorder.php?user_id=1&"));

		m.findViewById(R.id.mycoupon).performClick();
		Activity c = Robolectric.buildActivity(Mycoupon.class, shadowOf(m).getNextStartedActivity()).setup().get();
		assertEquals("我的划算券", text(c, R.id.title));
		WebView wv = (WebView) c.findViewById(R.id.wv);
		String page = shadowOf(wv).getLastLoadedUrl();
		// The coupons page is filtered by the current city's id.
		assertTrue(page.endsWith("/wap/include/Mycoupon.php?user_id=1&city_id=" + com.manager.City.getInstance().getId()));
		// The page's WebViewClient loads links inside the same WebView rather than handing them to
		// another app.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, INC + "Rule.php"); // a link on the page
		assertEquals(INC + "Rule.php", shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).pushEntryToHistory(page); // the shadow keeps its history only through this
		shadowOf(wv).pushEntryToHistory(INC + "Rule.php");
		// The first back goes back one page in the WebView and keeps the activity; the second,
		// with no history left, finishes it.
		back(c);
		assertEquals(page, wv.getOriginalUrl());
		assertFalse(c.isFinishing());
		back(c);
		assertTrue(c.isFinishing());
	}

	@Test
	public void editingMyProfileSavesItAndMyCentreReloads() throws Exception {
		// The login here is not an e-mail, so the new member starts with no e-mail set.
		String tag = tag(), id = newMember("m" + tag);
		ActivityController<Membercenter> centre = open(mine());
		Membercenter m = centre.get();
		assertEquals("暂无邮箱", text(m, R.id.person_email));
		EditMemberActivity e = edit(m);
		EditText email = (EditText) e.findViewById(R.id.edit_email);
		// While no e-mail is set, the field is editable.
		assertTrue(email.isFocusable());
		((EditText) e.findViewById(R.id.edit_nickname)).setText("好友");
		// 好友 is user 2's nickname; the server rejects it and the edit screen stays open.
		e.findViewById(R.id.btn_save).performClick();
		assertTrue(Phone.idleUntil(() -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(e.isFinishing());
		((EditText) e.findViewById(R.id.edit_nickname)).setText("改名" + tag);
		email.setText(tag + "@example.com");
		((RadioButton) e.findViewById(R.id.member_female)).setChecked(true);
		save(e);
		// save() sets BaseApp's refresh flag, and coming back to the centre reloads it from the
		// server.
		centre.pause().stop().restart().start().resume();
		assertTrue(Phone.idleUntil(() -> ("改名" + tag).equals(text(m, R.id.member_nick_name))));
		assertEquals(tag + "@example.com", text(m, R.id.person_email));
		assertEquals(R.drawable.small_head_female,
				shadowOf(m.findViewById(R.id.btn_small_person_head).getBackground()).getCreatedFromResId());

		// she saves again without touching anything: still a woman; the e-mail, now set, can't change
		EditMemberActivity again = edit(m);
		// The edit screen starts from the saved data, so the female radio button is already
		// checked.
		assertTrue(((RadioButton) again.findViewById(R.id.member_female)).isChecked());
		EditText set = (EditText) again.findViewById(R.id.edit_email);
		// Once set, the e-mail can't be focused, and tapping it shows edit_email_toast.
		assertFalse(set.isFocusable());
		set.performClick();
		assertEquals(again.getString(R.string.edit_email_toast), ShadowToast.getTextOfLatestToast());
		save(again);
		// Saving unchanged must keep gender "F" on the server.
		assertEquals("F", person(id, "").getString("gender"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myAvatarFromTheGalleryOrTheCameraIsUploadedAt100x100AndServedBack() throws Exception {
		String id = newMember("a" + tag() + "@example.com");
		new File(BaseApp.getUploadingHeadImgUri()).getParentFile().mkdirs(); // a temp dir of an earlier test
		Membercenter m = open(mine()).get();
		// Item 1 of the head dialog picks from the gallery via ACTION_GET_CONTENT; item 0 in the
		// edit screen uses the camera.
		m.findViewById(R.id.btn_person_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(m).receiveResult(pick, Activity.RESULT_CANCELED, null); // cancelled: the centre stays
		assertFalse(m.isFinishing());
		// The picked photo is served from memory as a 450x300 PNG registered for this content URI.
		Uri photo = Uri.parse("content://media/external/images/media/7");
		byte[] png = png(Bitmap.createBitmap(450, 300, Bitmap.Config.ARGB_8888));
		shadowOf(m.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		uploaded(m);
		Bitmap shown = ((BitmapDrawable) ((ImageView) m.findViewById(R.id.btn_person_head)).getDrawable()).getBitmap();
		// Whatever the source size, the avatar is scaled to 100x100 both on screen and on the
		// server.
		assertEquals(100, shown.getWidth());
		String img = person(id, "").getString("img");
		Bitmap served = BitmapFactory.decodeStream(new URL(img).openStream());
		assertEquals(100, served.getWidth());
		assertEquals(100, served.getHeight());

		EditMemberActivity e = edit(m);
		e.findViewById(R.id.edit_member_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(e).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		shadowOf(e).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertFalse(e.isFinishing());
		// The camera result carries its picture as a Bitmap in the "data" extra, here 160x120.
		shadowOf(e).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		uploaded(e);
		String again = person(id, "").getString("img");
		// A new upload gets a new image URL, which again serves a 100x100 picture.
		assertFalse(img.equals(again));
		assertEquals(100, BitmapFactory.decodeStream(new URL(again).openStream()).getHeight());
	}

	// ---- helpers ----
	private static ActivityController<Membercenter> open(Intent i) {
		// Builds the centre and waits until member_probar hides, i.e. the person data has arrived
		// and been shown.
		ActivityController<Membercenter> c = Robolectric.buildActivity(Membercenter.class, i).setup();
		View bar = c.get().findViewById(R.id.member_probar);
		assertTrue(Phone.idleUntil(() -> bar.getVisibility() == View.GONE));
		return c;
	}

	/** My centre, as Main's 我 opens it. */
	private static Intent mine() {
		// intent_type 1 with my own id as other_user_id.
		return new Intent(RuntimeEnvironment.getApplication(), Membercenter.class).putExtra("intent_type", 1)
				.putExtra("other_user_id", CommonAccount.getInstance().getId());
	}

	/** Another user's centre, as a ranking or fans row opens it. */
	private static Intent other(String id) {
		// intent_type 0 with the shown user's id.
		return new Intent(RuntimeEnvironment.getApplication(), Membercenter.class).putExtra("intent_type", 0)
				.putExtra("other_user_id", id);
	}

	private static EditMemberActivity edit(Membercenter m) {
		// The edit button starts EditMemberActivity, which is then built from that intent.
		m.findViewById(R.id.btn_member_edit).performClick();
		return Robolectric.buildActivity(EditMemberActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
	}

	private static void save(EditMemberActivity e) {
		e.findViewById(R.id.btn_save).performClick();
		// A successful save shows 修改成功, finishes the edit screen and sets the refresh flag the
		// centre checks when it comes back.
		assertTrue(Phone.idleUntil(e::isFinishing));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(BaseApp.isMemberIsRefresh());
	}

	private static void uploaded(Activity a) {
		// Waits for any toast; the upload runs off the main thread.
		assertTrue(Phone.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(a.getString(R.string.member_uploadimg_success), ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes the next uploaded() wait for a new toast rather than see this
		// one.
		ShadowToast.reset();
	}

	private static void back(Activity a) {
		// Both key-down and key-up are sent, since back handling may act on either.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Index of the adapter row whose "id" is userId, or -1 if the list lacks it.
	 */
	private static int rowOf(ListView list, String userId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (userId.equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("id")))
				return i;
		return -1;
	}

	/** The names of the pictures the gallery holds, in order. */
	private static String shown(Gallery gallery) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < gallery.getAdapter().getCount(); i++)
			names.append(((HashMap<?, ?>) gallery.getAdapter().getItem(i)).get("image").toString().replaceAll(".*/|_s.png", "")).append(' ');
		return names.toString();
	}

	private static String tag() {
		// The clock's nanoseconds mod 10^9, in base 36: 123456789 gives "21i3v9", at most six
		// characters.
		return Long.toString(System.nanoTime() % 1000000000L, 36);
	}

	/** Registers and logs in a new member; her id. */
	private static String newMember(String login) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", login);
		map.put("username", "新人" + tag());
		map.put("password", "123456");
		// Posting to URL_REGISTER both registers and logs in, returning the logged-in account.
		CommonAccount c = Method.getInstance().login(Url.URL_REGISTER, map);
		assertTrue(c.isStatus());
		return c.getId();
	}

	static JSONObject person(String me, String other) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", me);
		// An empty other_id returns user me's own data; a user id returns that user's data with
		// me's follow "status" for them.
		map.put("other_id", other);
		return new HttpComm().httpPosttoJson(INC + "Personcenter.php", map);
	}

	private static String follow(String me, String other) {
		// Toggles me following other on the server and returns its reply.
		return Method.getInstance().AttentionOrCancel(me, other, INC + "Attention.php");
	}

	private static JSONArray array(String page, String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return new HttpComm().httpPosttoJsonArray(INC + page, map);
	}

	private static byte[] png(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 does not change the bytes' pixels.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
