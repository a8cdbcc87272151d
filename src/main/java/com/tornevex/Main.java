/*
 * Launcher screen of the app, which opens on a swipeable intro of images the first time a new
 * version code runs and otherwise goes straight to the main menu. jumpToMain loads the menu
 * layout, binds the views and, if online, uses a worker thread to log in, fetch lottery info and
 * load the city list before returning to the UI thread. Back on the UI thread it builds myHandler
 * and then starts ThreadLoc, whose location result arrives at that handler and fills the city and
 * address. Preferences in "HUASUAN_RPEF" carry the version code, saved city, exit choice and
 * message-service switch between launches.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.tornevex.db.DBHelper;
import com.tornevex.ranking.RankingMainActivity;
import com.tornevex.service.msgservice;
import com.tornevex.util.Log;
import com.manager.Categories;
import com.manager.City;
import com.manager.CommonAccount;
import com.manager.Dection;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Main extends Activity implements ViewSwitcher.ViewFactory,View.OnTouchListener{
	static final String TAG="Main";
	/**
	 * 1-based position of the intro image on screen, kept between 1 and IMAGE_LIST.length by
	 * onFling; being static, it keeps its value while the process lives.
	 */
	private static int index = 1;
	private static final Integer[] IMAGE_LIST = BaseApp.getImageList();
	private static String VERSIONCODE = "VERSIONCODE";
	private ImageButton btn_groupbuy, btn_coupon, btn_setting, btn_nearby,btn_ranking,
			btn_membercenter, search;
	private RelativeLayout btn_lottery_layout;
	private TextView city, location,lotery_txt;
	private HaoLocation locator;
	private ArrayList<String> locList;
	private ProgressDialog m_progressDlg;
	private Handler myHandler;
	private SharedPreferences prefsSwitch;
	private String thecity = "无法定位";
	DBHelper dbh;
	HaoDialog haoDialog = new HaoDialog(this);
	boolean isloadNewFeatures = false;
	boolean askToSwitchCity;
	/**
	 * "1" means exit at once on back, "0" means ask, and the default "3" also adds a home-screen
	 * shortcut before asking; openExitDialog stores only "1" or "0".
	 */
	private String exitState="3";
	ViewFlipper switcher;
	
	GestureDetector mGesture = null;
	/**
	 * Keeps the start button from being added to the intro more than once.
	 */
	Boolean ADD_BTN_START = true;
	SQLiteDatabase db = null;
	private String lotery_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		/*友盟*/
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		
		prefsSwitch = getSharedPreferences("HUASUAN_RPEF", MODE_PRIVATE);
		//判断版本信息
		int oldVersion = prefsSwitch.getInt(VERSIONCODE, 0);
		int curVersion = 0;
		try {
			// If the lookup throws, curVersion stays 0 and the intro is skipped.
			curVersion = getPackageManager().getPackageInfo("com.tornevex", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) 	{e.printStackTrace();}
		if(curVersion > oldVersion) isloadNewFeatures = true;
		
		
		
		askToSwitchCity = prefsSwitch.getBoolean("ISTO", true);
		exitState = prefsSwitch.getString("exit_state", "3");//获取当前的退出状态存在Exit_state,默认为3
		
		if (isloadNewFeatures) {//如果判断是新的版本
			// The new code is saved before the intro is shown, so the intro appears once per
			// upgrade: stored 0 and versionCode 5 shows it, and the next launch compares 5 with 5
			// and goes to the menu.
			SharedPreferences.Editor sharedata = prefsSwitch.edit();
			sharedata.putInt(VERSIONCODE, curVersion);
			sharedata.commit();
			setContentView(R.layout.animation);
			switcher = (ViewFlipper) findViewById(R.id.switcher);
			for (int i = 0; i < IMAGE_LIST.length; i++) {
				ImageView iv = new ImageView(this);
				iv.setBackgroundResource(IMAGE_LIST[i]);
				switcher.addView(iv);
				
			}		
			switcher.setOnTouchListener(this);							
			mGesture = new GestureDetector(this,new GestureListener());
			
			// With the static index at its start value of 1, this holds only when there is a
			// single intro image, which needs the start button right away because no fling reaches
			// it.
			if (ADD_BTN_START && index == IMAGE_LIST.length) {
		        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_anim);
		        ImageButton next = new ImageButton(this);
		        next.setBackgroundResource(R.drawable.btn_start);
		        RelativeLayout.LayoutParams  param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,R.id.switcher);
		        param.bottomMargin=20;
		        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		        rl.addView(next, param);
		        ADD_BTN_START = false; 
		        System.out.println("has add");
		        next.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						jumpToMain();
					}
				});		        
			}			
		}else {//如果不是新版本，则进入主界面
			jumpToMain();		
		}
	}
	
	private void jumpToMain(){
		// The order matters: the views must exist before findView binds them, and checkNet later
		// uses those fields.
		setContentView(R.layout.main);
		findView();
		checkNet();
	}
	
	/**
	 * Returns false only when the CREATE statement throws; an existing table is left unchanged
	 * because of "if not exists".
	 */
	public boolean createTable() {
		 boolean result = true;
		 db = dbh.getWritableDatabase();
		 String sql = "create table if not exists citytable(CityId integer,ChineseName text );";
		 try { 
			 db.execSQL(sql); 
		 } catch (android.database.SQLException e) { 
			 result = false; 
			 Log.i("err","create table failed");
		 }
		 return result; 
	}
	 
	/**
	 * Each map needs "id" and "name" keys. Rows are inserted one by one, so a failed row is logged
	 * and skipped while the rest still go in. The table has no key, so running this twice stores
	 * every city twice.
	 */
	public void insertTb(ArrayList<HashMap<String, Object>> cities) {
		 db = dbh.getWritableDatabase(); 
		 for(int i=0;i<cities.size();i++){
			 HashMap<String, Object> city = cities.get(i); 
			 String sql = "insert into citytable (CityId , ChineseName) values (?,?)"; 
			 try { 
				 db.execSQL(sql, new Object[] { city.get("id"), city.get("name") });
			 } catch (android.database.SQLException e) { 
			  Log.i("err","insert failed"); }
		 } 
	 
	}
	
	public int searchTb(String name) {
		 int id=0;
		 db = dbh.getReadableDatabase();
		 try { 
			 // Prefix match: a name of "Shang" also matches "Shanghai". Only the first row is
			 // read.
			 Cursor cursor = db.query("citytable", new String[] { "CityId"}, " ChineseName like ?", new String[] { name + "%" }, null, null, null);
			 cursor.moveToFirst();
			 id = cursor.getInt(cursor.getColumnIndex("CityId"));
			 Log.e("id is", String.valueOf(id));
			 cursor.close();
		 } catch (android.database.SQLException e) {
			 Log.i("err","search failed");
		 }
		 // Stays 0 when the query throws an SQLException.
		 return id;
	}
	 

	
	/**
	 * Loads every cached city into the City singleton. An empty table counts as a missing cache
	 * and leads to a server fetch. This runs on the worker thread started in checkNet.
	 */
	public void searchTb() {
		 db = dbh.getReadableDatabase();
		 ArrayList<HashMap<String, Object>> a = new ArrayList<HashMap<String, Object>>();
		 try { 
			 String sql = "select * from citytable";
			 Cursor cursor = db.rawQuery(sql, null);
			 cursor.moveToFirst();
			 int count = cursor.getCount();
			 if(count>0){
				 for(int i=0;i<count;i++){
					 int id = cursor.getInt(cursor.getColumnIndex("CityId"));
					 String name = cursor.getString(cursor.getColumnIndex("ChineseName"));
					 HashMap<String, Object> m = new HashMap<String, Object>();
					 m.put("id", id);
					 m.put("name", name);
					 a.add(m);
					 cursor.moveToNext();
				 }
				 City.getInstance().setCityList(a);
			 }else{
				 getCityFromServer();
			 }
			 cursor.close();
		 } catch (android.database.SQLException e) {
			 Log.i("err","search failed");
		 }
	 }

	
	/**
	 * Besides binding the views, this creates the database helper and restores the city saved by
	 * the location handler on an earlier run. A 0 id or empty name means none was saved.
	 */
	private void findView() {
		city = (TextView) findViewById(R.id.tv_city);
		location = (TextView) findViewById(R.id.tv_location);
		btn_groupbuy = (ImageButton) findViewById(R.id.btn_groupbuy);
		btn_coupon = (ImageButton) findViewById(R.id.btn_coupon);
		btn_setting = (ImageButton) findViewById(R.id.btn_setting);
		btn_nearby = (ImageButton) findViewById(R.id.btn_nearby);
		btn_membercenter = (ImageButton) findViewById(R.id.btn_membercenter);
		btn_ranking = (ImageButton) findViewById(R.id.btn_ranking);
		search = (ImageButton) findViewById(R.id.btn_search);
		btn_lottery_layout = (RelativeLayout) findViewById(R.id.btn_lottery_layout);
		lotery_txt = (TextView) findViewById(R.id.txt_lottery);
		
		dbh = new DBHelper(this);
		
		//初始化city
		int id =prefsSwitch.getInt("CITY_ID", 0);
		String name =prefsSwitch.getString("CITY_NAME", "");
		if(id!=0)
			City.getInstance().setId(id);
		if(name.equals("")==false)			
			City.getInstance().setName(name);
		
	}

	private void checkNet() {

		if (Dection.isConnected(this)) {
			// 登录、抽奖和城市列表要联网：在子线程里取，取到后回到界面线程显示
			new Thread() {
				public void run() {
					final boolean loggedIn = attemptLogin();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("user_id", loggedIn ? CommonAccount.getInstance().getId() : "");
					final JSONObject lotteryInfo = Method.getInstance().queryLotteryInfo("http://www2.deals.example/wap/include/LotteryPush.php", map);
					long time0 = System.currentTimeMillis();
					setCity();
					final long time1 = System.currentTimeMillis();

					Log.v("", "获取城市列表耗时" + (time1 - time0));
					runOnUiThread(new Runnable() {
						public void run() {
							try{
								if (loggedIn) {
									Log.v(TAG,"account exist login succeed !");			
									// A missing key or null lotteryInfo throws here, and the catch
									// below hides the lottery entry as it does for empty values.
									// Either the lottery entry or the search button is shown,
									// never both.
									if ("".equals(lotteryInfo.get("team_id")) || "".equals(lotteryInfo.get("title"))) {
										btn_lottery_layout.setVisibility(View.GONE);
										search.setVisibility(View.VISIBLE);
										lotery_id="";
									}else {
										btn_lottery_layout.setVisibility(View.VISIBLE);
										search.setVisibility(View.GONE);
										lotery_txt.setText(lotteryInfo.get("title").toString());
										lotery_id = lotteryInfo.get("team_id").toString();
									}
									
								}else {//没有login的id
									Log.e("logtag", "没有登录");
									if ("".equals(lotteryInfo.get("team_id")) || "".equals(lotteryInfo.get("title"))) {
										btn_lottery_layout.setVisibility(View.GONE);
										search.setVisibility(View.VISIBLE);
										lotery_id="";
									}else {
										btn_lottery_layout.setVisibility(View.VISIBLE);
										search.setVisibility(View.GONE);
										lotery_txt.setText(lotteryInfo.get("title").toString());
										lotery_id = lotteryInfo.get("team_id").toString();
									}
									
								}				
							}catch (Exception e) {
								e.printStackTrace();
								btn_lottery_layout.setVisibility(View.GONE);
								search.setVisibility(View.VISIBLE);
								lotery_id="";
							}
							
							// handler() must run before beginLocation, because ThreadLoc posts to
							// myHandler as soon as it has a result.
							handler();
							Thread t1 = new Thread(new ThreadDowndata());
							t1.start();
							beginLocation();
							long time2 = System.currentTimeMillis();
							Log.v("", "定位耗时为：" + (time2 - time1));

							setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
							prefsSwitch = getSharedPreferences("HUASUAN_RPEF", MODE_PRIVATE);
							boolean isOpen = prefsSwitch.getBoolean("OPEN", false);
							if (isOpen) {
								Intent i = new Intent(Main.this, msgservice.class);
								startService(i);
							}
							setOnOtherlistener();
						}
					});
				}
			}.start();
		} else
			alertDialog();

	}

	/**
	 * Handles the location result on the UI thread. Only state 0 is posted, by ThreadLoc.
	 */
	private void handler() {
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				Bundle bd = m.getData();
				int state = bd.getInt("state");
				switch (state) {
				case 0:
					
					// The list is read from BaseApp, which ThreadLoc fills before it sends the
					// message. A non-empty list needs index 0 for the city, 1 for the district and
					// 2 for the detailed address.
					locList = BaseApp.getLocList();					
					long time2 = System.currentTimeMillis();
					if (locList.size() > 0) {
						thecity = locList.get(0);
						City.getInstance().setCity(thecity,Main.this);
						City.getInstance().setDistrictIndex(locList.get(1));
						// Saves the located city so findView can restore it on the next launch
						// before location finishes.
						prefsSwitch.edit().putInt("CITY_ID", City.getInstance().getId()).putString("CITY_NAME", City.getInstance().getName()).commit();
						BaseApp.setCity(thecity);
						BaseApp.setDetailAddress(locList.get(2));
						location.setText((locList.get(2)));
						findViewById(R.id.iv_position)
								.setBackgroundResource(R.drawable.current_position);
						BaseApp.setLoc(true);
						BaseApp.setSwitchCity(true);
					} else {
						location.setText(R.string.info_fail_location);
						BaseApp.setLoc(false);
						BaseApp.setSwitchCity(false);
						City.getInstance().setDistrict(Main.this);
					}
					city.setText(City.getInstance().getName());
					long time3 = System.currentTimeMillis();
					Log.v("", "handle后部耗时" + (time3 - time2));

					// The "ISTO" preference controls whether a failed location asks the user to
					// pick a city by hand.
					if (askToSwitchCity) {
						if (!BaseApp.isLoc())
							//判断是否定位成功
							new AlertDialog.Builder(Main.this)
									.setIcon(R.drawable.exit)
									.setTitle("提示")
									.setMessage("无法获取您的位置，是否手动切换城市？")
									.setPositiveButton("切换城市",new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {

													BaseApp.setSwitchCity(true);
													Bundle b = new Bundle();
													b.putString("city",BaseApp.getCity());
													b.putBoolean("location", BaseApp.isLoc());
													Intent i = new Intent(Main.this,Cityswitch.class);
													i.putExtras(b);
													startActivity(i);
												}
											})
									.setNegativeButton("取    消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													if(!BaseApp.isLoc())											
														BaseApp.initLoc();
													dialog.dismiss();
												}
											}).show();
					}
					// The search, group-buy and coupon buttons are wired only here, once a
					// location message has been handled.
					setOnlistener();
					break;
				}
			}
		};
	}

	/**
	 * Uses the local cache when the table exists and falls back to the server when it doesn't.
	 */
	private void setCity() {
		if (dbh.existTable("citytable")) {
			searchTb();
		} else {
			getCityFromServer();
		}
	}

	/**
	 * A null result from getCate means the request failed. The toast is posted to the UI thread
	 * because this runs on the worker thread.
	 */
	private void getCityFromServer() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("zone", "city");
		ArrayList<HashMap<String, Object>> a = Method.getInstance().getCate(map);
		if (a != null) {
			// The table is created just before the first insert, because setCity may send control
			// here when it doesn't exist yet.
			createTable();
			insertTb(a);
			City.getInstance().setCityList(a);
		} else
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getBaseContext(), "无法访问服务器，请稍后再试",
							Toast.LENGTH_LONG).show();
				}
			});
	}

	/**
	 * Wires the buttons that don't depend on location. onRestart calls this again, which replaces
	 * the listeners.
	 */
	protected void setOnOtherlistener() {
		btn_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Main.this, Setting.class);
				startActivity(i);
			}

		});
		btn_nearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Main.this,NearByActivity.class);
				intent.putExtra("nearby_location", location.getText().toString());
				startActivity(intent);
			}
		});
		
		btn_lottery_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, Singleproduct.class);
				Bundle bd = new Bundle();
				bd.putInt("intent_type", 0);
				bd.putString("lotery_id", lotery_id);
				intent.putExtras(bd);
				startActivity(intent);
			}});
		/**
		 * "我"的按钮
		 */
		btn_membercenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-in user goes to their own member page, passing their id as
				// "other_user_id"; otherwise the login screen opens.
				if (CommonAccount.getInstance().isStatus()) {
					Intent i = new Intent(Main.this, Membercenter.class);
					i.putExtra("intent_type", 1);
					i.putExtra("other_user_id", CommonAccount.getInstance().getId());
					Log.e("用户id", CommonAccount.getInstance().getId());
					startActivity(i);					
					
				}else {
					Intent intent = new Intent(Main.this,LoginActivity.class);
					startActivity(intent);
				}
				
			}
		});
		/**
		 * "排行榜"按钮
		 */
		btn_ranking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, RankingMainActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * True only if saved accounts exist and the server login returns an account whose status is
	 * set. Network access happens here, so this must be called off the UI thread.
	 */
	private boolean attemptLogin() {
		boolean b = false;
		Map<String, String> map = Method.getInstance().getAccounts();
		if (map != null && map.size() > 0) {
			CommonAccount c = loginRegister(
					"https://www2.deals.example/wap/include/Login.php", map);
			if (c != null) {
				if (c.isStatus())
					b = true;
			}
		}
		return b;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With "1" the process ends with no dialog. With the default "3", a shortcut is
			// requested each time back is pressed until a choice is stored.
			if("1".equals(exitState)){
				System.exit(0);
			}else if("3".equals(exitState)){
				addShortcut();
				openExitDialog();
			}
			else openExitDialog();			
			break;

		}
		// Returning false after the superclass call leaves the key unconsumed.
		return false;
	}

	/**
	 * 添加快捷键
	 */
	
	private void addShortcut(){
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		//快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// Asks the launcher not to create a second copy of the shortcut.
		shortcut.putExtra("duplicate", false); //不允许重复创建
		
		// The leading dot makes the class name relative to the package.
		ComponentName comp = new ComponentName(this.getPackageName(), "." + this.getLocalClassName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));

		//快捷方式的图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		sendBroadcast(shortcut);
		
		
	}
	
	private void beginLocation() {
		// Without a location source no ThreadLoc starts and no message reaches myHandler. The
		// saved city name is applied here instead.
		if (Dection.isLoc(this)) {
			ThreadLoc thread = new ThreadLoc();
			thread.start();
		} else {
			City.getInstance().setCity(City.getInstance().getName(),this);
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.exit)
					.setTitle("提示")
					.setMessage("没有位置源，是否设置？")
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
											Main.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
										}

									})
					.setNegativeButton("取消",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											
											location.setText(R.string.info_fail_location);
											city.setText(City.getInstance().getName());
											// Resets BaseApp state after the user declines to turn
											// on location.
											BaseApp.init();
											findViewById(R.id.iv_position)
													.setBackgroundResource(R.drawable.current_position_fail);
											dialog.dismiss();
										}
									}).show();
		}
	}

	private void setOnlistener() {
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		btn_groupbuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Main.this, Groupbuy.class);
				startActivity(i);
			}

		});
		btn_coupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Main.this, Couponlist.class);
				startActivity(i);
			}
		});

	}

	@Override
	public boolean onSearchRequested() {
		super.onSearchRequested();
		return true;
	}

	protected CommonAccount loginRegister(String url, Map<String, String> parms) {
		return Method.getInstance().login(url, parms);
	}
	
	/**
	 * Rebuilds the menu each time it opens, so its one item, id 0, reads log out or log in
	 * depending on the current account status.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (CommonAccount.getInstance().isStatus()) {
			Log.v(TAG,"account status is "
							+ String.valueOf(CommonAccount.getInstance().isStatus()));
			menu.clear();
			menu.add(0, 0, 0, "注销").setIcon(R.drawable.icon_login);
		} else {
			menu.clear();
			menu.add(0, 0, 0, "登陆").setIcon(R.drawable.icon_login);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Item 0 toggles: it logs out a logged-in user or opens the login dialog.
		switch (item.getItemId()) {
		case 0:
			if (CommonAccount.getInstance().isStatus()) {
				boolean b = Method.getInstance().logout();
				if (b) {
					Log.v(TAG,"logout success" + String.valueOf(b));
					Toast.makeText(this, "注销成功", Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, "注销失败", Toast.LENGTH_LONG).show();

			} else {
				haoDialog.loginDialog();
			}

			break;
		}
		return false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// location is only bound by findView, so null means the main layout hasn't been loaded.
		if (location == null) // 仍在新功能介绍页，主界面还没有加载
			return;
		if (Dection.isConnected(this)) {
			if (BaseApp.isLoc()) {
				findViewById(R.id.iv_position)
						.setBackgroundResource(R.drawable.current_position);
				location.setText(BaseApp.getDetailAddress());
			} else {
				findViewById(R.id.iv_position)
						.setBackgroundResource(R.drawable.current_position_fail);
				location.setText(R.string.info_fail_location);
			}
			setOnOtherlistener();
			
			city.setText(City.getInstance().getName());
			// On a failed location the failure text set above is kept.
			if (BaseApp.isLoc())// 定位失败时保留失败提示
				location.setText(BaseApp.getDetailAddress());
		} else
			alertDialog();
	}

	/**
	 * A network-less start leaves the screen without data. "关闭" finishes the activity.
	 */
	private void alertDialog() {
		MyDialog d = new MyDialog(this);
		d.setIcon(R.drawable.exit);
		d.setTitle("提示");
		d.setMessage("没有可用的网络，是否需要设置？");
		d.setButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Main.this.startActivity(new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		d.setButton2("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Main.this.finish();
				dialog.dismiss();
			}
		});
		d.show();
	}

	/**
	 * Builds the nearby category list from two parallel resource arrays. The id array must be at
	 * least as long as the name array, or id[i] goes out of bounds.
	 */
	class ThreadDowndata extends Thread {
		@Override
		public void run() {
			ArrayList<HashMap<String, Object>> a = new ArrayList<HashMap<String, Object>>();
			String[] cate = getResources().getStringArray(
					R.array.nearby_detail_items_array);
			String[] id = getResources().getStringArray(
					R.array.nearby_items_ids_array);
			int length = cate.length;
			for (int i = 0; i < length; i++) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("id", id[i]);
				m.put("name", cate[i]);
				a.add(m);
			}
			Categories.getInstance().setCate(a);

		}
	}

	/**
	 * Runs the location lookup off the UI thread and reports through myHandler. Whatever the
	 * outcome, it sends exactly one message with state 0.
	 */
	public class ThreadLoc extends Thread {

		@Override
		public void run() {

			// Prepares a looper so this thread has a message queue. Looper.loop at the end then
			// keeps the thread running on that queue after the result is sent.
			Looper.prepare();
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 0);
			locator = new HaoLocation(Main.this);
			ArrayList<String> citylist = locator.geo();
			// An empty result from geo() falls back to Tgeo(). An empty list from that too makes
			// the handler take its failure branch.
			if (!citylist.isEmpty()) {
				// BaseApp is updated before sending, because the handler reads the list from there
				// and not from the bundle.
				BaseApp.setLocList(citylist);
				b.putStringArrayList("loc", citylist);
				msg.setData(b);
				myHandler.sendMessage(msg);
			} else {
				ArrayList<String> Tcitylist = locator.Tgeo();
				BaseApp.setLocList(Tcitylist);
				b.putStringArrayList("loc", Tcitylist);
				msg.setData(b);
				myHandler.sendMessage(msg);
			}
			Looper.loop();

		}
	}

	/**
	 * Used by alertDialog. Overriding onKeyDown skips the dialog's default key handling for every
	 * key.
	 */
	class MyDialog extends AlertDialog {

		public MyDialog(Context context) {
			super(context);
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return false;
		}
	}
	
	/**
	 * 弹出退出的对话框
	 */
	
	private void openExitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.exit_dialog_view, null);
		builder.setIcon(R.drawable.exit);
		builder.setMessage("确实要退出惠购吗？");
		builder.setTitle("退出应用");
		builder.setView(view);
		final CheckBox ck_exit = (CheckBox) view.findViewById(R.id.exit_system);
		builder.setPositiveButton("退    出",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Checking the box stores "1", so the next back press exits at once. Leaving it
				// unchecked stores "0", so a later back press shows only this dialog. The
				// preference is written before System.exit ends the process.
				if (ck_exit.isChecked()) {
					prefsSwitch.edit().putString("exit_state", "1").commit();
					System.exit(0);
				}else {
					prefsSwitch.edit().putString("exit_state", "0").commit();
					System.exit(0);
				}
				
			}
		});	
		
		TextView exit_text = (TextView) view.findViewById(R.id.exit_system_txt);
		// Lets a tap on the label toggle the checkbox as well.
		exit_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			      if(!ck_exit.isChecked()){
			    	  ck_exit.setChecked(true);
			      } else{
			    	  ck_exit.setChecked(false);
			      }
				
			}
		});
		
		builder.setNegativeButton("取    消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/* User clicked Cancel */
			}
		});
		builder.create().show();
	}
	
	
	@Override
	protected void onStop() {
		
		super.onStop();
		if (m_progressDlg != null)
			m_progressDlg.dismiss();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Stops location updates and closes the database, as onPause already does, in case the
		// activity is destroyed without passing through onPause with these set.
		if (locator != null)
			locator.stopLoc();
		if (dbh != null)
			dbh.close();

	}

	@Override
	protected void onPause() {
		
		super.onPause();
		MobclickAgent.onPause(this);
		// Location and database are released whenever the activity leaves the foreground.
		if (locator != null)
			locator.stopLoc();
		if (dbh != null)
			dbh.close();

	}
	
	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	
	/**
	 * 使用手势
	 */
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean back = false;
		// Only touches on the intro flipper go to the gesture detector. Others return false and
		// are not consumed.
		switch (v.getId()) {
		case R.id.switcher:
			System.out.println("this is the gesture");
			back = mGesture.onTouchEvent(event);
			break;
		}
		return back;
	}

	@Override
	public View makeView() {
		return new ImageView(this);
	}

	
	/**
	 * Turns horizontal flings on the intro into page changes. The other callbacks only log, apart
	 * from onDown.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			 Log.i("TEST", "onDoubleTap");
			 return super.onDoubleTap(e);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			Log.i("TEST", "onDown");
			// Returning true from onDown lets the detector receive the rest of the gesture, which
			// onFling needs.
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.i("TEST", "onFling:velocityX = " +velocityX+" velocityY"+ velocityY );
			
			//判断是否是最后一个图片
			//当滑到倒数第一张的时候，显示一个开始按钮		
			if(ADD_BTN_START&&index==IMAGE_LIST.length-1){
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_anim);
		        ImageButton next = new ImageButton(Main.this);
		        next.setBackgroundResource(R.drawable.btn_start);
		        RelativeLayout.LayoutParams  param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,R.id.switcher);
		        param.bottomMargin=20;
		        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		        rl.addView(next, param);
		        ADD_BTN_START = false; 
		        System.out.println("has add");
		        next.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						jumpToMain();
					}
				});
			}
			
			// A positive velocityX is a left-to-right swipe and shows the previous image, down to
			// index 1. Otherwise the next image is shown, up to IMAGE_LIST.length, so the index
			// stays matched to the flipper's position.
			if (velocityX >0 ) {				
				if (index > 1) {					
					--index;
					 switcher.setInAnimation(getApplicationContext(), R.anim.push_right_in);  
					 switcher.setOutAnimation(getApplicationContext(), R.anim.push_right_out);   
					 switcher.showPrevious();

				}
			} else { //从右往左滑时候，这时index+1,切换效果为push_left
				if (index < IMAGE_LIST.length) {
					++index;
					 switcher.setInAnimation(getApplicationContext(), R.anim.push_left_in);  
					 switcher.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
					 switcher.showNext();							
				}
			}
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			Log.i("TEST", "onLongPress");
			super.onLongPress(e);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			Log.i("TEST", "onScroll:distanceX = " +distanceX+" distanceY = "+ distanceY );
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i("TEST", "onSingleTapUp");
			return super.onSingleTapUp(e);
		}
	}

}
