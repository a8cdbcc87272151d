/*
 * Nearby channel: shows a fixed list of nine merchant categories and fills the app's shared
 * location state held in BaseApp. setViews builds the list rows, then starts a location thread
 * when Dection.isLoc passes; otherwise it writes failure values and an empty lat-long. The thread
 * stores city, address and a success flag in BaseApp, then posts one of three message ids to the
 * handler, which updates the status text and hides the spinner on the UI thread. Category taps and
 * the add-merchant button both refuse to act while BaseApp's lat-long is empty. The add-merchant
 * button may first show a score-rule dialog, whose "don't show" choice is saved in preferences.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevex.app.BaseApp;
import com.manager.Dection;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 附近频道
 * */
@SuppressWarnings("deprecation")
public class NearByActivity extends Activity {
	private TextView latlongTextView;// 定位状态的控件
	private ProgressBar proBar;// 定位数据时候的圈圈

	private ListView nearbyListView;// 商家列表
	private ImageAdapter adapter;// 列表适配器

	private int[] drableImg = null;// 列表各项的图片图片
	private String[] itemTxt = null;// 列表各项的文字
	private String[] itemIds = null;// 列表各项ID
	private Resources res;// 资源

	private ArrayList<HashMap<String, Object>> data;// 显示的列表数据

	private ImageView nearby_btn_search;// 搜索
	private ImageView btn_refresh;// 刷新
	private ImageView btn_add_customer; //添加商家

	private String latlong;// 定位坐标值
	private HaoLocation locator;// 定位
	private SharedPreferences sp; //存储开关


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearbylayout);
		setViews();
		sp = getSharedPreferences("HUASUAN_RPEF",Context.MODE_PRIVATE);
		// Copies the saved "score_rule_dialog" choice into BaseApp; with nothing saved it is
		// false, so the rule dialog appears until the user ticks its checkbox.
		BaseApp.setScoreRuleDialogShow(sp.getBoolean("score_rule_dialog",false));
		
	}

	// 初始化
	private void setViews() {

		res = getResources();
		nearbyListView = (ListView) findViewById(R.id.nearby_listView);// 列表
		latlongTextView = (TextView) findViewById(R.id.nearby_tv_location);// 定位状态显示
		// Nine drawables fix the row count; the loop indexes both string arrays by this length, so
		// each array needs at least nine entries.
		drableImg = new int[] { R.drawable.near_1, R.drawable.near_2,R.drawable.near_3, R.drawable.near_4, R.drawable.near_5,R.drawable.near_6, R.drawable.near_7, R.drawable.near_8,R.drawable.near_9 };
		itemIds = res.getStringArray(R.array.nearby_items_ids_array);// 列表的商铺ID
		itemTxt = res.getStringArray(R.array.nearby_items_array);// 列表的文字
		// ----------put数据进列表中---------//
		if (data == null) {
			data = new ArrayList<HashMap<String, Object>>();
		}

		int len = drableImg.length;
		for (int i = 0; i < len; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// These keys are read back by ImageAdapter.getView, and every key is also copied into
			// the extras when a row is tapped.
			map.put("nearby_img", drableImg[i]);
			map.put("nearby_item_txt", itemTxt[i]);
			map.put("nearby_right_img", R.drawable.im_drag);
			map.put("pgroup_id", itemIds[i]);
			data.add(map);
		}
		try {// 绘制列表arrays.xml
			// The adapter is built once and shares this same list object, so rows added to data
			// appear in the list.
			if (adapter == null) {
				adapter = new ImageAdapter(this, data);
				nearbyListView.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//--------进入刷新定位数据----------//
		if (Dection.isLoc(this)) {
			proBar = (ProgressBar) findViewById(R.id.nearby_proBar);
			latlongTextView.setText("正在定位...");
			proBar.setVisibility(View.VISIBLE);
			new ReFreshThreadLoc().start();
		} else {
			Toast.makeText(this, "没有位置源", Toast.LENGTH_SHORT).show();
			BaseApp.setLoc(false);
			BaseApp.setSwitchCity(false);
			BaseApp.setDetailAddress("无法获取您的精确位置");
			BaseApp.setCity("无法定位");
			BaseApp.setLatlong("");
		}

		// Read right after the thread starts, so this usually holds the value from before the new
		// fix arrives.
		latlong = BaseApp.getLatlong();
		setListener();
	}

	private void setListener() {
		/* 搜索键 */
		nearby_btn_search = (ImageView) findViewById(R.id.btn_search);
		nearby_btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}

		});

		/*添加商家*/
		btn_add_customer = (ImageView) findViewById(R.id.btn_add_customer);
		btn_add_customer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(BaseApp.getLatlong())) {
					// When the flag is false, the dialog explains the rule and its "知道了" button
					// opens the add-merchant screen; when it is true, that screen opens directly,
					// with the same two extras set to "1".
					if(!BaseApp.isScoreRuleDialogShow()){
						AlertDialog.Builder diaog =  BaseApp.showScoreDetailDialog(NearByActivity.this,"");			
						diaog.setIcon(R.drawable.score_balance3);
						LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
						View textEntryView = factory.inflate(R.layout.scoreruledialog, null);
						((TextView)textEntryView.findViewById(R.id.scoreRuleTxt)).setText(R.string.score_rule_addcustomer);
						final CheckBox ck_show;
						ck_show =(CheckBox)textEntryView.findViewById(R.id.score_rule_check);
						ck_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
								if(isChecked){
									sp.edit().putBoolean("score_rule_dialog",true).commit();
									BaseApp.setScoreRuleDialogShow(true);
								}else{
									sp.edit().putBoolean("score_rule_dialog",false).commit();
									BaseApp.setScoreRuleDialogShow(false);
								}
							}
						});
						TextView show_text = (TextView)textEntryView.findViewById(R.id.score_rule_show);	
						show_text.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the label flips the checkbox; setChecked also fires the
								// listener above, so the same value is saved a second time.
								if(!ck_show.isChecked()){
									ck_show.setChecked(true);
									BaseApp.setScoreRuleDialogShow(true);
									sp.edit().putBoolean("score_rule_dialog",true).commit();
								}else{
									ck_show.setChecked(false);
									BaseApp.setScoreRuleDialogShow(false);
									sp.edit().putBoolean("score_rule_dialog",false).commit();
								}
								
							}
						});
						diaog.setView(textEntryView);
						diaog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {							
								dialog.dismiss();
								Intent intent = new Intent(NearByActivity.this,NearbyAddCustomerActivity.class);
								intent.putExtra("uploading_pic_type", "1");
								intent.putExtra("intentType", "1");
								startActivity(intent);
							}
						});
						diaog.create().show();

					}else{

						Intent intent = new Intent(NearByActivity.this,NearbyAddCustomerActivity.class);
						intent.putExtra("uploading_pic_type", "1");
						intent.putExtra("intentType", "1");
						startActivity(intent);
					}
				}else
					Toast.makeText(NearByActivity.this, "无法定位时,不能添加商户！", Toast.LENGTH_SHORT).show();

			}
		});
		
		/* 刷新键 */
		btn_refresh = (ImageView) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Dection.isLoc(NearByActivity.this)) {
					proBar = (ProgressBar) findViewById(R.id.nearby_proBar);
					latlongTextView.setText("正在定位...");
					proBar.setVisibility(View.VISIBLE);
					// Stops the locator held from the previous run before a new thread creates its
					// own.
					if (locator != null) {// 结束上一次定位的线程
						locator.stopLoc();
					}
					new ReFreshThreadLoc().start();
				} else {
					Toast.makeText(NearByActivity.this, "没有位置源", Toast.LENGTH_SHORT).show();
					BaseApp.setLoc(false);
					BaseApp.setSwitchCity(false);
					BaseApp.setDetailAddress("无法获取您的位置");
					BaseApp.setCity("无法定位");
					BaseApp.setLatlong("");
				}

			}
		});

		// 列表的监听
		nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!"".equals(BaseApp.getLatlong())) {		
					if (position < data.size()) {
						Bundle bundle = new Bundle();
						HashMap<String, Object> map = data.get(position);
						// Every map value is turned into a string, so the image entries arrive as
						// decimal resource ids and pgroup_id arrives as the ID for that row.
						Iterator<String> itr = map.keySet().iterator();
						while (itr.hasNext()) {
							String key = itr.next();
							bundle.putString(key, map.get(key) + "");
						}
						bundle.putString("city_id", BaseApp.getUsed_nearby_cityid());//城市ID
						// The search range is a constant, so "rng" is always "500" whichever
						// branch runs.
						String edtSearchStr = "500";//取500范围
						if (edtSearchStr != null &&!"".equals(edtSearchStr)) {
							bundle.putString("rng", edtSearchStr);
						} else
							bundle.putString("rng", "500");//取500米范围
						bundle.putString("cmd", "simple");
						bundle.putInt("selectIndex", position);
						// The full category id array and the tapped index let the detail screen
						// know every category as well as the chosen one.
						bundle.putStringArray("typeIds", itemIds);
						Intent intent = new Intent(NearByActivity.this, NearbyDetailActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.info_fail_location, Toast.LENGTH_LONG).show();
				}
			}
		});

	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locator != null) {// 结束定位线程
			locator.stopLoc();
		}
	}

	//搜索
	@Override
	public boolean onSearchRequested() {
		super.onSearchRequested();
		return true;
	}
	//根据定位状态显示或隐藏圈圈
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The spinner is shown again only while the status still reads "正在定位...", so returning
		// after a finished fix keeps it hidden.
		if (proBar != null) {
			if(!latlongTextView.getText().toString().equals("正在定位...")){
				proBar.setVisibility(View.INVISIBLE);
			}else{
				proBar.setVisibility(View.VISIBLE);
			}
		}
	}
//------------------定位线程----------//
	/**
	 * 重新刷新的线程
	 */
	private class ReFreshThreadLoc extends Thread {
		@Override
		public void run() {
			// Gives this worker thread a message queue before the locator is built on it;
			// Looper.loop below then keeps the thread dispatching until the loop is quit.
			Looper.prepare();
			locator = new HaoLocation(NearByActivity.this);
			// geo is tried first and Tgeo is the fallback. Index 0 is used as the city and index 2
			// as the address, so a list with fewer than three entries throws into the catch and
			// reports the exception case.
			ArrayList<String> gpsloc = locator.geo();
			try {
				if (!gpsloc.isEmpty()) {
					BaseApp.setLocList(gpsloc);
					BaseApp.setCity(gpsloc.get(0));// local_city
					BaseApp.setDetailAddress(gpsloc.get(2));// local_address
					BaseApp.setLoc(true);
					handler.sendEmptyMessage(R.id.refresh_city_success);
				} else {
					ArrayList<String> TcityList = locator.Tgeo();
					if (!TcityList.isEmpty()) {
						BaseApp.setLocList(TcityList);
						BaseApp.setCity(TcityList.get(0));
						BaseApp.setDetailAddress(TcityList.get(2));
						BaseApp.setLoc(true);
						handler.sendEmptyMessage(R.id.refresh_city_success);
					} else {
						BaseApp.setLoc(false);
						BaseApp.setDetailAddress("无法获取您的位置");
						BaseApp.setCity("无法定位");
						handler.sendEmptyMessage(R.id.refresh_city_null);
					}

				}
				// Reached only after a result has been posted; on an exception the loop never
				// starts and the thread ends.
				Looper.loop();
			} catch (Exception e) {
				e.printStackTrace();
				BaseApp.setLoc(false);
				handler.sendEmptyMessage(R.id.refresh_city_exception);
			}
		}
	}




	/**
	 * Created during construction on the UI thread, so messages sent from the location thread run
	 * here where views may be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Success shows the address stored by the thread; the empty-result and exception cases
			// both show the same failure text.
			switch (msg.what) {
			case R.id.refresh_city_success:
				latlongTextView.setVisibility(View.VISIBLE);
				latlongTextView.setText(BaseApp.getDetailAddress());
				if (proBar != null && proBar.isShown()) {
					proBar.setVisibility(View.INVISIBLE);
				}
				break;

			case R.id.refresh_city_null:
				latlongTextView.setVisibility(View.VISIBLE);
				latlongTextView.setText(R.string.info_fail_location);
				if (proBar != null && proBar.isShown()) {
					proBar.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.refresh_city_exception:
				latlongTextView.setVisibility(View.VISIBLE);
				latlongTextView.setText(R.string.info_fail_location);
				if (proBar != null && proBar.isShown()) {
					proBar.setVisibility(View.INVISIBLE);
				}

				break;
			}

		}
	};

	/**
	 * Binds each row map to the nearby_item layout. It reuses recycled rows through a tag holder
	 * so each view is looked up once.
	 */
	class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> list;

		private Resources resource;

		public ImageAdapter(Context c,ArrayList<HashMap<String, Object>> list) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resource = c.getResources();
			this.list = list;

		}

		/**
		 * @return the list
		 */
		public ArrayList<HashMap<String, Object>> getList() {
			return list;
		}

		/**
		 * @param list
		 *            the list to set
		 */
		public void setList(ArrayList<HashMap<String, Object>> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, matching the index used for data in the click
			// listener.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.nearby_item, null);
				holder = new RecentViewHolder();
				holder.nearByTxt = (TextView) convertView.findViewById(R.id.nearby_item_txt);
				holder.leftImage = (ImageView) convertView.findViewById(R.id.nearby_img);
				holder.rightImage = (ImageView) convertView.findViewById(R.id.nearby_right_img);
				holder.pgroup_id = (TextView) convertView.findViewById(R.id.pgroup_id);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}
			Map<String, Object> map = list.get(position);
			// The casts rely on setViews storing drawable ids as Integer values under these keys.
			holder.leftImage.setImageDrawable(resource.getDrawable((Integer) map.get("nearby_img")));
			holder.rightImage.setImageDrawable(resource.getDrawable((Integer) map.get("nearby_right_img")));
			holder.nearByTxt.setText(map.get("nearby_item_txt").toString());
			// A row map without a pgroup_id entry would throw here, because the value is used
			// directly.
			holder.pgroup_id.setText(map.get("pgroup_id").toString());
			return convertView;
		}
		private class RecentViewHolder {
			TextView nearByTxt;
			ImageView leftImage;
			ImageView rightImage;
			TextView pgroup_id;
		}
	}
}
