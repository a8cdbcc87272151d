/*
 * Shows a ranked list of users, either by comment count or by upload count, chosen by the
 * "favorite_type" extra. setViews sets the title and starts one of two background threads. Each
 * thread stores the fetched rows in listMap and posts a code to handler. On the UI thread, handler
 * then either builds a RankingMostCommentAdapter over listMap or shows the empty text and the
 * refresh button. The refresh button repeats the same load, and tapping a row opens that user's
 * member page only when an account is logged in.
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
import android.widget.Toast;

import com.drarilor.Method;
import com.tornevex.LoginActivity;
import com.tornevex.Membercenter;
import com.tornevex.R;
import com.tornevex.app.BaseApp;
import com.manager.CommonAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingMostCommontCustomerActivity extends Activity {

	/**
	 * Rows from the server, written by the loader threads and read by the handler, the adapter and
	 * the click listener. Each map needs "id", "image", "customer_name" and "customer_comment_num"
	 * entries, because toString is called on them directly.
	 */
	private List<HashMap<String, Object>> listMap;
	private ProgressBar ranking_most_comment_bar;
	private TextView nodata_tv_id;
	private ListView most_comment_listView;
	private RankingMostCommentAdapter listAdapter;
	private TextView ranking_most_comment_layout_title;
	/**
	 * Intent extras. They must hold "favorite_type", which both setViews and the refresh button
	 * read.
	 */
	private Bundle bundle;
	private Resources res;
	private ImageView btn_ranking_refresh;
	private ImageView btn_back ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ranking_most_comment_customer);
		setViews();
		setOnListener();
	}

	private void setViews() {

		most_comment_listView = (ListView) findViewById(R.id.most_comment_listView);
		ranking_most_comment_bar = (ProgressBar) findViewById(R.id.ranking_most_comment_bar);
		nodata_tv_id = (TextView) findViewById(R.id.nodata_tv_id);
		ranking_most_comment_layout_title = (TextView) findViewById(R.id.ranking_most_comment_layout_title);
		btn_ranking_refresh = (ImageView) findViewById(R.id.btn_ranking_refresh);
		btn_back = (ImageView) findViewById(R.id.btn_backTo);

		// favorite_type 决定加载点评榜还是上传榜
		bundle = this.getIntent().getExtras();

		// The bar is shown before any load starts, and handler hides it in every outcome.
		ranking_most_comment_bar.setVisibility(View.VISIBLE);
		res = this.getResources();
		// Only the value "5" selects the comment ranking; any other value, including a missing
		// one, selects the upload ranking. Both threads call getMostCommentsList with the same
		// extra, so they differ only in the success code they post (1 or 2), which sets the unit
		// shown on each row.
		if ("5".equals(bundle.getString("favorite_type"))) {
			ranking_most_comment_layout_title.setText("点评最多用户");
			// 开启后台线程
			new LoadRankingDataThread().start();
		} else {
			ranking_most_comment_layout_title.setText("上传最多用户");
			// 开启后台线程
			new LoadMostUploadingDataThread().start();

		}

	}

	private void setOnListener() {
		most_comment_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Opening another member's page needs a logged-in account; otherwise a toast asks
				// the user to log in and LoginActivity opens. The extras come from the listMap row
				// at the tapped position, which matches the adapter because the adapter wraps that
				// same list.
				if (CommonAccount.getInstance().isStatus()) {
					Intent intent = new Intent(
							RankingMostCommontCustomerActivity.this,
							Membercenter.class);
					intent.putExtra("other_user_id", (listMap.get(position)
							.get("id")).toString());
					intent.putExtra("image", (listMap.get(position).get("image"))
							.toString());
					intent.putExtra("customer_name",
							(listMap.get(position).get("customer_name")).toString());
					intent.putExtra("intent_type", 0);
					startActivity(intent);
				} else {
					Toast.makeText(RankingMostCommontCustomerActivity.this,
							"请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(
							RankingMostCommontCustomerActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}

			}

		});
		btn_ranking_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns the screen to the loading state. The empty text and the refresh button
				// stay hidden until handler decides the outcome again, and the list keeps whatever
				// visibility it had.
				nodata_tv_id.setVisibility(View.GONE);
				btn_ranking_refresh.setVisibility(View.GONE);
				ranking_most_comment_bar.setVisibility(View.VISIBLE);
				if ("5".equals(bundle.getString("favorite_type"))) {
					// 开启后台线程
					new LoadRankingDataThread().start();
				} else {
					// 开启后台线程
					new LoadMostUploadingDataThread().start();

				}

			}

		});
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RankingMostCommontCustomerActivity.this.finish();
			}});
	}

	// 点评数/上传数排行
	private class RankingMostCommentAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> listMaps;
		/**
		 * Picks the suffix added to the count: "comment" gives 条 and "uploading" gives 次. Both
		 * read the same customer_comment_num key.
		 */
		private String types;

		public RankingMostCommentAdapter(Context c,
				List<HashMap<String, Object>> listMaps, String types) {
			mInflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.listMaps = listMaps;
			this.types = types;
		}

		@Override
		public int getCount() {
			// Size of the list given at construction. A non-null but empty result still counts as
			// success, so the list is shown with no rows and the empty text stays hidden.
			return listMaps.size();
		}

		@Override
		public Object getItem(int position) {
			return listMaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView. On first use it inflates the item layout and caches the three
		 * child views in a RecentViewHolder stored as the view's tag; later calls take the holder
		 * from the tag and only rebind the text and the image.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder recentViewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.ranking_most_comment_customer_item, null);
				recentViewHolder = new RecentViewHolder();
				recentViewHolder.rankingFavoriteTitleTxt = (TextView) convertView
						.findViewById(R.id.ranking_most_comment_title_txt);
				recentViewHolder.rankingLevel = (ImageView) convertView
						.findViewById(R.id.ranking_most_comment_left_img);
				recentViewHolder.rankingStar = (TextView) convertView
						.findViewById(R.id.ranking_most_comment_right_txt);
				convertView.setTag(recentViewHolder);

			} else {
				recentViewHolder = (RecentViewHolder) convertView.getTag();
			}

			Map<String, Object> mapObj = listMaps.get(position);
			recentViewHolder.rankingFavoriteTitleTxt.setText(mapObj.get(
					"customer_name").toString());
			// The rank badge is picked by position from BaseApp.listImg, so row 0 gets the first
			// image. That array must be at least as long as the list.
			recentViewHolder.rankingLevel.setImageDrawable(res
					.getDrawable(BaseApp.listImg[position]));
			if ("comment".equals(types)) {
				recentViewHolder.rankingStar.setText(mapObj.get(
						"customer_comment_num").toString()
						+ "条");
			} else if ("uploading".equals(types)) {
				recentViewHolder.rankingStar.setText(mapObj.get(
						"customer_comment_num").toString()
						+ "次");
			}
			return convertView;
		}

		private class RecentViewHolder {
			TextView rankingFavoriteTitleTxt;
			ImageView rankingLevel;
			TextView rankingStar;
		}
	}

	/**
	 * A Handler built without a Looper argument binds to the thread that constructs the activity,
	 * so handleMessage runs on the UI thread and can update the views the loader threads must not
	 * touch. Codes: 0 means a null result or an exception, 1 means the comment ranking loaded, and
	 * 2 means the upload ranking loaded.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				ranking_most_comment_bar.setVisibility(View.GONE);
				most_comment_listView.setVisibility(View.GONE);
				nodata_tv_id.setVisibility(View.VISIBLE);
				btn_ranking_refresh.setVisibility(View.VISIBLE);
				break;
			case 1:
				// A new adapter is built on each successful load, so it wraps listMap as it stands
				// when the message is handled.
				listAdapter = new RankingMostCommentAdapter(
						RankingMostCommontCustomerActivity.this, listMap, "comment");
				listAdapter.notifyDataSetChanged();
				most_comment_listView.setAdapter(listAdapter);
				ranking_most_comment_bar.setVisibility(View.GONE);
				most_comment_listView.setVisibility(View.VISIBLE);
				nodata_tv_id.setVisibility(View.GONE);
				btn_ranking_refresh.setVisibility(View.GONE);
				break;
			case 2:
				listAdapter = new RankingMostCommentAdapter(
						RankingMostCommontCustomerActivity.this, listMap, "uploading");
				listAdapter.notifyDataSetChanged();
				most_comment_listView.setAdapter(listAdapter);
				ranking_most_comment_bar.setVisibility(View.GONE);
				most_comment_listView.setVisibility(View.VISIBLE);
				nodata_tv_id.setVisibility(View.GONE);
				btn_ranking_refresh.setVisibility(View.GONE);
				break;
			}
		}
		
	};
	
	// 子线程类
	private class LoadRankingDataThread extends Thread {
		public void run() {
			try {
				// Runs off the UI thread. A null result and any exception both post 0, so the
				// screen falls back to the empty text with the refresh button.
				listMap = Method.getInstance().getMostCommentsList(
						bundle.getString("favorite_type"));

				if (listMap != null) {
					Message message =handler.obtainMessage();
					message.what = 1;
					handler.sendEmptyMessage(1);

				} else {
					Message message =handler.obtainMessage();
					message.what = 0;
					handler.sendEmptyMessage(0);
				}

			} catch (Exception e) {
				Message message =handler.obtainMessage();
				message.what = 0;
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	private class LoadMostUploadingDataThread extends Thread{
		public void run(){
			try {
				// Same fetch with the same extra as LoadRankingDataThread. Only the success code 2
				// differs, and it makes the adapter label counts with 次.
				listMap = Method.getInstance().getMostCommentsList(
						bundle.getString("favorite_type"));
				if (listMap != null) {
					Message message = handler.obtainMessage();
					message.what = 2;
					handler.sendEmptyMessage(2);
				}else {
					Message message = handler.obtainMessage();
					message.what = 0;
					handler.sendEmptyMessage(0);
				}
			}catch(Exception e){
				Message message = handler.obtainMessage();
				message.what = 0;
				handler.sendEmptyMessage(0);
			}
		}
	}

}
