/*
 * Shows one user's follow list or fans list, chosen by the intent_type extra (1 for follows,
 * anything else for fans). A LoadDataThread fetches the rows into the shared listMap field, stores
 * each row's status in CommonAccount, and posts message 1 on success or 0 on failure. The
 * main-thread handler then fills the list through a new adapter, or shows the empty text and a
 * refresh button that starts another load. Tapping a row opens that person's member page. Each
 * row's button sends a follow toggle on a worker thread and updates the row's map and button image
 * on the UI thread.
 */
package com.tornevex.ranking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.tornevex.AsyncImageLoader;
import com.tornevex.HaoDialog;
import com.tornevex.Membercenter;
import com.tornevex.R;
import com.manager.CommonAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关注和粉丝列表Activity
 * **/
public class AttentionAndFansActivity extends Activity {
	
	private ListView attentionAndFansListView; //关注和粉丝的ListView
	private ProgressBar attentionAndFansBar; //关注和粉丝的进度条
	
	private AttentionFansAdapter listAdapter;
	
	private ImageView btn_back,btn_attention_and_fans_refresh;//返回和刷新Button
	
	private TextView attentionAndFansTitle; //关注和粉丝的title
	
	/**
	 * Written by the worker thread and read by the handler, the adapter and the row click
	 * listener; each row map needs the keys id, image, name and status.
	 */
	private List<HashMap<String, Object>> listMap; //list数组
	
	private HaoDialog haoDialog; //自定义的dialog
	
	private Bundle bundle;
	
	private AsyncImageLoader asyncImageLoader; //异步加载图片
	private TextView nodata_tv_id; //无数据时提示的view
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attentionandfans);
 		setViews();
		setOnListener();
	}
	
	/**
	 * 初始化views
	 * */
	private void setViews(){
		
		asyncImageLoader = new AsyncImageLoader(); //异步加载图片
		
		attentionAndFansListView = (ListView)findViewById(R.id.attentionAndFansListView); //listview
		attentionAndFansBar = (ProgressBar)findViewById(R.id.attentionAndFansBar); //进度条
		nodata_tv_id =(TextView)findViewById(R.id.nodata_tv_id); //无数据时的提示textview
		btn_attention_and_fans_refresh = (ImageView)findViewById(R.id.btn_attention_and_fans_refresh); //刷新按钮
		attentionAndFansTitle = (TextView)findViewById(R.id.attentionAndFansTitle); //标题栏
		btn_back =(ImageView)findViewById(R.id.btn_backTo); //返回按钮
		haoDialog = new HaoDialog(AttentionAndFansActivity.this);
		// The Intent must carry extras, because getExtras returns null when there are none and
		// both the branch below and the load thread read this bundle.
		bundle = getIntent().getExtras();
		attentionAndFansBar.setVisibility(View.VISIBLE);
 		if(1 == bundle.getInt("intent_type")){ //如果是关注
			attentionAndFansTitle.setText("关注");
			new LoadDataThread().start();
		}else{ //如果是粉丝
			new LoadDataThread().start();
			attentionAndFansTitle.setText("粉丝");
		}
	}
	
	/**
	 * 设置事件的监听
	 * */
	private void setOnListener(){
		
		/**
		 * listview的点击事件
		 * **/
		attentionAndFansListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//点击头像进入头像主页
				Intent intent = new Intent(AttentionAndFansActivity.this, Membercenter.class);
				// position indexes listMap directly, which is the same list the adapter shows, so
				// the row clicked and the data passed on match.
				intent.putExtra("other_user_id", listMap.get(position).get("id").toString());
				intent.putExtra("intent_type", 0);
				intent.putExtra("image", listMap.get(position).get("image").toString());
				intent.putExtra("customer_name", listMap.get(position).get("name").toString());
				startActivity(intent);
			}
		});
		
		/**
		 * 刷新Button
		 * **/
		btn_attention_and_fans_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The handler shows this button only in the empty or failure state; clicking it
				// switches back to the loading state before the new load starts.
				nodata_tv_id.setVisibility(View.GONE);
				btn_attention_and_fans_refresh.setVisibility(View.GONE);
				attentionAndFansBar.setVisibility(View.VISIBLE);
				new LoadDataThread().start();
			}
		});
		
		/**
		 * 返回Button
		 * **/
		btn_back.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				AttentionAndFansActivity.this.finish();
			}
		});
	}
	
	/***
	 * 处理请求结果的Handler
	 * */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Sent both when the request returns null and when any exception is thrown during
			// loading.
			case 0:
				attentionAndFansBar.setVisibility(View.GONE);
				attentionAndFansListView.setVisibility(View.GONE);
				nodata_tv_id.setVisibility(View.VISIBLE);
				btn_attention_and_fans_refresh.setVisibility(View.VISIBLE);
				break;
			case 1:
				// A new adapter is built over the current listMap on each successful load, so a
				// refresh replaces the old rows.
				listAdapter = new AttentionFansAdapter(AttentionAndFansActivity.this,listMap);
				attentionAndFansListView.setAdapter(listAdapter);
				attentionAndFansBar.setVisibility(View.GONE);
				attentionAndFansListView.setVisibility(View.VISIBLE);
				nodata_tv_id.setVisibility(View.GONE);
				btn_attention_and_fans_refresh.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	/**
	 * 请求数据的线程
	 * ***/
	private class LoadDataThread extends Thread{
		public void run() {
			try{
				// The choice of endpoint follows the same intent_type rule as the title; both
				// requests send the user_id and other_id extras.
				if(1== bundle.getInt("intent_type")){ //如果是关注，则请求关注数据
					listMap = Method.getInstance().getAttentionFansList(bundle.getString("user_id"),bundle.getString("other_id"),"http://www.deals-portal.example/wap/include/AttentionParticulars.php");
				}else{ //如果是粉丝，则请求粉丝数据
					listMap = Method.getInstance().getAttentionFansList(bundle.getString("user_id"),bundle.getString("other_id"),"http://www.deals-portal.example/wap/include/FansParticulars.php");
				}
				if (listMap != null) {
					int row = listMap.size();
					// statusInt[i] matches row i; for example, statuses "1","0" give {1,0}. A
					// status that is missing or not a number throws, and the catch below then
					// shows the empty state.
					int[] statusInt = new int[row];
					for (int i = 0; i < row; i++) {
						statusInt[i] = Integer.parseInt(listMap.get(i).get("status").toString());
					}
					//设置粉丝的状态，根据这个状态来改变关注按钮的状态
					CommonAccount.setStatusListType(statusInt);
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
				
			} catch (Exception e) {
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	private class AttentionFansAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> listMaps;
		/**
		 * A single holder field is reassigned on each getView; the image callback captures the
		 * local imgv instead, so a late load targets the view it was started for.
		 */
		RecentViewHolder holder = null;

		public AttentionFansAdapter(Context c,List<HashMap<String, Object>> list) {
			mInflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listMaps = list;
		}

		@Override
		public int getCount() {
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


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when there is no view to reuse; a reused view gets its holder
			// back from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.attention_and_fans_item, null);
				holder = new RecentViewHolder();
				holder.attentionFansTitle = (TextView) convertView
						.findViewById(R.id.attention_fans_txt_name);
				holder.fansImg = (ImageView) convertView
						.findViewById(R.id.attentionAndFansImage);
				holder.btn_attention_and_cancel = (ImageView) convertView
						.findViewById(R.id.btn_attention_and_cancel);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}
			final Map<String, Object> mapObj = listMaps.get(position);
			Object name = mapObj.get("name");
			if (name != null) {
				holder.attentionFansTitle.setText(name.toString());
			}
			String status = mapObj.get("status").toString();
			// Status "1" shows the cancel-follow image; any other value shows the follow image.
			if ("1".equals(status)) {
				holder.btn_attention_and_cancel.setBackgroundResource(R.drawable.attention_cancel_small_selector);
			} else {
				holder.btn_attention_and_cancel.setBackgroundResource(R.drawable.attention_small_selector);
			}
			
			try {
				final ImageView imgv = holder.fansImg;
				imgv.setImageResource(R.drawable.pic_loading);
				// The URL is set as the tag before loading starts, so the callback's tag check can
				// tell whether the row still shows this person. A drawable returned directly is
				// shown at once.
				imgv.setTag((String) mapObj.get("image"));
				Drawable drawable = asyncImageLoader.loadDrawable(
						(String) mapObj.get("image"),
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								if (!imageUrl.equals(imgv.getTag())) { // the row was reused for another person
									return;
								}
								if (imageDrawable != null) {
									// Both the loaded image and the default head image are rounded
									// with radius 5 before they are shown.
									Bitmap bitMap = haoDialog.drawableToBitmap(imageDrawable);
									Bitmap newBitMap = haoDialog.getRoundedCornerBitmap(bitMap, 5);
									imgv.setImageBitmap(newBitMap);
								} else {
									Bitmap bitMap = haoDialog.drawableToBitmap(getResources().getDrawable(R.drawable.default_head_listview_img));
									Bitmap newBitMap = haoDialog.getRoundedCornerBitmap(bitMap, 5);
									imgv.setImageBitmap(newBitMap);
								}
							}
						});
				if(drawable!=null){
					imgv.setImageDrawable(drawable);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//加关注事件
			holder.btn_attention_and_cancel.setOnClickListener(new AttentionListener(position,mapObj));

			return convertView;
		}
		
		/**
		 * 关注事件
		 *
		 */
		class AttentionListener implements View.OnClickListener{
			private int p;
			Map<String, Object> map;
			AttentionListener(int pos,Map<String, Object> mapObj){
				p=pos;
				map = mapObj;
			}
			@Override
			public void onClick(final View v) {
				// A row that is the current account's own id shows a toast and sends no request.
				if(!CommonAccount.getInstance().getId().equals(map.get("id").toString())){
					attentionAndFansBar.setVisibility(View.VISIBLE);
					// The request (the same one follows and unfollows) runs in a worker thread; its
					// result reaches the row on the UI thread.
					new Thread() {
						public void run() {
							final String result = Method.getInstance()
									.AttentionOrCancel(
											CommonAccount.getInstance().getId(),
											map.get("id").toString(),"http://www.deals-portal.example/wap/include/Attention.php");
							runOnUiThread(new Runnable() {
								public void run() {
									// The row's stored status decides the direction of the toggle.
									// Only a result of "1" changes the image and the status, and
									// because map is the same object held in listMap, a redrawn
									// row keeps the new state. The progress bar is hidden whatever
									// the result.
									if ("1".equals(map.get("status"))) {// 如果已经关注，则使点击之后为取消关注
										if ("1".equals(result)) {
											v.setBackgroundResource(R.drawable.attention_small_selector);
											map.put("status", "0");
										}
									} else {
										if ("1".equals(result)) {
											map.put("status", "1");
											v.setBackgroundResource(R.drawable.attention_cancel_small_selector);
										}
									}	
									attentionAndFansBar.setVisibility(View.GONE);	
								}
							});
						}
					}.start();
				}else{
					Toast.makeText(AttentionAndFansActivity.this, R.string.ranking_attention_myself_toast, Toast.LENGTH_SHORT).show();
				}
			}
			
		}
		
		private class RecentViewHolder {
			TextView attentionFansTitle;
			ImageView fansImg;
			ImageView btn_attention_and_cancel;
		}
	}
}
