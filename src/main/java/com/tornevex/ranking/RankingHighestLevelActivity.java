/*
 * Shows a customer ranking fetched by Method.getInstance().getHighestLevelCustomerList with the
 * "favorite_type" extra. A background thread stores the rows in listMap and posts 1, or posts 0 on
 * null or on any exception. The handler, running on the UI thread, then installs the adapter or
 * shows the no-data text and refresh button. Tapping a row opens Membercenter for that customer
 * when CommonAccount reports a logged-in status, and LoginActivity otherwise.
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

/**
 * 功能：排行榜--> 客户等级榜
 */
public class RankingHighestLevelActivity extends Activity {

	private ListView highestlevel_listView;
	private Resources res;
	private RankingHighestLevelAdapter listAdapter;
	/**
	 * Rows with keys "id", "image", "customer_name" and "customer_degree". The loader thread
	 * writes them, and they are read after message 1 and on clicks.
	 */
	private List<HashMap<String, Object>> listMap;
	private ProgressBar highestlevel_bar;
	private TextView nodata_tv_id;
	private Bundle bundle;
	private ImageView btn_ranking_refresh, btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_highest_level);
		setViews();
		setOnListener();
	}

	private void setViews() {
		highestlevel_listView = (ListView) findViewById(R.id.highestlevel_listView);
		highestlevel_bar = (ProgressBar) findViewById(R.id.ranking_highestlevel_bar);
		nodata_tv_id = (TextView) findViewById(R.id.nodata_tv_id);
		btn_ranking_refresh = (ImageView) findViewById(R.id.btn_ranking_refresh);
		btn_back = (ImageView) findViewById(R.id.btn_backTo);
		bundle = getIntent().getExtras();
		highestlevel_bar.setVisibility(ProgressBar.VISIBLE);
		
		res = getResources();
		// The fetch starts here, before setOnListener runs. The handler only runs on the main
		// thread after onCreate returns, so the views are ready when it does.
		new LoadRankingDataThread().start();
	}

	private void setOnListener() {
		highestlevel_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The login status is checked on every tap, so logging in later takes effect
				// without reloading the list.
				if(CommonAccount.getInstance().isStatus()){
					Intent i = new Intent(RankingHighestLevelActivity.this, Membercenter.class);
					// The clicked row's id, image and name travel as extras, and intent_type 0
					// tells the target how it was opened. Each toString throws if its key is
					// absent.
					i.putExtra("other_user_id", listMap.get(position).get("id").toString());
					i.putExtra("image", listMap.get(position).get("image").toString());
					i.putExtra("customer_name", listMap.get(position).get("customer_name").toString());
					i.putExtra("intent_type", 0);
					startActivity(i);
				}else{
					// A short toast tells the user to log in before the login screen opens.
					Toast.makeText(RankingHighestLevelActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(RankingHighestLevelActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		btn_ranking_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The error state is reset and the progress bar shown before the refetch. The
				// handler restores visibility when the thread reports back.
				nodata_tv_id.setVisibility(View.GONE);
				btn_ranking_refresh.setVisibility(View.GONE);
				highestlevel_bar.setVisibility(ProgressBar.VISIBLE);
				new LoadRankingDataThread().start();
			}
			
		});
		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				finish();
			}});
	}

	private class LoadRankingDataThread extends Thread {

		@Override
		public void run() {
			try {
				// The extra passes through unchanged. From RankingMainActivity it is "3".
				listMap = Method.getInstance().getHighestLevelCustomerList(bundle.getString("favorite_type"));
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
	 * The handler is bound to the main thread's looper, so both branches may update views. Code 0
	 * means failure and 1 means listMap holds the new rows.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				highestlevel_bar.setVisibility(ProgressBar.GONE);
				highestlevel_listView.setVisibility(View.GONE);
				nodata_tv_id.setVisibility(View.VISIBLE);
				btn_ranking_refresh.setVisibility(View.VISIBLE);
				break;
			case 1:
				listAdapter = new RankingHighestLevelAdapter(
						RankingHighestLevelActivity.this, listMap);
				// A new adapter on each success replaces the rows after a refresh. An empty list
				// shows an empty ListView here, not the no-data text.
				highestlevel_listView.setAdapter(listAdapter);
				highestlevel_bar.setVisibility(ProgressBar.GONE);
				highestlevel_listView.setVisibility(View.VISIBLE);
				nodata_tv_id.setVisibility(View.GONE);
				btn_ranking_refresh.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	private class RankingHighestLevelAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> listMaps;

		public RankingHighestLevelAdapter(Context c,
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
		 * The row layout is inflated once per recycled view, and the child views are cached in its
		 * tag for reuse.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.ranking_highestlevel_customer_item, null);
				holder = new RecentViewHolder();
				holder.rankingFavoriteTitleTxt = (TextView) convertView
						.findViewById(R.id.ranking_highestlevel_title_txt);
				holder.rankingLevel = (ImageView) convertView
						.findViewById(R.id.ranking_highestlevel_left_img);
				holder.rankingStar = (TextView) convertView
						.findViewById(R.id.ranking_highestlevel_right_txt);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}

			Map<String, Object> mapObj = listMaps.get(position);
			holder.rankingFavoriteTitleTxt.setText(mapObj.get("customer_name").toString());
				// The badge is picked by row position, so the first row uses BaseApp.listImg[0].
				holder.rankingLevel.setImageDrawable(res.getDrawable(BaseApp.listImg[position]));
			// String concatenation is used here, so a missing "customer_degree" shows as "null"
			// followed by the suffix instead of throwing.
			holder.rankingStar.setText(mapObj.get("customer_degree")+"级");

			return convertView;
		}

		private class RecentViewHolder {
			TextView rankingFavoriteTitleTxt;
			ImageView rankingLevel;
			TextView rankingStar;
		}
	}

}
