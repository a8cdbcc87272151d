/*
 * Shows the ranking menu, with labels from ranking_items_array drawn by a one-text-view adapter.
 * Tapping a row maps its position to a target activity and a "favorite_type" code that the target
 * passes on to its fetch. The help button opens ScoreRuleDetailActivity with intent_type 1.
 */
package com.tornevex.ranking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevex.R;
import com.tornevex.ScoreRuleDetailActivity;

/**
 * 功能：排行榜--> 主页
 */
public class RankingMainActivity extends Activity {

	private ListView ranking_listview;
	private ImageView btn_ranking_help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);
		setViews();
		setOnListener();
	}

	private void setViews() {
		ranking_listview = (ListView) findViewById(R.id.ranking_listView);
		// RankingFavoriteBusiness reads entries 0 and 1 of this same array as its title, so
		// reordering the array changes both screens.
		String[] rankingNameArray = getResources().getStringArray(
				R.array.ranking_items_array);
		ranking_listview.setAdapter(new ImageAdapter(RankingMainActivity.this,
				rankingNameArray));
		btn_ranking_help = (ImageView) findViewById(R.id.btn_ranking_help);
	}

	private void setOnListener() {
		ranking_listview.setOnItemClickListener(new  AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = new Intent();
				// Position to target mapping: rows 0 and 1 send "1" and "2" to
				// RankingFavoriteBusiness, and row 2 sends "3" to RankingHighestLevelActivity. Row
				// 3 sends "5" and row 4 sends "4", both to RankingMostCommontCustomerActivity.
				if(position==0){
					intent.setClass(RankingMainActivity.this,RankingFavoriteBusiness.class);
					intent.putExtra("favorite_type","1");
				}else if(position==1){
					intent.setClass(RankingMainActivity.this,RankingFavoriteBusiness.class);
					intent.putExtra("favorite_type", "2");
				}else if(position==2){
					intent.setClass(RankingMainActivity.this,RankingHighestLevelActivity.class);
					intent.putExtra("favorite_type", "3");
				}else if(position==3){
					intent.setClass(RankingMainActivity.this,RankingMostCommontCustomerActivity.class);
					intent.putExtra("favorite_type", "5");
				}else if(position==4){
					intent.setClass(RankingMainActivity.this,RankingMostCommontCustomerActivity.class);
					intent.putExtra("favorite_type", "4");
				}
				startActivity(intent);
				
			}});
		btn_ranking_help.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RankingMainActivity.this, ScoreRuleDetailActivity.class);
				intent.putExtra("intent_type", 1);
				startActivity(intent);
			}});
	}

	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private String[] rankingArray;

		public ImageAdapter(Context c, String[] rankingArray) {
			mInflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.rankingArray = rankingArray;
		}

		public int getCount() {
			return rankingArray.length;
		}

		public Object getItem(int position) {
			return rankingArray[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are inflated only when no recycled view is given, and the text view is cached in
		 * the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ranking_item, null);
				holder = new RecentViewHolder();
				holder.rankingTxt = (TextView) convertView
						.findViewById(R.id.ranking_item_txt);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}
			holder.rankingTxt.setText(rankingArray[position]);

			return convertView;
		}
		
		private class RecentViewHolder {
			TextView rankingTxt;
		}
	}
}
