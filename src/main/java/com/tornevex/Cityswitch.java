/*
 * Shows the located city and a list of cities, and lets the user pick a city, locate again, or
 * return to Setting. If the City singleton has no city list yet, a worker thread fetches it and
 * posts the result back before the list is filled. Locating again runs ReFreshThreadLoc, which
 * writes its outcome into BaseApp and sends a message id to handler; handler relabels the city on
 * the main thread and closes the progress dialog. haoLocation is shared by the refresh click, that
 * thread and onPause, so an earlier locator can be stopped before a new one starts.
 */
package com.tornevex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.manager.City;
import com.manager.Dection;
import com.mobclick.android.MobclickAgent;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Cityswitch extends Activity{
	private RelativeLayout re_city_layout;
	private ImageView btn_back,btn_refresh;
	private TextView location_city;
	private HaoLocation haoLocation;
	private ProgressDialog m_progressDlg;
	/**
	 * Built in a field initializer while the activity is created, so messages sent by
	 * ReFreshThreadLoc are handled on the main thread. Each case reads the city that the sender
	 * wrote into BaseApp before sending.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what){
		case R.id.refresh_city_success:
			location_city.setText(BaseApp.getCity());	
			if (m_progressDlg != null && m_progressDlg.isShowing()){
				m_progressDlg.dismiss();
			}
			break;
		// The failure paths have already stored the "无法定位" text as the city, so the label shows
		// that text.
		case R.id.refresh_city_exception:
		case R.id.refresh_city_null:
			location_city.setText(BaseApp.getCity());	//定位到空
			
			if (m_progressDlg != null && m_progressDlg.isShowing()){//定位到空
				m_progressDlg.dismiss();
			}
			break;
		default:
			break;
		}
		}
	};
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	/**
	 * Each row holds an Integer "id" and a String "name", cast as such in showCities. It is null
	 * until fetched or copied from City.
	 */
	ArrayList<HashMap<String, Object>> city;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		setContentView(R.layout.cityswitch);
		final ListView list = (ListView) findViewById(R.id.list);
		city=City.getInstance().getCityList();
		location_city = (TextView)findViewById(R.id.tv_loccity);
		location_city.setText(BaseApp.getCity());
		
		re_city_layout = (RelativeLayout)findViewById(R.id.citySwitchlayout);
		re_city_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//重新定位到当前城市
				if (BaseApp.isLoc() && !BaseApp.getCity().equals(City.getInstance().getName())){
					// Switches City only when a location is known and differs from the chosen
					// city's name; in every case the screen closes.
					City.getInstance().setCity(BaseApp.getCity(),Cityswitch.this);
				}
				finish();
			}
		});
		btn_refresh = (ImageView)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a location source no thread starts. The failure state is written
				// straight into BaseApp, the same as ReFreshThreadLoc's empty path, and latlong is
				// also cleared.
				if (Dection.isLoc(Cityswitch.this)){
					m_progressDlg = createProgressDialog(Cityswitch.this);
					location_city.setText("正在定位...");
					if (haoLocation != null){//结束上一次定位的线程
						haoLocation.stopLoc();
					}
					// Each click starts a new thread, which replaces haoLocation with its own
					// locator.
					new ReFreshThreadLoc().start();
				}else{
					Toast.makeText(Cityswitch.this, "没有位置源", Toast.LENGTH_SHORT).show();
					BaseApp.setLoc(false);
					BaseApp.setSwitchCity(false);
					BaseApp.setDetailAddress("无法获取您的位置");
					BaseApp.setCity("无法定位");
					BaseApp.setLatlong("");
					location_city.setText(BaseApp.getCity());
				}
			}
		});
		btn_back = (ImageView) findViewById(R.id.btn_backTo);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// City and location flag go to Setting as extras, and finish() keeps this screen
				// off the back stack.
				Bundle b = new Bundle();
				b.putString("city",BaseApp.getCity());
				b.putBoolean("location",BaseApp.isLoc());				
				Intent i = new Intent(Cityswitch.this,Setting.class);
				i.putExtras(b);
				startActivity(i);
				finish();
			}
		});
		// Touches the ListView, so it must run on the main thread: directly when the list is
		// cached, or through handler.post after a fetch.
		final Runnable showCities = new Runnable() {
			public void run() {
				if(city!=null&& city.size()!=0){
					ArrayList<String> names = new ArrayList<String>();
					for(HashMap<String, Object> map:city){
						// names keeps the order of city, so a clicked position indexes both.
						names.add((String)map.get("name"));
					}			
					list.setAdapter(new ArrayAdapter<String>(Cityswitch.this,R.layout.simple_list_item1,names));
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
							// "ISTO" is reset and CITY_ID/CITY_NAME are saved with commit(), so
							// the choice persists. The singleton gets id and name before
							// setDistrict is called.
							SharedPreferences prefsSwitch = getSharedPreferences("HUASUAN_RPEF", MODE_PRIVATE);
							prefsSwitch.edit().putBoolean("ISTO", false).commit();					
							City.getInstance().setId((Integer)city.get(position).get("id"));
							City.getInstance().setName((String)city.get(position).get("name"));
							City.getInstance().setDistrict(Cityswitch.this);
							City.getInstance().setDistrictIndex("");
							prefsSwitch.edit().putInt("CITY_ID", (Integer)city.get(position).get("id"))				
							.putString("CITY_NAME", (String)city.get(position).get("name")).commit();					
							if(!BaseApp.isLoc()){//之前未定位
								BaseApp.initLoc();	
							}
							finish();
						}
					});
				}
			}
		};
		// The request runs on a worker thread and the list is shown when it is back. If it fails,
		// city stays null and the list gets no adapter.
		if(city==null){
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("zone", "city");
					// Asks for the "city" zone. A null result means failure and leaves the City
					// singleton untouched.
					final ArrayList<HashMap<String, Object>> cateList =Method.getInstance().getCate(map);
					if(cateList!=null){
						City.getInstance().setCityList(cateList);
						City.getInstance().setDistrict();				
					}
					// city is assigned inside the posted Runnable, on the main thread, before
					// showCities reads it.
					handler.post(new Runnable() {
						public void run() {
							if(cateList!=null){
								city=cateList;
								showCities.run();
							}else{
								Toast.makeText(getBaseContext(),"无法访问服务器，请稍后再试",Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}.start();
		}else
			showCities.run();
	}
	/**
	 * Shows the spinner at once and returns it, so the caller can keep it and dismiss it later.
	 * Because it is cancelable, the user can close it early.
	 */
	public static ProgressDialog createProgressDialog(Context c) {
		ProgressDialog progressDlg = new ProgressDialog(c);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setMessage(c.getResources().getString(R.string.loading_location));
		progressDlg.setProgress(100);
		progressDlg.setCancelable(true);
		progressDlg.show();
		return progressDlg;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Stops any locator still running when the screen leaves the foreground.
		if (haoLocation != null){
			haoLocation.stopLoc();
		}
	}
	private class ReFreshThreadLoc extends Thread {
		@Override
		public void run() {
			// Gives this thread a Looper. After the result is sent, Looper.loop() blocks the
			// thread and keeps it handling messages.
			Looper.prepare();
			haoLocation = new HaoLocation(Cityswitch.this);
			ArrayList<String> list = haoLocation.geo();
			try {
				// geo() comes first and Tgeo() is the fallback. Index 0 is the city and index 2
				// the detail address, so a non-empty list with fewer than three entries throws and
				// ends in the catch block.
				if (!list.isEmpty()) {
					BaseApp.setLocList(list);
					BaseApp.setCity(list.get(0));
					BaseApp.setDetailAddress(list.get(2));
					BaseApp.setLoc(true);
					BaseApp.setSwitchCity(true);
					handler.sendEmptyMessage(R.id.refresh_city_success);
				} else { 
					ArrayList<String> TcityList = haoLocation.Tgeo();
					if (!TcityList.isEmpty()) {
						BaseApp.setLocList(TcityList);
						BaseApp.setCity(TcityList.get(0));
						BaseApp.setDetailAddress(TcityList.get(2));
						BaseApp.setLoc(true);
						BaseApp.setSwitchCity(true);
						handler.sendEmptyMessage(R.id.refresh_city_success);
					} else {
						BaseApp.setLoc(false);
						BaseApp.setSwitchCity(false);
						BaseApp.setDetailAddress("无法获取您的位置");
						BaseApp.setCity("无法定位");
						handler.sendEmptyMessage(R.id.refresh_city_null);
					}
				}	
				Looper.loop();
			} catch (Exception ex) {
				ex.printStackTrace();
				BaseApp.setLoc(false);
				BaseApp.setSwitchCity(false);
				BaseApp.setCity("无法定位");
				handler.sendEmptyMessage(R.id.refresh_city_exception);
			}
		}
	}
}
