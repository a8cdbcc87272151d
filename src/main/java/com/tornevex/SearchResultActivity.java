/*
 * Shows a list of merchants, either search results for a typed query or the merchants one user
 * added. onCreate picks the mode, and that mode's method fills the shared map field with request
 * parameters and starts a worker thread. The thread stores the reply in the shared list field,
 * then sends message 0 for a non-empty list or 1 for an empty list, null or exception. The handler
 * binds list to a new ListAdapter on 0, or shows a no-data panel with mode-specific buttons on 1.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.manager.City;
import com.manager.CommonAccount;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchResultActivity extends Activity {

	private ListView lv;// 列表
	/**
	 * Loading indicator; the handler hides it for every message, and the my-added retry button
	 * shows it again before reloading.
	 */
	private View cellView;// 加载
	/**
	 * Chosen by the entry mode and read only by the handler's no-data branch, to pick the panel
	 * text and the button behaviour.
	 */
	private boolean isSearch;// 是否是搜索查询，判断没有商户时按钮的变化
	private Bundle bundle;// 上个Activity的传递值
	private ImageButton btn_addcustomer;
	private ImageView btn_back;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Written by the worker thread, then read on the main thread by the handler and by row clicks;
	 * each adapter keeps the list it was built with.
	 */
	private List<HashMap<String, Object>> list;// 列表数据
	/**
	 * Filled before each worker thread starts; the my-added retry reuses it unchanged.
	 */
	private HashMap<String, String> map;//用于传递post访问参数
	private LayoutInflater mInflater;
	private ListAdapter adapter;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchresult);
		// The launching intent must carry extras; a missing "type" extra selects search mode.
		bundle = getIntent().getExtras();
		// Must run before either mode starts, because both set the title and the handler touches
		// these views.
		findView();
		// Created before any data arrives, because the adapter's getView uses it for every row
		// image.
		asyncImageLoader = new AsyncImageLoader();
		// 跳或搜索界面
		if (getIntent().getExtras().getString("type") == null) {
			doSearchQuery();
		} else {
			//我的添加快照
			doMycustomer();
		}
		setOnlistener();
	}
	
	private void setOnlistener() {

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 当点击列表中的item时得到相应商家的产品信息

				if (position < list.size()) {
					Bundle bundle = new Bundle();
					HashMap<String, Object> map = list.get(position);
					Iterator<String> itr = map.keySet().iterator();
					while (itr.hasNext()) {
						String key = itr.next();
						// Every value in the row map is cast to String, so a non-String value
						// throws here.
						bundle.putString(key, (String) map.get(key));
					}
					// Adds the current location under "latlon", overwriting any row value with
					// that key.
					bundle.putString("latlon", BaseApp.getLatlong());
					Intent intent = new Intent(SearchResultActivity.this, NearbySimpleProduct.class);
					intent.putExtras(bundle);
					SearchResultActivity.this.startActivity(intent);
				}

			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SearchResultActivity.this.finish();
			}

		});

	}
	
	private void doMycustomer() {

		isSearch = false;
		// Compares the signed-in account id with the "uid" extra; the handler repeats this check
		// to decide whether the add button is visible.
		if (CommonAccount.getInstance().getId().equals(bundle.getString("uid"))) {
			title.setText("我添加的商户");
		} else {
			title.setText("TA添加的商户");
		}
		map = new HashMap<String, String>();
		map.put("user_id", bundle.getString("uid"));
		
		new ThreadMyaddcustomer().start();
	}

	private void findView() {
		lv = (ListView) findViewById(R.id.list_product);
		title = (TextView) findViewById(R.id.tv_title);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cellView = findViewById(R.id.cell);
		btn_back = (ImageView) findViewById(R.id.btn_backTo);
		btn_addcustomer = (ImageButton) findViewById(R.id.btn_addcustomer);
	}

	public void doSearchQuery() {
		isSearch = true;
		Intent intent = getIntent();

		// The query comes from the standard SearchManager.QUERY extra.
		String query = intent.getStringExtra(SearchManager.QUERY);
		title.setText("搜索-" + query);
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				SearchResultActivity.this,
				SearchSuggestionSampleProvider.AUTHORITY,
				SearchSuggestionSampleProvider.MODE);
		// The query is saved to recent suggestions before the action and emptiness checks, so it
		// is saved in every case.
		suggestions.saveRecentQuery(query, null);
		// 如果是搜索
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// An empty query only shows a toast and starts no thread, so the loading view stays
			// up.
			if (!TextUtils.isEmpty(query)) {
				map = new HashMap<String, String>();
				map.put("city_id", String.valueOf(City.getInstance().getId()));
				map.put("keywords", query);
				System.out.println(BaseApp.getCity() + query);
				
				new ThreadSearch().start();
			} else {
				Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Built on the main thread, so handleMessage runs there and can touch views while the workers
	 * only post message codes.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			cellView.setVisibility(View.GONE);

			switch (msg.what) {
			case 0:// 获取数据成功立即显示到列表中
				// A fresh adapter is bound on each success, so a reload replaces the old rows.
				adapter = new ListAdapter(SearchResultActivity.this, list);
				lv.setAdapter(adapter);
				break;
			// Shared by empty results, null results and exceptions from either worker.
			case 1:

				lv.setVisibility(View.GONE);
				findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);

				// 根据上个Activity的参而更改title内容
				if (isSearch) {
					((TextView) findViewById(R.id.tv_show)).setText("很抱歉，没有搜索到你查找的商户");
					// In search mode this button opens the city picker and closes this screen.
					findViewById(R.id.btn_city).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									// 跳到选择城市界面
									
									Intent i=new Intent(SearchResultActivity.this,Cityswitch.class);
									startActivity(i);
									finish();
								}
							});
					btn_addcustomer.setVisibility(View.VISIBLE);
				} else {
					// In my-added mode the same button becomes a refresh control.
					findViewById(R.id.btn_city).setBackgroundResource(
							R.drawable.ranking_refresh_selector);

					findViewById(R.id.btn_city).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									// Restores the loading and list views hidden by the earlier
									// no-data result before reloading.
									findViewById(R.id.cell).setVisibility(
											View.VISIBLE);
									lv.setVisibility(View.VISIBLE);
									findViewById(R.id.rl_nodata).setVisibility(
											View.GONE);
									// Reruns the my-added request with the map kept from
									// doMycustomer.
									new ThreadMyaddcustomer().start();

								}
							});

					// Only the owner of the list may add a merchant from here; for another user's
					// list the button is hidden.
					if (CommonAccount.getInstance().getId()
							.equals(bundle.getString("uid"))) {
						btn_addcustomer.setVisibility(View.VISIBLE);
					} else {
						btn_addcustomer.setVisibility(View.GONE);
					}
				}

				
				

				// Set in both modes, so the add button behaves the same whichever panel is shown.
				btn_addcustomer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Adding needs a location; an empty value from BaseApp shows a toast and
						// opens nothing.
						if(!"".equals(BaseApp.getLatlong())){
							// 判断是否显示规则对话框
							if (!BaseApp.isScoreRuleDialogShow()) {
								final SharedPreferences sp = getSharedPreferences("HUASUAN_RPEF",
										Context.MODE_PRIVATE);
								// Refreshes the in-memory flag from the stored preference; this
								// click still shows the dialog either way.
								BaseApp.setScoreRuleDialogShow(sp.getBoolean(
										"score_rule_dialog", false));
	
								AlertDialog.Builder diaog = BaseApp.showScoreDetailDialog(
										SearchResultActivity.this, "");
								diaog.setIcon(R.drawable.score_balance3);
								LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View textEntryView = factory.inflate(
										R.layout.scoreruledialog, null);
								((TextView) textEntryView
										.findViewById(R.id.scoreRuleTxt))
										.setText(R.string.score_rule_addcustomer);
								final CheckBox ck_show = (CheckBox) textEntryView
										.findViewById(R.id.score_rule_check);
								// Keeps the stored preference and the in-memory flag equal to the
								// checkbox, so checking it skips the dialog on later clicks.
								ck_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										if (isChecked) {
											sp.edit()
													.putBoolean(
															"score_rule_dialog",
															true).commit();
											BaseApp.setScoreRuleDialogShow(true);
										} else {
											sp.edit()
													.putBoolean(
															"score_rule_dialog",
															false).commit();
											BaseApp.setScoreRuleDialogShow(false);
										}
									}
								});
	
								TextView show_text = (TextView) textEntryView
										.findViewById(R.id.score_rule_show);
								// Tapping the label toggles the checkbox. setChecked also fires
								// the checkbox listener above when the state changes, so the same
								// value is written twice.
								show_text.setOnClickListener(new View.OnClickListener() {
	
									public void onClick(View v) {
										if (!ck_show.isChecked()) {
											ck_show.setChecked(true);
											BaseApp.setScoreRuleDialogShow(true);
											sp.edit()
													.putBoolean(
															"score_rule_dialog",
															true).commit();
										} else {
											ck_show.setChecked(false);
											BaseApp.setScoreRuleDialogShow(false);
											sp.edit()
													.putBoolean(
															"score_rule_dialog",
															false).commit();
										}
									}
								});
	
								diaog.setView(textEntryView);
								// Dismissing opens the add-merchant screen with both extras set to
								// "1", then finishes this one, as in the no-dialog branch.
								diaog.setPositiveButton(
										"知道了",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// 跳转到下个界面
												Intent intent = new Intent(
														SearchResultActivity.this,
														NearbyAddCustomerActivity.class);
												intent.putExtra(
														"uploading_pic_type", "1");
												intent.putExtra("intentType", "1");
												startActivity(intent);
												finish();
											}
										});
								diaog.create().show();
							} else {
								Intent intent = new Intent(
										SearchResultActivity.this,
										NearbyAddCustomerActivity.class);
								intent.putExtra("uploading_pic_type", "1");
								intent.putExtra("intentType", "1");
								startActivity(intent);
								finish();
							}
						}else{
							Toast.makeText(SearchResultActivity.this, "无法定位时,不能添加商户！", Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
			}

		}
	};

	/**
	 * 获取商户列表内容，设置到页面中
	 */
	class ThreadSearch extends Thread {
		/**
		 * Runs the search off the main thread. Failures and empty results both send 1, so the
		 * screen cannot tell them apart.
		 */
		public void run() {
			try {
				list = Method.getInstance().search(map);
				if (list != null && list.size() != 0) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
		}
	}



	/**
	 * Same flow as ThreadSearch but calls myAddCustomer with the user_id parameter.
	 */
	class ThreadMyaddcustomer extends Thread {
		public void run() {
			try {
				list = Method.getInstance().myAddCustomer(map);
				if (list != null && list.size() != 0) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * 商户列表的适配器
	 */

	class ListAdapter extends BaseAdapter {

		/**
		 * Holds its own reference, so later assignments to the activity's list field do not change
		 * an adapter already bound.
		 */
		private List<HashMap<String, Object>> list;
		private Resources resource;

		public ListAdapter(Context c, List<HashMap<String, Object>> list) {
			this.resource = c.getResources();
			this.list = list;
		}

		public List<HashMap<String, Object>> getList() {
			return list;
		}

		public void setList(List<HashMap<String, Object>> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RecentViewHolder holder;

			// Inflates and looks up child views only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.nearby_detail_item,
						null);

				holder = new RecentViewHolder();
				holder.nearby_detail_location = (TextView) convertView
						.findViewById(R.id.nearby_detail_location);
				holder.nearby_detail_price = (TextView) convertView
						.findViewById(R.id.nearby_detail_price);
				holder.nearby_detail_txt_name = (TextView) convertView
						.findViewById(R.id.nearby_detail_txt_name);
				holder.nearby_sssq = (TextView) convertView
						.findViewById(R.id.nearby_sssq);
				holder.nearby_detail_img_show = (ImageView) convertView
						.findViewById(R.id.nearby_detail_img_show);
				holder.nearby_detail_quan_img_type = (ImageView) convertView
						.findViewById(R.id.nearby_detail_quan_img_type);
				holder.nearby_detail_tuan_img_type = (ImageView) convertView
						.findViewById(R.id.nearby_detail_tuan_img_type);
				holder.nearby_level = (ImageView) convertView
						.findViewById(R.id.nearby_levels);
				holder.nearby_check = (ImageView) convertView
						.findViewById(R.id.nearby_detail_shen_img_type);
				convertView.setTag(holder);

			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}

			Map<String, Object> map = list.get(position);
			// Only "1" and "0" change the pending mark; any other status leaves a recycled row's
			// previous visibility.
			String checkType = String.valueOf(map.get("status"));
			if ("1".equals(checkType)) {
				holder.nearby_check.setVisibility(View.GONE);
			} else if ("0".equals(checkType)) {
				holder.nearby_check.setVisibility(View.VISIBLE);
			}

			// Values outside "0" to "5" set no image, so a recycled row keeps its earlier stars.
			String level = String.valueOf(map.get("star"));

			if ("0".equals(level) && !"".equals(level)) {
				holder.nearby_level.setImageDrawable(resource
						.getDrawable(R.drawable.star_0));
			} else if ("1".equals(level) && !"".equals(level)) {
				holder.nearby_level.setImageDrawable(resource
						.getDrawable(R.drawable.star_1));
			} else if ("2".equals(level) && !"".equals(level)) {
				holder.nearby_level.setImageDrawable(resource
						.getDrawable(R.drawable.star_2));
			} else if ("3".equals(level) && !"".equals(level)) {
				holder.nearby_level.setImageDrawable(resource
						.getDrawable(R.drawable.star_3));
			} else if ("4".equals(level) && !"".equals(level)) {
				holder.nearby_level.setImageDrawable(resource
						.getDrawable(R.drawable.star_4));
			} else if ("5".equals(level) && !"".equals(level)) {
				holder.nearby_level.setImageDrawable(resource
						.getDrawable(R.drawable.star_5));
			}

			// A missing or non-numeric "tuan" throws before "quan" is read, and the catch leaves
			// both badges as the recycled row had them.
			try {
				int tuanInt = Integer.parseInt(map.get("tuan").toString().trim());
				if (tuanInt > 0) {
					holder.nearby_detail_tuan_img_type
							.setVisibility(View.VISIBLE);
				} else {
					holder.nearby_detail_tuan_img_type.setVisibility(View.GONE);
				}
				int quanInt = Integer.parseInt(map.get("quan").toString().trim());
				if (quanInt > 0) {
					holder.nearby_detail_quan_img_type
							.setVisibility(View.VISIBLE);
				} else {
					holder.nearby_detail_quan_img_type.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}

			// Distance is shown with an "m" suffix; when absent, a recycled row keeps its old
			// text.
			if (map.get("distance") != null
					&& !"".equals(map.get("distance"))) {
				holder.nearby_detail_location.setText(map.get("distance") + "m");
			}

			if (map.get("category") != null
					&& !"".equals(map.get("category"))) {
				holder.nearby_sssq.setText(map.get("category").toString().trim());
			}
			
			// Caps the name width at 400 pixels.
			holder.nearby_detail_txt_name.setMaxWidth(400);
			String titleStr = String.valueOf(map.get("title"));
			if ((titleStr != null && !"".equals(titleStr))) {
				holder.nearby_detail_txt_name.setText(titleStr);
			}
			
			String avgpriceStr = map.get("avgprice").toString();
			if ((avgpriceStr != null && !"".equals(avgpriceStr))) {
				holder.nearby_detail_price.setText(avgpriceStr);
			}
			 
			try {
				final ImageView imgv=holder.nearby_detail_img_show;
				// The placeholder stays until the loader returns a drawable at once or calls back.
				// A null drawable in the callback shows the default image. A callback for a url the
				// recycled row no longer shows is dropped.
				imgv.setImageResource(R.drawable.pic_loading);
				// The url in the tag lets the callback check that this recycled row still shows
				// the same image.
				imgv.setTag((String)map.get("image"));
				Drawable drawable  = asyncImageLoader.loadDrawable((String)map.get("image"), new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						if(!TextUtils.equals(imageUrl, (String)imgv.getTag())){
							return;
						}
						if(imageDrawable!=null){
							imgv.setImageDrawable(imageDrawable);
						}else{
							imgv.setImageResource(R.drawable.defaultimg);
						}
					}
				});
				if (drawable != null){
					imgv.setImageDrawable(drawable);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Caches one row's child views so binding does not repeat findViewById.
		 */
		private class RecentViewHolder {
			TextView nearby_detail_location; // 距离
			TextView nearby_detail_txt_name; // 商户名字
			TextView nearby_detail_price; // 商户价钱
			ImageView nearby_detail_quan_img_type; // 商户衬片类型的图片-抵用券
			ImageView nearby_detail_tuan_img_type; // 商户衬片类型的图片-团购

			/**
			 * Shows the merchant's category text.
			 */
			TextView nearby_sssq;

			ImageView nearby_detail_img_show;// 商户图片

			/**
			 * Shows the star image picked from the "star" value.
			 */
			ImageView nearby_level;

			ImageView nearby_check;// 是否已审核的标记
		}
	}

}
