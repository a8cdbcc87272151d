/*
 * Shows one of two business rankings, picked by the "favorite_type" extra: "1" loads a list drawn
 * with star ratings, and any other value loads a list drawn with comment counts. A background
 * thread fetches the rows through Method.getInstance().getFavoriteBusinessList, stores them in a
 * shared field and posts a code to the handler. On the UI thread, the handler then installs the
 * matching adapter, or shows the no-data text with a refresh button. The same type check picks the
 * title, the list to reload on refresh and the list read on an item click. setViews must run
 * before setOnListener, because the listeners use the views and the bundle it assigns.
 */
package com.tornevex.ranking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarilor.Method;
import com.tornevex.NearbySimpleProduct;
import com.tornevex.R;
import com.tornevex.app.BaseApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 功能：排行榜--> 商户收藏榜
 */
public class RankingFavoriteBusiness extends Activity {

	private ListView favorite_business_listView;
	private Resources res;
	private RankingFavoriteBusinessAdapter listAdapter;
	private RankingMostAttentionBusinessAdapter attentionListAdapter;
	/**
	 * Rows for type "1". LoadRankingDataThread writes them, and the UI thread reads them after
	 * message 1 and on item clicks.
	 */
	private List<HashMap<String, Object>> listMap;
	/**
	 * Rows for every other type. LoadMostAttentionDataThread writes them, and the UI thread reads
	 * them after message 2 and on item clicks.
	 */
	private List<HashMap<String, Object>> attentionListMap;
	private ProgressBar ranking_favorite_bar;
	private TextView nodata_tv_id;
	/**
	 * Extras of the launching intent. Its "favorite_type" string picks the fetch, the adapter and
	 * the title, so callers must supply it.
	 */
	private Bundle bundle;
	private ImageView btn_ranking_refresh, btn_back;
	private TextView ranking_layout_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_favorite_business);
		setViews();
		setOnListener();
	}

	private void setViews() {
		favorite_business_listView = (ListView) findViewById(R.id.favorite_business_listView);
		ranking_favorite_bar = (ProgressBar) findViewById(R.id.ranking_favorite_bar);
		nodata_tv_id = (TextView) findViewById(R.id.nodata_tv_id);
		ranking_layout_title = (TextView)findViewById(R.id.ranking_layout_title);
		btn_ranking_refresh = (ImageView) findViewById(R.id.btn_ranking_refresh);
		btn_back = (ImageView) findViewById(R.id.btn_backTo);
		bundle = getIntent().getExtras();
		// The progress bar is shown before the fetch starts, and every handler branch hides it
		// again.
		ranking_favorite_bar.setVisibility(ProgressBar.VISIBLE);
		
		res = getResources();
		// Only the exact string "1" takes this branch. Index 0 of ranking_items_array is also the
		// first row label in RankingMainActivity, so the title matches the row the user tapped.
		// Any other type, such as "2", uses label 1.
		if ("1".equals(bundle.getString("favorite_type"))) {
			ranking_layout_title.setText(res.getStringArray(R.array.ranking_items_array)[0]);
			new LoadRankingDataThread().start();
		} else {
			ranking_layout_title.setText(res.getStringArray(R.array.ranking_items_array)[1]);
			new LoadMostAttentionDataThread().start();
		}
	}

	private void setOnListener() {
		favorite_business_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(RankingFavoriteBusiness.this, NearbySimpleProduct.class);
				Bundle bl = new Bundle();
				if ("1".equals(bundle.getString("favorite_type"))) {
					// The adapter wraps this same list and its rows keep their order, so the
					// clicked position indexes straight into it.
					HashMap<String, Object> map = listMap.get(position);
					Iterator<String> itr = map.keySet().iterator();
					String key = "";
					while (itr.hasNext()) {
						key = itr.next();
						// Each value is cast to String, so every row value must be a String or the
						// cast throws. Keys become extra names unchanged.
						bl.putString(key, (String) map.get(key));
					}
				} else {
					HashMap<String, Object> map = attentionListMap.get(position);
					Iterator<String> itr = map.keySet().iterator();
					String key = "";
					while (itr.hasNext()) {
						key = itr.next();
						bl.putString(key, (String) map.get(key));
					}
				}
				// This is put after the row's entries, so it overwrites any row key that is also
				// named "latlon".
				bl.putString("latlon", BaseApp.getLatlong());
				intent.putExtras(bl);
				startActivity(intent);
			}
		});
		
		btn_ranking_refresh.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The error state is cleared and the progress bar shown before the refetch. The
				// thread's message to the handler then sets the final visibility.
				nodata_tv_id.setVisibility(View.GONE);
				btn_ranking_refresh.setVisibility(View.GONE);
				ranking_favorite_bar.setVisibility(View.VISIBLE);
				if ("1".equals(bundle.getString("favorite_type"))) {
					new LoadRankingDataThread().start();
				} else {
					new LoadMostAttentionDataThread().start();
				}
			}});
		
		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				
			}});
		
	}

	/**
	 * Fetches rows for types other than "1". It posts 2 when a list comes back, and 0 when the
	 * result is null or any exception is thrown.
	 */
	private class LoadMostAttentionDataThread extends Thread {

		@Override
		public void run() {
			try {
				// The field is assigned before the message is sent, so the handler reads the new
				// list when it runs.
				attentionListMap = Method.getInstance().getFavoriteBusinessList(bundle.getString("favorite_type"));
				if (attentionListMap != null) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(0);
			}
		}

	}

	/**
	 * Fetches rows for type "1". It posts 1 on a non-null list and 0 on null or on any exception.
	 */
	private class LoadRankingDataThread extends Thread {

		@Override
		public void run() {
			try {
				listMap = Method.getInstance().getFavoriteBusinessList(bundle.getString("favorite_type"));
				if (listMap != null) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(0);
			}
		}

	}

	/**
	 * A Handler built with the no-argument constructor during field initialisation binds to the
	 * looper of the thread constructing the activity, the main thread. That lets handleMessage
	 * touch views. Code 0 means failure, 1 the favorite list and 2 the attention list.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The failure state hides the list and shows the no-data text and the refresh button
			// so the user can retry.
			case 0:
				ranking_favorite_bar.setVisibility(ProgressBar.GONE);
				favorite_business_listView.setVisibility(View.GONE);
				nodata_tv_id.setVisibility(View.VISIBLE);
				btn_ranking_refresh.setVisibility(View.VISIBLE);
				break;
			case 1:
				// A new adapter is built on each success, so a refresh replaces the old rows. An
				// empty list also comes here and shows an empty ListView rather than the no-data
				// text.
				listAdapter = new RankingFavoriteBusinessAdapter(
						RankingFavoriteBusiness.this, listMap);
				listAdapter.notifyDataSetChanged();
				favorite_business_listView.setAdapter(listAdapter);
				ranking_favorite_bar.setVisibility(ProgressBar.GONE);
				favorite_business_listView.setVisibility(View.VISIBLE);
				nodata_tv_id.setVisibility(View.GONE);
				btn_ranking_refresh.setVisibility(View.GONE);
				break;

			case 2:
				attentionListAdapter = new RankingMostAttentionBusinessAdapter(
						RankingFavoriteBusiness.this, attentionListMap);
				attentionListAdapter.notifyDataSetChanged();
				favorite_business_listView.setAdapter(attentionListAdapter);
				ranking_favorite_bar.setVisibility(ProgressBar.GONE);
				favorite_business_listView.setVisibility(View.VISIBLE);
				nodata_tv_id.setVisibility(View.GONE);
				btn_ranking_refresh.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Draws type "1" rows from their "title" and "star" values, with a rank badge picked by row
	 * position.
	 */
	private class RankingFavoriteBusinessAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> listMaps;

		public RankingFavoriteBusinessAdapter(Context c,
				List<HashMap<String, Object>> list) {
			mInflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listMaps = list;
		}

		public int getCount() {
			return listMaps.size();
		}

		public Object getItem(int position) {
			return listMaps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The row layout is inflated only when no recycled view is offered. Its child views are
		 * cached in the tag, so later calls only rebind data.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.ranking_favorite_business_item, null);
				holder = new RecentViewHolder();
				holder.rankingFavoriteTitleTxt = (TextView) convertView
						.findViewById(R.id.ranking_favorite_title_txt);
				holder.rankingLevel = (ImageView) convertView
						.findViewById(R.id.ranking_favorite_left_img);
				holder.rankingStar = (ImageView) convertView
						.findViewById(R.id.ranking_favorite_right_img);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}

			Map<String, Object> mapObj = listMaps.get(position);
			holder.rankingFavoriteTitleTxt.setText(mapObj.get("title")
					.toString());
			// The badge is indexed by row position, so row 0 gets BaseApp.listImg[0], row 1 gets
			// listImg[1], and so on.
			holder.rankingLevel.setImageDrawable(res
					.getDrawable(BaseApp.listImg[position]));
			// String.valueOf turns a missing "star" into "null", which then fails parseInt. A
			// value of "3" picks ranking_listview_star[2].
			String star = String.valueOf(mapObj.get("star"));
			if (!"0".equals(star)) {
				holder.rankingStar
						.setImageDrawable(res
								.getDrawable(BaseApp.ranking_listview_star[Integer
										.parseInt(star) - 1]));
			} else {
				// The image is cleared because a recycled view may still show the star of an
				// earlier row.
				holder.rankingStar.setImageDrawable(null);
			}

			return convertView;
		}

		private class RecentViewHolder {
			TextView rankingFavoriteTitleTxt;
			ImageView rankingLevel;
			ImageView rankingStar;
		}
	}

	/**
	 * Draws the other types' rows from "title" and "customer_comment_num", with the same
	 * position-based badge.
	 */
	private class RankingMostAttentionBusinessAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> listMaps;

		public RankingMostAttentionBusinessAdapter(Context c, List<HashMap<String,Object>> list) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listMaps = list;
		}

		public int getCount() {
			return listMaps.size();
		}

		public Object getItem(int position) {
			return listMaps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ranking_most_attention_business_item, null);
				holder = new RecentViewHolder();
				holder.rankingMostAttetionTitleTxt = (TextView) convertView.findViewById(R.id.ranking_most_attention_title_txt);
				holder.rankingMostAttentionLevel = (ImageView) convertView.findViewById(R.id.ranking_most_attention_left_img);
				holder.rankingCommentNum = (TextView) convertView.findViewById(R.id.ranking_most_attention_right_txt);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}

			Map<String, Object> mapObj = listMaps.get(position);
			holder.rankingMostAttetionTitleTxt.setText(mapObj.get("title").toString());
			holder.rankingMostAttentionLevel.setImageDrawable(res.getDrawable(BaseApp.listImg[position]));
			// The count sits between fixed prefix and suffix text. toString throws if the row
			// lacks the key.
			holder.rankingCommentNum.setText("评价"+ mapObj.get("customer_comment_num").toString()+"次");
			return convertView;
		}

		private class RecentViewHolder {
			TextView rankingMostAttetionTitleTxt;
			ImageView rankingMostAttentionLevel;
			TextView rankingCommentNum;
		}
	}

}
