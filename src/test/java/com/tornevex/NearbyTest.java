/*
 * Robolectric tests that walk through the nearby screens: locating the user, listing one
 * category's merchants, narrowing and paging that list, and the merchant page with its phone, map,
 * share, traffic, favourite, review, coupon, deal and picture taps. The helpers at the end chain
 * together: located builds NearByActivity and waits for the address, category taps a row on it,
 * and merchant taps a merchant in that list. Each step uses open to take the next started intent
 * and build that screen from it. Loaders post to the main looper from their own threads, so every
 * wait goes through Phone.idleUntil. The preferences file read by prefs is shared by the app and
 * the tests.
 */
package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.tornevex.app.BaseApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Nearby: locate, a category's merchants near the user, narrowing and paging them, the merchant page. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	/**
	 * ADDRESS is the label nearby_tv_location must reach once the position is named; FAIL is the
	 * text shown both on that label and as a toast when locating finds nothing.
	 */
	private static final String ADDRESS = "东城区东长安街1号", FAIL = "定位失败，请稍后重试";

	/**
	 * Phone.inUse enables both providers with last-known positions at Phone.LAT/LON, marks the
	 * network connected, mounts storage and logs out; the two BaseApp values are set through
	 * static calls, so each test starts from them whatever an earlier test left.
	 */
	@Before
	public void setUp() {
		Phone.inUse();
		BaseApp.setSortType("0");
		BaseApp.setScoreRuleDialogShow(false);
	}

	@After
	public void tearDown() {
		// Some tests log in through Phone.login, so logging out here keeps that user from reaching
		// the next test.
		Phone.loggedOut();
	}

	@Test
	public void locatesOnOpenAndOnRefreshElseTellsWhy() {
		NearByActivity a = located();
		TextView where = a.findViewById(R.id.nearby_tv_location);
		// The stored pair is longitude first: Phone.LON 116.3975, then Phone.LAT 39.9087.
		assertEquals("116.3975,39.9087", BaseApp.getLatlong());

		// Providers stay enabled but lose their last-known positions, so the refresh does start
		// locating and can only end on FAIL.
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			shadowOf(lm).setLastKnownLocation(p, null);
		// Counts the locating threads alive before the tap, so the later wait can see the one this
		// refresh starts finish.
		long locating = locating();
		a.findViewById(R.id.btn_refresh).performClick();
		// The label changes at the click itself, before the looper has run.
		assertEquals("正在定位...", where.getText().toString());
		assertTrue(Phone.idleUntil(() -> FAIL.equals(where.getText().toString())));
		assertTrue(Phone.idleUntil(() -> locating() == locating)); // the first locating thread has ended

		// With both providers off, the refresh does not start locating and only shows a toast.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			shadowOf(lm).setProviderEnabled(p, false);
		a.findViewById(R.id.btn_refresh).performClick();
		assertEquals("没有位置源", ShadowToast.getTextOfLatestToast());
		// without a position a category row doesn't open
		ListView rows = a.findViewById(R.id.nearby_listView);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals(FAIL, ShadowToast.getTextOfLatestToast());
		// A null next intent means the tap started no screen.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aCategoryListsItsMerchantsNearTheUserWithBadgesAndThumbnails() {
		NearbyDetailActivity d = category(0);
		ListView lv = list(d);
		// find may drag through further pages first; getView with a null convertView builds a new
		// row for that position.
		View row = lv.getAdapter().getView(find(d, "老北京炸酱面馆"), null, lv);
		// Phone.texts ends every visible text with a newline, so contains(s + "\n") matches a text
		// that ends in s.
		String shown = Phone.texts(row);
		for (String s : new String[] { "老北京炸酱面馆", "35", "面馆", "193m" })
			assertTrue(shown, shown.contains(s + "\n"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.nearby_detail_tuan_img_type).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.nearby_detail_quan_img_type).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.nearby_detail_shen_img_type).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.nearby_detail_img_show).getVisibility());
		// The star level is checked by the resource id the drawable was created from.
		assertEquals(R.drawable.star_4, shadowOf(((ImageView) row.findViewById(R.id.nearby_levels)).getDrawable()).getCreatedFromResId());
		// 全聚德烤鸭店 has a deal but no coupon
		View second = lv.getAdapter().getView(find(d, "全聚德烤鸭店"), null, lv);
		assertEquals(View.GONE, second.findViewById(R.id.nearby_detail_quan_img_type).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.nearby_detail_tuan_img_type).getVisibility());
		// a row that comes without a star, a distance or an average price still shows
		int at = find(d, "庆丰包子铺");
		// The keys are taken from the map the adapter returns for that row, and the row is then
		// built again from it.
		for (String k : new String[] { "star", "distance", "avgprice" })
			row(lv, at).remove(k);
		assertTrue(Phone.texts(lv.getAdapter().getView(at, null, lv)).contains("庆丰包子铺\n"));

		// The preference is stored as the string "false" rather than a boolean, and row 0 is built
		// again after the change.
		prefs().edit().putString("show_image", "false").commit();
		View plain = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.GONE, plain.findViewById(R.id.nearby_detail_img_show).getVisibility());
	}

	@Test
	public void theSpinnersAndTheFilterReloadFromPageOneAndTheEndLoadsTheNextPage() {
		NearbyDetailActivity d = category(0);
		ListView lv = list(d);
		// A footer stays while more pages remain; after find pages to the end without a match, it
		// is gone.
		assertEquals(1, lv.getFooterViewsCount());
		find(d, "no such merchant");
		assertEquals(0, lv.getFooterViewsCount());
		// titles(d) keeps only rows whose id is 18 or less, so merchants added by other tests do
		// not change this list.
		assertEquals(titles("老北京炸酱面馆", "全聚德烤鸭店", "庆丰包子铺", "东来顺涮肉", "王府井日料", "南门川菜馆"), titles(d));

		// 亲子 within 500 m: none, and its retry asks again
		select(d, R.id.nearby_detail_catetory, 9);
		TextView none = d.findViewById(R.id.nearby_detail_show);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(View.GONE, lv.getVisibility());
		// During the retry's reload the empty text is hidden; the result is still empty, so it
		// comes back.
		reloads(() -> {
			d.findViewById(R.id.btn_refresh).performClick();
			assertEquals(View.GONE, none.getVisibility());
		});
		assertEquals(View.VISIBLE, none.getVisibility());
		// 丽人: the salon under review lies beyond 500 m, within 1000 m
		select(d, R.id.nearby_detail_catetory, 4);
		// -1 means the list ended without the salon in the first distance range; district position
		// 1 widens the range.
		assertEquals(-1, find(d, "丽人美发沙龙"));
		select(d, R.id.nearby_detail_district, 1);
		View salon = lv.getAdapter().getView(find(d, "丽人美发沙龙"), null, lv);
		assertEquals(View.VISIBLE, salon.findViewById(R.id.nearby_detail_shen_img_type).getVisibility());

		// 美食 within 1000 m that have parking, then by stars
		select(d, R.id.nearby_detail_catetory, 1);
		d.findViewById(R.id.nearby_detail_filter).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		assertTrue(filter.isShowing());
		// Before any choice, the filter dialog marks distance as the current order.
		assertEquals(View.VISIBLE, filter.findViewById(R.id.nearby_juli_order_img).getVisibility());
		// One tap on parking closes the dialog and reloads from the first page.
		reloads(() -> filter.findViewById(R.id.layout_parking_order).performClick());
		assertFalse(filter.isShowing());
		assertEquals(titles("全聚德烤鸭店", "东来顺涮肉", "南门川菜馆"), titles(d));
		d.findViewById(R.id.nearby_detail_filter).performClick();
		// The same dialog instance, opened again, now marks parking as the current order.
		assertEquals(View.VISIBLE, filter.findViewById(R.id.nearby_parking_order_img).getVisibility());
		reloads(() -> filter.findViewById(R.id.layout_star_order).performClick());
		// Only the first two titles are compared under the star order.
		assertEquals(titles("全聚德烤鸭店", "王府井日料"), titles(d).subList(0, 2));
	}

	@Test
	public void theEndLoadsOnePageAtATimeAndAReloadDropsAPageStillOnItsWay() throws Exception {
		NearbyDetailActivity d = category(0);
		ListView lv = list(d);
		select(d, R.id.nearby_detail_district, 2);
		select(d, R.id.nearby_detail_catetory, 0); // 全部 within 2000 m: three pages
		// Two idle reports at the end while one page is still loading must add only one page: 5
		// rows become 10, not 15.
		atTheEnd(lv, 2); // the second while the page loads
		// The pause gives a second request, if one were made, time to arrive before the rows are
		// counted.
		Thread.sleep(500);
		assertTrue(Phone.idleUntil(() -> rows(lv) > 5));
		assertEquals(10, rows(lv));

		d.findViewById(R.id.nearby_detail_filter).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		// Starts loading the next page, then reloads by distance 50 ms later; the late page must
		// not be added, so only the reloaded first page of 5 rows remains.
		atTheEnd(lv, 1);
		Thread.sleep(50);
		reloads(() -> filter.findViewById(R.id.layout_juli_order).performClick());
		Thread.sleep(500);
		// A condition that is always true idles the looper once, delivering anything still posted.
		Phone.idleUntil(() -> true);
		assertEquals(5, rows(lv));
	}

	@Test
	public void theMerchantPageShowsTheRowAndItsDetail() {
		// merchant returns only after the address has been filled in, so the detail has arrived.
		NearbySimpleProduct p = merchant("老北京炸酱面馆");
		String shown = Phone.texts(p);
		for (String s : new String[] { "老北京炸酱面馆", "35", "8", "北京市东城区东长安街10号", "010-65120001", "正宗老北京炸酱面，手擀面条，配菜八样&酸梅汤。",
				"招牌炸酱面、京味小菜", "『新』老北京炸酱面馆9折券", "【东城】仅售39元！价值80元的老北京炸酱面&小菜双人套餐", "热门点评" })
			assertTrue(s, shown.contains(s + "\n"));
		// The environment score is compared exactly, since "7" alone would also match inside other
		// texts.
		assertEquals("7", ((TextView) p.findViewById(R.id.nearby_product_environment)).getText().toString());
		assertEquals(View.VISIBLE, p.findViewById(R.id.tuan_layout).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.quan_layout).getVisibility());
		assertTrue(((TextView) p.findViewById(R.id.commont_content)).getText().length() > 0);
		assertEquals(R.drawable.star_4, shadowOf(((ImageView) p.findViewById(R.id.nearby_product_star)).getDrawable()).getCreatedFromResId());

		// 王府井日料: a coupon, no deal, no review
		NearbySimpleProduct other = merchant("王府井日料");
		assertEquals(View.GONE, other.findViewById(R.id.tuan_layout).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.quan_layout).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.detail_commont_per).getVisibility());
	}

	@Test
	public void fromTheMerchantPageCallMapShareTrafficFavouriteAndReviews() {
		NearbySimpleProduct p = merchant("老北京炸酱面馆");
		p.findViewById(R.id.layout_tel).performClick();
		Intent dial = shadowOf((Activity) p).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-65120001", dial.getDataString());

		p.findViewById(R.id.layout_map).performClick();
		Intent map = shadowOf((Activity) p).getNextStartedActivity();
		assertEquals("geo", map.getData().getScheme());
		// The geo URI ends with the merchant's title in parentheses as the map label.
		assertTrue(map.getDataString().endsWith("(老北京炸酱面馆)"));

		// share: the score rule first (ticked off here), then the chooser; next time the chooser at once
		p.findViewById(R.id.tv_friend_share).performClick();
		// Cast to AlertDialog so its positive button can be reached.
		android.app.AlertDialog rule = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Ticking the box before confirming stores score_rule_dialog as true, which is checked
		// after the chooser opens.
		rule.findViewById(R.id.score_rule_show).performClick();
		rule.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idleUntil(() -> !rule.isShowing());
		Intent chooser = shadowOf((Activity) p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("老北京炸酱面馆,010-65120001,北京市东城区东长安街10号,"));
		assertTrue(prefs().getBoolean("score_rule_dialog", false));
		// With that flag stored, the second share goes straight to the chooser.
		p.findViewById(R.id.tv_friend_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf((Activity) p).getNextStartedActivity().getAction());

		p.findViewById(R.id.tv_trafic_time).performClick();
		// open also checks that the started intent names this screen's class.
		NearbyProDetailActivity traffic = open(NearbyProDetailActivity.class, p);
		String t = Phone.texts(traffic);
		assertTrue(t, t.contains("10:00-22:00\n") && t.contains("地铁1号线天安门东站A口步行5分钟\n"));
		assertEquals(View.GONE, traffic.findViewById(R.id.parking_layout).getVisibility());

		p.findViewById(R.id.collection).performClick();
		// Logged out, a favourite tap shows the toast and starts LoginActivity.
		assertEquals("收藏前,请先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf((Activity) p).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(Phone.login("test@example.com"));
		p.findViewById(R.id.collection).performClick();
		// The favourite request is answered off the main thread, so the tests wait for the toast
		// to change; a second tap must report that the merchant is already a favourite.
		assertTrue(Phone.idleUntil(() -> !"收藏前,请先登录！".equals(ShadowToast.getTextOfLatestToast())));
		p.findViewById(R.id.collection).performClick();
		assertTrue(Phone.idleUntil(() -> "您已经收藏过了".equals(ShadowToast.getTextOfLatestToast())));

		// Tapping the second tab loads the review page for partner_id 1 into the WebView.
		p.getTabWidget().getChildTabViewAt(1).performClick();
		TabHost tabs = p.getTabHost();
		assertEquals(1, tabs.getCurrentTab());
		assertEquals("http://www2.bargain.example/wap/include/Productcomment.php?partner_id=1",
				shadowOf((android.webkit.WebView) p.findViewById(R.id.wv)).getLastLoadedUrl());
	}

	@Test
	public void aMerchantWithoutDetailStarsOrBadgesStillTakesTapsOnPhoneAndReview() {
		assertNotNull(Phone.login("test@example.com"));
		prefs().edit().putBoolean("score_rule_dialog", true).commit();
		// Id 9999 has no detail on the server, so the page fills only from the title passed in.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NearbySimpleProduct.class).putExtra("id", "9999").putExtra("title", "已关闭的店");
		NearbySimpleProduct p = Robolectric.buildActivity(NearbySimpleProduct.class, i).setup().get();
		assertTrue(Phone.idleUntil(() -> "没有详细信息！".equals(ShadowToast.getTextOfLatestToast())));
		p.findViewById(R.id.layout_tel).performClick();
		// With no phone number, the tap shows a toast instead of dialing.
		assertEquals("暂无电话", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.btn_nearby_comment).performClick();
		assertEquals(Icomment_less.class.getName(), shadowOf((Activity) p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void parkingShowsAsTheMerchantsSpaces() {
		NearbySimpleProduct p = merchant("全聚德烤鸭店");
		p.findViewById(R.id.tv_trafic_time).performClick();
		NearbyProDetailActivity traffic = open(NearbyProDetailActivity.class, p);
		assertEquals("此商家拥有20个停车位", ((TextView) traffic.findViewById(R.id.parking_txt)).getText().toString());
	}

	@Test
	public void theCouponAndDealRowsOpenThemFromTheServer() {
		NearbySimpleProduct p = merchant("老北京炸酱面馆");
		p.findViewById(R.id.quan_layout).performClick();
		Intent coupon = shadowOf((Activity) p).getNextStartedActivity();
		assertEquals(Singlecoupon.class.getName(), coupon.getComponent().getClassName());
		// The title passed on uses other brackets than the merchant page text checked in the
		// earlier test.
		assertEquals("[新]老北京炸酱面馆9折券", coupon.getStringExtra("title"));
		assertEquals("满50元可用", coupon.getStringExtra("lthr"));
		// Building the started screen from that intent shows it can load and show the coupon.
		assertTrue(Phone.texts(Robolectric.buildActivity(Singlecoupon.class, coupon).setup().get()).contains("凭券消费享9折优惠\n"));

		p.findViewById(R.id.tuan_layout).performClick();
		Intent deal = shadowOf((Activity) p).getNextStartedActivity();
		assertEquals(Singleproduct.class.getName(), deal.getComponent().getClassName());
		assertEquals("101", deal.getStringExtra("id"));
		assertEquals("39", deal.getStringExtra("team_price"));
		assertTrue(Phone.texts(Robolectric.buildActivity(Singleproduct.class, deal).setup().get()).contains("¥39\n"));
	}

	@Test
	public void thePictureOpensTheMerchantsPicturesTappedOneFirst() {
		NearbySimpleProduct p = merchant("老北京炸酱面馆");
		p.findViewById(R.id.nearby_product_show_img).performClick();
		Intent i = shadowOf((Activity) p).getNextStartedActivity();
		// The pictures screen is keyed by customer_id "1" for this merchant.
		assertEquals("1", i.getStringExtra("customer_id"));
		NearbyCustomerImageActivity pics = Robolectric.buildActivity(NearbyCustomerImageActivity.class, i).setup().get();
		Gallery g = pics.findViewById(R.id.nearby_customer_image_gallery);
		// Waits until the gallery's adapter holds at least three pictures.
		assertTrue(Phone.idleUntil(() -> g.getAdapter() != null && g.getAdapter().getCount() >= 3));
		// Gallery items carry the small image URLs, the ones ending in _s.
		assertEquals("http://www2.deals.example/img/m1_s.png", ((java.util.Map<?, ?>) g.getAdapter().getItem(0)).get("image"));
		assertEquals("http://www2.deals.example/upload/pic1_s.png", ((java.util.Map<?, ?>) g.getAdapter().getItem(1)).get("image"));
		ImageView big = pics.findViewById(R.id.img_uploading_pic);
		// The big view is cleared first, so a drawable found afterwards must come from the tap.
		big.setImageDrawable(null);
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
		// A 480-pixel-wide bitmap shows the large picture was loaded after the tap.
		assertEquals(480, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
		g.performItemClick(g.getAdapter().getView(2, null, g), 2, 2); // pic2, not fetched large before
		assertEquals(480, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
	}

	// ---- the way there ----
	private static android.content.SharedPreferences prefs() {
		// The same preferences file the app reads, so values written here reach its screens.
		return RuntimeEnvironment.getApplication().getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE);
	}

	private static long locating() {
		// Counts live threads by class name suffix, since the locating thread's class is an inner
		// class of NearByActivity.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("NearByActivity$ReFreshThreadLoc")).count();
	}

	private static NearByActivity located() {
		NearByActivity a = Robolectric.buildActivity(NearByActivity.class).setup().get();
		TextView where = a.findViewById(R.id.nearby_tv_location);
		assertTrue(Phone.idleUntil(() -> ADDRESS.equals(where.getText().toString())));
		return a;
	}

	/** Taps the category row at index on a located NearByActivity and waits for the first page. */
	private static NearbyDetailActivity category(int index) {
		NearByActivity a = located();
		ListView rows = a.findViewById(R.id.nearby_listView);
		// Clicks the laid-out child at index, so the row must already be on screen.
		rows.performItemClick(rows.getChildAt(index), index, index);
		NearbyDetailActivity d = open(NearbyDetailActivity.class, a);
		// rows stays 0 until an adapter exists, so this waits for the first page.
		assertTrue(Phone.idleUntil(() -> rows(list(d)) > 0));
		return d;
	}

	private static NearbySimpleProduct merchant(String title) {
		NearbyDetailActivity d = category(0);
		int at = find(d, title);
		list(d).performItemClick(list(d).getAdapter().getView(at, null, list(d)), at, at);
		NearbySimpleProduct p = open(NearbySimpleProduct.class, d);
		TextView address = p.findViewById(R.id.nearby_product_address);
		assertTrue(Phone.idleUntil(() -> address.getText().length() > 0));
		return p;
	}

	private static <T extends Activity> T open(Class<T> screen, Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// setup runs the screen through create, start and resume with the started intent.
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	private static ListView list(Activity d) {
		return d.findViewById(R.id.nearby_detail_listView);
	}

	private static int rows(ListView lv) {
		// Footer rows are not merchants: an adapter count of 6 with one footer gives 5, and no
		// adapter yet gives 0.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	private static List<String> titles(String... t) {
		return java.util.Arrays.asList(t);
	}

	private static java.util.Map<?, ?> row(ListView lv, int n) {
		return (java.util.Map<?, ?>) lv.getAdapter().getItem(n);
	}

	/** The titles of the seeded merchants listed (other tests add merchants of their own). */
	private static List<String> titles(Activity d) {
		List<String> out = new ArrayList<String>();
		for (int n = 0; n < rows(list(d)); n++)
			if (Integer.parseInt((String) row(list(d), n).get("id")) <= 18)
				out.add((String) row(list(d), n).get("title"));
		return out;
	}

	/** The row of the merchant titled so, scrolling on to further pages until it shows or the list ends (-1). */
	private static int find(Activity d, String title) {
		ListView lv = list(d);
		// At most 20 pages are tried; a missing footer means the list has ended.
		for (int pages = 0; pages < 20; pages++) {
			for (int n = 0; n < rows(lv); n++)
				if (title.equals(row(lv, n).get("title")))
					return n;
			if (lv.getFooterViewsCount() == 0)
				return -1;
			// Waits until the drag adds rows or the footer goes away, so a last page with no match
			// still ends the loop.
			int before = rows(lv);
			drag(lv);
			assertTrue(Phone.idleUntil(() -> rows(lv) > before || lv.getFooterViewsCount() == 0));
		}
		return -1;
	}

	/** Scrolls the list to its end and reports the scroll state there the times given. */
	private static void atTheEnd(ListView lv, int times) {
		// Selecting the last position and waiting for it to be laid out puts the list at its end.
		lv.setSelection(lv.getCount() - 1);
		assertTrue(Phone.idleUntil(() -> lv.getLastVisiblePosition() == lv.getCount() - 1));
		// Calls the list's scroll listener directly with the idle state, once per time, as though
		// scrolling stopped at the end again.
		for (int n = 0; n < times; n++)
			shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Runs the action and waits until the reload it starts (with its progress dialog) has ended. */
	private static void reloads(Runnable action) {
		// Taking the dialog shown before the action keeps an earlier, already closed progress
		// dialog from ending the wait.
		Dialog before = ShadowDialog.getLatestDialog();
		action.run();
		// The wait ends only on a new progress dialog that has closed, meaning the reload has
		// finished.
		assertTrue(Phone.idleUntil(() -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && !ShadowDialog.getLatestDialog().isShowing()));
	}

	private static void select(Activity d, int spinner, int position) {
		reloads(() -> ((Spinner) d.findViewById(spinner)).setSelection(position));
	}

	/** Slow finger strokes up the list until its end shows; the release there asks for the next page. */
	private static void drag(ListView v) {
		// Up to six strokes, stopping as soon as the last position shows.
		for (int n = 0; n < 6 && v.getLastVisiblePosition() < v.getCount() - 1; n++) {
			long t = SystemClock.uptimeMillis();
			// Each stroke runs from 5 px above the bottom to 5 px from the top, down the middle.
			float x = v.getWidth() / 2f, from = v.getHeight() - 5, to = 5;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
			for (int i = 1; i <= 24; i++)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, i < 20 ? from + (to - from) * i / 20 : to, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, x, to, 0));
		}
	}
}
