package com.tornevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarilor.Url;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Main's 团购 and 优惠券 lists and the booking list: areas, categories, pages, no data, rows. */
@RunWith(RobolectricTestRunner.class)
public class DealListTest {
	/** The home screen, located in 东城区 (its city's areas and the categories loaded). */
	static Main home() {
		Phone.inUse();
		RuntimeEnvironment.getApplication().getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE).edit()
				.putInt("VERSIONCODE", 1).putBoolean("score_rule_dialog", false).commit();
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		Phone.idleUntil(() -> !((TextView) main.findViewById(R.id.tv_location)).getText().toString().startsWith("正在定位"));
		return main;
	}

	/** Clicks the view and starts the activity it asked for (which must be c). */
	static <T extends Activity> T open(Activity from, View button, Class<T> c) {
		button.performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Waits until the screen's progress dialog is gone. */
	static void loaded() {
		assertTrue(Phone.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()));
	}

	static List<String> ids(ListView lv) {
		List<String> ids = new ArrayList<String>();
		for (int k = 0; k < lv.getCount() - lv.getFooterViewsCount(); k++)
			ids.add((String) ((Map<?, ?>) lv.getItemAtPosition(k)).get("id"));
		return ids;
	}

	/** The finger stops with the list's last row (the footer) in view; waits until the rows or footer change. */
	static void scrollToEnd(final ListView lv) {
		scrollToEnd(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** As above, the scroll state going through the given states before the page comes. */
	static void scrollToEnd(final ListView lv, int... states) {
		final int rows = ids(lv).size();
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(lv.getCount() - 1, lv.getLastVisiblePosition());
		for (int state : states)
			shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, state);
		Phone.idleUntil(() -> ids(lv).size() != rows || lv.getFooterViewsCount() == 0);
	}

	/** As scrollToEnd, but the scroll state changes twice before the page comes; waits for every load it starts. */
	static void scrollToEndTwice(final ListView lv) throws InterruptedException {
		scrollToEnd(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void select(Spinner s, int pos) {
		ShadowDialog.reset();
		s.setSelection(pos);
		loaded();
	}

	static List<String> range(int from, int to) {
		List<String> l = new ArrayList<String>();
		for (int n = from; n <= to; n++)
			l.add(String.valueOf(n));
		return l;
	}

	@Test
	public void groupBuyListPagesThroughAreasAndCategoriesAndOpensADealToBuy() throws Exception {
		Main main = home();
		Groupbuy g = open(main, main.findViewById(R.id.btn_groupbuy), Groupbuy.class);
		loaded();
		assertEquals("团购", ((TextView) g.findViewById(R.id.tv_title)).getText().toString());
		Spinner area = (Spinner) g.findViewById(R.id.sp_district), cate = (Spinner) g.findViewById(R.id.sp_catetory);
		assertEquals(4, area.getCount());
		assertEquals("东城区", area.getSelectedItem());
		assertEquals(10, cate.getCount());
		assertEquals("全部", cate.getItemAtPosition(0));
		assertEquals("亲子", cate.getItemAtPosition(9));
		ListView lv = (ListView) g.findViewById(R.id.list_product);
		assertEquals(range(101, 105), ids(lv));
		assertEquals(1, lv.getFooterViewsCount());
		assertTrue(Phone.texts(lv).contains("老北京炸酱面馆"));
		scrollToEndTwice(lv);// one page is loaded at a time
		assertEquals(range(101, 108), ids(lv));// later pages have the first page's size
		assertEquals(1, lv.getFooterViewsCount());
		scrollToEnd(lv);
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals(8, ids(lv).size());

		select(cate, 1);// 美食: exactly one page
		assertEquals(range(101, 105), ids(lv));
		scrollToEnd(lv);
		assertEquals(range(101, 105), ids(lv));
		assertEquals(0, lv.getFooterViewsCount());
		select(area, 2);// 朝阳区
		assertEquals(View.VISIBLE, g.findViewById(R.id.tv_show).getVisibility());
		select(area, 0);
		assertEquals(View.GONE, g.findViewById(R.id.tv_show).getVisibility());
		g.url = Url.URL_LIST.replace("Displaylist", "Nothing");// the next page gets no reply body
		scrollToEnd(lv);
		g.url = Url.URL_LIST;
		assertEquals(range(101, 105), ids(lv));

		lv.performItemClick(null, 1, 1);
		Intent row = shadowOf(g).getNextStartedActivity();
		assertEquals(Singleproduct.class.getName(), row.getComponent().getClassName());
		assertEquals(1, row.getIntExtra("intent_type", 0));
		assertEquals("102", row.getStringExtra("id"));
		assertNull(row.getStringExtra("isbook"));
	}

	@Test
	public void bookingListRowsOpenABookingThatHasNoBuy() {
		home();
		Bookproduct b = Robolectric.buildActivity(Bookproduct.class).setup().get();
		loaded();
		assertEquals("商家预订", ((TextView) b.findViewById(R.id.tv_title)).getText().toString());
		ListView lv = (ListView) b.findViewById(R.id.list_product);
		assertEquals(range(201, 203), ids(lv));
		assertEquals(0, lv.getFooterViewsCount());
		lv.performItemClick(null, 0, 0);
		Intent row = shadowOf(b).getNextStartedActivity();
		assertEquals("1", row.getStringExtra("isbook"));
		Dialog listLoad = ShadowDialog.getLatestDialog();
		Singleproduct s = Robolectric.buildActivity(Singleproduct.class, row).setup().get();
		assertSame(listLoad, ShadowDialog.getLatestDialog());// shown from the row, not loaded again
		assertTrue(Phone.texts(s).contains("全聚德烤鸭店十人包间预订"));
		s.findViewById(R.id.qiangou).performClick();
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void couponListPagesThroughAreasAndCategories() throws Exception {
		Main main = home();
		Couponlist c = open(main, main.findViewById(R.id.btn_coupon), Couponlist.class);
		loaded();
		Spinner area = (Spinner) c.findViewById(R.id.sp_district), cate = (Spinner) c.findViewById(R.id.sp_catetory);
		assertEquals(4, area.getCount());
		assertEquals(10, cate.getCount());
		ListView lv = (ListView) c.findViewById(R.id.list_coupon);
		assertEquals(range(301, 305), ids(lv));
		assertTrue(Phone.texts(lv).contains("东来顺涮肉满200减30"));
		scrollToEndTwice(lv);// one page is loaded at a time
		assertEquals(range(301, 307), ids(lv));// later pages have the first page's size
		assertEquals(1, lv.getFooterViewsCount());
		scrollToEnd(lv);
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals(7, ids(lv).size());

		select(cate, 1);// 美食
		assertEquals(range(301, 305), ids(lv));
		select(area, 1);// 西城区
		assertEquals(View.VISIBLE, c.findViewById(R.id.tv_show).getVisibility());
	}
}
