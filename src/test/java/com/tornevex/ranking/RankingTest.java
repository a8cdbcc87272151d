/*
 * Checks the ranking home list and each board screen against the board that HttpComm fetches
 * itself for the same command. board opens a board with its favorite_type extra and waits until
 * that board's progress bar is GONE. reply fetches the matching array for city 16. entry finds, by
 * id, the fetched record behind a shown row. A row whose record is missing is skipped because
 * boards change during the run, but row 0 must always be found. setUp fixes the city and a
 * location. tearDown restores city 16, because the failure test changes it.
 */
package com.tornevex.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarilor.HttpComm;
import com.drarilor.Url;
import com.manager.City;
import com.tornevex.LoginActivity;
import com.tornevex.Membercenter;
import com.tornevex.NearbySimpleProduct;
import com.tornevex.Phone;
import com.tornevex.R;
import com.tornevex.ScoreRuleDetailActivity;
import com.tornevex.app.BaseApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {
	@Before
	public void setUp() {
		Phone.inUse();
		City.getInstance().setId(16);
		BaseApp.setLatlong("116.3975,39.9087");
	}

	@After
	public void tearDown() {
		City.getInstance().setId(16);
		Phone.loggedOut();
	}

	/** A board as RankingMainActivity starts it, once its bar is gone. */
	private static <T extends Activity> T board(Class<T> c, String type, final int bar) {
		// The "favorite_type" extra selects which board the activity loads, as the home list sends
		// it.
		final T a = Robolectric.buildActivity(c, new Intent().putExtra("favorite_type", type)).setup().get();
		// The bar going GONE is taken as the end of loading. A timeout fails the test here.
		assertTrue(Phone.idleUntil(() -> a.findViewById(bar).getVisibility() == View.GONE));
		return a;
	}

	/** The server's board, to compare the screen with. */
	private static JSONArray reply(String cmd) throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("cmd", cmd);
		p.put("city_id", "16");
		// city_id is fixed at 16, the city setUp selects. The test that switches to another city
		// never calls reply.
		return new HttpComm().httpPosttoJsonArray(Url.URL_FAVORITE_BUSINESS, p);
	}

	/** The server's entry for row i's record, or null (the shared server's boards change while tests run). */
	private static JSONObject entry(JSONArray reply, Activity a, int list, int i) throws Exception {
		// Each row's adapter item is a Map whose "id" is compared with equals against the record's
		// string id, so the two must be equal strings.
		Object id = ((java.util.Map<?, ?>) ((ListView) a.findViewById(list)).getAdapter().getItem(i)).get("id");
		for (int k = 0; k < reply.length(); k++)
			if (reply.getJSONObject(k).getString("id").equals(id))
				return reply.getJSONObject(k);
		// Only row 0 has to match a record: a missing first record fails, and a later one returns
		// null so the caller skips that row.
		assertTrue(i > 0);
		return null;
	}

	private static View row(Activity a, int list, int i) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int image(View v, int id) {
		// The image is identified by the resource id its drawable was created from.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Intent click(Activity a, int list, int i) {
		((ListView) a.findViewById(list)).performItemClick(null, i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void homeListsFiveBoardsOpensEachAndTheHelp() {
		RankingMainActivity a = Robolectric.buildActivity(RankingMainActivity.class).setup().get();
		String[] names = a.getResources().getStringArray(R.array.ranking_items_array);
		assertEquals(5, names.length);
		ListView lv = (ListView) a.findViewById(R.id.ranking_listView);
		assertEquals(5, lv.getAdapter().getCount());
		// Positions 3 and 4 carry types "5" and "4", in that order: row 3 opens the customer board
		// with type "5" and row 4 with type "4".
		Class<?>[] opens = { RankingFavoriteBusiness.class, RankingFavoriteBusiness.class, RankingHighestLevelActivity.class,
				RankingMostCommontCustomerActivity.class, RankingMostCommontCustomerActivity.class };
		String[] types = { "1", "2", "3", "5", "4" };
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], text(row(a, R.id.ranking_listView, i), R.id.ranking_item_txt));
			Intent next = click(a, R.id.ranking_listView, i);
			assertEquals(opens[i].getName(), next.getComponent().getClassName());
			assertEquals(types[i], next.getStringExtra("favorite_type"));
		}
		a.findViewById(R.id.btn_ranking_help).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(ScoreRuleDetailActivity.class.getName(), help.getComponent().getClassName());
		Activity h = Robolectric.buildActivity(ScoreRuleDetailActivity.class, help).setup().get();
		assertTrue(Phone.texts(h).contains("排行榜帮助"));
		assertTrue(Phone.texts(h).contains(h.getString(R.string.ranking_help_str)));
	}

	@Test
	public void businessBoardsShowRanksStarsAndReviewCountsAndOpenTheMerchant() throws Exception {
		RankingFavoriteBusiness fav = board(RankingFavoriteBusiness.class, "1", R.id.ranking_favorite_bar);
		assertEquals("收藏最多商户", ((TextView) fav.findViewById(R.id.ranking_layout_title)).getText().toString());
		JSONArray want = reply("1");
		int n = ((ListView) fav.findViewById(R.id.favorite_business_listView)).getAdapter().getCount();
		// A loaded board shows between 1 and 20 rows.
		assertTrue(n > 0 && n <= 20);
		for (int i = 0; i < n; i++) {
			View r = row(fav, R.id.favorite_business_listView, i);
			JSONObject o = entry(want, fav, R.id.favorite_business_listView, i);
			// The left image follows the row position, not the record, so it is checked even for a
			// row whose record is missing.
			assertEquals(BaseApp.listImg[i], image(r, R.id.ranking_favorite_left_img));
			if (o == null)
				continue;
			assertEquals(o.getString("title"), text(r, R.id.ranking_favorite_title_txt));
			// Stars from 1 up choose ranking_listview_star[star - 1], so a star of 3 expects index
			// 2. A star of 0 is not checked.
			if (o.getInt("star") > 0)
				assertEquals(BaseApp.ranking_listview_star[o.getInt("star") - 1], image(r, R.id.ranking_favorite_right_img));
		}
		assertEquals(R.drawable.number_one_custumer, BaseApp.listImg[0]);
		// This cannot be null, because entry fails when row 0 has no record.
		JSONObject first = entry(want, fav, R.id.favorite_business_listView, 0);
		Intent next = click(fav, R.id.favorite_business_listView, 0);
		assertEquals(NearbySimpleProduct.class.getName(), next.getComponent().getClassName());
		assertEquals(first.getString("id"), next.getStringExtra("id"));
		assertEquals(first.getString("title"), next.getStringExtra("title"));
		// The latlon extra carries the location set in setUp.
		assertEquals("116.3975,39.9087", next.getStringExtra("latlon"));

		RankingFavoriteBusiness most = board(RankingFavoriteBusiness.class, "2", R.id.ranking_favorite_bar);
		assertEquals("点评最多商户", ((TextView) most.findViewById(R.id.ranking_layout_title)).getText().toString());
		want = reply("2");
		n = ((ListView) most.findViewById(R.id.favorite_business_listView)).getAdapter().getCount();
		for (int i = 0; i < n; i++) {
			View r = row(most, R.id.favorite_business_listView, i);
			JSONObject o = entry(want, most, R.id.favorite_business_listView, i);
			if (o != null) {
				assertEquals(o.getString("title"), text(r, R.id.ranking_most_attention_title_txt));
				// For example, a num of "12" is expected to appear as "评价12次".
				assertEquals("评价" + o.getString("num") + "次", text(r, R.id.ranking_most_attention_right_txt));
			}
		}
		assertEquals(NearbySimpleProduct.class.getName(), click(most, R.id.favorite_business_listView, 1).getComponent().getClassName());
	}

	@Test
	public void aFailedBoardShowsNoDataAndItsRetryLoadsIt() {
		// A city id with no board makes the load fail, so the no-data text shows and the list
		// stays hidden.
		City.getInstance().setId(999);
		final RankingFavoriteBusiness a = board(RankingFavoriteBusiness.class, "1", R.id.ranking_favorite_bar);
		final ListView lv = (ListView) a.findViewById(R.id.favorite_business_listView);
		assertTrue(a.findViewById(R.id.nodata_tv_id).isShown() && !lv.isShown());
		// With the city restored, the refresh button reloads. The wait ends when the list is shown
		// with at least one row, and then the no-data text and the button are hidden.
		City.getInstance().setId(16);
		a.findViewById(R.id.btn_ranking_refresh).performClick();
		assertTrue(Phone.idleUntil(() -> lv.isShown() && lv.getAdapter() != null && lv.getAdapter().getCount() > 0));
		assertTrue(!a.findViewById(R.id.nodata_tv_id).isShown() && !a.findViewById(R.id.btn_ranking_refresh).isShown());
	}

	@Test
	public void userBoardsShowLevelsAndCountsAndOpenTheMemberCentreWhenLoggedIn() throws Exception {
		RankingHighestLevelActivity level = board(RankingHighestLevelActivity.class, "3", R.id.ranking_highestlevel_bar);
		JSONArray want = reply("3");
		int n = ((ListView) level.findViewById(R.id.highestlevel_listView)).getAdapter().getCount();
		assertTrue(n > 0 && n <= 20);
		for (int i = 0; i < n; i++) {
			View r = row(level, R.id.highestlevel_listView, i);
			JSONObject o = entry(want, level, R.id.highestlevel_listView, i);
			if (o != null) {
				assertEquals(o.getString("name"), text(r, R.id.ranking_highestlevel_title_txt));
				// The shown level is derived from the record's degree through BaseApp.countLevel,
				// followed by "级".
				assertEquals(BaseApp.countLevel(o.getInt("degree")) + "级", text(r, R.id.ranking_highestlevel_right_txt));
			}
		}
		// When logged out, a user row opens LoginActivity and shows a toast instead of the member
		// centre.
		assertEquals(LoginActivity.class.getName(), click(level, R.id.highestlevel_listView, 0).getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// After logging in, the same row opens Membercenter with the record's id, name and image
		// as extras.
		Phone.login("test@example.com");
		JSONObject first = entry(want, level, R.id.highestlevel_listView, 0);
		Intent centre = click(level, R.id.highestlevel_listView, 0);
		assertEquals(Membercenter.class.getName(), centre.getComponent().getClassName());
		assertEquals(first.getString("id"), centre.getStringExtra("other_user_id"));
		assertEquals(first.getString("name"), centre.getStringExtra("customer_name"));
		assertEquals(first.getString("image"), centre.getStringExtra("image"));
		// The default of -1 makes a missing intent_type fail the check.
		assertEquals(0, centre.getIntExtra("intent_type", -1));

		// Each entry holds the board type, its title and the unit after the count, so type "5"
		// with num "7" expects "7条".
		String[][] boards = { { "5", "点评最多用户", "条" }, { "4", "上传最多用户", "次" } };
		for (String[] b : boards) {
			RankingMostCommontCustomerActivity most = board(RankingMostCommontCustomerActivity.class, b[0], R.id.ranking_most_comment_bar);
			assertEquals(b[1], ((TextView) most.findViewById(R.id.ranking_most_comment_layout_title)).getText().toString());
			want = reply(b[0]);
			n = ((ListView) most.findViewById(R.id.most_comment_listView)).getAdapter().getCount();
			for (int i = 0; i < n; i++) {
				View r = row(most, R.id.most_comment_listView, i);
				JSONObject o = entry(want, most, R.id.most_comment_listView, i);
				assertEquals(BaseApp.listImg[i], image(r, R.id.ranking_most_comment_left_img));
				if (o != null) {
					assertEquals(o.getString("name"), text(r, R.id.ranking_most_comment_title_txt));
					assertEquals(o.getString("num") + b[2], text(r, R.id.ranking_most_comment_right_txt));
				}
			}
			first = entry(want, most, R.id.most_comment_listView, 0);
			centre = click(most, R.id.most_comment_listView, 0);
			assertEquals(Membercenter.class.getName(), centre.getComponent().getClassName());
			assertEquals(first.getString("id"), centre.getStringExtra("other_user_id"));
		}
		// After logging out again, a row on the type "4" board opens LoginActivity once more.
		Phone.loggedOut();
		assertEquals(LoginActivity.class.getName(), click(board(RankingMostCommontCustomerActivity.class, "4",
				R.id.ranking_most_comment_bar), R.id.most_comment_listView, 0).getComponent().getClassName());
	}
}
