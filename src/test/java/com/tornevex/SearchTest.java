/*
 * Drives SearchResultActivity under Robolectric in two modes: a keyword search started with
 * ACTION_SEARCH, and a list of one user's added merchants started with a "type" of "add" and a
 * "uid". Both builders go through loaded, which waits until the cell view is GONE before any row
 * is read. Rows are read by asking the list adapter for a new view, so the checks see what getView
 * builds rather than what the ListView laid out. setUp fixes city id 16 and an empty location,
 * tests that need a location set it themselves, and tearDown calls Phone.loggedOut after each
 * test.
 */
package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarilor.HttpComm;
import com.drarilor.Url;
import com.manager.City;
import com.tornevex.app.BaseApp;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Phone.inUse();
		// Every search runs in this city, and the merchants the tests expect, like the merchant
		// posted in the last test with "a_c" 16, belong to it.
		City.getInstance().setId(16);
		// An empty location is the starting state the add-merchant check relies on: the first
		// click on btn_addcustomer only shows a toast until a location is set.
		BaseApp.setLatlong("");
	}

	@After
	public void tearDown() {
		Phone.loggedOut();
	}

	/** As the system starts it after the search dialog. */
	private static SearchResultActivity search(String query) {
		Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		SearchResultActivity a = Robolectric.buildActivity(SearchResultActivity.class, i).setup().get();
		// An empty query only raises a toast, so it returns at once instead of waiting in loaded
		// for a list.
		return query.isEmpty() ? a : loaded(a);
	}

	/** As the member centre starts it. */
	private static SearchResultActivity added(String uid) {
		// No action is set, unlike search, so the activity can tell the two modes apart by its
		// extras alone.
		Intent i = new Intent().putExtra("type", "add").putExtra("uid", uid);
		return loaded(Robolectric.buildActivity(SearchResultActivity.class, i).setup().get());
	}

	private static SearchResultActivity loaded(final SearchResultActivity a) {
		// The cell view going GONE is taken as the end of loading. idleUntil returns false if that
		// never happens, which fails the test here.
		assertTrue(Phone.idleUntil(() -> a.findViewById(R.id.cell).getVisibility() == View.GONE));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.list_product);
		// A null convertView makes the adapter build a fresh row for every call, independent of
		// what the ListView itself laid out.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.list_product);
		StringBuilder sb = new StringBuilder();
		// The adapter is checked on every pass, so a list that has no adapter yet gives an empty
		// string instead of throwing. This lets idleUntil poll rows while a reload is still
		// running.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			sb.append(Phone.texts(row(a, i)));
		return sb.toString();
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void searchListsCityMerchantsKeepsTheQueryAndOpensARow() throws Exception {
		PackageManager pm = app.getPackageManager();
		// Both activities must point to SearchResultActivity through their default_searchable
		// meta-data, so the system search dialog opens it from either screen.
		for (Class<?> c : new Class<?>[] { Main.class, NearByActivity.class })
			assertEquals(".SearchResultActivity", pm.getActivityInfo(new ComponentName(app, c),
					PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));

		SearchResultActivity a = search("烤鸭");
		assertEquals("搜索-烤鸭", text(a, R.id.tv_title));
		View r = row(a, 0);
		assertEquals("全聚德烤鸭店", ((TextView) r.findViewById(R.id.nearby_detail_txt_name)).getText().toString());
		assertEquals("烤鸭", ((TextView) r.findViewById(R.id.nearby_sssq)).getText().toString());
		assertEquals("150", ((TextView) r.findViewById(R.id.nearby_detail_price)).getText().toString());
		// The distance depends on the device position, so only its form is checked: digits
		// followed by "m".
		assertTrue(((TextView) r.findViewById(R.id.nearby_detail_location)).getText().toString().matches("\\d+m"));
		// The star image is compared by the resource id the drawable was created from, as read
		// back through its shadow.
		assertEquals(R.drawable.star_5,
				shadowOf(((ImageView) r.findViewById(R.id.nearby_levels)).getDrawable()).getCreatedFromResId());
		assertTrue(shown(r, R.id.nearby_detail_tuan_img_type));
		assertTrue(!shown(r, R.id.nearby_detail_quan_img_type) && !shown(r, R.id.nearby_detail_shen_img_type));
		// A second search whose query has no match shows the no-data layout.
		assertTrue(search("小笼包").findViewById(R.id.rl_nodata).isShown());

		final Uri uri = Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY + "/suggestions");
		// The suggestion provider is polled until the query shows up, and each pass closes its
		// cursor. The test requires only that the query is saved at some point, not at once.
		assertTrue(Phone.idleUntil(() -> {
			Cursor c = app.getContentResolver().query(uri, null, null, null, null);
			boolean saved = false;
			while (c.moveToNext())
				saved |= "烤鸭".equals(c.getString(c.getColumnIndex("query")));
			c.close();
			return saved;
		}));

		// The location is set after the list loaded and before the click, so the "latlon" extra
		// shows that the value is read when the row is clicked.
		BaseApp.setLatlong("116.3975,39.9087");
		ListView lv = (ListView) a.findViewById(R.id.list_product);
		lv.performItemClick(r, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NearbySimpleProduct.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("id"));
		assertEquals("全聚德烤鸭店", next.getStringExtra("title"));
		assertEquals("116.3975,39.9087", next.getStringExtra("latlon"));
	}

	@Test
	public void aRowShownAgainKeepsItsPictureWhenTheRowBeforeGetsItsOwnLate() throws Exception {
		SearchResultActivity a = search("美食");
		ListView lv = (ListView) a.findViewById(R.id.list_product);
		@SuppressWarnings("unchecked")
		final Map<String, Object> first = (Map<String, Object>) lv.getAdapter().getItem(0),
				second = (Map<String, Object>) lv.getAdapter().getItem(1);
		// Row 0's picture is fetched at once on the next lines and so is cached. Row 1 gets a URL
		// made unique by nanoTime, so it cannot be cached yet.
		first.put("image", "http://www2.deals.example/img/m1_s.png");
		second.put("image", "http://www2.deals.example/img/late" + System.nanoTime() + ".png");// not fetched yet
		Drawable own = AsyncImageLoader.loadImageFromUrl((String) first.get("image"));
		// Building row 1's view starts the fetch of its uncached picture.
		View row = lv.getAdapter().getView(1, null, lv);
		// The same view is rebound to row 0 while row 1's picture is still on its way. Row 0's
		// picture is already cached.
		lv.getAdapter().getView(0, row, lv);// the view is recycled before the second row's picture comes
		// A new loader is used here only to look into the shared image cache. Polling stops once
		// row 1's late picture is stored.
		assertTrue(Phone.idleUntil(() -> new AsyncImageLoader().loadImageFromCache((String) second.get("image")) != null));
		Thread.sleep(200);// the callback is posted just after the picture is cached
		shadowOf(Looper.getMainLooper()).idle();
		// The identity check requires that row 1's late callback left row 0's picture on the
		// recycled view.
		assertSame(own, ((ImageView) row.findViewById(R.id.nearby_detail_img_show)).getDrawable());
	}

	@Test
	public void emptyQueryAsksForTextAndNoMatchOffersCityAndAdding() {
		search("");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

		SearchResultActivity a = search("没有这家店");
		assertTrue(a.findViewById(R.id.rl_nodata).isShown() && !a.findViewById(R.id.list_product).isShown());
		assertEquals("很抱歉，没有搜索到你查找的商户", text(a, R.id.tv_show));
		// In search mode btn_city opens Cityswitch and closes the results screen.
		a.findViewById(R.id.btn_city).performClick();
		assertEquals(Cityswitch.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// A new activity is needed because the previous one is finishing.
		a = search("没有这家店");
		View add = a.findViewById(R.id.btn_addcustomer);
		assertTrue(add.isShown());
		add.performClick();
		assertEquals("无法定位时,不能添加商户！", ShadowToast.getTextOfLatestToast());
		BaseApp.setLatlong("116.3975,39.9087");
		// With the flag set to false, the next click shows the score rule dialog before going on
		// to the add screen.
		BaseApp.setScoreRuleDialogShow(false);
		add.performClick();
		AlertDialog rule = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rule.isShowing());
		rule.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive button posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NearbyAddCustomerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("intentType"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void addedMerchantsAreTitledForTheirOwnerOrAnotherUser() {
		Phone.login("test@example.com");
		// The title follows the uid: with this login, uid "1" gets the own-merchants title and uid
		// "3" the other-user title.
		SearchResultActivity mine = added("1");
		assertEquals("我添加的商户", text(mine, R.id.tv_title));
		assertTrue(rows(mine).contains("丽人美发沙龙"));
		SearchResultActivity theirs = added("3");
		assertEquals("TA添加的商户", text(theirs, R.id.tv_title));
		assertTrue(rows(theirs).contains("前门健身中心") && !rows(theirs).contains("丽人美发沙龙"));
	}

	@Test
	public void anEmptyListOffersRetryAndAddingToItsOwnerOnly() {
		// The email and the username are made unique by nanoTime, so the new account starts with
		// no merchants.
		String email = "s" + System.nanoTime() + "@example.com";
		HashMap<String, String> reg = new HashMap<String, String>();
		reg.put("email", email);
		reg.put("username", "搜" + System.nanoTime());
		reg.put("password", "123456");
		new HttpComm().httpPost(Url.URL_REGISTER, reg);
		String uid = Phone.login(email).getId();
		// The account is logged out again so the first list is seen by someone who is not its
		// owner.
		Phone.loggedOut();

		SearchResultActivity theirs = added(uid);
		assertEquals("TA添加的商户", text(theirs, R.id.tv_title));
		assertTrue(theirs.findViewById(R.id.rl_nodata).isShown());
		// On another user's empty list, the add button stays hidden.
		assertTrue(!theirs.findViewById(R.id.btn_addcustomer).isShown());

		Phone.login(email);
		final SearchResultActivity mine = added(uid);
		assertTrue(mine.findViewById(R.id.rl_nodata).isShown() && mine.findViewById(R.id.btn_addcustomer).isShown());
		String name = "新店" + System.nanoTime();
		HashMap<String, String> shop = new HashMap<String, String>();
		shop.put("user_id", uid);
		shop.put("sname", name);
		shop.put("a_c", "16");
		shop.put("p_c", "2");
		new HttpComm().httpPost(Url.URL_PARTNER_ADD, shop);
		// On this empty owner list btn_city reloads the list instead of opening Cityswitch. The
		// test then waits until the merchant posted just before appears among the rows.
		mine.findViewById(R.id.btn_city).performClick();
		assertTrue(Phone.idleUntil(() -> rows(mine).contains(name)));
		assertTrue(mine.findViewById(R.id.list_product).isShown() && !mine.findViewById(R.id.rl_nodata).isShown());
	}
}
